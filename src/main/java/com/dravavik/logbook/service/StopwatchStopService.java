/*
 * Waits for the configured stopwatch timeout and then stops the running stopwatch record if the
 * app is still waiting for a stop. doTask sleeps for the timeout preference times 1000, so a
 * setting of 30 gives 30000 ms; an interrupted sleep is ignored and the check runs early. It then
 * rechecks the waiting flag and the recording record id, and stops the current record only if a
 * record is still found. onStartCommand shows the waiting-for-stop notification before the base
 * class handles the start.
 */
package com.dravavik.logbook.service;

import android.content.Intent;

import app.trip.TripApplication;

import base.ForegroundService;
import base.TaskService;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;

import repository.DataAccess;

public class StopwatchStopService extends TaskService {
    @Override
    protected ForegroundService.NotificationInfo createNotificationInfo() {
        return new ForegroundService.NotificationInfo(
                com.dravavik.logbook.MainActivity.class,
                getString(R.string.waiting_for_stop),323,"DEFAULT", R.drawable.ic_car);
    }

    @Override
    protected Boolean isRunning() {
        return null;
    }

    @Override
    protected void setRunning(Boolean aBoolean) {

    }

    @Override
    protected void doTask(Intent intent) {
        try {
            Thread.sleep(AppPreferences.getStopwatchTimeout(this)*1000);
        }catch (Exception ex){
        }

        if(AppPreferences.isWaitingForStop(this) == true){
            DataAccess dataManager = ((TripApplication) getApplication()).getSession();
            Long currenrecordingtime_Id =  AppPreferences.getRecordingTimerecordId(this);
            // -1 marks no recording; equals(-1L) compares the boxed Long by value.
            if(currenrecordingtime_Id.equals(-1L)) return;

            ITimeRecord tr = dataManager.getImageRepository().getCurrentRecord();
            if(tr!=null) dataManager.getImageRepository().stopStopwatch(this,tr);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();

        return super.onStartCommand(intent, flags, startId);
    }
}
