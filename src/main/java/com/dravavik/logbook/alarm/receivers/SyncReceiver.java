package com.dravavik.logbook.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.service.AutoSyncService;
import com.dravavik.logbook.service.SyncService;

import app.route.AppPreferences;
import app.route.SyncCredentials;
import app.route.NetworkChecker;

/**
 * Starts AutoSyncService only when the network is connected, no sync service is already running, auto
 * sync is enabled and credentials are stored.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        if (!NetworkChecker.isConnected(context)) {
            return;
        }

        if (!SyncService.running && !AutoSyncService.running) {
            boolean isEnabled = AppPreferences.isAutoSyncEnabled(context);
            if (!isEnabled) {
                return;
            }

            SyncCredentials credentials = AppPreferences.getSyncCredentials(context);

            if (credentials != null) {
                Intent s = new Intent(context, AutoSyncService.class);
                // The stored e-mail is sent as EMAIL and the password as PASSWORD.
                s.putExtra("EMAIL", credentials.getEmail());
                s.putExtra("SERVER_URL", AppPreferences.getSyncUrl(context, context.getString(R.string.server_url)));
                s.putExtra("PASSWORD", credentials.getPassword());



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
