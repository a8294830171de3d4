/*
 * Runs a user-requested sync through Syncer inside a bindable service and reports progress to an
 * optional SyncListener and to notification 772. On a "STOP" extra, handleWork stops the current
 * syncer. Otherwise it waits for AutoSyncService to finish, reads dates, credentials and server
 * URL from the intent, and runs Syncer.start. After a successful start it launches
 * SyncBackgroundService with the same credentials. The static running flag is exposed to
 * BaseService through getRunningState and setRunningState.
 */
package com.dravavik.logbook.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.trip.TripApplication;
import base.BaseService;
import base.ServiceConfig;
import app.route.CrashHandler;
import http.HttpException;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import org.joda.time.LocalDateTime;

import sync.Syncer;

public class SyncService extends BaseService {

    public interface SyncListener {
        void onProgress(String msg);
        void onSuccess();
        void onError(String msg);
        void onAuthFailure(String message);
    }

    public static boolean running = false;
    /**
     * Set by a bound client and cleared in onUnbind; every call site checks for null, so callbacks
     * are dropped while no client is bound.
     */
    public SyncListener listener;
    private final IBinder binder = new LocalBinder();
    /**
     * Replaced on each runSync and kept so that a later "STOP" start can reach the running syncer.
     */
    private Syncer syncer;

    /**
     * Checks AutoSyncService.running before each of up to three 5-second sleeps, so it waits at
     * most 15 seconds. If auto-sync is still running after that, only the listener hears about it
     * and no sync starts.
     */
    private void waitAndSync(Intent intent) {
        if(AutoSyncService.running) {
            for(int i = 0; i < 3; i++) {
                if(AutoSyncService.running == false) {
                    break;
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(AutoSyncService.running) {
                if(listener != null) {
                    listener.onError("Autosync sync is running");
                }

                return;
            }
        }

        startSync(intent);
    }

    private void logError(Exception e) {
        e.printStackTrace();

        String TAG = "YOUR_APP_LOG_TAG";
        Log.e(TAG, "I got an error", e);

        CrashHandler.logException(e);
    }

    private void startSync(Intent intent) {
        String startDate = intent.getStringExtra("START_DATE");
        String endDate = intent.getStringExtra("END_DATE");
        String email = intent.getStringExtra("EMAIL");
        String password = intent.getStringExtra("PASSWORD");
        String serverUrl = intent.getStringExtra("SERVER_URL");

        // A missing extra ends the request silently, with no listener callback or notification.
        if(startDate==null || endDate==null || email==null || password==null || serverUrl==null) {
            return;
        }

        runSync(startDate, endDate, email, password, serverUrl);
    }

    private void showStatus(String status) {
        if (notificationManager == null) {
            return;
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_sync);
        notificationBuilder.setContentText(status);

        notificationManager.notify(772, notificationBuilder.build());
    }

    public class LocalBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    /**
     * From API 26 on, a service started while the app is in the background must be started with
     * startForegroundService.
     */
    public static void startSyncService(String email, String password, String serverUrl, Context context) {
        Intent syncIntent = new Intent(context, SyncBackgroundService.class);
        syncIntent.putExtra("EMAIL", email);
        syncIntent.putExtra("SERVER_URL", serverUrl);
        syncIntent.putExtra("PASSWORD", password);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(syncIntent);
        } else {
            context.startService(syncIntent);
        }
    }

    /**
     * SyncBackgroundService starts and onSuccess fires only if parsing and syncer.start both
     * return without throwing.
     */
    private void runSync(String startDate, String endDate, String email, String password, String serverUrl) {
        try {
            TripApplication app = (TripApplication)getApplication();

            syncer = new Syncer(app.getSession(), app, serverUrl);

            syncer.progressListener = new Syncer.ProgressListener() {
                @Override
                public void onProgress(String msg) {
                    if(listener != null) {
                        listener.onProgress(msg);
                    }

                    showStatus(msg);
                }
            };

            // Joda parses ISO-8601 local date-time text; a malformed date throws and is reported
            // as sync_fail.
            LocalDateTime start = LocalDateTime.parse(startDate);
            LocalDateTime end = LocalDateTime.parse(endDate);

            syncer.start(email, password, start, end);

            startSyncService(email, password, serverUrl, this);

            if(listener != null) {
                listener.onSuccess();
            }
        } catch(Exception e) {
            logError(e);
            e.printStackTrace();

            if(listener != null) {
                // An HttpException is reported as an authentication failure; any other exception
                // is reported as a general sync failure.
                if (e instanceof  HttpException) {
                    listener.onAuthFailure(getString(R.string.auth_failure));
                } else {
                    listener.onError(getString(R.string.sync_fail));
                }
            }
        }
    }

    @Override
    protected ServiceConfig.NotificationConfig createNotificationConfig() {
        return new ServiceConfig.NotificationConfig(
                MainActivity.class,
                getText(R.string.sync_running).toString(),
                772,
                "SYNC",
                R.drawable.ic_sync
        );
    }

    @Override
    protected Boolean getRunningState() {
        return SyncService.running;
    }

    @Override
    protected void setRunningState(Boolean value) {
        SyncService.running = value;
    }

    @Override
    protected void handleWork(Intent intent) {
        // A null intent and a "STOP" intent both return without syncing.
        if (intent == null) {
            return;
        }

        if(intent.hasExtra("STOP")) {
            if(syncer != null) {
                syncer.stop();
            }

            return;
        }

        waitAndSync(intent);
    }

    /**
     * The work of each start runs after the one before it, so a "STOP" start is also passed to
     * the running syncer here, at once, instead of only after the sync it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("STOP") && syncer != null) {
            syncer.stop();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        listener = null;
        return super.onUnbind(intent);
    }
}
