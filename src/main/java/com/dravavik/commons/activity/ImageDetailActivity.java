package com.dravavik.commons.activity;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.route.BitmapUtils;

import java.io.File;
import java.io.IOException;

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

        String url = getIntent() != null ? getIntent().getStringExtra("ImageUrl") : null;
        if (url != null && new File(url).exists()) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            Bitmap bitmap = BitmapUtils.decodeScaled(url, Math.max(width, 1), Math.max(height, 1));
            if (bitmap != null) {
                try {
                    int orientation = new ExifInterface(url).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    if (orientation != -1) {
                        bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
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
