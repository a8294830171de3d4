/*
 * Posts or clears one status notification based on how many time records the session's DAO returns
 * for findByDeleted(true). The alarm's onReceive only logs and delegates to
 * showOutdatedNotification, which is public and static so it can also run outside a broadcast,
 * given a Context whose application is a TripApplication. A positive count posts a notification
 * that opens MainActivity with the count attached; a count of zero cancels it.
 */
package com.dravavik.logbook.alarm.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import app.route.CrashHandler;

import app.trips.NotificationHelper;

import java.util.List;

import app.trip.TripApplication;

import androidx.core.app.NotificationCompat;

public class ClipboardAlarmReceiver extends BroadcastReceiver {

    /**
     * Intent extra key under which the record count reaches MainActivity.
     */
    public static String checkTripsInfoKey = "CHECK_TRIPS_INFO";

    @Override
    public void onReceive(Context context, Intent intent) {

        CrashHandler.write("ClipboardAlarmReceiver.onReceive...");

        showOutdatedNotification(context);
    }

    public static void showOutdatedNotification(Context context) {
        List lstAlmostOutdated = ((TripApplication) context.getApplicationContext()).getSession().getTimeRecordDao().findByDeleted(true);

        // A null result returns early and leaves any notification already shown unchanged.
        if (lstAlmostOutdated == null) {
            return;
        }

        int tripCount = lstAlmostOutdated.size();
        String msg;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (tripCount > 0) { // create/update notification
            CrashHandler.log("lstAlmostOutdated: " + Integer.valueOf(tripCount).toString());

            // The **count** placeholder in the text is replaced by the number, so 3 records give a
            // message with 3 in its place.
            msg = context.getString(R.string.info_clipboard_has_items_message_outdated).replace("**count**", Integer.valueOf(tripCount).toString());

            Intent intentMain = new Intent(context, MainActivity.class);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentMain.putExtra(checkTripsInfoKey, tripCount);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = NotificationHelper.trackedTripsNotification(context.getApplicationContext(),
                    context.getResources().getString(R.string.app_name),
                    msg);

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Notification n = builder.build();

            // Assigning flags replaces any the builder set, leaving only FLAG_ONLY_ALERT_ONCE so
            // updating the shown notification does not alert again.
            n.contentIntent = pendingIntent;
            n.flags = Notification.FLAG_ONLY_ALERT_ONCE;

            // The fixed id 80000 is shared with cancel below, so repeated alarms update or remove
            // one notification instead of stacking new ones.
            manager.notify(80000, n);
        } else {
            CrashHandler.log("lstAlmostOutdated.isEmpty");

            manager.cancel(80000);
        }
    }
}
