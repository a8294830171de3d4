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
import car.CarSummary;

/**
 * Rows of drivers for lists and spinners: colour bar, picture (or the theme's no-user icon) and
 * name. Each row's tag is the driver it shows. A click listener, when given, gets the tapped
 * driver.
 */
public class UserListAdapter extends ArrayAdapter<CarSummary> {

    public interface OnUserClickListener {
        void onItemClick(CarSummary item);
    }

    private final int layoutId;
    private final List<CarSummary> items;
    private final OnUserClickListener listener;

    /**
     * Set when the adapter feeds a spinner: the spinner handles the taps, so rows get no click
     * listener.
     */
    public boolean spinnerMode;

    public UserListAdapter(Context context, int layoutId, List items, OnUserClickListener listener) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.items = items;
        this.listener = listener;
    }

    public List<CarSummary> getItems() {
        return items;
    }

    /** The position of the driver with the same key (see CarListAdapter.indexOfEntity). */
    public int indexOfUser(CarSummary user) {
        return CarListAdapter.indexOfEntity(items, user);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindUser(items.get(position), convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindUser(items.get(position), convertView, parent);
    }

    /**
     * Inflates the row when needed and fills it. Views that the row layout lacks are skipped.
     */
    protected View bindUser(final CarSummary user, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        convertView.setTag(user);

        View color = convertView.findViewById(R.id.vColor);
        if (color != null) {
            if (user.getColor() != null) {
                color.setBackgroundColor(user.getColor());
                color.setVisibility(View.VISIBLE);
            } else {
                color.setVisibility(View.GONE);
            }
        }
        CarListAdapter.showText((TextView) convertView.findViewById(R.id.tvName), user.getName());

        ImageView icon = (ImageView) convertView.findViewById(R.id.ivIcon);
        if (icon != null) {
            Bitmap thumb = user.getThumb(getContext());
            if (thumb != null) {
                icon.setImageBitmap(thumb);
            } else {
                icon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.nouser));
            }
        }

        if (listener != null && !spinnerMode) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(user);
                }
            });
        }
        return convertView;
    }
}
