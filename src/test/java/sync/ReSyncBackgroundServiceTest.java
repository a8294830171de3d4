/*
 * Checks that ReSyncBackgroundService fetches one trip's GPS track from the blob store again. Two
 * trips are first synced through TripSyncManager, a two-point track is written for one of them,
 * and a SyncBackgroundService run uploads it. After the local track is deleted, a resync with that
 * trip's TRIP_ID must restore identical content. A resync for the trip that never had a track must
 * write no file.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.service.ReSyncBackgroundService;
import com.dravavik.logbook.service.SyncBackgroundService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.route.StorageDirs;
import app.tracking.GpsTrackFile;
import repository.DataAccess;

/** ReSyncBackgroundService: the GPS track of one trip downloaded again from the blob store. */
@RunWith(RobolectricTestRunner.class)
public class ReSyncBackgroundServiceTest {

    /**
     * The track path is the "Tracking" storage dir plus the local primary key and ".gps", so key 7
     * maps to 7.gps; the test relies on GpsTrackFile writing to this path.
     */
    private static File track(Long tripKey) {
        return new File(StorageDirs.getStorageDir("Tracking", SyncFixture.app()), tripKey + ".gps");
    }

    /**
     * Unlike the auto sync helper, TRIP_ID is always set here, holding the local primary key of
     * the trip.
     */
    private static void resync(String url, Long tripKey) throws Exception {
        Intent extras = new Intent();
        extras.putExtra("TRIP_ID", tripKey);
        SyncFixture.runToEnd(ReSyncBackgroundService.class, url, extras);
    }

    @Test
    public void downloadsTheUploadedTrackOfTheTripAgain() throws Exception {
        LocalDateTime now = LocalDateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        try (SyncServerProcess server = new SyncServerProcess()) {
            SyncFixture.account(server.url, SyncFixture.PASSWORD);
            DataAccess session = SyncFixture.session();
            Car car = SyncFixture.car("Golf", "B-LB 42");
            AppUser anna = SyncFixture.driver("Anna");
            TimeRecord tracked = SyncFixture.trip(car, anna, now.minusDays(1), 30, "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", 31000);
            TimeRecord untracked = SyncFixture.trip(car, anna, now.minusHours(5), 20, "Ringweg 7, Potsdam", "Hauptstr. 1, Berlin", 30000);
            // Both records are sent before any track exists, so uploading the track is left to the
            // background service run below.
            TripSyncManager manager = new TripSyncManager(session, SyncFixture.app(), server.url, SyncFixture.EMAIL, SyncFixture.PASSWORD);
            manager.syncRecord((TimeRecord) session.getTimeRecordDao().findRecordById(tracked.getPrimeKey()));
            manager.syncRecord((TimeRecord) session.getTimeRecordDao().findRecordById(untracked.getPrimeKey()));
            // Only one trip gets a track file; the other stays without one for the final check.
            new GpsTrackFile(tracked.getPrimeKey(), SyncFixture.app()).writeWayPoints(Arrays.asList(
                    new TimeWay(52.52, 13.40, 35.0f, 40.0, 1772438400000L),
                    new TimeWay(52.47, 13.30, 36.5f, 41.0, 1772438460000L)));
            // The bytes are captured before the upload and serve as the expected content after the
            // download.
            byte[] gps = Files.readAllBytes(track(tracked.getPrimeKey()).toPath());
            // Null extras mean only the account extras are sent; this run uploads the track
            // written above.
            SyncFixture.runToEnd(SyncBackgroundService.class, server.url, null);

            // The comparison below can only pass if the resync writes this file again.
            track(tracked.getPrimeKey()).delete();
            resync(server.url, tracked.getPrimeKey());
            // The downloaded file must match the uploaded bytes exactly.
            assertEquals(new String(gps), new String(Files.readAllBytes(track(tracked.getPrimeKey()).toPath())));

            // No track was uploaded for the other trip: nothing is written for it.
            resync(server.url, untracked.getPrimeKey());
            assertFalse(track(untracked.getPrimeKey()).exists());
        }
    }
}
