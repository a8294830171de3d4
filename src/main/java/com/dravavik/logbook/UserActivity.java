/*
 * Edits one driver record. onCreate loads it by the primeKey extra or creates a new one, fills the
 * name, color and photo views, and wires the buttons; the floating button saves and closes. The
 * color picker and the ImagePicker write into the record in memory, but the color that is saved is
 * read back from the color field's tag. Deleting asks for confirmation and, when time records
 * reference the driver, asks again before removing them, stopping the current recording first if
 * it belongs to this driver. Picker state passes through onActivityResult and the instance-state
 * bundle.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.ImageBaseObject;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.ConfirmCheckDialogFragment;
import app.misc.ImagePicker;
import app.route.BitmapUtils;
import app.route.ColorUtils;
import app.route.ThemeAttrs;
import app.trip.BaseTripActivity;
import car.CarSummary;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class UserActivity extends BaseTripActivity {

    private EditText nameField;
    /**
     * The record being edited; it is cast to AppUser where image caching and image deletion need
     * it.
     */
    private CarSummary user;
    private EditText colorField;
    private ImageButton colorPickerButton;
    private ImageView photoView;
    private LinearLayout takePhotoLayout;
    private ImageButton fileButton;
    private ImageButton cameraButton;
    private ImageButton deleteImageButton;
    /**
     * Assigned at the end of onCreate; the click listeners only read it when tapped, so they see
     * the assigned picker.
     */
    ImagePicker imageManager;
    private boolean imageChanged;

    private void populateFields() {
        // Name and color are applied only when set, so a new record leaves the color tag empty and
        // saveUser later picks a random color.
        if (user.getName()!=null) nameField.setText(user.getName());
        if (user.getColor()!=null) showColor(user.getColor());
        updateImageView();
    }

    private void saveAndClose() {
        saveUser();
        finish();
    }

    private void saveUser() {
        user.setName(nameField.getText().toString());
        // The tag holds the last color passed to showColor, whether it came from the stored record
        // or from the picker.
        Integer color = (Integer) colorField.getTag();
        if(color==null) {
            // With no color chosen, a random opaque one is made: alpha 255 and each channel from
            // nextInt(256), so 0 to 255.
            Random rnd = new Random();
            color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        }
        user.setColor(color);

        // The muted and contrasting variants are derived from the final color on every save, so
        // the saved variants match it.
        user.setDarkerColor(ColorUtils.getMutedColor(user.getColor()));
        user.setHighContrastColor(ColorUtils.getContrastingColor(user.getColor()));

        // When the picker reports a rotation, the image shown in photoView is written out through
        // CarActivity.writeImageToCache.
        if (imageManager.rotated) CarActivity.writeImageToCache(photoView, (AppUser) user);
        // For an existing record, the stored copy is read before insert, so deletePreviousImage
        // receives the values as they were before this save.
        if (user.getPrimeKey()!=null){
            AppUser prevUserValues  = (AppUser) getComponent().getSettingsRepository().findByKey(user.getPrimeKey());
            ImageBaseObject.deletePreviousImage(prevUserValues, (AppUser) user);
        }
        // insert is used for both new and existing records.
        getComponent().getSettingsRepository().insert(user);
    }

    private void showColor(Integer color){
        colorField.setBackgroundColor(color);
        // Example: opaque red 0xFFFF0000 displays as #ffff0000, because toHexString gives
        // lowercase digits; the tag keeps the int for saveUser and the picker's start color.
        colorField.setText("#"+ Integer.toHexString(color));
        colorField.setTag(color);
    }

    private void updateImageView() {
        // With an image path, the capture buttons hide and the delete button shows; without one,
        // the theme's nouser placeholder is shown instead.
        if(user.getImageUrl()!=null) {
            takePhotoLayout.setVisibility(View.GONE);
            deleteImageButton.setVisibility(View.VISIBLE);
            loadImage(user.getImageUrl());
        }
        else {
            takePhotoLayout.setVisibility(View.VISIBLE);
            deleteImageButton.setVisibility(View.GONE);
            photoView.setImageResource(ThemeAttrs.getThemeResourceId(this, R.attr.nouser));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user;
    }

    public void confirmDelete(final CarSummary user) {
        ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextInstance(
                getString(R.string.delete_really_title),
                getString(R.string.delete_really_message),
                getString(R.string.dialog_yes),
                getString(R.string.dialog_cancel)
        );

        dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onNo() {
            }
            @Override
            public void onYes() {
                // Time records tied to this driver are found with findByJourney on its key; if
                // there are none, the driver is deleted at once without a second prompt.
                final List list = getComponent().getTimeRecordDao().findByJourney(user.getPrimeKey());
                if(!list.isEmpty()) {
                    ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(
                            R.string.warning,
                            R.string.driver_has_records,
                            R.string.bt_Ok,
                            R.string.bt_Cancel
                    );
                    dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                        @Override
                        public void onNo() {}
                        @Override
                        public void onYes() {
                            // Check of de user active was
                            ITimeRecord activeTime = getComponent().getImageRepository().getCurrentRecord();
                            // If the current recording belongs to this driver, it is stopped
                            // before its record is deleted; then each listed record is deleted,
                            // and finally the driver.
                            if (activeTime != null && activeTime.getUserId().equals(user.getPrimeKey())) {
                                getComponent().getImageRepository().stopCurrent(UserActivity.this);
                                getComponent().getTimeRecordDao().deleteRecord(activeTime);
                            }
                            for(ITimeRecord rec: (List<ITimeRecord>) list)
                                getComponent().getTimeRecordDao().deleteRecord(rec);
                            getComponent().getSettingsRepository().delete(user);
                            UserActivity.this.finish();
                        }
                    };
                    dialog.show(UserActivity.this.getSupportFragmentManager(), "YesNoDialogFragment");
                }else{
                    getComponent().getSettingsRepository().delete(user);
                    UserActivity.this.finish();
                }
            }

        };
        dialog.show(this.getSupportFragmentManager(), "YesNoDialogFragment");
    }

    /**
     * Setting a new local image also clears the remote URL before the view is redrawn.
     */
    public void onImageSelected(String uri) {
        imageChanged = true;
        user.setImageUrl(uri);
        user.setRemoteImageUrl(null);
        updateImageView();
    }

    public void loadImage(String imagePath) {
        // Returns for a null path or a missing file, leaving the previous image in the view.
        if (imagePath == null) return;
        File f = new File(imagePath);
        if (f.exists()) {
            Bitmap bitmap = BitmapUtils.decodeFile(f.getAbsolutePath());
            int orientation = -1;
            try {
                ExifInterface exifInterface = null;
                exifInterface = new ExifInterface(imagePath);
                // Orientation defaults to -1 when the tag is absent and stays -1 if reading EXIF
                // fails, so the bitmap is then shown as decoded.
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (orientation != -1) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
                photoView.setImageBitmap(bitmap);
            } else photoView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker sees each result first, then the base activity.
        imageManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("primeKey")) {
            // The -1 default is never used, because the extra is checked before it is read.
            user = getComponent().getSettingsRepository().findByKey(getIntent().getLongExtra("primeKey", -1));
        } else {
            user = getComponent().getSettingsRepository().createNew();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.myFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndClose();
            }
        });

        nameField = (EditText) findViewById(R.id.etName);
        photoView = (ImageView) findViewById(R.id.m_ivViewImage);
        takePhotoLayout = (LinearLayout) findViewById(R.id.llTake);
        fileButton = (ImageButton) findViewById(R.id.m_ibtFile);
        cameraButton = (ImageButton) findViewById(R.id.m_ibtCamera);
        deleteImageButton = (ImageButton) findViewById(R.id.ibDeleteImage);

        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageManager.pickImage();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageManager.captureImage();
            }
        });
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the local path is cleared; the view returns to the capture buttons, and the
                // change is stored on the next save.
                user.setImageUrl(null);
                updateImageView();
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display the fullscreen photo
                if (user.getImageUrl()!=null) imageManager.openDetail(user.getImageUrl());
            }
        });
        colorField = (EditText) findViewById(R.id.etSelectedColor);
        colorPickerButton = (ImageButton) findViewById(R.id.ibtShowColorPicker);
        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current tag color, or 0 when none is set.
                AmbilWarnaDialog dlg = AmbilWarnaDialog.newInstance(colorField.getTag()!=null? (Integer) colorField.getTag():0);
                dlg.listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Setting the record's color and calling showColor together keeps the
                        // record and the tag that saveUser reads in step.
                        user.setColor(color);
                        showColor(user.getColor());
                    }
                };
                dlg.show(getSupportFragmentManager(), "");
            }
        });
        // Runs before imageManager exists; it only touches views, and loadImage does not use the
        // picker.
        populateFields();

        // Picker callback: chosen images go to onImageSelected, and files use the Pics prefix with
        // no image tag.
        imageManager = new ImagePicker(this, new ImagePicker.Callback() {
            @Override
            public void onImageReady(String uri) {
                onImageSelected(uri);
            }

            @Override
            public String getImageTag() {
                return null;
            }
            @Override
            public String getFilePrefix() {
                return "Pics";
            }
        });
        // Restores picker state from the bundle written in onSaveInstanceState.
        imageManager.onRestoreState(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_user_menu, menu);
        // An unsaved record has no key, so the delete action and the images screen are hidden.
        if (user.getPrimeKey() == null) {
            for(int i=0; i< menu.size(); i++){
                if (menu.getItem(i).getItemId() == R.id.action_delete) menu.getItem(i).setVisible(false);
                if (menu.getItem(i).getItemId() == R.id.images_menu) menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.images_menu) {
            // Opens the image list for this driver, passing its key and the Driver image type
            // code.
            Intent imagesIntent = new Intent(this, ImageActivity.class);
            imagesIntent.putExtra("Id", user.getPrimeKey());
            imagesIntent.putExtra("Type", TimeImage.ImageType.Driver.getCode());
            startActivity(imagesIntent);
            return true;
        }

        if (id == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }
        // Rotation goes through the picker, and saveUser checks imageManager.rotated to cache the
        // result; this branch has no return, so the method ends with false.
        if (id == R.id.rotate_bitmap) {
            imageManager.rotateImage(photoView);
        }
        if (id == R.id.action_delete) {
            confirmDelete(user);
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved first, then the picker state.
        super.onSaveInstanceState(outState);
        imageManager.onSaveState(outState);
    }

}
