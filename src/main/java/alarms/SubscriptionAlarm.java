package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravavik.logbook.alarm.receivers.SyncReceiver;

/**
 * The repeating alarm of the online services subscription: SyncReceiver starts the automatic sync
 * about every hour (it checks the network, the auto sync setting and the stored account itself).
 */
public abstract class SubscriptionAlarm {

    static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, SyncReceiver.class);
        return PendingIntent.getBroadcast(context, 80002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
                createIntent(context));
    }
}
