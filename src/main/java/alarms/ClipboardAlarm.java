package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravavik.logbook.alarm.receivers.ClipboardAlarmReceiver;

import app.route.AppPreferences;

/**
 * The repeating alarm of the clipboard reminder: every CLIPBOARD_REMINDER days
 * ClipboardAlarmReceiver posts the notice about unchecked trips that are about to drop out of the
 * clipboard. -1 (the default) switches the reminder off.
 */
public abstract class ClipboardAlarm {

    static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, ClipboardAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 80000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets the alarm for the stored reminder interval, or cancels it when the reminder is off. */
    public static void schedule(Context context) {
        int days = AppPreferences.getClipboardReminder(context);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createIntent(context);
        if (days <= 0) {
            manager.cancel(pendingIntent);
            return;
        }
        long interval = days * AlarmManager.INTERVAL_DAY;
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                interval, pendingIntent);
    }
}
