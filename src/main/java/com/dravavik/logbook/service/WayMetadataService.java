/*
 * Fills in missing start and destination addresses of a trip from its first and last way points
 * and saves the trip. handleWork looks the trip up by the TIME_ID extra through
 * findByPreviousVersionId, waits one second, and resolves the addresses with one retry. It always
 * broadcasts WAY_METADATA_RESOLVED with the same id, even when no trip was found or both attempts
 * failed. dataAccess is set in onCreate and read by the other members.
 */
package com.dravavik.logbook.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.trip.TripApplication;
import base.BaseService;
import base.ServiceConfig;
import app.route.CrashHandler;
import app.trips.LocationUtils;

import repository.DataAccess;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;

public class WayMetadataService extends BaseService {
    private DataAccess dataAccess;

    /**
     * Saves the trip even when fillAddresses changed nothing.
     */
    private void resolveAddresses(ITimeRecord trip) {
        fillAddresses(trip, dataAccess, this);
        dataAccess.getTimeRecordDao().saveLocal(trip);
    }

    /**
     * Existing non-empty addresses are never overwritten. The start address needs at least one way
     * point, and the destination needs at least two, so a one-point trip gets only a start
     * address. It does not save the trip; resolveAddresses does that.
     */
    public static void fillAddresses(ITimeRecord trip, DataAccess dataAccess, Context ctx) {
        List<TimeWay> way = dataAccess.getTimeWayRepository().findWays(trip);
        if(trip.getStartAdress() == null || trip.getStartAdress().length() == 0) {
            if(way.size() > 0) {
                TimeWay point = way.get(0);
                if(point != null) {
                    Location temp = new Location("temp1");
                    temp.setLatitude(point.getLatitude());
                    temp.setLongitude(point.getLongitude());

                    trip.setStartAdress(LocationUtils.getAddress(temp, ctx));
                }
            }
        }

        if(trip.getDestinationAdress() == null || trip.getDestinationAdress().length() == 0) {
            if(way.size() > 1) {
                TimeWay point = way.get(way.size()-1);
                if(point != null) {
                    Location temp = new Location("temp2");
                    temp.setLatitude(point.getLatitude());
                    temp.setLongitude(point.getLongitude());

                    trip.setDestinationAdress(LocationUtils.getAddress(temp, ctx));
                }
            }
        }
    }

    @Override
    protected ServiceConfig.NotificationConfig createNotificationConfig() {
        return new ServiceConfig.NotificationConfig(
                MainActivity.class,
                getString(R.string.adresses_are_being_resolved),
                13,
                "DEFAULT",
                R.drawable.ic_sync
        );
    }

    @Override
    protected Boolean getRunningState() {
        return null;  // WayMetadataService does not track running state
    }

    @Override
    protected void setRunningState(Boolean value) {
        // WayMetadataService does not track running state
    }

    @Override
    protected void handleWork(Intent intent) {
        if(intent==null) {
            return;
        }

        // When the extra is absent, -1 is used for the lookup, and the broadcast carries -1.
        Long timeId = intent.getLongExtra("TIME_ID", -1L);
        ITimeRecord trip=dataAccess.getTimeRecordDao().findByPreviousVersionId(timeId);

        try {
            Thread.sleep(1000);
        } catch (Exception eX) {
            eX.printStackTrace();
        }

        if(trip != null) {
            // A failure is logged and the whole resolve is retried once at once; if that also
            // fails, it is logged and the broadcast below is still sent.
            try {
                resolveAddresses(trip);
            } catch (Exception eX) {
                eX.printStackTrace();
                CrashHandler.logException(eX);

                try {
                    resolveAddresses(trip);
                } catch(Exception eY) {
                    eY.printStackTrace();
                    CrashHandler.logException(eY);
                }
            }
        }

        Intent intentOut = new Intent();
        intentOut.setAction("WAY_METADATA_RESOLVED");
        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
        intentOut.putExtra("TIME_ID", timeId);

        sendBroadcast(intentOut);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TripApplication app = (TripApplication) getApplication();
        dataAccess = app.getSession();
    }
}
