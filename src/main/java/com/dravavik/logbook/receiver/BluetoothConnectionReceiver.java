package com.dravavik.logbook.receiver;

import repository.DataAccess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.route.CrashHandler;
import app.trip.TripApplication;
import app.route.AppPreferences;

import car.Car2;

import com.dravavik.commons.service.DatabaseCleanupService;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.StopwatchStopService;

import java.util.List;

import obd.ObdServiceControl;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/***
 * Automatically starts and stops GPS recording when connected over bluetooth
 */
public class BluetoothConnectionReceiver extends BroadcastReceiver {

    /***
     * Starts or stops the trip recording
     *
     * @param context Context
     * @param intent Called from the android system
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The broadcast is dropped, not queued, so a connect that arrives during cleanup starts no
        // trip.
        if(DatabaseCleanupService.running) {
            // Cleanup is running, so we should wait until database operations are finished
            return;
        }

        if(intent == null) return;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The adapter's on/off broadcast names no device.
        if(device == null && !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // Device is null, dont start
            return;
        }
        String action = intent.getAction();

        DataAccess dataManager = ((TripApplication) context.getApplicationContext()).getSession();

        // Check if at least one car exist that is triggered by an OBDII adapter
        boolean hasCarWithAndroidAutoTrigger = false;
        // All cars are loaded on every broadcast to decide whether OBDII handling applies.
        List<Car2> cars = dataManager.getSettings().listAll();
        for(Car2 car : cars) {
            if(car.getTriggerByObdiiDevice()) {
                hasCarWithAndroidAutoTrigger = true;
                break;
            }
        }

        // Only adapter state changes are consumed here. Connect and disconnect events fall through
        // to the per-car handling below.
        if(hasCarWithAndroidAutoTrigger) {
            CrashHandler.log(getClass().toString() + " at least one car has OBDII Adapter as trigger. Action: " + action);
            // Check if Bluetooth adapter status has changed
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Every state other than STATE_ON stops the service. This includes the turning-on
                // and turning-off states and a missing extra (-1).
                if(adapterState == BluetoothAdapter.STATE_ON) {
                    // Bluetooth has been activated, start service to connect with OBDII Adapter
                    CrashHandler.log(getClass().toString() + " Adapter turned on");
                    ObdServiceControl.start(context);
                } else {
                    // Bluetooth has been deactivated, stop service
                    CrashHandler.log(getClass().toString() + " Adapter turned off");
                    ObdServiceControl.stop(context);
                }
                return;
            }
        }

        try {
            // Devices are matched to cars by their Bluetooth address. A device with no matching
            // car is ignored.
            Car car = (Car) dataManager.getSettings().findByAddress(device == null ? null : device.getAddress());
            if(car != null) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    if (!car.getTriggerByObdiiDevice()) {
                        // A stored id of -1 means no trip is currently recording.
                        Long recordId = Long.valueOf(AppPreferences.getRecordingTimerecordId(context));
                        if (recordId.equals((long) -1))//not recording right now.. try to start new record
                        {
                            if(!car.getTriggerByObdiiDevice()) {
                                TimeRecord record = new TimeRecord();
                                record.setCarId(car.getPrimeKey());

                                // The new record carries only the car id. The repository does the
                                // rest of the start.
                                dataManager.getImageRepository().startAutomatically(context, record, AppPreferences.isTrackEntireWay(context));
                            }
                        } else if (AppPreferences.isWaitingForStop(context)) {
                            // The running trip belongs to this car, so it no longer waits for a stop
                            ITimeRecord record = dataManager.getImageRepository().getCurrentRecord();
                            if(record.getCarId() != null) {
                                if (record.getCarId().equals(car.getPrimeKey())) {
                                    // Reconnecting the same car while a stop is pending cancels
                                    // that pending stop.
                                    AppPreferences.setWaitingForStop(context, false);
                                }
                            }
                        }
                    }
                }

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                    ITimeRecord rec = dataManager.getImageRepository().getCurrentRecord();
                    if (rec != null) {
                        if(rec.getCarId() != null){
                            if(rec.getCarId().equals(car.getPrimeKey())){
                                if(car.getTriggerByObdiiDevice()) {
                                    // Trips of cars triggered by an OBDII adapter are not stopped here
                                    return;
                                }
                                // Both instants are read as UTC, so only their difference matters
                                // and no zone offset can skew it.
                                Duration dif = new Duration(rec.getStart().toDateTime(DateTimeZone.UTC), LocalDateTime.now().toDateTime(DateTimeZone.UTC));
                                // 1000 * 30 = 30000 ms.
                                boolean isShorterThanThirtySeconds = dif.getMillis() < (1000 * 30);
                                if (isShorterThanThirtySeconds) {
                                    // Youve only driven for 30 seconds ..stop instantly
                                    dataManager.getImageRepository().stopStopwatch(context, rec);
                                    // The stopped record is saved right away so the stop is
                                    // persisted.
                                    dataManager.getTimeRecordDao().saveRecord((TimeRecord) rec);
                                } else {
                                    // Longer trips are not stopped here. The flag marks a pending
                                    // stop, which a reconnect of the same car clears.
                                    AppPreferences.setWaitingForStop(context, true);

                                    Intent intentFS = new Intent(context, StopwatchStopService.class);
                                    // From Android O on, a service started from the background
                                    // must use startForegroundService and then call
                                    // startForeground.
                                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(intentFS);
                                    } else {
                                        context.startService(intentFS);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Errors are only logged, so a failure never propagates out of onReceive.
            CrashHandler.logException(e);
        }

    }
}
