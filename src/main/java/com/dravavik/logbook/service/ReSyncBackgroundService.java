/*
 * Downloads a trip's GPS track from Azure blob storage into the local Tracking folder. doTask
 * reads the server URL, e-mail and password from the intent, then looks up the time record by
 * TRIP_ID. saveTrackFile then opens the gpstracking container and fetches the blob named after the
 * record's remote id. Only if that blob exists does it write the bytes to a file named after the
 * record's local key.
 */
package com.dravavik.logbook.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.trip.TripApplication;

import base.ForegroundService;
import base.TaskService;

import blob.BlobContainer;
import blob.BlockBlob;

import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import repository.DataAccess;

import app.retry.StorageAccount;

import app.route.StorageDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ReSyncBackgroundService extends TaskService {
    Context context;
    int serviceId = 1661012;
    NotificationManager notifier;

    private DataAccess dataManager;

    private String email;
    private String password;
    private String serverUrl;

    @Override
    protected ForegroundService.NotificationInfo createNotificationInfo() {
        return null;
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
        context = this;
        email = intent.getStringExtra("EMAIL");
        password = intent.getStringExtra("PASSWORD");
        serverUrl = intent.getStringExtra("SERVER_URL");

        dataManager = ((TripApplication) getApplication()).getSession();
        notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        email = intent.getStringExtra("EMAIL");
        password = intent.getStringExtra("PASSWORD");
        serverUrl = intent.getStringExtra("SERVER_URL");

        // A missing TRIP_ID gives -1. tr is passed on without a check, and any exception from
        // using it is caught inside saveTrackFile.
        ITimeRecord tr = dataManager.getTimeRecordDao().findRecordById( intent.getLongExtra("TRIP_ID", -1));

        saveTrackFile(tr);
    }

    /**
     * Returns true only when the blob exists and its download was written. A missing blob, or any
     * exception while connecting, downloading or writing, returns false after printing the trace;
     * doTask ignores the result.
     */
    private boolean saveTrackFile(ITimeRecord tr) {
        BlobContainer blobContainer = null;
        // The blob endpoint is serverUrl with the text blob appended directly, so serverUrl must
        // already end with its separator.
        try
        {
            // Create the connection to the Azure blob storage and
            // get a reference to the GPS tracking blob container
            blobContainer = StorageAccount.parse("DefaultEndpointsProtocol=https;AccountName=YOUR_ACCOUNT_NAME;AccountKey=YOUR_ACCOUNT_KEY"
                    + ";BlobEndpoint=" + serverUrl + "blob")
                    .createBlobClient().getContainer("gpstracking");

            String infoMsg= tr.getPrimeKey() +"   "+ tr.getRemoteId();
            // get blob reference
            BlockBlob blob = blobContainer.getBlob(tr.getRemoteId()+".gps");

            // Remote and local names differ: the blob uses the record's remote id and the local
            // file its primary key, both with the .gps suffix.
            File gps =  new File(StorageDirs.getStorageDir("Tracking", this), tr.getPrimeKey()+".gps");

            if (blob.exists()) {
                infoMsg= infoMsg+"\n";
                infoMsg= infoMsg+gps.getAbsolutePath();
                infoMsg= infoMsg+"\n";
                infoMsg= infoMsg+gps.getPath();
                writeTrackToFile(blob, gps);
                return true;
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Downloads the whole blob into memory first and then copies it to the file, replacing any
     * earlier contents; the file stream is closed even when the copy fails.
     */
    private void writeTrackToFile(BlockBlob blob, File gps) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        blob.download(baos);
        String content = baos.toString();
        OutputStream outputStream = new FileOutputStream(gps.getPath());
        try {
            baos.writeTo(outputStream);
        } finally {
            outputStream.close();
        }
        baos.close();
    }


}
