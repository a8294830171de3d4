/*
 * Edits one car, either loaded through the "primeKey" intent extra or newly created, across three
 * tabs: basic data, a Bluetooth trigger device and an OBD-II adapter. onCreate binds the views and
 * wires their handlers, then calls populateFields to copy the car into them. The save button runs
 * saveCar, which copies the views back into the same car object, removes the chosen devices from
 * other cars, broadcasts a change for an existing car and stores it. Images go through an
 * ImagePicker whose results come back via onActivityResult and onImagePicked, and the chosen color
 * is kept in the tag of colorEdit. The menu offers deletion with cascading removal of the car's
 * records and expenses, and the ScheduleView methods report on the phone's Bluetooth adapter.
 */
package com.dravavik.logbook;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TriggerControl;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.ImageBaseObject;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;
import app.route.BitmapUtils;
import app.route.ColorUtils;
import app.route.DistanceFormatter;
import app.route.ThemeAttrs;

import app.trip.BaseTripActivity;
import app.misc.ImagePicker;
import app.dao.PageContent;
import app.data2.Expense;
import app.data2.FuelExpense;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmDialog;
import device.DeviceInfo;
import car.Car2;
import schedule.ScheduleView;

import yuku.ambilwarna.AmbilWarnaDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CarActivity extends BaseTripActivity implements ScheduleView {

    private LinearLayout referenceLayout;
    private EditText brandEdit;
    private EditText licencePlateEdit;
    private TriggerControl triggerControl;
    private TriggerControl obdAdapterControl;
    private BluetoothAdapter bluetoothAdapter;
    private FloatEditText referenceMileageEdit;
    private EditText colorEdit;
    /**
     * The car being edited. Every view handler reads and writes this one object, and saveCar is
     * the only place that passes it to insert.
     */
    private Car2 car;
    private LinearLayout takeImageLayout;
    private ImageButton colorPickerButton;
    private ImageButton fileButton;
    private ImageButton cameraButton;
    private ImageButton deleteImageButton;
    private ImageView carImageView;
    private Spinner fuelTypeSpinner;
    /**
     * Created near the end of onCreate, after populateFields has run. onActivityResult,
     * onSaveInstanceState and the menu handlers all dereference it.
     */
    ImagePicker imagePicker;
    /**
     * Converts between meters, the stored unit of the reference mileage, and the user's active
     * distance unit.
     */
    private DistanceFormatter unitConverter;

    public final int requestCode2 = 5000;
    /**
     * unregisterCarReceiver does nothing while this is null, and it resets the field to null after
     * unregistering.
     */
    BroadcastReceiver carChangeReceiver = null;
    Handler handler = new Handler();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_car;
    }

    /**
     * Every result goes to the picker first, whatever its request code, and only then to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        imagePicker.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses two confirmation steps. The first asks whether to delete at all. The second appears
     * only when the car still has time records, annotations or markers, and warns that deleting
     * the car removes them too.
     */
    private void confirmDelete() {
        ConfirmCheckDialogFragment confirmDialog = ConfirmCheckDialogFragment.newTextInstance(
                getString(R.string.delete_really_title),
                getString(R.string.delete_really_message),
                getString(R.string.dialog_yes),
                getString(R.string.dialog_cancel));

        confirmDialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onNo() {}

            @Override
            public void onYes() {
                // Records are looked up with driver id 0 and this car's key. Both this list and
                // the page content are captured by the second dialog's handler, so they are not
                // queried again there.
                final List<ITimeRecord> records = getComponent().getTimeRecordDao().findByDriverAndCar(0L, car.getPrimeKey());
                final PageContent pageContent = getComponent().getPageBuilder().build(car, new DistanceFormatter(AppPreferences.getActiveUnit(CarActivity.this)));

                // A car with no records, no annotations and no markers is deleted at once, without
                // the second warning.
                if (records.isEmpty() && pageContent.getAnnotations().isEmpty() && pageContent.getMarkers().isEmpty()) {
                    getComponent().getSettings().delete(car);
                    finish();
                }
                else {
                    ConfirmCheckDialogFragment confirmDialog = ConfirmCheckDialogFragment.newResInstance(
                            R.string.warning,
                            R.string.car_has_records,
                            R.string.bt_Ok,
                            R.string.bt_Cancel);
                    confirmDialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                        @Override
                        public void onNo() {}

                        @Override
                        public void onYes() {
                            // If a recording is still running for this car, the image repository
                            // stops it before its record is deleted.
                            final ITimeRecord recording = getComponent().getImageRepository().getCurrentRecord();
                            if (recording != null && recording.getCarId().equals(car.getPrimeKey())) {
                                getComponent().getImageRepository().stopCurrent(CarActivity.this);
                                getComponent().getTimeRecordDao().deleteRecord(recording);
                            }

                            for (ITimeRecord r: records) {
                                getComponent().getTimeRecordDao().deleteRecord(r);
                            }

                            // Annotations are cast to fuel expenses and deleted through the time
                            // DAO. Markers are cast to expenses and deleted through the item DAO.
                            // The car itself is deleted last.
                            for (FuelExpense fe: (List<FuelExpense>) pageContent.getAnnotations()) {
                                getComponent().getTimeDao().delete(fe);
                            }

                            for (Expense e: (List<Expense>) pageContent.getMarkers()) {
                                getComponent().getItemDao().delete(e);
                            }

                            getComponent().getSettings().delete(car);
                            finish();
                        }
                    };
                    confirmDialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
                }
            }
        };
        confirmDialog.show(getSupportFragmentManager(), "");
    }

    private AppCompatActivity getAppCompatActivity() {
        return this;
    }

    /**
     * Returns true only when the phone has a Bluetooth adapter and it is switched on.
     */
    @Override
    public boolean isEmpty2() {
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Returns the bonded Bluetooth devices, or a new empty set when the phone has no adapter.
     */
    @Override
    public Set getEntries() {
        if (bluetoothAdapter == null) {
            return new HashSet();
        }

        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * Copies the car into the views and installs the OBD change listener. It must run after
     * onCreate has looked up the views and created unitConverter, because both are used here.
     */
    private void populateFields() {
        triggerControl.setDeviceInfo(car.getDeviceInfo());
        obdAdapterControl.setDeviceInfo(car.getObdDeviceInfo());

        // Called when the user picks or clears an adapter. A chosen adapter reveals the reference
        // mileage row, and clearing it hides the row again.
        obdAdapterControl.changeListener = new TriggerControl.OnDeviceChangeListener() {
            @Override
            public void onChanged() {
                if (obdAdapterControl.getDeviceInfo() != null) {

                    DeviceInfo device = obdAdapterControl.getDeviceInfo();
                    boolean unsureMode = true;

                    // Devices whose name does not look like an OBD adapter get a warning
                    if (device.getName() != null) {
                        // The match is case-insensitive and runs on the name. A device with no
                        // name always gets the warning.
                        String name = device.getName().toLowerCase();
                        unsureMode = !(name.contains("triptracker") || name.contains("v-link") || name.contains("obd"));
                    }

                    // The row is shown even when the warning follows, so an adapter with an
                    // unexpected name can still get a reference mileage.
                    referenceLayout.setVisibility(View.VISIBLE);

                    if(unsureMode){
                        ConfirmDialog.newInstance(R.string.warning, R.string.obd_device_only_info).show(getSupportFragmentManager(), "OBD_CHOOSEN_INFO");
                    }
                }
                else {
                    referenceLayout.setVisibility(View.GONE);
                }
            }
        };

        if (car.getReferenceMileage() != null) {
            // Converts stored meters to the display unit by dividing by the unit size. For
            // example, 12500 m with 1000 meters per unit shows 12.5. saveCar applies the inverse.
            referenceMileageEdit.setFloat(car.getReferenceMileage() / unitConverter.getMetersPerUnit());
        }

        // Sets the starting visibility from the stored adapter, because the listener above only
        // fires on later changes.
        referenceLayout.setVisibility(obdAdapterControl.getDeviceInfo() != null ? View.VISIBLE : View.GONE);

        if (car.getBrand() != null) {
            brandEdit.setText(car.getBrand());
        }

        if (car.getLicencePlate() != null) {
            licencePlateEdit.setText(car.getLicencePlate());
        }

        if (car.getFuelType() != null) {
            // The fuel type is used directly as a spinner position, and saveCar writes the
            // selected position back. The order of the spinner entries therefore defines the
            // stored codes.
            fuelTypeSpinner.setSelection(car.getFuelType());
        }

        if (car.getColor() != null) {
            showColor(car.getColor());
        }
        // Runs unconditionally, so a car without an image shows the themed placeholder.
        refreshImage();
    }

    private void saveAndFinish() {
        saveCar();
        finish();
    }

    /**
     * Applies the view contents to the car in a fixed order: devices, reference mileage, text
     * fields, color and derived colors. It then frees the chosen devices on other cars, writes a
     * rotated image, deletes the old image and broadcasts for an existing car, and finally stores
     * the car.
     */
    private void saveCar() {
        DeviceInfo btDeviceInfo = triggerControl.getDeviceInfo();
        // Both trigger values come from the selected device and are cleared together when none is
        // selected.
        if (btDeviceInfo != null) {
            car.setBtInfo(btDeviceInfo.getAddress());
            car.setBtAdress(btDeviceInfo.getName());
        }
        else {
            car.setBtInfo(null);
            car.setBtAdress(null);
        }

        DeviceInfo obdDeviceInfo = obdAdapterControl.getDeviceInfo();
        if (obdDeviceInfo != null) {
            // Adapter data and both command lists are replaced only when the adapter name differs
            // from the stored one. Saving again with the same adapter keeps the stored commands.
            if (car.getOBIIAdress() == null || !car.getOBIIAdress().equals(obdDeviceInfo.getName())) {
                car.setOBDIIInfo(obdDeviceInfo.getAddress());
                car.setOBDIIAdress(obdDeviceInfo.getName());
                car.setDeviceType(obdDeviceInfo.getConnectionType());
                car.setDesiredCommands(null);
                car.setAvailableCommands(null);
            }

            Integer ref = null;
            if (referenceMileageEdit.getFloat() != null) {
                // Converts the entry back to meters and truncates to int. For example, 12.5 with
                // 1000 meters per unit gives 12500.
                ref = (int) (referenceMileageEdit.getFloat() * unitConverter.getMetersPerUnit());
            }

            // A new reference mileage, including one cleared to null, resets the mileage since
            // codes were cleared.
            if (car.getReferenceMileage() == null || !(car.getReferenceMileage().equals(ref))) {
                car.setReferenceMileage(ref);
                car.setMileageSinceCodesCleared(null);
            }
        }
        else {
            // With no adapter, every OBD-related value is cleared, including the reference
            // mileage.
            car.setOBDIIInfo(null);
            car.setOBDIIAdress(null);
            car.setDeviceType(null);
            car.setDesiredCommands(null);
            car.setAvailableCommands(null);
            car.setReferenceMileage(null);
            car.setMileageSinceCodesCleared(null);
        }

        car.setBrand(brandEdit.getText().toString());
        car.setLicencePlate(licencePlateEdit.getText().toString());
        car.setFuleType(fuelTypeSpinner.getSelectedItemPosition());

        // The tag holds the color chosen through showColor. If the user never picked one, a random
        // opaque color is generated so every saved car has a color.
        Integer color = (Integer) colorEdit.getTag();
        if (color == null) {
            Random rnd = new Random();
            color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        }

        car.setColor(color);
        // The muted and contrasting variants are recomputed on every save from the final color.
        car.setDarkerColor(ColorUtils.getMutedColor(car.getColor()));
        car.setHighContrastColor(ColorUtils.getContrastingColor(car.getColor()));

        // A trigger device belongs to one car only. Every other car listed under the same value
        // has its trigger cleared and is stored again. The car being edited is skipped by key.
        if (car.getBtAdress() != null) {
            for (Car2 otherCar : (List<Car2>) getComponent().getSettings().listByTag(car.getBtAdress())) {
                if ((car.getPrimeKey() != null && car.getPrimeKey().equals(otherCar.getPrimeKey())) || otherCar == null) {
                    continue;
                }
                otherCar.setBtInfo(null);
                otherCar.setBtAdress(null);
                getComponent().getSettings().insert(otherCar);
            }
        }

        if (car.getOBIIAdress() != null) {
            // The same exclusivity applies to the OBD adapter, matched by its stored name, but the
            // other car's command lists and reference mileage are left untouched.
            for (Car2 otherCar : (List<Car2>) getComponent().getSettings().listByName(car.getOBIIAdress())) {
                if ((car.getPrimeKey() != null && car.getPrimeKey().equals(otherCar.getPrimeKey())) || otherCar == null) {
                    continue;
                }
                otherCar.setOBDIIInfo(null);
                otherCar.setOBDIIAdress(null);
                otherCar.setDeviceType(null);
                getComponent().getSettings().insert(otherCar);
            }
        }

        // After a rotation, the displayed bitmap is written over the image file so the rotation
        // survives.
        if (imagePicker.rotated) {
            CarActivity.writeImageToCache(carImageView, (Car) car);
        }

        // Only a car that already has a key has a stored version to compare against.
        // deletePreviousImage receives both the stored and the edited car, and the CAR_CHANGED
        // broadcast carries the key.
        if (car.getPrimeKey() != null) {
            ImageBaseObject.deletePreviousImage((Car) getComponent().getSettings().loadById(car.getPrimeKey()), (Car) car);
            final Intent carChanged = new Intent();
            carChanged.setAction("CAR_CHANGED");
            carChanged.addCategory(Intent.CATEGORY_DEFAULT);
            carChanged.putExtra("CHANGED_CAR_ID", car.getPrimeKey());
            sendBroadcast(carChanged);
        }

        // The same call stores a new car and updates an existing one.
        getComponent().getSettings().insert(car);
    }

    /**
     * Writes the image view's bitmap to the object's image path and deletes its thumbnail file, if
     * one is set and exists. Any exception is swallowed, so a failed write leaves the files as
     * they were without notice.
     */
    public static void writeImageToCache(ImageView imageView, ImageBaseObject object){
        try{
            Drawable image = imageView.getDrawable();

            // Only bitmap drawables can be written. A placeholder or any other drawable type is
            // ignored.
            if (image != null && image instanceof BitmapDrawable) {
                ImageBaseObject.writeExternalToCache(((BitmapDrawable) image).getBitmap(), new File(object.getImageUrl()));

                if(object.getThumbUrl() != null){
                    File file = new File(object.getThumbUrl());
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
        }
        catch (Exception cex){
        }
    }

    /**
     * Shows the color as the field background and as hex text. For example, opaque red 0xFFFF0000
     * becomes "#ffff0000". The tag keeps the int that saveCar and the color picker read.
     */
    private void showColor(Integer color) {
        colorEdit.setBackgroundColor(color);

        colorEdit.setText("#" + Integer.toHexString(color));
        colorEdit.setTag(color);
    }

    /**
     * Switches between the capture controls with the placeholder and the delete button with the
     * loaded image, depending on whether the car has an image path.
     */
    private void refreshImage() {
        if (car.getImageUrl() != null) {
            takeImageLayout.setVisibility(View.GONE);
            deleteImageButton.setVisibility(View.VISIBLE);
            loadImage(car.getImageUrl());
        }
        else {
            takeImageLayout.setVisibility(View.VISIBLE);
            deleteImageButton.setVisibility(View.GONE);
            carImageView.setImageResource(ThemeAttrs.getThemeResourceId(this, R.attr.nocar));
        }
    }

    private void unregisterCarReceiver() {
        if (carChangeReceiver != null) {
            unregisterReceiver(carChangeReceiver);
            carChangeReceiver = null;
        }
    }

    /**
     * A newly picked local image replaces the remote image URL, so the car only refers to the new
     * file.
     */
    public void onImagePicked(String imageUrl) {
        car.setImageUrl(imageUrl);
        car.setRemoteImageUrl(null);
        refreshImage();
    }

    /**
     * Decodes the file and applies its EXIF orientation. If the path is null or the file is
     * missing, the view is left unchanged.
     */
    public void loadImage(String imageUrl) {
        if (imageUrl != null) {
            File f = new File(imageUrl);
            if (f.exists()) {
                Bitmap bitmap = BitmapUtils.decodeFile(f.getAbsolutePath());

                // Stays -1 when the tag is absent or the EXIF data cannot be read, and then the
                // bitmap is shown unrotated.
                int orientation = -1;

                try {
                    ExifInterface ei = new ExifInterface(imageUrl);
                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (orientation != -1) {
                    bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
                    carImageView.setImageBitmap(bitmap);
                }
                else {
                    carImageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before populateFields, which uses it to display the reference mileage.
        unitConverter = new DistanceFormatter(AppPreferences.getActiveUnit(getAppCompatActivity()));

        // A missing or non-long extra yields -1, which is passed unchanged to loadById.
        if (getIntent().hasExtra("primeKey")) {
            long id = getIntent().getLongExtra("primeKey", -1);
            car = getComponent().getSettings().loadById(id);
        }
        else {
            car = getComponent().getSettings().createNew();
        }

        FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.myFab);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

        TabHost tabs = (TabHost) findViewById(R.id.tabHost1);
        // A TabHost obtained through findViewById must be set up before tabs are added.
        tabs.setup();

        final String baseTab = getString(R.string.Basic);
        final String triggerTab = getString(R.string.trigger);

        TabHost.TabSpec spec1 = tabs.newTabSpec(baseTab);
        spec1.setIndicator(baseTab);
        spec1.setContent(R.id.tab1);

        TabHost.TabSpec spec2 = tabs.newTabSpec(triggerTab);
        spec2.setIndicator(triggerTab);
        spec2.setContent(R.id.tab2);

        TabHost.TabSpec spec3 = tabs.newTabSpec("OBDII");
        spec3.setIndicator("OBDII");
        spec3.setContent(R.id.tab3);

        tabs.addTab(spec1);
        tabs.addTab(spec2);
        tabs.addTab(spec3);

        brandEdit = (EditText) findViewById(R.id.m_etCarBrand);
        licencePlateEdit = (EditText) findViewById(R.id.m_etLicencePlate);
        fuelTypeSpinner = findViewById(R.id.sp_FuelType);
        referenceLayout = (LinearLayout) findViewById(R.id.llReference);
        referenceMileageEdit = (FloatEditText) findViewById(R.id.etReferenceMileage);
        triggerControl = (TriggerControl) findViewById(R.id.triggerControl);
        obdAdapterControl = (TriggerControl) findViewById(R.id.adapterControl);
        obdAdapterControl.titleLabel.setText(R.string.obdii_adapter);
        obdAdapterControl.setScanForLe(true);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        carImageView = (ImageView) findViewById(R.id.m_ivViewImage);
        takeImageLayout = (LinearLayout) findViewById(R.id.llTake);
        fileButton = (ImageButton) findViewById(R.id.m_ibtFile);
        cameraButton = (ImageButton) findViewById(R.id.m_ibtCamera);
        deleteImageButton = (ImageButton) findViewById(R.id.ibDeleteImage);

        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker.pickImage();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePicker.captureImage();
            }
        });

        // Only the path is cleared here. The old file is left for deletePreviousImage when the car
        // is saved.
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                car.setImageUrl(null);
                refreshImage();
            }
        });

        carImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car.getImageUrl() != null) {
                    imagePicker.openDetail(car.getImageUrl());
                }
            }
        });

        colorEdit = (EditText) findViewById(R.id.etSelectedColor);
        colorPickerButton = (ImageButton) findViewById(R.id.ibtShowColorPicker);
        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chosen color, the picker starts from 0.
                Integer col = 0;
                if (colorEdit.getTag() != null) {
                    col = (Integer) colorEdit.getTag();
                }

                AmbilWarnaDialog colorPickerDialog = AmbilWarnaDialog.newInstance(col);
                colorPickerDialog.listener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        car.setColor(color);
                        showColor(car.getColor());
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                };

                colorPickerDialog.show(getSupportFragmentManager(), "");
            }
        });

        // The picker is created after this call. populateFields and refreshImage must therefore
        // not use it.
        populateFields();
        imagePicker = new ImagePicker(this, new ImagePicker.Callback() {
            @Override
            public String getFilePrefix() {
                return "Pics";
            }

            @Override
            public void onImageReady(String path) {
                onImagePicked(path);
            }

            @Override
            public String getImageTag() {
                return null;
            }
        });
        // Restores the picker's state after a recreation, for example a pending camera capture.
        imagePicker.onRestoreState(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_car_menu, menu);

        // An unsaved car has no key, so deletion and the image gallery are hidden because both
        // need one.
        if(car.getPrimeKey() == null){ //New
            for(int i = 0; i<menu.size(); i++){
                if(menu.getItem(i).getItemId() == R.id.action_delete){
                    menu.getItem(i).setVisible(false);
                }

                if(menu.getItem(i).getItemId() == R.id.images_menu){
                    menu.getItem(i).setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCarReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.supportedObdiiParams) {
            // The parameters screen is only opened on API 26 and above. On older versions the item
            // is still consumed, but nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(CarActivity.this, SupportedObdiiParamsActivity.class);
                i.putExtra("ID", car.getPrimeKey());
                startActivity(i);
            }

            return true;


        } else if (itemId == R.id.images_menu) {
            Intent i = new Intent(CarActivity.this, ImageActivity.class);
            i.putExtra("Id", car.getPrimeKey());
            i.putExtra("Type", TimeImage.ImageType.Car.getCode());
            startActivity(i);

            return true;

        } else if (itemId == android.R.id.home) {
            finish();
            return true;

        } else if (itemId == R.id.rotate_bitmap) {
            imagePicker.rotateImage(carImageView);
        }


        if (item.getItemId() == R.id.action_delete) {
            confirmDelete();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The picker's state is saved before the base class so it ends up in the same bundle that
     * onCreate restores from.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        imagePicker.onSaveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setScheduleListener(ScheduleView.Callback callback) {

    }

}
