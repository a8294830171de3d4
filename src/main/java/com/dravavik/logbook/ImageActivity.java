package com.dravavik.logbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dravavik.commons.activity.ImageDetailActivity;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

import app.route.BitmapUtils;
import app.route.DateFormats;
import app.trip.TripApplication;
import app.trips.ImageFiles;
import repository.DataAccess;

/**
 * The photos of one item: a car, a driver, a category or a trip, given by the "Id" extra (its key)
 * and the "Type" extra (a TimeImage.ImageType code). Lists them newest first; a tap shows a photo
 * full screen, and the camera button takes a new one and stores it for the item.
 */
public class ImageActivity extends AppCompatActivity {

    private static final int TAKE_PHOTO_REQUEST = 1414;

    private long ownerId;
    private TimeImage.ImageType imageType;

    /**
     * The file the camera writes into; kept across a restart of this screen while the camera runs.
     */
    private String pendingImagePath;

    private ListView listView;
    private final List<ITimeImage> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ownerId = getIntent().getLongExtra("Id", -1L);
        imageType = TimeImage.ImageType.fromInteger(getIntent().getIntExtra("Type", TimeImage.ImageType.Trip.getCode()));
        if (savedInstanceState != null) {
            pendingImagePath = savedInstanceState.getString("pendingImagePath");
        }

        int padding = dp(8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        ImageButton cameraButton = new ImageButton(this);
        cameraButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        root.addView(cameraButton, buttonParams);

        listView = new ListView(this);
        listView.setAdapter(new ImageListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ImageActivity.this, ImageDetailActivity.class);
                intent.putExtra("ImageUrl", images.get(position).getImageUrl());
                startActivity(intent);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loadImages();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingImagePath", pendingImagePath);
    }

    private DataAccess getSession() {
        return ((TripApplication) getApplication()).getSession();
    }

    /**
     * The item's photos that are not deleted, newest first.
     */
    private void loadImages() {
        images.clear();
        List all = getSession().findAllImages();
        if (all != null) {
            for (Object entry : all) {
                ITimeImage image = (ITimeImage) entry;
                if (image.getImageType() != imageType || image.getTimeRecordId() == null
                        || image.getTimeRecordId() != ownerId || image.getImageUrl() == null) {
                    continue;
                }
                if (image instanceof TimeImage && Boolean.TRUE.equals(((TimeImage) image)._isDeleted)) {
                    continue;
                }
                images.add(image);
            }
        }
        for (int i = 1; i < images.size(); i++) {
            for (int j = i; j > 0 && isNewer(images.get(j), images.get(j - 1)); j--) {
                ITimeImage swap = images.get(j);
                images.set(j, images.get(j - 1));
                images.set(j - 1, swap);
            }
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    private static boolean isNewer(ITimeImage a, ITimeImage b) {
        if (a.getTime() == null)
            return false;
        return b.getTime() == null || a.getTime().isAfter(b.getTime());
    }

    /**
     * Opens the camera with a new file in the pictures folder as its output.
     */
    private void takePhoto() {
        File file = null;
        try {
            file = ImageFiles.createImageFile(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (file == null || intent.resolveActivity(getPackageManager()) == null) {
            if (file != null) {
                file.delete();
            }
            Toast.makeText(this, "Could not start Camera", Toast.LENGTH_LONG).show();
            return;
        }
        pendingImagePath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, getString(R.string.fileProvider), file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO_REQUEST || pendingImagePath == null) {
            return;
        }
        File file = new File(pendingImagePath);
        if (resultCode == Activity.RESULT_OK && file.exists() && file.length() > 0) {
            ITimeImage image = new TimeImage();
            image.setTimeRecordId(ownerId);
            image.setImageType(imageType);
            image.setImageUrl(pendingImagePath);
            image.setTime(new LocalDateTime());
            getSession().saveImage(image);
        } else {
            // Nothing was taken: the empty file is not kept.
            file.delete();
        }
        pendingImagePath = null;
        loadImages();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * One row per photo: its thumbnail and when it was taken.
     */
    private class ImageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            Long key = images.get(position).get_primeKey();
            return key != null ? key : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            ImageView thumbnail;
            TextView label;
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
                thumbnail = (ImageView) row.getChildAt(0);
                label = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(ImageActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(4), 0, dp(4));
                thumbnail = new ImageView(ImageActivity.this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumbnail, new LinearLayout.LayoutParams(dp(96), dp(96)));
                label = new TextView(ImageActivity.this);
                label.setPadding(dp(12), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }

            ITimeImage image = images.get(position);
            Bitmap bitmap = new File(image.getImageUrl()).exists()
                    ? BitmapUtils.decodeScaled(image.getImageUrl(), dp(96), dp(96)) : null;
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            } else {
                thumbnail.setImageResource(android.R.drawable.ic_menu_gallery);
            }
            label.setText(image.getTime() != null
                    ? DateFormats.formatLongDateTime(image.getTime()) : new File(image.getImageUrl()).getName());
            return row;
        }
    }
}
