/*
 * Creates notification builders for the app's two notification kinds, each on a channel of its
 * own. buildNotification creates the channel on API 26 and later. It returns a builder with title,
 * text, a system icon and auto-cancel set, but does not post it. The caller still has to build the
 * notification and post it through NotificationManager.
 */
package app.trips;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public abstract class NotificationHelper {

    public static androidx.core.app.NotificationCompat.Builder buildNotification(NotificationManager notificationManager, Context context, String channelId, String title, String msg) {

        androidx.core.app.NotificationCompat.Builder builder = null;

        if (Build.VERSION.SDK_INT >= 26) {
            // The package-name prefix makes the channel id specific to this package, while the
            // short channelId is also the channel name users see in system settings.
            String fullChannelId = context.getApplicationContext().getPackageName() + channelId;
            NotificationChannel mChannel = new NotificationChannel(fullChannelId,
                    channelId, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel whose id already exists does not add a duplicate; the system
            // keeps the existing channel.
            notificationManager.createNotificationChannel(mChannel);

            builder = new androidx.core.app.NotificationCompat.Builder(context.getApplicationContext(), fullChannelId);

        } else {
            // Before API 26 there are no channels, so the builder is made without a channel id.
            builder = new androidx.core.app.NotificationCompat.Builder(context.getApplicationContext());
        }

        return builder
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setAutoCancel(true);
    }

    public static androidx.core.app.NotificationCompat.Builder trackedTripsNotification(Context context, String title, String msg) {

        NotificationManager mNotificatioManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return buildNotification(mNotificatioManager, context, "Tracked Trips Info", title, msg);

    }

    public static androidx.core.app.NotificationCompat.Builder generalNotification(Context context, String title, String msg) {

        NotificationManager mNotificatioManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return buildNotification(mNotificatioManager, context, "General", title, msg);

    }

}
