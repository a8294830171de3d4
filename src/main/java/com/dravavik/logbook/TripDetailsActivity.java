/*
 * Shows one logbook trip in a screen with tabs for the editable details form, route map, OBD
 * graphs, speed curve, change history and pauses, each shown by swapping a fragment into one
 * container. onCreate picks the trip from the intent or by start time, prepares defaults for an
 * unsaved one, then shows the details form. Waypoints and then OBD data load in the background,
 * and the busy flags make the map, graph, speed and export actions wait until they arrive. Saving
 * runs through saveRecord, which copies the form into the shared trip, runs the validators in a
 * fixed order and hands over to saveTrip, whose dialogs decide between storing with a change note,
 * offering to shift later trips' mileage, or closing. The hosted fragments read the same trip
 * object back through the provider methods, and a broadcast receiver registered in onResume pushes
 * resolved addresses into the open form.
 */
package com.dravavik.logbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.alarm.receivers.ClipboardAlarmReceiver;
import app.trip.BaseTripActivity;
import app.trip.TripApplication;
import app.backup.AppConfig;
import app.export.KmlExporter;
import excel.ObdExcelExporter;
import app.export.dialogs.ExportResultDialog;
import app.dashboard.NoCarFragment;
import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.DistanceFormatter;
import app.route.SyncCredentials;
import app.route.StorageDirs;
import app.route.BackgroundTask;
import app.dashboard.GraphFragment;
import app.dashboard.GraphsFragment;
import app.data2.Schedule;
import app.pause.PauseDialogFragment;
import app.pause.PauseListFragment;
import app.logbook.ui.ChangeNoteDialog;
import app.logbook.ui.TimeListFragment;
import app.map.RouteMapFragment;
import app.map.TripDetailFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.MessageDialogFragment;
import app.tracking3.TripTracker;
import app.theme.AppTheme;
import app.dashboard.LogSource;
import car.Car2;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.enums.ChangeType;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.fragments.SpeedFragment;
import com.dravavik.logbook.service.ReSyncBackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Acts as the single data source for every hosted fragment: each callback interface it implements
 * is answered from the shared trip field, so a fragment sees whatever waypoints, OBD data, pauses
 * or history have been stored into that object so far.
 */
public class TripDetailsActivity extends BaseTripActivity implements GraphsFragment.GraphHost, LogSource, TimeListFragment.TimeListHost, TripDetailFragment.TimeRecordProvider, PauseListFragment.PauseListCallbacks, RouteMapFragment.RouteDataSource, SpeedFragment.SpeedDataSource, PauseDialogFragment.PauseSavedListener {
    LinearLayout mapLayout;
    LinearLayout graphLayout;
    LinearLayout speedLayout;
    LinearLayout historyLayout;
    LinearLayout pausesLayout;
    Menu menu;
    /**
     * The fragment now in the fragment_detail container; onBackPressed, the pause callbacks and
     * the broadcast receiver branch on its type.
     */
    private Fragment currentFragment;
    /**
     * Created and registered in onResume only for stored trips, and unregistered in onPause.
     */
    private WayMetadataReceiver wayReceiver;
    private ProgressBar obdiiLoading;
    private ProgressBar speedObdiiLoading;
    private ProgressBar speedGpsLoading;
    private ProgressBar gpsLoading;
    /**
     * The record that every tab, validator and save path works on; the details form writes into it
     * through fillRecord before validation or the unsaved-change check.
     */
    protected ITimeRecord trip = null;
    protected DistanceFormatter units;
    LinearLayout detailsLayout;


    /**
     * Also set from the start of the waypoint load, because the OBD load only begins after the
     * waypoints have arrived; the graph, speed and export actions wait while it is true.
     */
    boolean loadingObd = false;

    /**
     * The details form, kept across tab switches so its entries survive; saveRecord and
     * onBackPressed read the form through it.
     */
    TripDetailFragment mapFragment = null;
    /**
     * True from the start of the waypoint load until the waypoints are stored in the trip; blocks
     * the map tab and both exports.
     */
    private boolean loadingGps=false;
    /**
     * Set when the user accepts the long-trip warning, and reset to false in onCreate.
     */
    private boolean longTripConfirmed=false;
    /**
     * Set when the user accepts the mileage-gap warning, and reset to false in onCreate.
     */
    private boolean mileageGapConfirmed = false;

    /**
     * Rejects a trip whose end lies before its start and shows an error dialog; when either time
     * is missing, or both are equal, the check passes.
     */
    private boolean validateArrivalTime(ITimeRecord currentTrip) {

        if (currentTrip.getStart() != null && currentTrip.getEnd() != null) {
            if (currentTrip.getEnd().isBefore(currentTrip.getStart())) {
                ConfirmDialog dialog = ConfirmDialog.newInstanceFromText(

                        getString(R.string.error),

                        getString(R.string.arrival_time_before_departure)

                );

                dialog.show(getSupportFragmentManager(), "");
                return false;
            }
        }
        return true;
    }

    /**
     * Offers to shift the mileage of the records returned by findByDriverAndCar so each one starts
     * where the one before it stopped. Returns true only when the dialog was shown, which tells
     * saveTrip to keep the activity open, because the dialog's yes path finishes it itself; with
     * no records found it returns false and shows nothing.
     */
    private boolean askToChangeFollowingEntries(final ITimeRecord currentTrip) {
        final List<ITimeRecord> followingRecords = getComponent().getTimeRecordDao().findByDriverAndCar(currentTrip.getPrimeKey(), currentTrip.getCarId());

        if (followingRecords.size() > 0) {
            ConfirmCheckDialogFragment cfd = ConfirmCheckDialogFragment.newResInstance(
                    R.string.change_following_entries_title,
                    R.string.change_following_entries_message,
                    R.string.change,
                    R.string.bt_Cancel);
            // The dialog's checkbox hides this question for later saves: a ticked box stores false
            // for the preference, on yes and on no alike.
            cfd.checkListener = new ConfirmCheckDialogFragment.ConfirmCheckListener() {
                public void onYes(boolean checked) {
                    AppPreferences.setShowAdjustSubsequentClipboardTrips(!checked, getActivity() );

                    if (followingRecords != null) {
                        // Chains the adjustment: the first record moves against the edited trip
                        // and each later one against the record before it in the list, so with the
                        // edited trip stopping at 52000 and two followers driving 3000 and 1000,
                        // they become 52000 to 55000 and 55000 to 56000.
                        for (int i = 0; i < followingRecords.size(); i++) {
                            ITimeRecord entry = followingRecords.get(i);
                            // Records without a departure mileage are left as they are, but the
                            // next record still uses them as its predecessor.
                            if (entry.getKmStart() != null) {
                                if (i == 0) {
                                    //fist followup entry
                                    if (adjustFollowingRecord(entry, currentTrip) == false) {
                                        // When a record cannot be adjusted, the loop stops there;
                                        // the records adjusted before it stay changed, and the
                                        // activity closes once the info dialog is confirmed.
                                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(R.string.info, R.string.to_less_information_to_adjust_all_following_trips);
                                        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm(boolean checked) {
                                                finish();

                                            }
                                        });
                                        confirmDialog.show(getSupportFragmentManager(), "ToLessInformation");
                                        break;

                                    }
                                } else {
                                    //other followup entries

                                    ITimeRecord previous = followingRecords.get(i-1);
                                    if (adjustFollowingRecord(entry, previous) == false) {
                                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(R.string.info, R.string.to_less_information_to_adjust_all_following_trips);
                                        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                                            @Override
                                            public void onConfirm(boolean checked) {
                                                finish();

                                            }
                                        });
                                        confirmDialog.show(getSupportFragmentManager(), "ToLessInformation");
                                        break;

                                    }

                                }
                            }

                         // Closes the activity after the last record has been handled; when the
                         // loop broke out early this is not reached, and the info dialog closes
                         // the activity instead.
                         if (i == followingRecords.size() - 1) finish();
                        }

                    }
                }
                // Declining stores only the checkbox choice; no record changes and the activity
                // stays open.
                public void onNo(boolean checked) {
                    AppPreferences.setShowAdjustSubsequentClipboardTrips(!checked,  getActivity());

                }
            };
            cfd.show(getSupportFragmentManager(), "ChangeFollowingEntries");
            return true;
        }
        return false;
    }

    /**
     * Warns when the departure mileage lies more than 1000 above the arrival mileage of the latest
     * record before this trip's start for the same car: a previous stop of 50000 and a new start
     * of 51500 give a gap of 1500 and the warning. The check passes without a car or departure
     * mileage, without an earlier record, when that record has no arrival mileage, and for a
     * negative gap.
     */
    private boolean validateMileageGap(ITimeRecord currentTrip) {
        if (currentTrip.getCarId() != null && currentTrip.getKmStart() != null) {
            Car2 car = currentTrip.getCar();
            ITimeRecord prevRecord = getComponent().getTimeRecordDao().findLatestBefore(currentTrip.getStart(), car.getPrimeKey());

            if (prevRecord != null) {
                Integer kmStop = prevRecord.getKmStop();
                if (kmStop != null) {
                    int diff = currentTrip.getKmStart() - kmStop;
                    if (diff > 1000) {
                        // The gap, formatted in the active unit, replaces the **distance**
                        // placeholder of the warning text.
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.info), getString(R.string.mileage_creates_gab_warning).replace("**distance**", units.formatIntDistance(diff, asContext())), getString(R.string.bt_Ok), getString(R.string.bt_Cancel));
                        dialog.listener = new MessageDialogFragment.MessageListener() {
                            @Override
                            public void onYes() {
                                // Accepting saves straight through saveTrip, so validateLongTrip,
                                // which validateRecord runs after this check, is not run for this
                                // save.
                                mileageGapConfirmed = true;
                                saveTrip(trip);

                            }

                            @Override
                            public void onNo() {

                            }
                        };

                        dialog.show(getSupportFragmentManager(), "");
                        return false;
                    }
                }
            }

        }
        return true;
    }
    /**
     * Warns when the stored distance exceeds 1,200,000; the figure shown is that distance divided
     * by the unit's meters per unit and truncated, so with 1000 meters per unit a distance of
     * 1,534,000 shows as 1534.
     */
    private boolean validateLongTrip(ITimeRecord currentTrip){
        // Es handelt sich um eine lange Strecke > 1200 km
        if (currentTrip.getDistance() != null && currentTrip.getDistance() > 1200 * 1000) {
            Float meters = Float.valueOf(currentTrip.getDistance()) / units.getMetersPerUnit();
            Integer km = meters.intValue();
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    ((String) asContext().getResources().getString(R.string.warning)),
                   ((String) asContext().getResources().getString(R.string.long_trip_warning)).replace("**distance**",km.toString()),
                    ((String) asContext().getResources().getString(R.string.bt_Ok)),
                    ((String) asContext().getResources().getString(R.string.bt_Cancel)));

            dialog.listener = new MessageDialogFragment.MessageListener() {
                @Override
                public void onYes() {
                    // Accepting saves directly through saveTrip, bypassing the validators.
                    longTripConfirmed = true;
                    saveTrip(trip);

                }

                @Override
                public void onNo() {

                }
            };
            dialog.show(getSupportFragmentManager(), "");
            // Returning false stops saveRecord, so the save happens only from the dialog's yes
            // callback.
            return false;


        }
        return true;
    }

    /**
     * Rejects an arrival mileage below the departure mileage; equal values and missing values
     * pass.
     */
    private boolean validateArrivalMileage(ITimeRecord currentTrip) {

        if (currentTrip.getKmStart() != null && currentTrip.getKmStop() != null) {
            if (currentTrip.getKmStop() < currentTrip.getKmStart()) {
                ConfirmDialog dialog = ConfirmDialog.newInstanceFromText(

                        getString(R.string.error),

                        getString(R.string.arrival_mileage_larger)

                );

                dialog.show(getSupportFragmentManager(), "");
                return false;
            }
        }
        return true;
    }

    /**
     * Reloads the waypoints synchronously into the trip before writing, then writes them as KML
     * into the Export storage directory; every export uses the same file name.
     */
    private File exportGpsFile(){

        List<TimeWay> ways = getComponent().getTimeWayRepository().findWays(trip);
        trip.setWayPoints(ways);
        File path = StorageDirs.getStorageDir("Export", this);
        File out = new File(path, "TripTrackerGpsExport.kml");
        KmlExporter exp = new KmlExporter();
        exp.writeKmlFile(out, trip);

        return out;
    }

    /**
     * Same pattern for OBD data: the related log records are reloaded into the trip and written as
     * a spreadsheet file, with the unit formatter passed along.
     */
    private File exportObdFile(){
        List obdData = getComponent().getOdbLogRepository().findRelatedRecords(trip);
        trip.setObdData(obdData);
        File path = StorageDirs.getStorageDir("Export", this);
        File out = new File(path, "TripTracker_ObdiiData.xls");
        ObdExcelExporter exp = new ObdExcelExporter();
        exp.write(out,trip, units);
        return out;

    }


    /**
     * Prepares the stored copy for comparison in saveTrip: times lose their seconds, and departure
     * and arrival mileage are cut to a multiple of 100 by integer division and multiplication, so
     * 52345 becomes 52300; the distance goes through the same divide-and-multiply step. Null text
     * fields become empty strings before getChangeList compares them. Start and end must both be
     * set, since they are dereferenced without a check.
     */
    private void normalizeRecord(ITimeRecord record2) {
        record2.setStart(record2.getStart().withSecondOfMinute(0));
        record2.setEnd(record2.getEnd().withSecondOfMinute(0));

        if (record2.getDistance()!=null){
            record2.setDistance(record2.getDistance() / 100);
            record2.setDistance(record2.getDistance() * 100);
        }

        if (record2.getKmStart()!=null){
            record2.setkmStart(record2.getKmStart() / 100);
            record2.setkmStart(record2.getKmStart() * 100);
        }

        if (record2.getKmStop()!=null){
            record2.setKmStop(record2.getKmStop() / 100);
            record2.setKmStop(record2.getKmStop() * 100);
        }

        if (record2.getDescription()==null){
            record2.setDescription("");
        }
        if (record2.getStartAdress()==null){
            record2.setStartAdress("");
        }
        if (record2.getDestinationAdress()==null){
            record2.setDestinationAdress("");
        }

    }

    /**
     * Builds a title such as "Max 123 | Ø 45" followed by the speed unit symbol; intValue
     * truncates both values, so 123.9 shows as 123.
     */
    private String buildSpeedSubtitle(TripTracker data) {

        return "Max " + Float.valueOf(data.getSpeedScaleMax()).intValue() + " | \u00d8 " + Float.valueOf(data.getAverageSpeed()).intValue() + " " + units.getSpeedUnitSymbol(this);

    }

    /**
     * Handles WAY_METADATA_RESOLVED broadcasts that carry a TIME_ID, and acts only when that id
     * equals the shown trip's key and the details form is the visible fragment.
     */
    public class WayMetadataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("WAY_METADATA_RESOLVED")) {
                    if (intent.hasExtra("TIME_ID")) {
                        long id = intent.getLongExtra("TIME_ID", -1);
                        ITimeRecord tripDetails = trip;
                        if (tripDetails == null) return;

                        if (tripDetails.getPrimeKey().equals(id)) {
                            // Auf sichtbaren TripDetailFragment anwenden
                            if (currentFragment instanceof TripDetailFragment) {
                                TripDetailFragment detailFragment = (TripDetailFragment) currentFragment;

                                if (tripDetails != null) {
                                    // Waypoints are reloaded only when fewer than two are known; a
                                    // null list is left alone.
                                    if (tripDetails.getWayPoints() != null && tripDetails.getWayPoints().size() < 2) {
                                        tripDetails.setWayPoints((getComponent().getTimeWayRepository().findWays(trip)));
                                        detailFragment.updateWayPointButtons();
                                    }

                                    // The addresses are read from the record that
                                    // findByPreviousVersionId returns for the same id, and each
                                    // non-null one is copied into both the trip and the form.
                                    ITimeRecord rec = getComponent().getTimeRecordDao().findByPreviousVersionId(intent.getLongExtra("TIME_ID", -1));
                                    if (rec.getStartAdress() != null) {
                                        trip.setStartAdress(rec.getStartAdress());
                                        detailFragment.setStartAddress(trip.getStartAdress());
                                    }
                                    if (rec.getDestinationAdress() != null) {
                                        trip.setDestinationAdress(rec.getDestinationAdress());
                                        detailFragment.setDestinationAddress(trip.getDestinationAdress());
                                    }
                                    // Once an address has arrived, the create-category action is
                                    // shown, matching what onCreateOptionsMenu does for a trip
                                    // that already had one.
                                    if (rec.getStartAdress()!=null||rec.getDestinationAdress()!=null){
                                        for (int i = 0; i < menu.size(); i++) {
                                            if (menu.getItem(i).getItemId() == R.id.action_newcategory) {
                                                if (hasAddress()) {
                                                    menu.getItem(i).setVisible(true);
                                                }
                                            }
                                        }
                                    }
                                    detailFragment.updateWayPointButtons();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception while handling the broadcast is only logged, so the screen stays
                // as it was.
                CrashHandler.logException(ex);
            }
        }

    }

    /**
     * Returns this, for the anonymous listeners that need the activity.
     */
    private TripDetailsActivity getActivity() {
        return this;
    }

    /**
     * Called on every tab switch: delete follows the argument, while both export actions are
     * always hidden here and shown again only by showMapFragment or showGraphFragment when there
     * is data to export. Does nothing before the options menu exists.
     */
    private void setActionsVisible(boolean isVisible){
        if (menu == null) {
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_delete) {
                menu.getItem(i).setVisible(isVisible );
            }
            if (menu.getItem(i).getItemId() == R.id.action_obdii_export) {
                menu.getItem(i).setVisible(false);
            }
            if (menu.getItem(i).getItemId() == R.id.action_gps_export) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    /**
     * Wires each tab in the main control bar to its fragment. The map tab waits for waypoints and
     * the graph and speed tabs wait for OBD data, showing a toast instead while the matching busy
     * flag is set.
     */
    private void bindViews(){
        this.gpsLoading = findViewById(R.id.pbGpsLoading);
        this.speedGpsLoading = findViewById(R.id.pbSpeedGpsLoading);
        this.obdiiLoading = findViewById(R.id.pbObdiiLoading);
        this.speedObdiiLoading = findViewById(R.id.pbSpeedObdiiLoading);
        detailsLayout = findViewById(R.id.llDetails);
        mapLayout = (LinearLayout) findViewById(R.id.llMap);
        graphLayout = (LinearLayout) findViewById(R.id.llGraph);
        speedLayout = (LinearLayout) findViewById(R.id.llSpeed);
        historyLayout = (LinearLayout) findViewById(R.id.llHistory);
        pausesLayout = (LinearLayout) findViewById(R.id.llPauses);

        detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setActionsVisible(true );
                showDetailsFragment();

            }
        });
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingGps){
                    Toast.makeText(TripDetailsActivity.this, "Please wait while GPS-Data Data is loading...", Toast.LENGTH_LONG).show();
                    return;
                }

                setActionsVisible(false );
                showMapFragment();

            }
        });

        graphLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingObd){
                    Toast.makeText(TripDetailsActivity.this, "Please wait while OBDII-Data is loading...", Toast.LENGTH_LONG).show();
                    return;
                }

                setActionsVisible(false );
                showGraphFragment();

            }
        });


        speedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingObd) {
                    Toast.makeText(TripDetailsActivity.this, "Please wait while OBDII Data is loading...", Toast.LENGTH_LONG).show();
                    return;
                }
                setActionsVisible(false );
                showSpeedFragment();


            }
        });

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setActionsVisible( false );
                showHistoryFragment();

            }
        });

        pausesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setActionsVisible(false );
                showPausesFragment();

            }
        });

        // setupDrawer runs again here once drawerLayout has been assigned from the layout.
        drawerLayout = findViewById(R.id.my_drawer_layout);
        setupDrawer();

        // Every child of the control bar is cast to LinearLayout and its second view, index 1, is
        // tinted with the theme's accent colour, so each tab layout must hold at least two views.
        LinearLayout layout = findViewById(R.id.llMainControls);
        for (int j = 0; j < layout.getChildCount(); j++) {
            LinearLayout l = (LinearLayout) layout.getChildAt(j);
            View v = l.getChildAt(1);
            v.setBackgroundColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));

        }


    }

    /**
     * Loads the trip's waypoints in a background task and then starts loadObdData, so the two
     * loads run one after the other rather than side by side.
     */
    private void loadWayPoints(){

           new BackgroundTask(){
               @Override
               protected Object doInBackground(Object[] params) {
                   return fetchWayPoints((ITimeRecord[])  params);
               }

            @Override
            protected void onPostExecute(Object result) {
                applyWayPoints((List<TimeWay>)result );
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TripDetailsActivity.this.loadingGps = true;
                speedGpsLoading.setVisibility(View.VISIBLE);
                gpsLoading.setVisibility(View.VISIBLE);
                // The OBD flag and spinners are raised already here, so graph and speed stay
                // blocked for the whole chain, not only during the OBD part.
                loadingObd = true;
                obdiiLoading.setVisibility(View.VISIBLE);
                speedObdiiLoading.setVisibility(View.VISIBLE);

            }
            protected List<TimeWay> fetchWayPoints(ITimeRecord...records ){
                List<TimeWay> result = getComponent().getTimeWayRepository().findWays(records[0]);
                return result;
            }

            protected void applyWayPoints(List<TimeWay> result){
                super.onPostExecute(result);
                trip.setWayPoints(result);
                TripDetailsActivity.this.loadingGps = false;
                gpsLoading.setVisibility(View.GONE);
                speedGpsLoading.setVisibility(View.GONE);
                // Starting the OBD load only after storing the waypoints keeps loadingObd true
                // until the second task has finished.
                loadObdData();
                // The form refreshes its waypoint buttons if it exists; without a form the
                // waypoints simply wait in the trip.
                if (mapFragment!=null){
                    mapFragment.updateWayPointButtons();
    }

            }


        }.execute(new ITimeRecord[]{trip});


    }

    /**
     * Fetches the OBD records related to the trip in the background and stores them in the trip;
     * clearing loadingObd and hiding both OBD spinners is what unlocks the graph, speed and OBD
     * export actions.
     */
    private void loadObdData() {

        new BackgroundTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchObdData((ITimeRecord[])  params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyObdData((List)result );
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingObd = true;
                obdiiLoading.setVisibility(View.VISIBLE);
                speedObdiiLoading.setVisibility(View.VISIBLE);

           }
            protected List fetchObdData(ITimeRecord...records ){
                List result = getComponent().getOdbLogRepository().findRelatedRecords(records[0]);
                return result;
            }

            protected void applyObdData(List result){
                super.onPostExecute(result);
                trip.setObdData(result);
                loadingObd = false;
                obdiiLoading.setVisibility(View.GONE);
                speedObdiiLoading.setVisibility(View.GONE);

            }


        }.execute(new ITimeRecord[]{trip});


    }


    /**
     * Replaces the trip with the stored record for id and starts the chained waypoint and OBD
     * loads for it.
     */
    private void loadTrip( long id){
        trip = getComponent().getTimeRecordDao().findRecordById(id);
        loadWayPoints();


    }

    /**
     * Debug builds only: shows the trip's key as a toast, and nothing for an unsaved trip.
     */
    private void showDebugId() {
        if (!TripApplication.debuggable) return;

        if (trip.getPrimeKey() != null) {

            Toast.makeText(this, trip.getPrimeKey().toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when either address is non-empty; decides whether creating a category from the
     * addresses is offered.
     */
    private boolean hasAddress() {
        return (trip.getStartAdress() != null && !trip.getStartAdress().isEmpty()) || (trip.getDestinationAdress() != null && !trip.getDestinationAdress().isEmpty());
    }

    /**
     * True while the waypoints or the OBD data of the trip are still being loaded in the
     * background; the exports wait until both have arrived.
     */
    private boolean isBusy() {
        // Shows the waiting toast itself, so callers only have to return.
        if (loadingGps || loadingObd) {
            Toast.makeText(this, "Please wait while the trip data is loading...", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * The trip moved to the recycle bin may have been one of the trips the clipboard reminder
     * counts, so the reminder is posted again or cleared.
     */
    private void refreshAfterDelete() {
        ClipboardAlarmReceiver.showOutdatedNotification(this);
    }

    /**
     * The stored images of the given type whose owner key is recordId, for example the photos
     * taken during a trip.
     */
    private List getImagesFor(Long recordId, int imageType) {
        // Walks every stored image and keeps those matching the key and the type code; a null
        // recordId, as for an unsaved trip, gives an empty list.
        List images = new ArrayList();
        for (Object item : getComponent().findAllImages()) {
            ITimeImage image = (ITimeImage) item;
            if (recordId != null && recordId.equals(image.getTimeRecordId()) && image.getImageType().getCode() == imageType) {
                images.add(image);
            }
        }
        return images;
    }

    /**
     * Reuses the existing form so its entries stay when the user returns from another tab; a new
     * one is created only on the first call or after restoreRecord clears it.
     */
    private void showDetailsFragment(){
        if (mapFragment==null){
            mapFragment = TripDetailFragment.newInstance();
         }

        setActionsVisible(true);
        currentFragment = mapFragment;
        setTitle(getString(R.string.Details));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();

    }

    /**
     * History tab, or a message fragment when the trip has no history entries.
     */
    private void showHistoryFragment(){
        if (trip.getHistory() != null && !trip.getHistory().isEmpty()) {
            currentFragment = TimeListFragment.newInstance();
        } else {
            currentFragment = NoCarFragment.newMessage(getString(R.string.no_history));
        }
        setTitle(getString(R.string.History));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();

    }
    /**
     * Shows the route map and offers the GPS export when waypoints are loaded, otherwise a
     * message. While the waypoints are still loading, the map tab's click handler blocks this
     * call.
     */
    private void showMapFragment() {
        if (trip.getWayPoints() != null && !trip.getWayPoints().isEmpty()) {
            currentFragment = RouteMapFragment.newInstance();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.action_gps_export) {
                    if (!trip.getWayPoints().isEmpty()) {
                        menu.getItem(i).setVisible(true);
                    }
                }
            }


        } else {
            currentFragment = NoCarFragment.newMessage(getString(R.string.no_gps_koordinates));

        }
        setTitle(getString(R.string.map));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();

    }

    /**
     * Needs both a ready database, as reported by AppConfig, and loaded OBD data; the two
     * fallbacks show different messages. The graphs are created for the trip's car with their
     * value display turned off.
     */
    private void showGraphFragment(){
        if (((AppConfig) getApplication()).isDatabaseReady()) {
            if (trip.getObdData() != null && !trip.getObdData().isEmpty()) {
                GraphsFragment graphsFragment = GraphsFragment.newInstance(trip.getCarId());
                graphsFragment.showValues = false;
                currentFragment = graphsFragment;
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getItemId() == R.id.action_obdii_export) {
                        if (!trip.getObdData().isEmpty()) {
                            menu.getItem(i).setVisible(true);
                        }
                    }
                }

            } else {
                currentFragment = NoCarFragment.newMessage(getString(R.string.no_obdii_data));
            }
        } else {
              currentFragment = NoCarFragment.newMessage(getString(R.string.please_buy_obdii_plugin));
        }
        setTitle(getResources().getString(R.string.Graphs));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();
    }

    private void showPausesFragment(){
        if (trip.getPauses() != null && !trip.getPauses().isEmpty()) {
            currentFragment = PauseListFragment.newInstance();
        } else {
            currentFragment = NoCarFragment.newMessage(getString(R.string.no_pauses));
        }
        setTitle(getString(R.string.Pause));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();

    }
    /**
     * Shows one graph for an OBD command given by its class name. The title comes from a newly
     * created instance of that class.
     */
    private void showObdCommandFragment(String command) {
        currentFragment = GraphFragment.newInstance2(command
        );
        // falls back to the class name when the command cannot be instantiated
        String title = command;
        try {
            ObdCommand cmd = (ObdCommand) Class.forName(command).newInstance();
            title = cmd.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTitle(title);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();

    }

    /**
     * Picks the speed view. With OBD data the speed figures are computed here, handed to the
     * fragment and shown in the title. Otherwise the waypoints decide: none or a null list give a
     * no-data message, fewer than 16, say 10, give a too-few message, and 16 or more give a
     * SpeedFragment without preset figures.
     */
    private void showSpeedFragment() {
        currentFragment = null;
        if (trip.getObdData() != null && !trip.getObdData().isEmpty()) {

            TripTracker data = getSpeedData();

            SpeedFragment speedFragment = SpeedFragment.newInstance();
            speedFragment.speedData = data;
            setTitle(buildSpeedSubtitle(data));

            currentFragment = speedFragment;
        }
        if (currentFragment == null) {
            setTitle(getResources().getString(R.string.title_activity_speedometer));


            if (trip.getWayPoints() != null) {
                if (trip.getWayPoints().isEmpty()) {
                    currentFragment = NoCarFragment.newMessage(getString(R.string.no_data_for_speed));

                }
                // The null check on currentFragment keeps the no-data message from being
                // overwritten when the list is empty.
                if (currentFragment == null && trip.getWayPoints().size() < 16) {


                    currentFragment = NoCarFragment.newMessage(getString(R.string.too_less_waypoints));

                }
                if (currentFragment == null) {
                    currentFragment = SpeedFragment.newInstance();

                }
            } else {
                currentFragment = NoCarFragment.newMessage(getString(R.string.no_data_for_speed));

            }
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_detail, currentFragment).commit();

    }

    /**
     * Moves followUp so it starts at previousRecord's arrival mileage, keeping its driven
     * distance. With a known distance of 3000 and a previous stop of 52000, the result is 52000
     * to 55000. Without a distance, the old span is kept: 50000 to 53000 becomes 52000 to 55000,
     * and the distance 3000 is stored too. Returns false, and writes nothing, when neither value
     * is set or previousRecord has no arrival mileage.
     */
    private boolean adjustFollowingRecord(ITimeRecord followUp, ITimeRecord previousRecord) {
        if (previousRecord.getKmStop() == null) return false;
        if (followUp.getDistance() != null) {
            followUp.setkmStart(previousRecord.getKmStop());
            followUp.setKmStop(followUp.getKmStart() + followUp.getDistance());
        } else if (followUp.getKmStop() != null) {
            int distance = followUp.getKmStop() - followUp.getKmStart();
            followUp.setkmStart(previousRecord.getKmStop());
            followUp.setKmStop(followUp.getKmStart() + distance);
            followUp.setDistance(distance);
        } else {
            return false;
        }
        getComponent().getTimeRecordDao().markRecordSynced(followUp);
        return true;
    }

    /**
     * Cross-checks the entered distance against the mileage span: departure 50000 and arrival
     * 53000 give 3000, so an entered 1500 differs by 1500 and is rejected, while 2500 passes. The
     * span is taken as an absolute value, so swapped mileages are judged here by size only and
     * their order is left to validateArrivalMileage.
     */
    private boolean validateDistance(ITimeRecord currentTrip) {

        if (currentTrip.getKmStart() != null && currentTrip.getKmStop() != null && currentTrip.getDistance() != null) {
            float distance = Math.abs(currentTrip.getKmStop() - currentTrip.getKmStart());
            float diff = distance - currentTrip.getDistance();

            if ((Math.abs(diff) > 1000)) {
                // Both figures are formatted in the active unit and placed into the **entered**
                // and **calculated** placeholders.
                String msg = getString(R.string.invalid_distance_message)
                        .replace("**entered**", units.formatIntDistance(currentTrip.getDistance(), asContext()))
                        .replace("**calculated**", units.formatFloatDistance(distance, asContext()));

                ConfirmDialog dialog = ConfirmDialog.newInstanceFromText(
                        getString(R.string.error),
                        msg
                );
                dialog.show(getSupportFragmentManager(), "");
                return false;
            }
        }
        return true;

    }

    /**
     * Stops at the first failing check, so at most one dialog is shown. The two warnings at the
     * end can save the trip themselves when accepted, so the hard errors have to pass before them.
     */
    private boolean validateRecord(ITimeRecord currentTrip) {
        if (!validateDistance(currentTrip)) return false;
        if (!validateArrivalMileage(currentTrip)) return false;
        if (!validateArrivalTime(currentTrip)) return false;
        if (!validateMileageGap(currentTrip)) return false;
        if (!validateLongTrip( currentTrip)) return false;
        return true;



    }

    /**
     * Adds BackdatedCreated or ForeDatedCreated to the record's change list when the record
     * reports so; both can be added, and saveTrip calls this on every save attempt.
     */
    protected void addCreationChanges(ITimeRecord record){
        if (record.isBackdated())
            record.getChangeList().add(ChangeType.BackdatedCreated);
        if (record.isForedated())
            record.getChangeList().add(ChangeType.ForeDatedCreated);
    }

    /**
     * Returns this as a Context for the unit formatter and the preference calls.
     */
    Context asContext(){
        return this;
    }
    /**
     * Fills defaults for an unsaved trip. Car, user, departure mileage, departure address and trip
     * type are cleared first, then taken from the previous trip: without a preselected car that is
     * the newest record overall and its car is loaded by id; with one, the record comes from
     * findByPrimeKey with the car's key and the given car is used. A last trip that ended at 48200
     * gives a departure of 48200.
     */
    public void prepareNewRecord(Car2 preselectedCar) {
        ITimeRecord newRecord = trip;
        newRecord.setCarId(null);
        newRecord.setCar(null);

        //this is for new records only
        Car2 car = null;
        newRecord.setUserId(null);
        newRecord.setUser(null);
        newRecord.setkmStart(null);
        newRecord.setStartAdress(null );
        newRecord.setRecordType(null);

        ITimeRecord lastTrip = null;

        if (preselectedCar ==null) {
            lastTrip = getComponent().getTimeRecordDao().findLatest();

            if (lastTrip != null) {
                if (lastTrip.getCarId() != null) {
                    car = getComponent().getSettings().loadById(lastTrip.getCarId());
                    newRecord.setCarId(car.getPrimeKey());
                    newRecord.setCar(car);
                }
            }

        } else {
                lastTrip = getComponent().getTimeRecordDao().findByPrimeKey(preselectedCar.getPrimeKey());
                newRecord.setCarId(preselectedCar.getPrimeKey());
                newRecord.setCar(preselectedCar);

        }

        if (lastTrip != null) {
            if (lastTrip.getKmStop() != null) {
                newRecord.setkmStart(lastTrip.getKmStop());
            }
            if (lastTrip.getUserId() != null) {
                newRecord.setUserId(lastTrip.getUserId());
                newRecord.setUser(getComponent().getSettingsRepository().findByKey(lastTrip.getUserId()));
            }
            // The previous destination becomes the new departure only when the preference allows
            // it and the destination is not empty.
            if (AppPreferences.isTakeAddressFromLastTrip(this)) {

                if (lastTrip.getDestinationAdress() != null && !lastTrip.getDestinationAdress().isEmpty()) {
                    newRecord.setStartAdress(lastTrip.getDestinationAdress());
                }
            }
            if (AppPreferences.isTakeTripTypeLastTrip(this)) {
                if (lastTrip.getRecordType() != null) {
                    newRecord.setRecordType(lastTrip.getRecordType());
                }
            }



            }

       // attach the active journey, if any
       Long journeyId = AppPreferences.getJourneyStart(this);
       // The active journey from the preferences is attached only when its id still finds a stored
       // journey.
       if ( journeyId != null){
           Schedule journey = getComponent().getTripDao().findById(journeyId);
           if (journey != null) {
               newRecord.setJourneyId(journey.getPrimeKey() );
               newRecord.setJourney(journey);
           }
       }


    }

    /**
     * Photos taken for this trip, found by the trip key and the Trip image type.
     */
    @Override
    public List getImages() {
        return getImagesFor(trip.getPrimeKey(), TimeImage.ImageType.Trip.getCode());
    }

    /**
     * Save entry point: copies the form into the trip, which needs the details form to exist, then
     * saves only when every validator passes; a failing validator has already shown its own
     * dialog.
     */
    public void saveRecord(){
            mapFragment.fillRecord(trip);

        if (validateRecord(trip)) {
                saveTrip(trip);
            }


    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_tripdetail;
    }

    /**
     * Stores the trip along one of three paths. A stored trip that keeps a history is compared
     * with its stored copy and saved only after a change note is entered. A stored trip changed
     * without history is marked reviewed and saved at once, possibly followed by the offer to
     * shift later trips. A new trip gets a hash and the ManuallyCreated change and is saved. Most
     * paths end by closing the activity, directly or through a dialog.
     */
    public void saveTrip(final ITimeRecord tripRecord) {

        addCreationChanges(tripRecord);

        // The cast requires every trip passed in here to be a TimeRecord.
        final TimeRecord derivedClassRec = (TimeRecord) tripRecord;
        if (tripRecord.getPrimeKey() != null) {
            if (tripRecord.getChangeWithoutHistory() == false) {
                // Wir wollen eine History, also wird nur geupdated, wenn es Änderungen gibt

                ITimeRecord storedRecord = getComponent().getTimeRecordDao().findByPreviousVersionId(tripRecord.getPrimeKey());
                // Set on the edited record, so the save after the change note stores it as
                // reviewed.
                derivedClassRec.setReviewedByUser(true);
                // Only the stored copy is normalized before comparison; the edited record is
                // compared as it is.
                this.normalizeRecord(storedRecord);

                List<ChangeType> changes = storedRecord.getChangeList(derivedClassRec);

                if (changes.isEmpty() == false) {
                    //es hat sich etwas geändert
                    ChangeNoteDialog changeNoteDialog = ChangeNoteDialog.newInstance();
                    changeNoteDialog.noteListener = new ChangeNoteDialog.NoteListener() {
                        @Override
                        public void onNoteEntered(String changeDescription) {
                            tripRecord.setChangeDescription(changeDescription);
                            getComponent().getTimeRecordDao().saveRecord(derivedClassRec);
                            getActivity().finish();

                        }
                    };

                    changeNoteDialog.show(getSupportFragmentManager(), "ChangeNoteDialogFragment");
                } else {
                    //es hat sich nichts geändert
                    ConfirmDialog infoDialog = ConfirmDialog.newInstance(
                            R.string.no_change_title,
                            R.string.no_change_message);

                    // Without changes nothing is saved, and the activity stays open after the info
                    // dialog.
                    infoDialog.show(getSupportFragmentManager(), "InfoDialogFragment");
                    return;
                }
                return;
            } else {
                final ITimeRecord storedRecord = getComponent().getTimeRecordDao().findByPreviousVersionId(tripRecord.getPrimeKey());
                this.normalizeRecord(storedRecord);
                List<ChangeType> changes = storedRecord.getChangeList(derivedClassRec);

                // A record with no changes that was already reviewed needs nothing, and the dialog
                // closes the activity on confirm. One not yet reviewed is still saved below, so
                // saving an unchanged record marks it reviewed.
                if (changes.isEmpty() && derivedClassRec.getReviewedByUser() == true) {
                    ConfirmDialog infoDialog = ConfirmDialog.newInstance(
                            R.string.no_change_title,
                            R.string.no_change_message);
                    infoDialog.setListenerAndChecked(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean checked) {
                            finish();
                        }
                    }, true);

                    infoDialog.show(getSupportFragmentManager(), "InfoDialogFragment");
                    return;
                }
                derivedClassRec.setReviewedByUser(true);
                getComponent().getTimeRecordDao().markRecordSynced(tripRecord);
                boolean terminateActivity = true;

                // Later trips are offered an adjustment only when both arrival mileages are known,
                // non-zero and fall into different thousands after integer division: 52300 to
                // 52900 gives 52 both times and asks nothing, while 52900 to 53100 gives 52 and 53
                // and asks, if the preference allows it.
                if (storedRecord.getKmStop()!=null&&trip.getKmStop()!=null){
                    if (storedRecord.getKmStop()!=0&&trip.getKmStop()!=0) {
                        if (storedRecord.getKmStop() / 1000 != trip.getKmStop() / 1000) {
                            if (AppPreferences.isShowAdjustSubsequentClipboardTrips( this)){
                                // The activity stays open only when the dialog is shown, because
                                // its listeners finish it themselves after adjusting.
                                terminateActivity = !askToChangeFollowingEntries(trip);
                            }
                        }
                    }
                }
                if (terminateActivity) {
                    getActivity().finish();
                }
                return;
            }


        } else {
            try {
                // A failing hash generation is printed and otherwise ignored, so the record is
                // still saved.
                tripRecord.generateHash();

            } catch (Exception e) {
                e.printStackTrace();
            }


            tripRecord.getChangeList().add(ChangeType.ManuallyCreated);

            getComponent().getTimeRecordDao().markRecordSynced(tripRecord);

            getActivity().finish();
            return;

        }


    }

    /**
     * Address getters for the route map; they return the trip's current values, including ones
     * filled in later by the metadata receiver.
     */
    @Override
    public String getStartName() {
        return trip.getStartAdress();
    }

    @Override
    public List getWays() {
        // An unsaved trip gives null here instead of its list.
        if (trip.getPrimeKey() == null) return null;
        return trip.getWayPoints();
    }

    @Override
    public void onPauseSaved(TripPause pause) {
        // Reloads the pauses from storage rather than adding the saved one, and refreshes the list
        // only when it is the visible fragment.
        trip.setPauses(getComponent().getPauseRepository().findPauses(trip));

        if (currentFragment instanceof PauseListFragment) {
            ((PauseListFragment) currentFragment).refreshList();
        }

    }

    @Override
    public void onCommandSelected(ObdCommand cmd) {
        // The graph fragment is given the command's class name, which showObdCommandFragment turns
        // back into an instance for its title.
        showObdCommandFragment(cmd.getClass().getName());
    }

    @Override
    public void restoreRecord(ITimeRecord rec) {
        // The new form is committed before the load starts, so the loaded waypoints are never
        // handed to a form that is not created yet (the commit runs first on the main thread).
        mapFragment = null;
        showDetailsFragment();
        loadTrip(rec.getPrimeKey());


    }

    @Override
    public ITimeRecord getTimeRecord() {
        return this.trip;
    }

    /**
     * Returns the trip's list as stored so far by loadObdData.
     */
    @Override
    public List getObdData() {
        return this.trip.getObdData();

    }


    @Override
    public void onPauseDeleted(TripPause pause) {
        // Same reload as onPauseSaved, so the removed pause disappears from the trip.
        trip.setPauses(getComponent().getPauseRepository().findPauses(trip));

        if (currentFragment instanceof PauseListFragment) {
            ((PauseListFragment) currentFragment).refreshList();
        }

    }

    @Override
    public String getDestinationName() {
        return trip.getDestinationAdress();
    }

    @Override
    public List getPauses() {
        // Unsaved trips get an empty list instead of null, unlike getWays.
        if (trip.getPrimeKey() == null) return new ArrayList<TripPause>();
        return trip.getPauses();

    }

    @Override
    public TripTracker getSpeedData() {
        // Builds the speed figures from OBD data when present, otherwise from waypoints; unsaved
        // trips get null. The tracker is given the device locale's country name in English.
        if (trip.getPrimeKey() == null) return null;

        String market = getResources().getConfiguration().locale.getDisplayCountry(java.util.Locale.ENGLISH);
        TripTracker speedData = new TripTracker(market);

        //Wenn OBD Data vorhanden sind, werden diese verwendet
        if (trip.getObdData() != null && !trip.getObdData().isEmpty()) {
            speedData.loadLogs(trip.getObdData());
        } else if (trip.getWayPoints() != null && !trip.getWayPoints().isEmpty()) {


            for (TimeWay way : trip.getWayPoints()) {
                // Waypoint samples with no speed or a speed of zero are skipped; the rest are
                // scaled by the tracker's unit factor before being added.
                if (way.getSpeed() != null && !way.getSpeed().equals(0f)) {
                    speedData.addSmoothedSample(way.getSpeed()*speedData.units.getSpeedFactor(), way.getTime(), way.getLatitude(), way.getLongitude());
                }
            }
            // Called once, after the last waypoint sample has been added and before gaps are
            // marked.
            speedData.flushPending();
        }

        // Lücken markieren
        speedData.markGaps();
        return speedData;
    }

    @Override
    public List getRecords() {
        // Unsaved trips get an empty history list.
        if (trip.getPrimeKey() == null) return new ArrayList<ITimeRecord>();
        return trip.getHistory();

    }

/**
 * Back walks up the tabs before leaving: a single OBD graph returns to the graph overview and any
 * other tab to the details form. On the form, a stored trip that is not deleted is checked first
 * for unsaved edits, then for a pending review question; only when neither applies, or the trip is
 * new or deleted, does the default back handling run.
 */
@Override
    public void onBackPressed() {
        if (currentFragment != null && currentFragment instanceof GraphFragment) {
            showGraphFragment();
            return;
        }
        if (currentFragment != null && !(currentFragment instanceof TripDetailFragment)) {
            showDetailsFragment();
            return;
        }

        if (this.mapFragment != null) {
            if (!trip.getIsDeleted()&&trip.getPrimeKey()!=null) {
                mapFragment.fillRecord(trip);

                final ITimeRecord currentTrip = trip;
                ITimeRecord storedRecord = getComponent().getTimeRecordDao().findByPreviousVersionId(trip.getPrimeKey());
                // This check uses getChangeListWithTolerance on the stored copy without
                // normalizing it, unlike the comparison in saveTrip.
                List<ChangeType> changes = ((TimeRecord) storedRecord).getChangeListWithTolerance((TimeRecord) trip);
                if (changes.isEmpty() == false) {
                    String note = getString(R.string.save_changes_message);
                    // Debug builds append the names of the detected changes to the question.
                    if (TripApplication.debuggable) {
                        note = note + "\n\n";
                        for (ChangeType change : changes) {
                            note = note + change.name() + " ";
                        }
                    }

                    ConfirmCheckDialogFragment yesNoFragment = ConfirmCheckDialogFragment.newTextInstance(getString(R.string.save_changes), note, getString(R.string.dialog_yes), getString(R.string.dialog_cancel));
                    yesNoFragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                        @Override
                        public void onYes() {
                            // A trip changed without history is stored at once as reviewed;
                            // otherwise saveTrip runs, which asks for a change note. The
                            // validators are not run on this path.
                            if (currentTrip.getChangeWithoutHistory()) {
                                currentTrip.setReviewedByUser(Boolean.TRUE);
                                getComponent().getTimeRecordDao().markRecordSynced(currentTrip);
                                getActivity().finish();

                            } else {
                                saveTrip(currentTrip);
                            }


                        }

                        @Override
                        public void onNo() {
                            // Declining discards the edits by closing without saving.
                            getActivity().finish();

                        }
                    };
                    yesNoFragment.show(getSupportFragmentManager(), "YesNoDialogFragment");

                return;
                }
                // An unchanged trip that was changed without history and is not yet reviewed asks
                // to be marked reviewed; either answer closes the activity, and yes also refreshes
                // the clipboard reminder.
                if (trip.getChangeWithoutHistory() && !trip.getReviewedByUser()) {
                    ConfirmCheckDialogFragment yesNoFragment = ConfirmCheckDialogFragment.newResInstance(R.string.info, R.string.reviewed_question, R.string.dialog_yes,R.string.close);
                    yesNoFragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                        @Override
                        public void onYes() {
                            trip.setReviewedByUser(Boolean.TRUE);
                            getComponent().getTimeRecordDao().markRecordSynced(trip);
                            ClipboardAlarmReceiver.showOutdatedNotification(getActivity());
                            finish();                        }

                        @Override
                        public void onNo() {
                            finish();

                        }
                    };
                    yesNoFragment.show(getSupportFragmentManager(), "Reviewed_Question");
                    return;
                }


            }

        }
        super.onBackPressed();
        return;
    }

    /**
     * Resolves the trip in this order: the TRIP_ID extra, then the start extra, read as UTC epoch
     * milliseconds and turned into a local date-time for lookup, then a lookup by the current
     * time. Only the TRIP_ID path starts the background loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.longTripConfirmed = false;
        mileageGapConfirmed = false;
        // The unit formatter follows the active unit preference and is used by the validators, the
        // speed title and the OBD export.
        units = new DistanceFormatter(AppPreferences.getActiveUnit(this));
        this.setupDrawer();
        bindViews();
        if (getIntent() != null) {
            if (getIntent().hasExtra("TRIP_ID")) {
                loadTrip(getIntent().getLongExtra("TRIP_ID", -1));
            }
            if (trip == null) {
                if (getIntent().hasExtra("start")) {
                    LocalDateTime start = new DateTime(getIntent().getLongExtra("start", 0), DateTimeZone.UTC).toLocalDateTime();
                    trip = getComponent().getTimeRecordDao().findByStart(start );
                }
            }
        }

        if (trip == null) {
            trip = getComponent().getTimeRecordDao().findByStart(LocalDateTime.now());

        }
        // A record without a key is new: its defaults come from the previous trip and the drawer
        // is kept closed.
        if (trip.getPrimeKey() == null) {
            prepareNewRecord(null);
            // The details form is editable for every record here, so no layout lock has to be
            // released (was: layoutLock.setLocked(false)).
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

         }

        // The details form is always the first tab shown.
        showDetailsFragment();

        showDebugId();
    }



    /**
     * Keeps the menu for the later visibility changes made by the tab methods and the receiver.
     * Delete is hidden for unsaved trips, the create-category action is shown when the trip has an
     * address, and resync is shown for saved trips when the application grants resync access.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu2) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tripdetails_menu, menu2);

        this.menu = menu2;

        for (int i = 0; i < menu2.size(); i++) {
            if (menu2.getItem(i).getItemId() == R.id.action_delete) {
                if (trip.getPrimeKey() == null) {
                    menu2.getItem(i).setVisible(false);
                }
            }
            if (menu2.getItem(i).getItemId() == R.id.action_newcategory) {
                if (hasAddress()) {
                    menu2.getItem(i).setVisible(true);
                }
            }
        }

        for (int i = 0; i < menu2.size(); i++) {
            if (((TripApplication)getApplication()).hasResyncAccess()) {
                if (menu2.getItem(i).getItemId() == R.id.action_resync) {
                    if (trip.getPrimeKey() != null) {
                        menu2.getItem(i).setVisible(true);
                    }
                }
            }
        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // For an unsaved trip the home button goes through onBackPressed, so the same tab handling
        // as the back key applies.
        if ((trip.getPrimeKey() == null) && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_newcategory) {
            // The category screen gets both addresses, as DEPARTURE_ADDRESS and ADDRESS.
            Intent intent = new Intent(this, CategoryDetailsActivity.class);
            intent.putExtra("DEPARTURE_ADDRESS", trip.getStartAdress());
            intent.putExtra("ADDRESS", trip.getDestinationAdress());
            startActivity(intent);

            return true;
        }
        if (id == R.id.action_gps_export) {
            // Exports wait for both background loads, and without tracking enabled the purchase
            // flow starts instead.
            if (isBusy()) return true;
            if (!((AppConfig) getApplication()).isTrackingEnabled()) {
                helper.buyDocuments();
                return true;

            }
            List<File> files = new ArrayList<File>();
            // The file is written on the main thread before the result dialog lists it.
            files.add(exportGpsFile());
            ExportResultDialog dialog = ExportResultDialog.newInstance(files);
            dialog.show(getSupportFragmentManager(), "tag");

        }



        if (id == R.id.action_obdii_export) {
            // The OBD export follows the same steps, with the spreadsheet file.
            if (isBusy()) return true;
            if (!((AppConfig) getApplication()).isTrackingEnabled()) {
                helper.buyDocuments();
                return true;

            }

            List<File> files = new ArrayList<File>();
            files.add(this.exportObdFile());
            ExportResultDialog dialog = ExportResultDialog.newInstance(files);
            dialog.show(getSupportFragmentManager(), "tag");

        }
        // The stored sync credentials travel in the intent as EMAIL and PASSWORD.
        if (id == R.id.action_resync) {
            // Access is checked again when the action is chosen; the service also gets the trip
            // key and the server URL from the preferences, with the server_url resource as
            // default.
            if (((AppConfig)getApplication()).hasResyncAccess()) {
                SyncCredentials auth = AppPreferences.getSyncCredentials(this.asContext());
                Intent intent = new Intent(this.asContext(), ReSyncBackgroundService.class);
                intent.putExtra("TRIP_ID", trip.getPrimeKey());
                intent.putExtra("EMAIL", auth.getEmail());
                intent.putExtra("SERVER_URL", AppPreferences.getSyncUrl(this.asContext(), asContext().getString(R.string.server_url)));
                intent.putExtra("PASSWORD", auth.getPassword());
                startService(intent);

            }
        }


        if (id == R.id.action_delete) {
             // Confirming calls updateRecord with the trip, refreshes the clipboard reminder and
             // closes; cancelling keeps the screen open.
             ConfirmCheckDialogFragment yesNoFragment = ConfirmCheckDialogFragment.newTextInstance(getString(R.string.move_to_recycle_bin_title), getString(R.string.move_to_recycle_bin_message), getString(R.string.dialog_yes), getString(R.string.dialog_cancel));
            yesNoFragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    getComponent().getTimeRecordDao().updateRecord(trip);
                    refreshAfterDelete();
                    finish();
                }

                @Override
                public void onNo() {

                }
            };
            yesNoFragment.show(getSupportFragmentManager(), "");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Unregisters the metadata receiver from onResume; a failure, such as a receiver that was
     * never registered, is logged and ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();


        try {
            if (wayReceiver!=null)
            {
                unregisterReceiver(wayReceiver);
                }
        } catch (Exception e) {

            CrashHandler.logException(e);
       }


    }

    /**
     * Registers a new receiver for WAY_METADATA_RESOLVED on each resume for saved trips, matching
     * the unregister in onPause, then connects the helper; a connection error is shown as a toast
     * in debug builds only.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (trip.getPrimeKey() != null) {
            wayReceiver = new WayMetadataReceiver();
            IntentFilter stuff2weatherFilter = new IntentFilter();
            stuff2weatherFilter.addAction("WAY_METADATA_RESOLVED");
            stuff2weatherFilter.addCategory("android.intent.category.DEFAULT");
            registerReceiver(wayReceiver, stuff2weatherFilter);
         }

        try {
            helper.connect(null);
        } catch (Exception ex) {
            if (TripApplication.debuggable) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
       }

       }

}
