package com.dravavik.logbook.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.service.AutoSyncService;
import com.dravavik.logbook.service.SyncService;

import app.route.AppPreferences;
import app.route.PlaceEntry;
import route.SyncGuard;

/**
 * Starts AutoSyncService only when SyncGuard allows it, no sync service is already running, auto
 * sync is enabled and credentials are stored.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        if (!SyncGuard.isAllowed(context)) {
            return;
        }

        if (!SyncService.running && !AutoSyncService.running) {
            boolean isEnabled = AppPreferences.isAutoSyncEnabled(context);
            if (!isEnabled) {
                return;
            }

            PlaceEntry credentials = AppPreferences.getSyncCredentials(context);

            if (credentials != null) {
                Intent s = new Intent(context, AutoSyncService.class);
                // The credential entry's label is sent as EMAIL and its address as PASSWORD.
                s.putExtra("EMAIL", credentials.getLabel());
                s.putExtra("SERVER_URL", AppPreferences.getSyncUrl(context, context.getString(R.string.server_url)));
                s.putExtra("PASSWORD", credentials.getAddress());



                // From Android O a background start needs startForegroundService, and the service
                // must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(s);
                }
                else {
                    context.startService(s);
                }
            }
        }
    }
}
