/*
 * Syncs trip tracking data and images between this device and a remote server from a background
 * service. handleWork calls doSync with the start intent. doSync builds the GPS and OBD blob
 * containers and a Basic auth header from the intent's extras. It then downloads tracking data for
 * the records from RecordIdPrefs.getImported, uploads local .gps and .obd files for the records
 * from RecordIdPrefs.getUploaded, and ends with syncImages. The fields doSync sets (serverUrl,
 * authHeader, appData, the containers) are read by every later helper, so doSync must run before
 * any of them.
 */
package com.dravavik.logbook.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import app.backup.AppConfig;
import app.trip.TripApplication;
import base.BaseService;
import base.ServiceConfig;
import app.route.AppPreferences;
import app.route.BitmapUtils;
import app.route.CrashHandler;
import app.route.StorageDirs;
import app.route.SyncCredentials;
import http.HttpException;
import http.HttpHelper;
import json.JsonMapper;
import app.retry.StorageAccount;
import app.retry.StorageException;
import app.tracking.GpsTrackFile;
import app.tracking.ObdLogFile;
import app.trips.RecordIdPrefs;

import blob.BlobContainer;
import blob.BlobServiceClient;
import blob.BlockBlob;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.net.DTOs.ImageDataList;
import com.dravavik.logbook.net.DTOs.ObdLogDataList;
import com.dravavik.logbook.net.DTOs.TimeImageData;
import com.dravavik.logbook.net.DTOs.WayPointDataList;

import repository.DataAccess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SyncBackgroundService extends BaseService {
    private String email;
    private String password;
    private String serverUrl;
    private DataAccess appData;
    String authHeader;
    Context context;
    /**
     * True only while handleWork runs doSync; it is reset to false whether doSync returns normally
     * or throws.
     */
    public static boolean isRunning;

    StorageAccount storageAccount;

    private BlobContainer gpsContainer;

    private BlobContainer obdContainer;

    /**
     * Created on first use by getImageContainer and then reused; it is not cleared between runs,
     * so its endpoint comes from the serverUrl in effect at first use.
     */
    BlobContainer imageContainer = null;

    /**
     * Waits one second, then uploads the record's local .gps file; uploadFile does nothing if that
     * file is absent.
     */
    private void uploadGps(ITimeRecord trip) throws StorageException, IOException, URISyntaxException {
        throttle();
        uploadFile(trip, getGpsContainer(), ".gps");
    }

    /**
     * Writes the bitmap as JPEG at quality 100, creating the file if it is absent. IO errors are
     * printed and the file is deleted, so no partial or stale file is left for the caller.
     */
    public static void saveBitmapAsJpeg(Bitmap b, File f) {
        try
        {
            // The result of createNewFile is ignored; if the file already exists, the
            // FileOutputStream below truncates it.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);

            //open the outputstream to write
            BufferedOutputStream o = new BufferedOutputStream(fo, 8192);
            // Closing o also closes fo; the finally block still closes fo when compress or flush
            // throws, and closing an already closed FileOutputStream has no effect.
            try {
                b.compress(Bitmap.CompressFormat.JPEG, 100, o);

                o.flush();
                o.close();
            } finally {
                fo.close();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            f.delete();
        }
        catch (IOException e) {
            e.printStackTrace();
            f.delete();
        }
    }

    /**
     * Returns true only when the blob named remote id plus extension exists and was downloaded
     * into the "Tracking" dir as prime key plus extension. For example, remote id 42 and prime key
     * 7 with ".gps" read blob "42.gps" into file "7.gps". Any exception yields false, so the
     * caller falls back to the HTTP API.
     */
    private boolean downloadBlob(ITimeRecord trip, BlobContainer container, String extension) {
        try {
            // A null key throws here and is caught below, so a record without ids returns false
            // instead of looking up a blob named "null.gps".
            Objects.requireNonNull(trip.getPrimeKey());
            Objects.requireNonNull(trip.getRemoteId());
            BlockBlob blob1 = container.getBlob(trip.getRemoteId() + extension);
            File localFile = new File(StorageDirs.getStorageDir("Tracking", this), trip.getPrimeKey() + extension);

            if(blob1.exists()) {
                blob1.downloadToFile(localFile.getPath());
                return true;
            }
        } catch (Exception eX) {
            eX.printStackTrace();
        }

        return false;
    }

    private void doSync(Intent intent) throws StorageException, IOException, URISyntaxException, HttpException {
        // The blob endpoint is the SERVER_URL extra with "blob" appended, so a server URL ending
        // in "/" gives that URL followed by "blob".
        String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName=ACCOUNT_NAME;AccountKey=ACCOUNT_KEY"
                + ";BlobEndpoint=" + intent.getStringExtra("SERVER_URL") + "blob";
        storageAccount = StorageAccount.parse(storageConnectionString);
        BlobServiceClient blobClient = storageAccount.createBlobClient();
        gpsContainer = blobClient.getContainer("gpstracking");
        obdContainer = blobClient.getContainer("obdtracking");

        // These assignments feed the helpers called below; getImageContainer and the HTTP
        // fallbacks read serverUrl and authHeader from these fields.
        context = this;
        appData = ((TripApplication)getApplication()).getSession();
        email = intent.getStringExtra("EMAIL");
        password = intent.getStringExtra("PASSWORD");
        serverUrl = intent.getStringExtra("SERVER_URL");
        // NO_WRAP keeps the Base64 of "email:password" on one line, as an HTTP header value
        // requires.
        authHeader = "Basic " + Base64.encodeToString(String.format("%s:%s",email, password).getBytes(),Base64.NO_WRAP);

        List<? extends ITimeRecord> imported = RecordIdPrefs.getUploaded(context, appData);

        List<? extends ITimeRecord> uploaded = RecordIdPrefs.getImported(context, appData);

        // If both lists are empty, no progress notification is ever posted, so the cancel at the
        // end is skipped.
        boolean wasAnythingDone = imported.isEmpty() == false || uploaded.isEmpty() == false;

        int uploadCurrent = 0;
        // Downloads GPS and then OBD data for each record. The record leaves the imported set only
        // when both calls return without throwing. A failure is logged with the record's text and
        // the loop goes on, so that record is tried again on the next run.
        for (ITimeRecord trUpload : uploaded) {
            uploadCurrent++;
            // The upload counter stays 0 during this loop; with 3 records here and 2 to upload, it
            // shows 1/3 0/2, then 2/3 0/2, then 3/3 0/2.
            showProgress(uploadCurrent, uploaded.size(), 0, imported.size());
            try {
                downloadGpsData(trUpload);
                downloadObdData(trUpload);
                RecordIdPrefs.removeImported(trUpload.getPrimeKey(), context);
            } catch (Exception e) {
                e.printStackTrace();
                CrashHandler.write(trUpload.toString() + CrashHandler.stackTraceToString(e));
            }
        }

        int currentUpload = 0;
        for(ITimeRecord trCurrent : imported) {
            // The import pair is pinned at its total here, and the pre-increment makes the first
            // record show 1, so the sequence continues as 3/3 1/2, then 3/3 2/2.
            showProgress(uploaded.size(), uploaded.size(), ++currentUpload, imported.size());

            // Without a remote id, no blob name can be formed, so the record is skipped and stays
            // in the uploaded set. For premium users who have auto-sync enabled and stored
            // credentials, AutoSyncService is started for it with its prime key.
            if(trCurrent.getRemoteId() == null) {
                CrashHandler.log(this.getClass().getName() + ".doSync trCurrent.getRemoteId() == null");

                if(((AppConfig) getApplication()).isPremium() && AppPreferences.isAutoSyncEnabled(this)) {
                    SyncCredentials credentials = AppPreferences.getSyncCredentials(this);

                    if(credentials != null) {
                        Intent autoSyncIntent = new Intent(this, AutoSyncService.class);
                        autoSyncIntent.putExtra("TRIP_ID", trCurrent.getPrimeKey());
                        autoSyncIntent.putExtra("EMAIL", credentials.getEmail());
                        autoSyncIntent.putExtra("SERVER_URL", AppPreferences.getSyncUrl(this, getString(R.string.server_url)));
                        autoSyncIntent.putExtra("PASSWORD", credentials.getPassword());
                        startService(autoSyncIntent);
                    }
                }
                continue;
            }

            try {
                List<TimeWay> wps = appData.getTimeWayRepository().findWays(trCurrent);
                trCurrent.setWayPoints(wps);
                trCurrent.setObdData(appData.getOdbLogRepository().findRelatedRecords(trCurrent));

                uploadGps(trCurrent);
                uploadObdFile(trCurrent);
                // Reached even when neither local file exists, because uploadFile skips missing
                // files without throwing, so such a record is still removed from the set.
                RecordIdPrefs.removeUploaded(trCurrent.getPrimeKey(), context);
            } catch (Exception e) {
                e.printStackTrace();
                CrashHandler.write(trCurrent.toString() + CrashHandler.stackTraceToString(e));
            }
        }

        // Runs after both loops; its exceptions are not caught here and go to handleWork, which
        // then skips the cancel below.
        syncImages();
        if(wasAnythingDone) {
            notificationManager.cancel(1661012);
        }
    }

    /**
     * Returns the absolute path of a new temp file in the "images" dir, or null on any failure.
     * The caller then skips that image until the next run.
     */
    private String downloadImage(String imageName) {
        try {
            BlockBlob blob1 = getImageContainer().getBlob(imageName);

            // The temp file is created before the download, so a failed download leaves an empty
            // file in the "images" dir.
            String localFile = createImageTempFile("images").getAbsolutePath();
            blob1.downloadToFile(localFile);
            return localFile;
        } catch (Exception eX) {
            eX.printStackTrace();
            CrashHandler.logException(eX);
        }
        return null;
    }

    /**
     * Built lazily from the serverUrl field, so it can only be called after doSync has set that
     * field.
     */
    private BlobContainer getImageContainer() throws URISyntaxException {
        if(imageContainer != null) {
            return imageContainer;
        }
        String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName=ACCOUNT_NAME;AccountKey=ACCOUNT_KEY"
                + ";BlobEndpoint=" + serverUrl + "blob";
        StorageAccount account = StorageAccount.parse(storageConnectionString);
        BlobServiceClient blobClient = account.createBlobClient();
        imageContainer = blobClient.getContainer("images");

        return imageContainer;
    }

    private BlobContainer getGpsContainer() {
        return gpsContainer;
    }

    private BlobContainer getObdContainer() {
        return obdContainer;
    }

    /**
     * Tries the "obdtracking" blob first. Otherwise it GETs serverUrl + "Obd/?tripId=" + remote
     * id, parses the JSON into ObdLogDataList and writes it through ObdLogFile under the record's
     * prime key. HTTP, parse and IO errors propagate to doSync's per-record catch.
     */
    private void downloadObdData(ITimeRecord trUpload) throws IOException, HttpException {
        throttle();
        if(downloadBlob(trUpload, getObdContainer(), ".obd")) {
            return;
        }

        HttpURLConnection connection = HttpHelper.createGetConnection(serverUrl + "Obd/?" + "tripId=" + trUpload.getRemoteId(), authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder resp = HttpHelper.readResponse(connection);

        JsonMapper mapper = new JsonMapper();
        ObdLogDataList dtos = mapper.fromJson(resp.toString(), ObdLogDataList.class);

        ObdLogFile file = new ObdLogFile(trUpload.getPrimeKey(), this);
        file.writeLogData(dtos);
    }

    /**
     * Same order as downloadObdData, using the "gpstracking" container and the Location endpoint;
     * remote id 42 requests serverUrl + "Location/?tripId=42", and the result is written through
     * GpsTrackFile.
     */
    private void downloadGpsData(ITimeRecord trUpload) throws IOException, HttpException {
        throttle();
        if(downloadBlob(trUpload, getGpsContainer(), ".gps")) {
            return;
        }
        HttpURLConnection connection = HttpHelper.createGetConnection(serverUrl + "Location/?" + "tripId=" + trUpload.getRemoteId(), authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder resp = HttpHelper.readResponse(connection);

        JsonMapper mapper = new JsonMapper();
        WayPointDataList dtos = mapper.fromJson(resp.toString(), WayPointDataList.class);

        GpsTrackFile file = new GpsTrackFile(trUpload.getPrimeKey(), this);
        file.writeWayPointData(dtos);
    }

    /**
     * Uses the same notification id as showProgress and the service's own notification, so the
     * full stack trace text replaces the progress text.
     */
    private void showErrorNotification(Exception e) {
        if (notificationManager == null) {
            return;
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_sync);
        notificationBuilder.setContentText(CrashHandler.stackTraceToString(e));

        notificationManager.notify(1661012, notificationBuilder.build());
    }

    /**
     * Fills the four "**...**" placeholders in the detail_sync_progress string; a call (2, 3, 0,
     * 4) puts "2", "3", "0" and "4" into them in that order.
     */
    private void showProgress(Integer imported, Integer importTotal, Integer currentUpload,  Integer uploadTotal) {
        if (notificationManager == null) {
            return;
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_sync);

        String status = getString(R.string.detail_sync_progress).replace("**imported**", imported.toString())
                .replace("**importTotal**", importTotal.toString())
                .replace("**currentUpload**", currentUpload.toString())
                .replace("**uploadTotal**", uploadTotal.toString());
        notificationBuilder.setContentText(status);

        Notification notif = notificationBuilder.build();

        notificationManager.notify(1661012, notif);
    }

    /**
     * Blocks the worker thread for one second before each tracking transfer; an interrupt is
     * printed and the sync simply continues.
     */
    private void throttle() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException eX) {
            eX.printStackTrace();
        }
    }

    /**
     * Has two phases. It first pulls each server image for which findImageById returns null. It
     * then pushes each local image that has a file path, no remote id, and a link id other than
     * null or -1.
     */
    private void syncImages() throws StorageException, IOException, URISyntaxException, HttpException {
        HttpURLConnection connection = HttpHelper.createGetConnection(serverUrl + "images", authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder resp = HttpHelper.readResponse(connection);

        JsonMapper mapper = new JsonMapper();
        ImageDataList dtos = mapper.fromJson(resp.toString(), ImageDataList.class);

        for (TimeImageData dto : dtos) {
            if(appData.findImageById(dto.Id)==null) {
                ITimeImage entity = TimeImageData.convert(dto);
                entity.setRemoteId(dto.Id);
                // If the download fails, the entity is not saved, so the image is picked up again
                // on the next run.
                String localImagePath = downloadImage(dto.ImageUrl);
                if(localImagePath == null) {
                    continue;
                }
                entity.setImageUrl(localImagePath);

                // For Trip images the link becomes the local key of the record whose remote id is
                // dto.TimeRecordId, and for Category images it becomes the key of the matching
                // job. When no match is found, setTimeRecordId is not called.
                if(entity.getImageType().equals(TimeImage.ImageType.Trip)) {
                    ITimeRecord trip = appData.getTimeRecordDao().findByRemoteId(dto.TimeRecordId);
                    if(trip != null) {
                        entity.setTimeRecordId(trip.getPrimeKey());
                    }
                }

                if(entity.getImageType().equals(TimeImage.ImageType.Category)) {
                    IJob category = appData.getJobRepository().findJobByRemoteId(dto.TimeRecordId);
                    if(category != null) {
                        entity.setTimeRecordId(category.getPrimeKey());
                    }
                }

                appData.saveImage(entity);
            }
        }

        List<ITimeImage> localImages = appData.findAllImages();

        for(ITimeImage localImage : localImages) {
            if(localImage.getImageUrl() != null && localImage.getRemoteId() == null
                    && localImage.getTimeRecordId() != null && !localImage.getTimeRecordId().equals(-1L)) {
                // Images whose file is gone are skipped. pushImage exceptions are not caught here,
                // so one failure ends syncImages and the remaining images wait for the next run.
                if(new File(localImage.getImageUrl()).exists()) {
                    pushImage(localImage);
                }
            }
        }
    }

    /**
     * Decodes the image scaled with 400 and 300, writes it as "tempForAzure.jpg" in the image's
     * own directory, overwriting any earlier one, and uploads that file. If decoding returns null,
     * no blob is written and the caller is not told. If the JPEG write failed, saveBitmapAsJpeg
     * deleted the file, so the FileInputStream throws.
     */
    private void uploadImageFile(String blobName, String image, BlobContainer container) throws StorageException, IOException, URISyntaxException {
        Bitmap bitmap = BitmapUtils.decodeScaled(image, 400, 300);
        if(bitmap!=null) {
            File localFile = new File(new File(image).getParent() + "/tempForAzure.jpg");
            saveBitmapAsJpeg(bitmap, localFile);
            BlockBlob blob = container.getBlob(blobName);

            try (FileInputStream in = new FileInputStream(localFile)) {
                blob.upload(in, localFile.length());
            }
        }
    }

    /**
     * A missing local file is a silent no-op. The blob name uses the remote id and the local file
     * uses the prime key, as in downloadBlob.
     */
    private void uploadFile(ITimeRecord trip, BlobContainer container, String extension) throws StorageException, IOException, URISyntaxException {
        File localFile = new File(StorageDirs.getStorageDir("Tracking", this), trip.getPrimeKey() + extension);
        if(localFile.exists()) {
            BlockBlob blob = container.getBlob(trip.getRemoteId() + extension);
            blob.prepareUpload();
            try (FileInputStream in = new FileInputStream(localFile)) {
                blob.upload(in, localFile.length());
            }
        }
    }

    /**
     * Each call uses a new random UUID name, so pushing the same image twice creates two blobs.
     */
    private String uploadImage(String image) throws StorageException, IOException, URISyntaxException {
        String guid = UUID.randomUUID().toString();
        String blobName = guid+ ".jpg";
        uploadImageFile(blobName, image, getImageContainer());
        return blobName;
    }

    private void uploadObdFile(ITimeRecord trip) throws StorageException, IOException, URISyntaxException {
        throttle();
        uploadFile(trip, getObdContainer(), ".obd");
    }

    /**
     * The blob is uploaded before the link is resolved. If the linked record or job is missing or
     * has no remote id, the method returns before the POST, so the image keeps a null remote id
     * and is uploaded again under a new name on the next run.
     */
    private void pushImage(ITimeImage image) throws StorageException, IOException, URISyntaxException, HttpException {
        JsonMapper mapper = new JsonMapper();
        TimeImageData dto = TimeImageData.convert(image);
        String blobName = uploadImage(image.getImageUrl());
        dto.ImageUrl = blobName;

        if(image.getImageType().equals(TimeImage.ImageType.Trip)) {
            ITimeRecord trip= appData.getWarningRepository().getTimeRecordDao().queryForId(image.getTimeRecordId());
            if(trip==null) {
                return;
            }
            if(trip.getRemoteId() == null) {
                return;
            }

            dto.TimeRecordId = trip.getRemoteId();
        }

        if(image.getImageType().equals(TimeImage.ImageType.Category)) {
            IJob category = appData.getJobRepository().findJobById(image.getTimeRecordId());
            if(category==null) {
                return;
            }
            if(category.getRemoteId() == null) {
                return;
            }

            dto.TimeRecordId = category.getRemoteId();
        }

        // The server's reply supplies the remote id and version. Saving them gives the image a
        // remote id, so the push filter in syncImages excludes it afterwards.
        HttpURLConnection connection = HttpHelper.createPostConnection(serverUrl + "Images", dto, authHeader);
        HttpHelper.checkResponse(connection);
        StringBuilder resp = HttpHelper.readResponse(connection);
        dto = mapper.fromJson(resp.toString(), TimeImageData.class);

        image.setRemoteId(dto.Id);
        image.setDataVersionSinceLastSync(dto.Version);
        appData.saveImage(image);
    }

    @Override
    protected ServiceConfig.NotificationConfig createNotificationConfig() {
        // Id 1661012 is the same id that showProgress, showErrorNotification and doSync's cancel
        // use, so they all act on this service's notification.
        return new ServiceConfig.NotificationConfig(
                MainActivity.class,
                getText(R.string.detail_sync_title).toString(),
                1661012,
                "SYNC",
                R.drawable.ic_sync
        );
    }

    @Override
    protected Boolean getRunningState() {
        // The running state is kept in the static isRunning instead, which handleWork sets.
        return null;  // SyncBackgroundService does not track running state
    }

    @Override
    protected void setRunningState(Boolean value) {
        // SyncBackgroundService does not track running state
    }

    /**
     * Any exception from doSync, including those from syncImages, is logged and shown in the
     * notification instead of stopping the service.
     */
    @Override
    protected void handleWork(Intent intent) {
        isRunning = true;
        try {
            doSync(intent);
        } catch(Exception e) {
            e.printStackTrace();
            CrashHandler.logException(e);
            showErrorNotification(e);
        }
        isRunning = false;
    }

    /**
     * query names the storage subdirectory. The file name is "jpg-" plus a yyyyMMdd_HHmmss
     * timestamp and "_", followed by the random part that createTempFile adds and ".jpg", which
     * keeps names unique within the same second.
     */
    public File createImageTempFile(String query) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "jpg-" + timeStamp + "_";
        File imagesDir = StorageDirs.getStorageDir(query, this);

        File imageTempFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                imagesDir       /* directory */
        );

        return imageTempFile;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startWork is called on every start, before the base class handles the start.
        startWork();

        return super.onStartCommand(intent, flags, startId);
    }
}
