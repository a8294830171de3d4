/*
 * Takes one accurate position fix for a time record and turns it into an address. onHandleIntent
 * reads TIME_ID and the ADDRESS type, starts updates from GPS, or from the network provider if GPS
 * is off, and arms a 60-second timeout that stops the service. The first fix accurate to 25 m or
 * better stops the updates and is saved as a TimeWay. It is then turned into an address in a
 * background task and stored as the start or destination address of the matching record, after
 * which the service stops. onDestroy broadcasts WAY_METADATA_RESOLVED with the record id whether
 * an address was found or the timeout ended the wait.
 */
package com.dravavik.logbook.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.trip.TripApplication;

import base.ForegroundService;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.BackgroundTask;
import app.trips.LocationUtils;

import repository.DataAccess;

import app.route.CrashHandler;

public class SingleLocationService extends ForegroundService {
    public final long minTimeMs = 2000;
    public final long minDistanceM = 5;
    /**
     * Fixes with a larger accuracy radius, or with none reported, are ignored; a fix at 30 m is
     * skipped and one at 12 m is accepted.
     */
    public final float maxAccuracyM = 25;

    protected LocationManager locationManager;

    protected LocationListener locationListener;

    protected static String TAG = "SingleLocationService";

    /**
     * -1 when the start intent has no TIME_ID.
     */
    protected Long timeRecordId;
    protected DataAccess dataManager;
    private String addressType;
    private Handler timeoutHandler;
    private Runnable timeoutTask;

    /**
     * Clears any earlier registration first, then asks for updates every 2000 ms or 5 m, from GPS
     * when it is enabled and otherwise from the network. If neither fine nor coarse permission is
     * granted, or both providers are off, nothing is registered and only the timeout ends the
     * service.
     */
    private void requestLocation() {
        stopLocationUpdates();

        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        this.locationListener = new LocationUpdateListener();
        if (LocationUtils.isProviderEnabled(LocationManager.GPS_PROVIDER, this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
            }

            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    2000, 5, locationListener);
        } else if (LocationUtils.isProviderEnabled(LocationManager.NETWORK_PROVIDER, this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
            }

            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    2000, 5, locationListener);
        }
    }

    /**
     * On Android M and later without either permission, it returns before removeUpdates and leaves
     * locationManager set.
     */
    private void stopLocationUpdates() {
        if (this.locationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            this.locationManager.removeUpdates(this.locationListener);
        }
        this.locationManager = null;
    }


    public class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            try {
                // Updates are removed at the first accepted fix, so no later fixes are saved for
                // the same request.
                if (location != null && location.hasAccuracy() && location.getAccuracy() <= maxAccuracyM) {
                    stopLocationUpdates();
                    TimeWay timeWay = new TimeWay(location.getLatitude(), location.getLongitude(),
                            location.getSpeed(), location.getAltitude(), location.getTime());
                    timeWay.setTimeRecordId(timeRecordId);

                    dataManager.getTimeWayRepository().saveTimeWay(timeWay);
                    // The record to update is the one whose previous-version id equals
                    // timeRecordId; it is looked up here, before the background task starts.
                    ITimeRecord tr = dataManager.getTimeRecordDao().findByPreviousVersionId(timeRecordId);

                    // The lookup needs only coordinates, so a bare Location is built; its provider
                    // name is just a label.
                    Location loc = new Location("temp1");
                    loc.setLatitude(timeWay.getLatitude());
                    loc.setLongitude(timeWay.getLongitude());

                    new BackgroundTask() {

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            return resolveAddress( (Location[])objects );
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            onAddressResolved(  (String)o );
                        }

                        protected String resolveAddress(Location... paramVarArgs) {
                            try {
                                return LocationUtils.getAddress( paramVarArgs[0], SingleLocationService.this );
                            } catch (Exception e) {
                                // On failure the address is null, and the record keeps the address
                                // it has.
                                CrashHandler.logException(e);
                            }
                            return null ;
                        }

                        protected void onAddressResolved(String result) {
                            super.onPostExecute( result );

                            // addressType comes from the "ADDRESS" extra. Other values, and a
                            // failed lookup, save nothing but still stop the service.
                            if (result != null && SingleLocationService.this.addressType.equals("ADDRESS_START")) {
                                tr.setStartAdress(result);
                                dataManager.getTimeRecordDao().saveLocal(tr);
                            }
                            if (result != null && SingleLocationService.this.addressType.equals("ADDRESS_DESTINATION")) {
                                tr.setDestinationAdress(result);
                                dataManager.getTimeRecordDao().saveLocal(tr);
                            }

                            // The service stops after the lookup even when nothing was saved, and
                            // onDestroy then removes the pending timeout.
                            stopSelf();
                        }
                    }.execute(new Location[]{loc});

                }
            } catch (Exception ex) {
                // A failure while saving the fix or starting the lookup is only logged, and the
                // service then waits for the timeout.
                Log.e(TAG, ex.toString());
            }
        }

        public void onProviderDisabled(String provider) {
            //nothing
        }

        public void onProviderEnabled(String provider) {
            //nothing
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The timeout handler is built here so that onHandleIntent can arm it and onDestroy can cancel
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = ((TripApplication) getApplication()).getSession();

        timeoutHandler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }};
    }


    @Override
    protected NotificationInfo createNotificationInfo() {

        return new NotificationInfo(
                com.dravavik.logbook.MainActivity.class,
                getString(R.string.adresses_are_being_resolved),
                322,
                "DEFAULT",
                R.drawable.ic_car
        );
    }

    @Override
    protected Boolean isRunning() {
        return null;
    }

    @Override
    protected void setRunning(Boolean aBoolean) {

    }

    @Override
    protected void onHandleIntent(Intent start_intent) {
        if (start_intent!=null) {
            timeRecordId = start_intent.getLongExtra("TIME_ID", -1);
            addressType = start_intent.getStringExtra("ADDRESS");

            requestLocation();
            // 60 * 1000 = 60000 ms. A second start posts another timeout without removing the
            // first, so the earliest pending one ends the service.
            timeoutHandler.postDelayed(timeoutTask,60*1000);
        }
    }


    /**
     * Cancels the timeout and the location updates before the broadcast. Listeners get the record
     * id whether or not an address was saved.
     */
    @Override
    public void onDestroy() {
        try {
            if(timeoutHandler!=null && timeoutTask !=null){
                timeoutHandler.removeCallbacks(timeoutTask);
            }

            stopLocationUpdates();

                Intent intent = new Intent();
                intent.setAction("WAY_METADATA_RESOLVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("TIME_ID", timeRecordId);
                sendBroadcast(intent);


        } catch (Exception ex) {
            CrashHandler.logException(ex);
        }
        super.onDestroy();
    }
}
