/*
 * Foreground service that records GPS points for one time record. startTracking reads TIME_ID,
 * resets the shared static state and starts a location tracker chosen by preference. The tracker
 * calls onLocationChanged for each fix. Each fix accurate to 25 metres or better is stored as a
 * TimeWay, added to the running distance and passed to wayPointListener. The first accepted fix
 * also triggers a lookup of the departure address, and with live tracking on the trip is
 * periodically handed to SyncService. onDestroy stops the tracker and clears the static values
 * that screens read.
 */
package com.dravavik.logbook.service;

import repository.DataAccess;

import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import app.route.CrashHandler;
import app.route.SyncCredentials;
import app.trip.TripApplication;
import app.route.AppPreferences;
import app.route.BackgroundTask;
import app.trips.LocationUtils;
import app.trips.RecordIdPrefs;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import foreground.ForegroundService;

import location.FusedLocationTracker;
import location.LocationCallback;
import location.LocationTracker;
import location.PlatformLocationTracker;

import org.joda.time.DateTime;

import com.google.android.gms.common.GoogleApiAvailability;

public class LocationTrackerService extends ForegroundService implements LocationCallback {

    public static boolean running = false;

    /**
     * Location.getAccuracy is in metres, so fixes without an accuracy or less precise than 25 m
     * are dropped.
     */
    public final float minAccuracy = 25.00f;
    protected  DataAccess dataManager;
    protected static String logTag = "LocationTrackerService";

    /**
     * Metres summed from distanceTo between consecutive accepted fixes; reset to 0 by
     * startTracking and set to null by onDestroy, so readers must handle null.
     */
    public static Float distance = 0.0f;

    /**
     * Speed in m/s of the last accepted fix, read by the screens like distance; null while no fix
     * with a speed has come in, and after onDestroy.
     */
    public static Float currentSpeed = null;

    private final IBinder binder = new LocalBinder();

    /**
     * -1 when the starting intent carried no TIME_ID.
     */
    protected Long timeRecordId;

    /**
     * Previous accepted fix; null means the next accepted fix is the first, which starts the
     * departure address lookup instead of adding distance.
     */
    public static Location lastLocation = null;
    LocationTracker tracker;

    /**
     * Null until the first syncTrip, so with live tracking on the first accepted fix syncs at
     * once.
     */
    DateTime lastSyncTime = null;

    private boolean isGooglePlayAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS, so anything else counts as Google Play services being
        // unavailable.
        return resultCode == 0;
    }

    /**
     * Does nothing when the record is missing or already has a start address; otherwise resolves
     * the address off the main thread and, in onPostExecute, stores the result (possibly null) and
     * saves the record locally.
     */
    private void loadDepartureAddress(final Location firstLocation)
    {
        CrashHandler.log(getClass().getName() + ".loadDepartureAdress ...");

        final ITimeRecord record = dataManager.getTimeRecordDao().findRecordById(timeRecordId);

        if(record == null || record.getStartAdress() != null) return;

        new BackgroundTask(){
            @Override
            protected Object doInBackground(Object[] params) {
                return loadAddress((Location[])params);
            }

            @Override
            protected void onPostExecute(Object result) {

                applyAddress((String)result);
            }

            protected String loadAddress(Location... params){
                return LocationUtils.getAddress(params[0], LocationTrackerService.this);
            }

            protected void applyAddress(String result){
                super.onPostExecute(result);
                CrashHandler.log(getClass().getName() + ".onPostExecute ..." + Boolean.valueOf(result == null).toString());

                record.setStartAdress(result);

                dataManager.getTimeRecordDao().saveLocal(record);
            }

        }.execute(new Location[]{firstLocation});

    }

    /**
     * Starts SyncService only when the record's _referenceId equals its prime key and it has a
     * remote id, marking the record as uploaded first; otherwise it just logs. lastSyncTime is set
     * either way, so an ineligible trip also waits a full interval before the next try.
     */
    private void syncTrip(long timeRecordId){
        final TimeRecord tr = (TimeRecord)dataManager.getTimeRecordDao().findRecordById(this.timeRecordId);
        if(tr._referenceId.equals(tr.getPrimeKey()))
            if(tr.getRemoteId() != null){
                SyncCredentials pe = AppPreferences.getSyncCredentials(this);
                String server = AppPreferences.getSyncUrl(this, getString(R.string.server_url));
                RecordIdPrefs.addUploaded(tr.getPrimeKey(), this);
                SyncService.startSyncService(pe.getEmail(), pe.getPassword(), server, this);
            }

        if(!tr._referenceId.equals(tr.getPrimeKey()))
            CrashHandler.log( "referenceID not equal");

        if(tr.getRemoteId() == null){
            CrashHandler.log( "RemoteID of running trip is null or re");
        }

        lastSyncTime = DateTime.now();
    }

    @Override
    public void onError(String error)  {
        showNotification(error);
    }

    private void showNotification(String message){
        if(notificationManager ==null) return;

        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_sync);

        notificationManager.notify(553, notificationBuilder.build());
    }

    /**
     * Called after each accepted point has been saved; an exception thrown by it is logged and
     * does not affect the saved point.
     */
    public interface WayPointListener {
        public void onWayPoint(TimeWay way);
    }

    public WayPointListener wayPointListener;


    @Override
    protected void startTracking(Intent intent){
        if(intent != null) {
            this.timeRecordId = intent.getLongExtra("TIME_ID", -1);
            this.lastLocation = null;
            this.distance = 0.0f;
            currentSpeed = null;

            try {
                // Preference 0 picks the fused tracker when Google Play services are available and
                // the platform tracker otherwise, 1 always fused, 2 always platform; any other
                // value creates no tracker here.
                int inttrack = AppPreferences.getGpsTracker(this);

                if (inttrack == 0) {
                    if (this.isGooglePlayAvailable())
                        this.tracker = new FusedLocationTracker(this, this);
                    else this.tracker = new PlatformLocationTracker(this, this);
                }

                if (inttrack == 1)
                    this.tracker = new FusedLocationTracker(this, this);

                if (inttrack == 2) this.tracker = new PlatformLocationTracker(this, this);
            } catch (Exception ex) {
                // On failure the error is shown as a toast, and the platform tracker is used if
                // none was created.
                Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
                if (this.tracker == null)
                    this.tracker = new PlatformLocationTracker(this, this);
            }

            if(this.tracker != null) {
                this.tracker.start();
            }
        }
    }

    @Override
    protected ForegroundService.NotificationConfig createNotificationConfig() {
        return new NotificationConfig(MainActivity.class, getText(R.string.local_service_started).toString(), R.id.inward, "GPS", R.drawable.ic_car);
    }

    @Override
    protected Boolean getRunningState() {
        return running;
    }

    @Override
    protected void setRunningState(Boolean state) {
        running = state;
    }

    /**
     * Gives clients in the same process the service instance itself, for example to set
     * wayPointListener.
     */
    public class LocalBinder extends Binder {
        public LocationTrackerService getService() {
            return LocationTrackerService.this;
        }
    }

    public LocationTrackerService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = ((TripApplication) getApplication()).getSession();
    }

    @Override
    public void onDestroy()
    {
        // Clears running, distance and currentSpeed before stopping the tracker, so screens see
        // tracking as ended.
        super.onDestroy();

        CrashHandler.log(getClass().getName() + ".onDestroy ...");

        running = false;
        this.distance = null;
        currentSpeed = null;

        if(this.tracker != null)
        this.tracker.stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {

            if(location == null) return;
            // Also drops null fixes; everything below runs only for accepted fixes.
            if(!location.hasAccuracy() || location.getAccuracy() > this.minAccuracy) return;

            TimeWay way = new TimeWay(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getAltitude(), location.getTime());
            way.setTimeRecordId(timeRecordId);

            // The point is stored before distance and speed are updated, so a failure further down
            // still leaves it saved.
            dataManager.getTimeWayRepository().saveTimeWay(way);

            if(this.lastLocation != null)
                this.distance += location.distanceTo(this.lastLocation);
            else loadDepartureAddress(location);

            this.lastLocation = location;
            currentSpeed = location.hasSpeed() ? location.getSpeed() : null;

            // Interval in minutes, -1 meaning off; for 5 the limit is 300 s, and a sync runs on
            // the first fix arriving more than 300 s after the last one, so no fixes means no
            // syncs.
            int interval = AppPreferences.getLiveTracking(this);

            if(interval != -1){

                int intervalSeconds = (interval * 60);

                if(lastSyncTime != null){
                    long passedSeconds = (DateTime.now().getMillis() - lastSyncTime.getMillis()) / 1000;

                    if(passedSeconds > intervalSeconds)
                        this.syncTrip(this.timeRecordId);
                }
                else
                    this.syncTrip(this.timeRecordId);
            }

            if(wayPointListener!=null){
                // Kept in its own try so a failing listener is logged separately from failures in
                // recording.
                try {
                    wayPointListener.onWayPoint(way);
                }catch(Exception ex){
                    CrashHandler.logException(ex);
                }
            }

        } catch (final Exception e) {
            // Any other failure for this fix is logged, and tracking continues with the next fix.
            Log.e(logTag, e.toString());
            CrashHandler.logException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundMode();
        return super.onStartCommand(intent, flags, startId);
    }
}
