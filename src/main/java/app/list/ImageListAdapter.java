/*
 * Renders each image of a list as a row showing its thumbnail. The same row is used for both the
 * collapsed view and the dropdown view. getView inflates the row layout only when no recycled view
 * is passed in and tags the row with its item. When the item yields no thumbnail, it shows a
 * placeholder icon resolved from the current theme.
 */
package app.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.ImageBaseObject;
import com.dravavik.logbook.entities.TimeImage;

import app.route.ThemeAttrs;

import java.util.List;

/**
 * The adapter to handle the image lists.
 */
public class ImageListAdapter extends ArrayAdapter {
    private float density = 1f;
    private List images;

    public ImageListAdapter(Context context, int textViewResourceId, List images, ImageSelectionListener listener) {
        super(context, textViewResourceId, images);
        // Display density in physical pixels per density-independent pixel, for example 2.0 on a
        // screen with twice the baseline pixel density.
        this.density = context.getResources().getDisplayMetrics().density;
        this.images = images;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Delegating keeps dropdown rows identical to the collapsed view.
        return this.getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means no row is available for recycling, so a fresh one is inflated;
        // otherwise the passed row is refilled in place.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_list_item, null);
        }

        final ImageBaseObject item = (TimeImage) getItem(position);

        if (item != null) {
            // Storing the item as the tag lets code that holds only the row view recover the item
            // it shows.
            convertView.setTag(item);

            convertView.findViewById(R.id.vColor);
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            Bitmap imageBitmap = item.getThumb(getContext());
            // When getThumb returns null, the image resolved from the theme's nocar attribute is
            // used. Either way the image is reset, so a recycled row does not keep the previous
            // item's picture.
            if (imageBitmap != null)
                ivIcon.setImageBitmap(imageBitmap);
            else
                ivIcon.setImageResource(ThemeAttrs.getThemeResourceId(getContext(), R.attr.nocar));
        }

        return convertView;
    }

    public interface ImageSelectionListener {
    }

}
