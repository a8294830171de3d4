/*
 * Base activity that binds to already running GPS and OBD-II services while it is in the
 * foreground and forwards their data to subclasses. bindServicesIfNeeded starts the GPS bind when
 * a current record exists, and the OBD bind when that record's car has OBD-II info. Each bind
 * checks the service's running flag; if the service is not running, a retry is posted five seconds
 * later, limited for GPS by gpsRetries and maxRetries and unlimited for OBD. Once connected, the
 * activity installs its listener on the service, which passes way points to onTimeWay and logs to
 * onObdLog. onPause unbinds both and clears the listeners.
 */
package app.tracking2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.LocationTrackerService;
import com.dravavik.logbook.service.ObdCommandRunner;
import com.dravavik.logbook.service.OdbBluetoothService;

import app.route.CrashHandler;
import app.trip.BaseTripActivity;

public abstract class BaseTrackingActivity extends BaseTripActivity {

    /**
     * True between onResume and onPause; every bind attempt and every retry task checks it first.
     */
    protected boolean visible;

    private OdbBluetoothService obdService;
    private LocationTrackerService locationService;
    /**
     * Hold the results of bindService, so unbindService is only called after a bind request that
     * succeeded.
     */
    private boolean gpsBound;
    private boolean obdBound;

    /**
     * With maxRetries 1, a GPS bind checks the running flag at most twice per resume: gpsRetries 0
     * on the first call, 1 on the first retry, and at 2 the second retry only logs.
     */
    final int maxRetries = 1;
    protected int gpsRetries = 0;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the looper of the thread that constructs the activity.
     */
    Handler gpsHandler = new Handler();
    LocationTrackerService.WayPointListener locationListener = new LocationTrackerService.WayPointListener() {

        @Override
        public void onWayPoint(TimeWay timeWay) {
            onTimeWay(timeWay);
        }
    };

    protected abstract void onTimeWay(TimeWay timeWay);

    Handler obdHandler = new Handler();
    /**
     * Passes each log to onObdLog and answers false to both of the runner's queries.
     */
    ObdCommandRunner.ObdRunnerListener obdListener = new ObdCommandRunner.ObdRunnerListener() {
        @Override
        public void onLog(OdbLog type) {
            onObdLog(type);
        }

        @Override
        public boolean hasTroubleCodes() {
            return false;
        }

        @Override
        public boolean wantsAvailableCommands() {
            return false;
        }
    };

    protected abstract void onObdLog(OdbLog type);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    protected Context getContext(){
        return this;
    }

    @Override
    protected void onPause() {
        // Posted retry tasks are not removed here; clearing visible makes them return without
        // binding if they fire while paused.
        visible = false;
        unbindGpsService();
        unbindObdService();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Resetting the counter restores the GPS bind's full retry allowance after each resume.
        gpsRetries = 0;
    }

    private ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationTrackerService.LocalBinder binder = (LocationTrackerService.LocalBinder)service;
            locationService = binder.getService();
            locationService.wayPointListener = locationListener;
            CrashHandler.log(BaseTrackingActivity.this.getClass().getName() + ".onServiceConnected GPS");

            onGpsConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // unbindGpsService detaches the listener only while locationService is non-null, so it must run before
            // the reference is cleared. The OBD side below only drops its reference.
            unbindGpsService();
            locationService = null;
        }
    };

    protected abstract void onGpsConnected();

    private ServiceConnection obdConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OdbBluetoothService.LocalBinder binder = (OdbBluetoothService.LocalBinder)service;
            obdService = binder.getService();
            // The listener is installed before onObdConnected, so the hook runs with the data
            // source already in place.
            obdService.dataSource = obdListener;
            CrashHandler.log(getContext().getClass().getName() + ".onServiceConnected OBDII");

            onObdConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            obdService = null;
        }
    };

    /**
     * Empty by default; subclasses may override it, unlike onGpsConnected, which they must
     * implement.
     */
    protected void onObdConnected() {

    }

    protected void bindServicesIfNeeded() {
        ITimeRecord activeRow = getComponent().getImageRepository().getCurrentRecord();
        if (activeRow != null) {
            bindGpsService();
            // The active record's car must exist, because the result of loadById is dereferenced.
            if (getComponent().getSettings().loadById(activeRow.getCarId()).getOBDIIInfo() != null) {
                bindObdService();
            }
        }
    }

    Runnable gpsRetryTask = new Runnable() {

        @Override
        public void run() {

            if(visible) {
                gpsRetries++;
                bindGpsService();
            }
        }
    };

    public void bindGpsService() {
        CrashHandler.log("bindGpsService _isVisible="+visible);

        if (!visible) {
            return;
        }

        if(gpsRetries > maxRetries) {
            CrashHandler.log("bindGpsService _gpsBindRetries="+gpsRetries+" MaxIs: "+maxRetries);
            return;
        }

        if (locationService == null) {
            // bindService below uses flags 0, without BIND_AUTO_CREATE, so it will not start a
            // stopped service; the running flag is checked first and a retry is scheduled instead.
            if (!LocationTrackerService.running) {
                gpsHandler.postDelayed(gpsRetryTask, 5000);
            }
            else {
                if (LocationTrackerService.running) {
                    Intent locationIntent = new Intent(this, LocationTrackerService.class);
                    gpsBound = bindService(locationIntent, gpsConnection, 0);
                }
            }
        }
    }

    public void unbindGpsService() {
        if (locationService != null) {
            locationService.wayPointListener = null;
        }
        if (gpsBound) {
            unbindService(gpsConnection);
            gpsBound = false;
        }
        // Cleared even when no bind was made, so the next bindGpsService call attempts a fresh
        // bind.
        locationService = null;
    }

    Runnable obdRetryTask = new Runnable() {

        @Override
        public void run() {

            if(visible)
                bindObdService();
        }
    };

    public void bindObdService() {
        CrashHandler.log("bindToObdService _isVisible="+visible);

        if (!visible) {
            return;
        }

        if (obdService == null) {
            if (!OdbBluetoothService.running) {
                // No retry counter applies here, so while the activity is visible and the service
                // is not running, a new attempt is posted every five seconds.
                obdHandler.postDelayed(obdRetryTask, 5000);
            }
            else {
                if (OdbBluetoothService.running) {
                    Intent obdBluetoothService = new Intent(getContext(), OdbBluetoothService.class);
                    obdBound = getContext().bindService(obdBluetoothService, obdConnection, 0);
                }
            }
        }
    }

    /**
     * Acts once a bind has been requested. dataSource is cleared before unbinding.
     */
    public void unbindObdService() {
        if (obdService != null) {
            obdService.dataSource = null;
        }
        if (obdBound) {
            getContext().unbindService(obdConnection);
            obdBound = false;
        }
        obdService = null;
    }
}
