package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravavik.logbook.alarm.receivers.BluetoothScanAlarmReceiver;

/**
 * The repeating alarm of the OBD adapter search: BluetoothScanAlarmReceiver starts a search every
 * minute (or restarts one that hangs) while a car is started by its OBD-II adapter.
 */
public abstract class ObdAlarm {

    static final long INTERVAL = 60 * 1000L;

    static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, BluetoothScanAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 80001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, INTERVAL,
                createIntent(context));
    }

    public static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createIntent(context));
    }
}
