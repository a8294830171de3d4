/*
 * Shows one journey page per stored car in a tabbed pager and keeps the screen in step with any
 * running recording. onResume builds the pager, registers ServiceStateReceiver for recording
 * started and stopped broadcasts, and starts a once-per-second ticker; onPause undoes all three.
 * refreshUi decides the layout: while a record runs, the pager and tabs are locked to that
 * record's car and the camera menu item is shown. takePhoto, onSaveInstanceState, onCreate and
 * onActivityResult share imagePath, which carries the camera's output file across the round trip,
 * and the photo is attached to the running record together with one GPS fix. onCreate and
 * runStartupChecks also show one-time notices, schedule alarms and connect billing.
 */
package com.dravavik.logbook;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.LogbookApplication;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmDialog;
import com.dravavik.commons.controls.CustomViewPager;
import app.misc.BillingManager;
import app.misc.ImagePicker;
import app.theme.AppTheme;
import app.route.DistanceFormatter;
import app.route.DateFormats;
import app.route.CrashHandler;
import app.route.AppPreferences;
import app.route.DurationUtils;
import car.Car2;
import car.CarSummary;
import com.dravavik.freelogbook.R;
import app.data2.Schedule;
import com.dravavik.fueltracker.ui.dialogs.JourneyListDialogFragment;
import com.dravavik.logbook.adapters.CarPagerAdapter;
import alarms.ClipboardAlarm;
import alarms.ObdAlarm;
import alarms.SubscriptionAlarm;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import exportdialogs.IntroDialog;
import com.dravavik.logbook.fragments.JourneyFragment;
import app.logbook.ui.ClipboardDialog;
import app.refresh.Refreshable;
import app.trips.ImageFiles;
import com.dravavik.logbook.service.LocationTrackerService;
import com.dravavik.logbook.service.MegaUpdate;
import com.dravavik.logbook.service.OdbBluetoothService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class LogBookActivityNew extends BaseLogBookActivity implements JourneyListDialogFragment.Listener, JourneyFragment.Listener {

    /**
     * Non-null only between onResume and onPause; onPause tests it so the receiver is unregistered
     * exactly once per registration.
     */
    LogBookActivityNew.ServiceStateReceiver stateReceiver;
    private CustomViewPager viewPager;
    /**
     * Read at the start of every tick, so the self-reposting chain of PeriodicTimeUpdater stops
     * once onPause clears it.
     */
    private boolean tickerRunning = false;
    private LinearLayout leftDrawer;
    /**
     * Built once in onCreate from the active unit preference, so this instance keeps that unit
     * until the activity is recreated.
     */
    private DistanceFormatter locationFormatter;
    private TextView timeText;
    private TextView distanceText;
    /**
     * Created with no looper argument while the activity is constructed, so posted ticks run on
     * that thread and may touch views.
     */
    Handler handler = new Handler();
    Runnable tickRunnable = new LogBookActivityNew.PeriodicTimeUpdater();
    /**
     * Stays null until onCreateOptionsMenu runs, so refreshUi checks for null before changing item
     * visibility.
     */
    Menu optionsMenu = null;
    /**
     * Absolute path of the file the camera writes to. takePhoto sets it, onActivityResult reads it
     * and clears it, and it is saved under "_imagePath" so it survives recreation of the activity
     * while the camera app is in front.
     */
    private String imagePath;
    private TabLayout tabLayout;
    /**
     * Used in place of a fix's bearing when that fix reports exactly 0; as a float field it starts
     * at 0.
     */
    float lastBearing;

    /**
     * Opens the detail screen for an existing journey, passing the schedule's primary key as
     * "JOURNEY_ID".
     */
    @Override
    public void onJourneySelected(Schedule j) {
        Intent intent = new Intent(this, JourneyDetailActivity.class);
        intent.putExtra("JOURNEY_ID", j.getPrimeKey());
        startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_logbook_new;
    }

    /**
     * Starts the same detail screen with no "JOURNEY_ID" extra, unlike onJourneySelected.
     */
    @Override
    public void onAddJourneyClicked() {
        Intent intent=new Intent(this,JourneyDetailActivity.class);
        startActivity(intent);
    }

    /**
     * Looks the package up through the package manager; NameNotFoundException is taken to mean it
     * is not installed, and any other outcome returns true.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Registered only while the activity is resumed. When a recording starts or stops, it
     * refreshes every JourneyFragment currently in the fragment manager and then runs refreshUi,
     * so the menu, pager lock and tabs match the new state.
     */
    public class ServiceStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            // Any other action is ignored, although the filter built in onResume only admits these
            // two.
            if ("com.dravavik.logbook.receiver.ACTION_STARTED".equals(action) || "com.dravavik.logbook.receiver.ACTION_STOPED".equals(action)){
                for(Fragment fragment: getSupportFragmentManager().getFragments()){
                    if (fragment instanceof JourneyFragment){
                        JourneyFragment journeyFragment= (JourneyFragment)fragment;
                        journeyFragment.refresh();
                    }
                }
                refreshUi();
            }
        }
    }

    /**
     * Returns false only when both drawer views exist and the left drawer is open. In every other
     * case, including missing views, it returns true.
     */
    @Override
    public boolean shouldBlockBack() {
        if (drawerLayout != null &&  leftDrawer != null)
            return !drawerLayout.isDrawerOpen(leftDrawer);
        else
            return true;

    }

    /**
     * Launches the system camera with EXTRA_OUTPUT set to a content URI for a newly created file.
     * The result comes back to onActivityResult under request code 1313.
     */
    public void takePhoto()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File f = ImageFiles.createImageFile(this);
            // A null file and an IOException both end in the same storage warning, and the camera
            // is not started.
            if (f == null)
            {
                Toast.makeText(this, "Could not start Camera. This could be because external storage is not mounted, or is not available", Toast.LENGTH_LONG).show();
                return;
            }
            // The camera returns no path for EXTRA_OUTPUT, so the path is kept here before launch
            // for onActivityResult to use.
            imagePath = f.getAbsolutePath();
            // Wraps the file in a content URI from the FileProvider whose authority is stored in
            // the fileProvider string resource.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivityContext(), getActivityContext().getResources().getString(R.string.fileProvider), f));
            startActivityForResult(intent, 1313);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not start Camera. This could be because external storage is not mounted, or is not available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for the camera request code is handled; every other result goes
        // straight to super.
        if (1313 == requestCode && resultCode == RESULT_OK)
        {
            // The fragment list is captured here and used at the end to hand the image path to
            // ImagePicker callbacks.
            List<Fragment> tmp = getSupportFragmentManager().getFragments();

            // A stored id of -1 means nothing is recording, so the photo is not saved and
            // imagePath is left as it was.
            final long recordId = AppPreferences.getRecordingTimerecordId(this);
            if (recordId != -1) {
                final ITimeImage img = new TimeImage();
                img.setTimeRecordId(recordId);
                img.setImageUrl(imagePath);
                // The image is saved once now without coordinates and saved again when the fix
                // arrives, so the photo is kept even if no fix ever comes.
                getAppComponent().saveImage(img);
                final LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // A single fix is requested only if the GPS provider is on and either fine or
                // coarse location permission is granted; otherwise the image keeps no coordinates.
                if (lm.isProviderEnabled( LocationManager.GPS_PROVIDER)
                        && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    final Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // Passing a null looper to requestSingleUpdate delivers the callback on the
                    // calling thread, which is the main thread here.
                    lm.requestSingleUpdate(criteria, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            img.setLatitude(location.getLatitude());
                            img.setLongitude(location.getLongitude());
                            img.setGpsTime(location.getTime());
                            img.setSpeed(location.getSpeed());
                            // A bearing of exactly 0 is replaced, so a fix with bearing 0.0 while
                            // lastBearing is 90 stores 90.
                            img.setBearing(location.getBearing()==0?lastBearing:location.getBearing());
                            getAppComponent().saveImage(img);
                            // The recording id is read again when the fix arrives. If recording
                            // has stopped by then (-1), the image still gets coordinates but no
                            // way point is added to the route.
                            long timeRecordId = AppPreferences.getRecordingTimerecordId(LogBookActivityNew.this);
                            if (timeRecordId != -1){
                                // Saves the same fix as a way point of the running record, so the
                                // route includes the place where the photo was taken.
                                TimeWay way = new TimeWay(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getAltitude(), location.getTime());
                                way.setTimeRecordId(timeRecordId);
                                getAppComponent().getTimeWayRepository().saveTimeWay(way);
                            }
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) {

                        }

                        @Override
                        public void onProviderEnabled(String s) {

                        }

                        @Override
                        public void onProviderDisabled(String s) {

                        }
                    }, null);
                }
                // Each fragment that implements ImagePicker.Callback receives the path of the new
                // photo.
                for (Fragment f : tmp) {
                    if (f instanceof ImagePicker.Callback) {
                        ((ImagePicker.Callback)f).onImageReady(imagePath);
                    }
                }

                // Cleared after use so a later onSaveInstanceState does not store a path that has
                // already been handled.
                imagePath = null;
            }
        }
        // super is called for every request, so results of other requests still reach the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initialized = false;
        super.onCreate(savedInstanceState);

        leftDrawer = (LinearLayout)findViewById(R.id.left_drawer);
        // Cached for PeriodicTimeUpdater, which writes the running duration and distance into
        // timeText on each tick.
        timeText = (TextView) findViewById(R.id.tvTime);
        distanceText = (TextView) findViewById(R.id.tvDistance);
        locationFormatter = new DistanceFormatter(AppPreferences.getActiveUnit(this));
        setupToolbar();


        TextView tvMap =  (TextView) findViewById(R.id.tvEnlarge);
        // The map link takes its text colour from the current theme's accent colour.
        tvMap.setTextColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
        tvMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LogBookActivityNew.this, MapLiveActivity.class);
                startActivity(intent);
            }
        });



        viewPager = (CustomViewPager)findViewById(R.id.viewpager);
        // A limit this high keeps every car page alive, so the JourneyFragment instances stay in
        // the fragment manager where the receiver and onDataChanged look for them.
        viewPager.setOffscreenPageLimit(300);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The pager has no adapter yet; onResume supplies one on each resume, and the tabs follow
        // it.
        tabLayout.setupWithViewPager(viewPager);


        // A stored backup path acts as a one-shot flag. It is cleared at once, so the backup
        // notice appears on only one start.
        String filePath = AppPreferences.getLastBackupPath(this);

        if (filePath != null) {
            AppPreferences.setLastBackupPath(null, this);
            File f = new File(filePath);
            String message = this.getString(R.string.automatic_backup_created);
            // Interval 1 puts the weekly text in place of "**period**" and interval 2 the monthly
            // text; any other value leaves the message unchanged.
            int periodType =  AppPreferences.getBackupInterval(this);
            if (periodType == 1)
                message = message.replace("**period**", this.getString(R.string.weekly));
            if (periodType == 2)
                message = message.replace("**period**", this.getString(R.string.monthly));
            ConfirmCheckDialogFragment frag  = ConfirmCheckDialogFragment.newTextInstance(this.getString(R.string.info), message, this.getString(R.string.backup_share), this.getString(R.string.bt_Ok));
            frag.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    try {
                        // Shares the archive as a zip through a FileProvider content URI. A
                        // missing target app gives the install-a-zip-app dialog, and any other
                        // failure shows the exception message.
                        Uri archUri = FileProvider.getUriForFile(LogBookActivityNew.this, getResources().getString(R.string.fileProvider), f);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/zip");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, archUri);
                        startActivity(shareIntent);
                    }
                    catch (ActivityNotFoundException ex) {
                        ConfirmCheckDialogFragment.newResYesInstance(R.string.error, R.string.please_install_zip_app, R.string.bt_Ok)
                                .show(getSupportFragmentManager(), "NoZipApp");
                    }
                    catch (Exception ex)
                    {
                        ConfirmCheckDialogFragment.newTextYesInstance(LogBookActivityNew.this.getString(R.string.error), ex.getMessage(), LogBookActivityNew.this.getString(R.string.bt_Ok)).show(getSupportFragmentManager(), "UnknownExceptionWhileStartingActivity");
                    }
                }

                @Override
                public void onNo() {
                }
            };
            frag.show(getSupportFragmentManager(), "tag");
        }

        // The flag is cleared before the service starts, so the update service is started only
        // once per flag.
        if (AppPreferences.isMegaUpdate(this)) {
            AppPreferences.setMegaUpdate(this, false);
            Intent intent = new Intent(this, MegaUpdate.class);
            startService(intent);
        }

        // Covers alarm setup and the restore of imagePath. Any exception here leads to the dialog
        // in the catch block instead of ending onCreate.
        try {
            // The OBD alarm is scheduled only when at least one car is triggered by an OBD device
            // and a Bluetooth adapter exists and is enabled; every other case cancels it.
            boolean hasCarsWithObdDevice = false;
            for(Car2 car : (List<Car2>) getAppComponent().getSettings().listAll()) {
                if (car.getTriggerByObdiiDevice()) {
                    hasCarsWithObdDevice = true;
                    break;
                }
            }

            if (hasCarsWithObdDevice) {
                CrashHandler.debug(getClass().toString() + " at least one car has OBDII Adapter as trigger");
                BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                if (bta == null) {
                    CrashHandler.debug(getClass().toString() + " BluetoothAdapter is null");
                    ObdAlarm.cancel(this);
                }
                else {
                    if (bta.isEnabled()) {
                        CrashHandler.debug(getClass().toString() + " BluetoothAdapter is Enabled. Start Alarm");
                        ObdAlarm.schedule(this);
                    }
                    else {
                        CrashHandler.debug(getClass().toString() + " BluetoothAdapter is Disabled. Remove Alarm");
                        ObdAlarm.cancel(this);
                    }
                }
            }
            else {
                ObdAlarm.cancel(this);
            }

            // The clipboard reminder alarm sets itself up, or cancels itself, from the stored
            // reminder interval.
            ClipboardAlarm.schedule(this);

            // The subscription alarm is scheduled only for premium users.
            if (((LogbookApplication)this.getApplication()).isPremium())
                SubscriptionAlarm.schedule(this);
            // The restore comes after the alarm steps, so it is skipped if any of them throws.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("_imagePath")) {
                    imagePath = savedInstanceState.getString("_imagePath");
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("myTTTTTAAAAGGG", CrashHandler.stackTraceToString(ex));
            // Yes opens data management so the user can make a backup. No rethrows the caught
            // exception from inside onNo.
            ConfirmCheckDialogFragment frag  = ConfirmCheckDialogFragment.newTextInstance("Exception!", ex.getMessage(), "Create Backup", "Close");
            frag.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onNo() {
                    throw this.<RuntimeException>rethrow(ex);
                }

                @Override
                public void onYes() {
                    Intent intent = new Intent(LogBookActivityNew.this, DataManagementActivity.class);
                    startActivity(intent);
                }

                // rethrows the original (checked) exception unchanged
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            };
            frag.show(getSupportFragmentManager(), "YesNoDialogFragment");
        }
        try {
            // When purchases load, invalidateOptionsMenu makes onCreateOptionsMenu run again, so
            // the premium and unlimited checks see the loaded state. A failure to connect is only
            // logged.
            helper.connect(new BillingManager.PurchasesCallback() {
                @Override
                public void onPurchasesLoaded(List inventory, List subscriptions) {
                    invalidateOptionsMenu();
                }
            });
        }
        catch (Exception ex)
        {
            CrashHandler.logException(ex);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log_book, menu);
        // Kept so refreshUi can change item visibility later without the menu being rebuilt.
        optionsMenu = menu;

        // The take-photo item is visible only while a record is running, which matches the check
        // in onActivityResult.
        if (getRunningRecord() == null){
            if (optionsMenu != null) {
                for (int i = 0; i < optionsMenu.size(); i++) {
                    if (optionsMenu.getItem(i).getItemId() == R.id.action_takephoto) {
                        optionsMenu.getItem(i).setVisible(false);
                    }
                }
            }
        }
        else
        {
            if (optionsMenu != null) {
                for (int i = 0; i < optionsMenu.size(); i++) {
                    if (optionsMenu.getItem(i).getItemId() == R.id.action_takephoto) {
                        optionsMenu.getItem(i).setVisible(true);
                    }
                }
            }
        }

        // The plugins item is hidden for users who have unlimited access.
        if (((LogbookApplication)this.getApplication()).isUnlimited())
        {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId()==R.id.action_plugins) {
                    menu.getItem(i).setVisible(false);
                }
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // takePhoto handles its own failures with a toast, so the click is always consumed.
        if (id == R.id.action_takephoto) {
            takePhoto();
            return true;
        }
        if (id == R.id.action_plugins) {
            Intent intent=new Intent(this, PluginsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_can) {
            Intent intent=new Intent(this, CanActivity.class);
            startActivity(intent);
            return true;
        }
        // Items that change stored data first check isEditLocked and consume the click without
        // acting while editing is locked.
        if (id == R.id.action_journeys) {
            if (isEditLocked())
                return true;

            // Without the journeys feature, the click starts the purchase flow instead of opening
            // the list.
            if (((LogbookApplication)this.getApplication()).isJourneysEnabled()) {
                JourneyListDialogFragment.newInstance().show(getSupportFragmentManager(), "JourneyListDialogFragment");
            }
            else
            {
                helper.buyJourneys();
                return true;
            }
        }
        if (id == R.id.action_knowntartets) {
            if (isEditLocked())
                return true;
            Intent intent=new Intent(this, CategoryListActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_logbook) {
            if (isEditLocked())
                return true;

            Intent intent=new Intent(this, MainActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_calendar) {
            if (isEditLocked())
                return true;

            Intent intent=new Intent(this, CalendarActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_cars) {
            if (isEditLocked())
                return true;

            openCarsDialog();
            return true;
        }
        if (id == R.id.action_users) {
            if (isEditLocked())
                return true;
            openUsersDialog();
            return true;
        }
        if (id == R.id.action_templates) {
            if (isEditLocked())
                return true;
            ClipboardDialog.newInstance().show(getSupportFragmentManager(), "TableDialogFragment");
            return true;
        }
        if (id == R.id.action_refuel) {
            if (isEditLocked())
                return true;

            Intent intent=new Intent(this, RefuelActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_about) {

            Intent intent=new Intent(this, TripTrackerHelpActivity.class);
            intent.putExtra("TITLE", getString(R.string.app_name));
            startActivity(intent);
            return true;
        }
        // Settings also finishes this activity, so the user does not come back to it with the back
        // button.
        if (id == R.id.action_settings) {
            Intent intent=new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.action_tacho) {
            Intent intent=new Intent(this, SpeedometerActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses what onResume set up: it unregisters the receiver and cancels the pending tick.
     */
    @Override
    protected void onPause() {
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        handler.removeCallbacks(tickRunnable);
        tickerRunning = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // if there is no car or no driver - start setup
        List<Car2> cars = getAppComponent().getSettings().listAll();
        List<CarSummary> drivers = getAppComponent().getSettingsRepository().getAll();

        if ( cars.isEmpty() || drivers.isEmpty()) {
            Intent intent = new Intent(this, SetupActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        prepareData();

        // A new adapter is built on every resume with one JourneyFragment per stored car, titled
        // with the car's name, so added or renamed cars appear after returning here.
        CarPagerAdapter pagerAdapter = new CarPagerAdapter(getSupportFragmentManager());
        for (Car2 c : cars) {
            JourneyFragment fragment = JourneyFragment.newInstance(c.getPrimeKey());
            fragment.title = c.getName();
            pagerAdapter.addFragment(fragment);
        }
        viewPager.setAdapter(pagerAdapter);


        // Runs after the adapter is set, because refreshUi reads the page count and looks up
        // positions by car id.
        refreshUi();
        stateReceiver = new LogBookActivityNew.ServiceStateReceiver();

        // Filter for recording started/stopped broadcasts
        final IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("com.dravavik.logbook.receiver.ACTION_STARTED");
        stateFilter.addAction("com.dravavik.logbook.receiver.ACTION_STOPED");
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

        registerReceiver(stateReceiver, stateFilter);
        tickerRunning = true;
        // A delay of 0 gives the first tick at once; later ticks line themselves up to whole
        // seconds.
        handler.postDelayed(tickRunnable, 0);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only a pending camera path is saved; onCreate reads it back from the same key.
        if (imagePath != null) {
            savedInstanceState.putString("_imagePath", imagePath);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * While a record runs, it locks paging and tab taps and moves to the recording car's page.
     * When idle, it moves to the car of the latest record, hides navigation items, locks the
     * drawer closed and shows the idle state.
     */
    private void refreshUi(){
        ITimeRecord record = getRunningRecord();
        if (record == null) {
            if (optionsMenu != null) {
                for (int i = 0; i < optionsMenu.size(); i++) {
                    if (optionsMenu.getItem(i).getItemId() == R.id.action_takephoto) {
                        optionsMenu.getItem(i).setVisible(false);
                    }
                }
            }
        }
        else
        {
            if (optionsMenu != null) {
                for (int i = 0; i < optionsMenu.size(); i++) {
                    if (optionsMenu.getItem(i).getItemId() == R.id.action_takephoto) {
                        optionsMenu.getItem(i).setVisible(true);
                    }
                }
            }
        }

        viewPager.setPagingEnabled(record == null);
        // The first child of the TabLayout holds the tab views; making each one unclickable stops
        // tab taps from changing cars during a recording.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(record == null);
        }
        // Tabs are hidden in landscape or with a single car. For example, one car in portrait
        // hides them, while two cars in portrait show them.
        if ((getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) || (viewPager.getAdapter().getCount() == 1)){
            tabLayout.setVisibility(View.GONE);
        }
        else {
            tabLayout.setVisibility(View.VISIBLE);
        }

        if (record == null){

            ITimeRecord lastRecord = getAppComponent().getTimeRecordDao().findLatest();
            // Without a latest record that has a car, the pager stays on its current page.
            if (lastRecord != null && lastRecord.getCarId() != null) {
                Car2 car = getAppComponent().getSettings().loadById(lastRecord.getCarId());
                viewPager.setCurrentItem(((CarPagerAdapter) viewPager.getAdapter()).getPositionForCarId(car.getPrimeKey()));
            }
            hideNavigationItems();
            drawerLayout.setEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            showIdleState();
        }
        else {
            Car2 recordingCar = getAppComponent().getSettings().loadById(record.getCarId());
            int index = ((CarPagerAdapter) viewPager.getAdapter()).getPositionForCarId(recordingCar.getPrimeKey());
            viewPager.setCurrentItem(index);
            currentTabIndex = 0;
            showRecordingState();
        }
    }

    /**
     * Each tick works out how long the running record has lasted, gives that duration to the
     * visible car's fragment, and writes it with the distance into timeText and the toolbar
     * subtitle. When idle, the fragment gets a zero duration and the subtitle is cleared.
     */
    class PeriodicTimeUpdater implements Runnable{
        private boolean blinkOn = true;
        @Override
        public void run() {
            if (!tickerRunning)
                return;

            ITimeRecord record = getRunningRecord();

            CarPagerAdapter adapter = (CarPagerAdapter)viewPager.getAdapter();
            // With no pages there is no fragment to update, but the next tick is still scheduled.
            if (adapter.getCount() != 0) {
                JourneyFragment fragment = (JourneyFragment) adapter.getItem(viewPager.getCurrentItem());

                if (fragment != null) {
                    if (record == null) {
                        fragment.setDuration(new Duration(0));
                        toolbar.setSubtitle(null);
                    } else {

                        // The duration runs from the record's start to the current local time.
                        Duration duration = DurationUtils.durationBetween(record.getStart(), new LocalDateTime());

                        fragment.setDuration(duration);

                        // Toggles whenever the elapsed whole seconds are a positive multiple of 5;
                        // for example, 10,200 ms gives 10 s and toggles, while 11,400 ms gives 11
                        // s and does not.
                        if (duration.getMillis() > 0 && (duration.getMillis() / 1000) % 5 == 0) {
                            blinkOn = !blinkOn;
                        }

                        final String currentDuration = DateFormats.getDurationFormatter().print(duration.toPeriod());
                        final String locationText = buildLocationText(LogBookActivityNew.this.locationFormatter, LogBookActivityNew.this);
                        final StringBuilder sb = new StringBuilder();
                        sb.append(currentDuration);
                        // The separator is added only when there is a distance, so with no
                        // distance source the text is the duration alone.
                        if (locationText.length() > 0)
                            sb.append(" - ");
                        sb.append(locationText);
                        timeText.setText(sb.toString());

                        toolbar.setSubtitle(sb.toString());

                    }
                }
            }

            // schedule the next tick at the start of the next full second
            final int delay = 1000 - new DateTime().getMillisOfSecond();
            handler.postDelayed(this, delay);
        }
    }

    @Override
    protected void runStartupChecks() {
        // The intro, other-version, clipboard and power-save checks share one try block, so an
        // exception in one skips those after it and is only printed.
        super.runStartupChecks();
        try {
            showIntroDialog();
            checkAlsoInstalledVersions();
            showClipboardInfo();
            if (!AppPreferences.isPowerSaveIgnored(this.getActivityContext())) {
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                // isPowerSaveMode needs API 21, so on older devices the warning is never shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean isPowerSaveMode = pm.isPowerSaveMode();
                    if (isPowerSaveMode) {
                        ConfirmDialog dialog = ConfirmDialog.newInstance(R.string.warning, R.string.warn_about_power_save_mode);
                        dialog.setListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean dontShowAgain) {
                                // Whether the warning is skipped later depends on the box the user
                                // ticked when confirming.
                                AppPreferences.setPowerSaveIgnored(getActivityContext(), dontShowAgain);
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "InformWithCheckDialogFragment");
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDataChanged() {
        // Every fragment that implements Refreshable reloads, whether or not it is a
        // JourneyFragment.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment f : fragments) {
            if (f instanceof Refreshable)
                ((Refreshable)f).refresh();
        }
    }

    private void showClipboardInfo(){
        // Counts time records that are not marked deleted; the count replaces "**count**" in the
        // message.
        Long count = Long.valueOf(getAppComponent().getTimeRecordDao().findByDeleted(false).size());
        if (count > 0){
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // Returns without showing anything if any dialog fragment is already present, so this
            // notice never stacks on another dialog.
            if (fragments != null)
                for (Fragment f: fragments){
                    if (f instanceof DialogFragment)
                        return;
                }

            ConfirmDialog clipboardDialog = ConfirmDialog.newInstanceFromText(getString(R.string.info_clipboard_has_items_title),
                    getString(R.string.info_clipboard_has_items_message).replace("**count**", count.toString()));
            // The check box starts ticked. Confirming opens the clipboard list whatever its state.
            clipboardDialog.setListenerAndChecked(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean check) {
                    ClipboardDialog.newInstance().show(getSupportFragmentManager(), "ClipboardDialogFragment");
                }
            }, true);
            clipboardDialog.show(getSupportFragmentManager(), "InfoDialogFragment");
        }
    }

    private void showIntroDialog(){
        // Returns if an intro dialog is already attached, for example one restored after rotation,
        // so no second copy is shown.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment f: fragments){
                if (f instanceof IntroDialog)
                    return;
            }

        // The intro keeps appearing on each start until the trip licence is accepted.
        if (!AppPreferences.isTripLicenceAccepted(this)) {
            IntroDialog.newInstance()
                    .show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Unlocks the drawer after the base class's own handling and then updates its state.
     */
    @Override
    protected void onStartDrawerUnlock() {
        super.onStartDrawerUnlock();
        drawerLayout.setEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        updateDrawerState();
    }

    @Override
    protected void onStopDrawerUnlock() {
        // Unlocks the drawer the same way as onStartDrawerUnlock but does not call super first.
        drawerLayout.setEnabled(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        updateDrawerState();
    }
    @Override
    protected Context getActivityContext() {
        return this;
    }

    private void checkAlsoInstalledVersions() {

        // The pro build warns when the other edition's package is installed, and the next block
        // does the reverse. Both share one suppression flag, which is stored only when the user
        // answers Yes.
        if (LogbookApplication.proVersion && isPackageInstalled("com.dravavik.logbook") && !AppPreferences.isOtherVersionDialogSuppressed(this)){
            ConfirmCheckDialogFragment dlg = ConfirmCheckDialogFragment.newResYesInstance(R.string.warning, R.string.pro_version_also_installed, R.string.bt_Ok);
            dlg.setCheckListener(new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                @Override
                public void onNo(boolean dontAskAgain) {}

                @Override
                public void onYes(boolean dontAskAgain) {
                    AppPreferences.setOtherVersionDialogSuppressed(LogBookActivityNew.this, dontAskAgain);
                }
            });
            dlg.show(getSupportFragmentManager(), "ProAlsoInstalledInfoDialogFragment");
        }
        if (!LogbookApplication.proVersion && isPackageInstalled("com.dravavik.freelogbook") && !AppPreferences.isOtherVersionDialogSuppressed(this)){
            ConfirmCheckDialogFragment dlg = ConfirmCheckDialogFragment.newResYesInstance(R.string.warning, R.string.free_version_also_installed, R.string.bt_Ok);
            dlg.setCheckListener(new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                @Override
                public void onNo(boolean dontAskAgain) {}

                @Override
                public void onYes(boolean dontAskAgain) {
                    AppPreferences.setOtherVersionDialogSuppressed(LogBookActivityNew.this, dontAskAgain);
                }
            });
            dlg.show(getSupportFragmentManager(), "FreeAlsoInstalledInfoDialogFragment");
        }
    }

    /**
     * Prefers the OBD log's distance while the OBD service is running and has one. Otherwise it
     * uses the GPS tracker's running distance once that service has a location. With neither, it
     * returns an empty string.
     */
    public static String buildLocationText(DistanceFormatter locationFormatter, Context context) {
        String locationText = "";
        if (OdbBluetoothService.running && OdbBluetoothService.currentOdbLog != null && OdbBluetoothService.currentOdbLog.getDistance() != null) {
            locationText = locationFormatter.formatIntDistance(OdbBluetoothService.currentOdbLog.getDistance(), context);
        } else if (LocationTrackerService.running && LocationTrackerService.lastLocation != null) {
            locationText = locationFormatter.formatFloatDistance(LocationTrackerService.distance, context);
        }
        return locationText;
    }
}
