/*
 * Decides on each alarm broadcast whether the OBD Bluetooth search should start, be recovered or
 * be left alone. onReceive first asks isOutsideWorkingHours, which reads the standby start and end
 * times from AppPreferences and checks the current wall-clock time against them; when outside,
 * nothing else happens. Otherwise it reads OdbBluetoothService's shared running flag and
 * searchStartTime to choose between starting a search and recovering one that has run too long.
 */
package com.dravavik.logbook.alarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravavik.logbook.service.OdbBluetoothService;

import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.CrashHandler;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;

public class BluetoothScanAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CrashHandler.write(getClass().getName() + ".onReceive OdbBluetoothService.IS_RUNNING: " + OdbBluetoothService.running);

        boolean isOutsideWorkingHours = isOutsideWorkingHours(context);

        if (isOutsideWorkingHours) {
            CrashHandler.log(getClass().getName() + ".onReceive outside working hours");
            return;
        }

        if (!OdbBluetoothService.running) {

            OdbBluetoothService.startTryToFind(context);
        } else {
            // restart the search if it has been running for more than two minutes
            if (OdbBluetoothService.searchStartTime != null) {
                // Both times are read as UTC wall-clock values, so their difference is plain
                // elapsed milliseconds; a search begun at 10:00:00 and an alarm at 10:03:00 give
                // 180000, which is above the 120000 limit.
                long currentDuration = LocalDateTime.now().toDateTime(DateTimeZone.UTC).getMillis() - OdbBluetoothService.searchStartTime.toDateTime(DateTimeZone.UTC).getMillis();
                if (currentDuration > 120000L) {
                    CrashHandler.write("BluetoothScanAlarmReceiver.onReceive OdbBluetoothService.SEARCHING_MODE: " + currentDuration);
                    OdbBluetoothService.startRecover(context);
                }
            }
        }
    }

    /**
     * Returns true only when both standby times are set and differ, and the current time lies in
     * neither the shifted interval nor the one a day later; missing or equal times never block
     * scanning.
     */
    public static boolean isOutsideWorkingHours(Context helper) {

        LocalDateTime ldtStandbyStart = AppPreferences.getObdiiStandbyStart(helper);
        LocalDateTime ldtStandbyEnd = AppPreferences.getObdiiStandbyEnd(helper);

        if (ldtStandbyStart == null || ldtStandbyEnd == null) {
            CrashHandler.log("ldtStandbyStart == null || ldtStandbyEnd == null");
            return false;
        }

        // Only the hour and minute of the stored values are used, placed on today's date.
        LocalDateTime standbyStart = LocalDateTime.now().withTime(ldtStandbyStart.getHourOfDay(), ldtStandbyStart.getMinuteOfHour(), 0, 0);
        LocalDateTime standbyEnd = LocalDateTime.now().withTime(ldtStandbyEnd.getHourOfDay(), ldtStandbyEnd.getMinuteOfHour(), 0, 0);

        if (standbyStart.equals(standbyEnd)) { // be always actice
            return false;
        }

        // window spans midnight: let it start on the previous day
        if (standbyStart.isAfter(standbyEnd)) {
            standbyStart = standbyStart.minusDays(1);
            CrashHandler.log("dtStandbyEnd = ldtStandbyEnd.minusDays(1);");
        }

        // For 22:00 to 06:00 the intervals are yesterday 22:00 to today 06:00 and today 22:00 to
        // tomorrow 06:00, so both 05:00 and 23:00 count as inside; Joda excludes the end, so 06:00
        // itself is outside.
        Interval interval = new Interval(standbyStart.toDateTime(DateTimeZone.UTC), standbyEnd.toDateTime(DateTimeZone.UTC));
        // current wall-clock time in the same UTC based form as the interval
        DateTime now = LocalDateTime.now().toDateTime(DateTimeZone.UTC);
        // a window spanning midnight that started today lasts until tomorrow
        Interval nextInterval = new Interval(standbyStart.plusDays(1).toDateTime(DateTimeZone.UTC), standbyEnd.plusDays(1).toDateTime(DateTimeZone.UTC));

        // contains = im Intervall enthalten
        // contains = IN becomes false
        return !interval.contains(now) && !nextInterval.contains(now);
    }
}
