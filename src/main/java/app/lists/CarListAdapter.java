package app.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;

import java.util.List;

import app.route.ThemeAttrs;
import car.Car2;
import entity.LogbookEntity;

/**
 * Rows of cars for lists and spinners: colour bar, picture (or the theme's no-car icon), brand
 * and licence plate. Each row's tag is the car it shows. A click listener, when given, gets the
 * tapped car.
 */
public class CarListAdapter extends ArrayAdapter<Car2> {

    public interface OnCarClickListener {
        void onItemClick(Car2 item);
    }

    private final int layoutId;
    private final List<Car2> items;
    private final OnCarClickListener listener;

    public CarListAdapter(Context context, int layoutId, List items, OnCarClickListener listener) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.items = items;
        this.listener = listener;
    }

    public List<Car2> getItems() {
        return items;
    }

    /** The position of the car with the same key (see indexOfEntity). */
    public int indexOfCar(Car2 car) {
        return indexOfEntity(items, car);
    }

    /**
     * The position of the entry with the same key. Without such an entry it is the first position,
     * which a shown spinner falls back to by itself and a hidden one would never get (-1 for an
     * empty list).
     */
    static int indexOfEntity(List<? extends LogbookEntity> items, LogbookEntity entity) {
        for (int i = 0; i < items.size(); i++) {
            LogbookEntity each = items.get(i);
            if (entity != null && (each == entity || (each.getPrimeKey() != null && each.getPrimeKey().equals(entity.getPrimeKey())))) {
                return i;
            }
        }
        return items.isEmpty() ? -1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindCar(items.get(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindCar(items.get(position), convertView, parent);
    }

    /**
     * Inflates the row when needed and fills it. Views that the row layout lacks are skipped.
     */
    protected View bindCar(final Car2 car, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        convertView.setTag(car);

        View color = convertView.findViewById(R.id.vColor);
        if (color != null) {
            if (car.getColor() != null) {
                color.setBackgroundColor(car.getColor());
                color.setVisibility(View.VISIBLE);
            } else {
                color.setVisibility(View.GONE);
            }
        }
        showText((TextView) convertView.findViewById(R.id.tvCar), car.getBrand());
        showText((TextView) convertView.findViewById(R.id.tvLicence), car.getLicencePlate());

        ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
        if (icon != null) {
            Bitmap thumb = car.getThumb(getContext());
            if (thumb != null) {
                icon.setImageBitmap(thumb);
            } else {
                icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.nocar));
            }
        }

        if (listener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(car);
                }
            });
        }
        return convertView;
    }

    /**
     * Shows the text, or hides the view when the text is empty.
     */
    static void showText(TextView view, String text) {
        if (view == null) return;
        if (text != null && text.trim().length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
