/*
 * Foreground intent service that synchronises trips with the server, one intent at a time, through
 * handleWork and syncData. syncData gives up when SyncService is already running or sync is
 * disabled, reads the credentials and server URL from the extras, and then either syncs the single
 * record named by TRIP_ID or calls syncChanges on a TripSyncManager. Progress text from the
 * manager goes into the notification. Afterwards SyncService is started with the same credentials
 * and the notification is cancelled.
 */
package com.dravavik.logbook.service;

import android.app.NotificationManager;
import android.content.Intent;

import app.backup.AppConfig;
import app.route.CrashHandler;
import app.trip.TripApplication;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.TimeRecord;

import foreground.ForegroundIntentService;
import foreground.ForegroundService;

import sync.TripSyncManager;

public class AutoSyncService extends ForegroundIntentService {
    /**
     * Static so other components can see whether this service is working; exposed to the base
     * class through getRunningState and setRunningState.
     */
    public static boolean running = false;

    /**
     * -1 means no single trip was requested; syncData puts it back to -1 after each run, so a
     * later intent without TRIP_ID calls syncChanges instead of reusing the old id.
     */
    private long tripId = -1;


    private void logError(Exception e) {
        CrashHandler.logException(e);
    }

    /**
     * Reuses the notification id given to NotificationConfig in createNotificationConfig; does
     * nothing until the notification manager exists.
     */
    private void updateNotification(String message) {
        if(notificationManager ==null) return;

        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_sync);

        notificationManager.notify(1671012, notificationBuilder.build());
    }

    @Override
    protected ForegroundService.NotificationConfig createNotificationConfig() {
        return new ForegroundService.NotificationConfig(MainActivity.class, getText(R.string.autosync_running).toString(), 1671012, "SYNC", R.drawable.ic_sync);
    }

    @Override
    protected Boolean getRunningState() {
        return running;
    }

    @Override
    protected void setRunningState(Boolean state) {
        running = state;
    }

    @Override
    protected void handleWork(Intent intent) {
        syncData(intent);
    }



    protected void syncData(Intent intent){

        // Returns before touching tripId or the notification, so an intent arriving while
        // SyncService runs is dropped, not retried.
        if(SyncService.running) return;

        AppConfig config = (AppConfig)getApplication();
        if(!config.isSyncEnabled()){
            return;
        }

        String email    = intent.getStringExtra("EMAIL");
        String password = intent.getStringExtra("PASSWORD");
        String server   = intent.getStringExtra("SERVER_URL");

        if(intent.hasExtra("TRIP_ID")) {
            this.tripId = intent.getLongExtra("TRIP_ID", -1);
        }

        // Without all three extras no sync happens, but the tripId reset and notification cancel
        // below still run.
        if(email != null && password != null && server != null){
            try{
                TripApplication ta   = (TripApplication)getApplication();
                TripSyncManager tsm = new TripSyncManager(ta.getSession(), ta, server, email, password);

                tsm.progressListener = new TripSyncManager.ProgressListener() {
                    @Override
                    public void onProgress(String message) {
                        updateNotification(message);
                    }
                };

                if(tripId != -1) {
                    TimeRecord tr = (TimeRecord) ta.getSession().getTimeRecordDao().findRecordById(tripId);
                    tsm.syncRecord(tr);
                }else{
                    tsm.syncChanges();
                }

                SyncService.startSyncService(email, password, server, this);
            }catch(Exception ex){
                // Failures in the sync or in starting SyncService are logged and swallowed, so the
                // cleanup below still runs.
                logError(ex);
                ex.printStackTrace();
            }
        }

        // Reset tripID
        tripId = -1;

        if(notificationManager!=null) {
            notificationManager.cancel(1671012);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundMode();
        return super.onStartCommand(intent, flags, startId);
    }
}
