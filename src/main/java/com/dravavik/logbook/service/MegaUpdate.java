/*
 * IntentService that, for each intent, runs LogbookDatabaseHelper.migrateTimeWayReferences on the
 * session's warning repository. The static updating flag is true only while that call runs. Start
 * time, end time and duration are written to the CrashHandler log; the group argument of log is
 * not used.
 */
package com.dravavik.logbook.service;

import android.app.IntentService;
import android.content.Intent;

import app.route.CrashHandler;
import app.trip.TripApplication;

import logbook.db.LogbookDatabaseHelper;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class MegaUpdate extends IntentService {

    public static boolean updating = false;

    private void log(String group, String message) {
        CrashHandler.log(message);
    }

    public MegaUpdate() {
        super("MegaUpdate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        DateTime startTime = new DateTime();

        log("TIIIMMEE", "engineRunning:" + startTime.toString());

        // Set before and cleared after the migration so other code can check whether it is
        // running.
        updating = true;
        LogbookDatabaseHelper.migrateTimeWayReferences(((TripApplication) getApplication()).getSession().getWarningRepository());
        updating = false;

        DateTime endTime = new DateTime();

        log("TIIIMMEE", "completed:" + endTime.toString());
        log("TIIIMMEE", "completed:" + new Duration(startTime, endTime).toString());

    }
}
