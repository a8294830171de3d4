/*
 * Builds the dialog's view in code: a vertical layout with a centred title in the theme's text
 * colour, and below it the image decoded from the file path in the arguments, bounded by the
 * screen width. onCreateView reads both values from the arguments bundle, so the dialog has to be
 * made through newInstance; otherwise getArguments() is null.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import app.dialog.BaseFragment;
import app.route.BitmapUtils;
import app.theme.AppTheme;

/**
 * Dialog showing one stored image (for example the bill of a refuel) under a title, turned upright
 * by its EXIF orientation. A tap on the image closes the dialog.
 */
public class ImageDialog extends BaseFragment {

    /**
     * The title and path go into the arguments bundle rather than fields, so they are still there
     * when the system recreates the fragment.
     */
    public static ImageDialog newInstance(String title, String imageUrl) {
        ImageDialog dialog = new ImageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("imageUrl", imageUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        // 12 dp in pixels; for example, density 2 gives 24 px of padding on every side and below
        // the title.
        int padding = (int) (12 * density);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(getActivity());
        titleView.setText(getArguments().getString("title"));
        titleView.setTextSize(18);
        titleView.setTextColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(0, 0, 0, padding);
        layout.addView(titleView);

        ImageView imageView = new ImageView(getActivity());
        // With adjustViewBounds, a WRAP_CONTENT height and FIT_CENTER, the view's height follows
        // the image's aspect ratio across the full width.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String url = getArguments().getString("imageUrl");
        // A null path or a missing file leaves the image empty, but the dialog still opens with
        // its title.
        if (url != null && new File(url).exists()) {
            int size = getResources().getDisplayMetrics().widthPixels;
            // The screen width bounds both sides of the decode; Math.max keeps each bound at least
            // 1 even if the metrics report 0.
            Bitmap bitmap = BitmapUtils.decodeUpright(url, Math.max(size, 1), Math.max(size, 1));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        // The image is the only tap target that closes the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setupWindow();
        return layout;
    }
}
