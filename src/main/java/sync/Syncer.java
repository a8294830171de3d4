package sync;

import android.content.Context;

import http.HttpException;
import app.retry.StorageException;

import org.joda.time.LocalDateTime;

import java.io.IOException;
import java.net.URISyntaxException;

import repository.DataAccess;

/**
 * The full sync that SyncService runs for a date range: cars, drivers, journeys, trip categories,
 * cost categories, refuels and expenses are merged with the server in that order (later ones refer
 * to earlier ones), then the server's trips of the range are imported and the local trips of the
 * range are uploaded. stop() ends the run before the next step.
 */
public class Syncer {

    public interface ProgressListener {
        void onProgress(String msg);
    }

    public ProgressListener progressListener;

    private final DataAccess dataAccess;
    private final Context context;
    private final String serverUrl;
    private volatile TripSyncManager manager;
    private volatile boolean stopped;

    public Syncer(DataAccess dataAccess, Context context, String serverUrl) {
        this.dataAccess = dataAccess;
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public void start(String email, String password, LocalDateTime start, LocalDateTime end) throws IOException,
            URISyntaxException, HttpException, StorageException {
        stopped = false;
        TripSyncManager syncManager = new TripSyncManager(dataAccess, context, serverUrl, email, password);
        syncManager.progressListener = new TripSyncManager.ProgressListener() {
            @Override
            public void onProgress(String message) {
                if (progressListener != null) {
                    progressListener.onProgress(message);
                }
            }
        };
        manager = syncManager;

        syncManager.carSync.sync(email, password);
        if (stopped) return;
        syncManager.driverSync.sync(email, password);
        if (stopped) return;
        syncManager.journeySync.sync(email, password);
        if (stopped) return;
        syncManager.syncCategories(email, password);
        if (stopped) return;
        syncManager.tagSync.sync(email, password);
        if (stopped) return;
        syncManager.fileSync.sync(email, password);
        if (stopped) return;
        syncManager.jobSync.sync(email, password);
        if (stopped) return;
        syncManager.downloadTrips(email, password, start, end);
        if (stopped) return;
        syncManager.syncTripsInRange(start, end);
    }

    /**
     * Asks a running sync to end: it stops before its next step, and the trip upload stops
     * between trips.
     */
    public void stop() {
        stopped = true;
        TripSyncManager syncManager = manager;
        if (syncManager != null) {
            syncManager.cancelled = true;
        }
    }
}
