/*
 * Builds a full-screen ImageView in code and decodes the file named by the "ImageUrl" extra,
 * bounded by the screen's width and height. A missing extra, a missing file or a failed decode
 * leaves the screen empty; it still closes on a tap.
 */
package com.dravavik.commons.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.route.BitmapUtils;

import java.io.File;

/**
 * Shows one image file, given by the "ImageUrl" extra, on the whole screen, turned upright by its
 * EXIF orientation. A tap closes the screen.
 */
public class ImageDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        setContentView(imageView);

        // Guards against a null intent before reading the extra.
        String url = getIntent() != null ? getIntent().getStringExtra("ImageUrl") : null;
        if (url != null && new File(url).exists()) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Math.max keeps both bounds at least 1 even if the display metrics report 0.
            Bitmap bitmap = BitmapUtils.decodeUpright(url, Math.max(width, 1), Math.max(height, 1));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
