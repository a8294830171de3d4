package base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The notification a background service shows while it runs: which screen a tap opens, its text,
 * its id, its channel and its icon. The service bases build their ongoing notification from it.
 */
public final class ServiceConfig {

    private ServiceConfig() {
    }

    /**
     * What the running service shows. The id is the notification id, and the channel id is also the
     * channel's visible name.
     */
    public static class NotificationConfig {
        public final Class<?> activityClass;
        public final String text;
        public final int id;
        public final String channelId;
        public final int icon;

        public NotificationConfig(Class<?> activityClass, String text, int id, String channelId, int icon) {
            this.activityClass = activityClass;
            this.text = text;
            this.id = id;
            this.channelId = channelId;
            this.icon = icon;
        }
    }

    /**
     * Builds the ongoing notification of a service: the app name as title, the config's text and
     * icon, and a tap that opens the config's activity. From API 26 the channel is created first
     * (creating an existing channel keeps the user's settings for it).
     */
    public static NotificationCompat.Builder createBuilder(Context context, NotificationManager manager, NotificationConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(config.channelId, config.channelId,
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, config.channelId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(config.text)
                .setSmallIcon(config.icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        if (config.activityClass != null) {
            Intent intent = new Intent(context, config.activityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }
}
