/*
 * Foreground intent service that turns a job's address texts into coordinates. For the job named
 * by the JOB_ID extra, it asks Geocoder for the first match of the destination address and then of
 * the departure address. It stores each found coordinate pair on the job and saves the job after
 * each hit. dataManager is filled in onCreate, which Android runs before any work arrives. Running
 * state is not tracked: getRunningState returns null and setRunningState ignores its argument.
 */
package com.dravavik.logbook.service;

import repository.DataAccess;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import app.trip.TripApplication;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.interfaces.IJob;

import foreground.ForegroundIntentService;
import foreground.ForegroundService;

import java.util.List;

public class GeocoderService extends ForegroundIntentService {
    private DataAccess dataManager;

    @Override
    protected ForegroundService.NotificationConfig createNotificationConfig() {
        return new ForegroundService.NotificationConfig(MainActivity.class, "Reverse geocoding...", 5524, "DEFAULT", R.drawable.ic_sync);
    }

    @Override
    protected Boolean getRunningState() {
        return null;
    }

    @Override
    protected void setRunningState(Boolean state) { }

    @Override
    protected void handleWork(Intent intent) {

        // A missing JOB_ID extra gives -1, which is passed to findJobById unchanged.
        Long jobId = intent.getLongExtra("JOB_ID", -1);



        try{
            IJob job = dataManager.getJobRepository().findJobById(jobId);

            Geocoder fwdGeocoder = new Geocoder(this);

            double latitude = 0;
            double longitude = 0;

            if(job.getAdress() != null && !job.getAdress().isEmpty())
            {
                // Asks for at most one result; an empty list leaves the job unchanged and unsaved
                // for this address.
                List<Address> addresses = fwdGeocoder.getFromLocationName(job.getAdress(), 1);

                if(addresses.size() > 0) {
                    latitude = addresses.get(0).getLatitude();
                    longitude = addresses.get(0).getLongitude();

                    job.setLatitude(latitude);
                    job.setLongitude(longitude);
                    // Saving after each lookup keeps the destination coordinates even if the
                    // departure lookup then fails.
                    dataManager.getJobRepository().saveJob(job);
                }
            }

            if(job.getDepartureAdress() != null && !job.getDepartureAdress().isEmpty())
            {
                List<Address> addresses = fwdGeocoder.getFromLocationName(job.getDepartureAdress(), 1);

                if(addresses.size() > 0) {
                    latitude = addresses.get(0).getLatitude();
                    longitude = addresses.get(0).getLongitude();

                    job.setDepartureLatitude(latitude);
                    job.setDepartureLongitude(longitude);
                    dataManager.getJobRepository().saveJob(job);
                }
            }
        }catch(Exception ex){
            // Any failure, including an IOException from Geocoder, is only printed; the work ends
            // without retry and skips any lookup not yet done.
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();

        dataManager = ((TripApplication) getApplication()).getSession();
    }
}
