/*
 * Checks the round trip of a trip's files. One install creates a trip with a GPS track and a
 * photo. Syncing the trip with TripSyncManager puts it in the RecordIdPrefs uploaded set, and a
 * SyncBackgroundService run uploads the files, empties that set and gives the image a remote id.
 * freshInstall then wipes the database, files and preferences. downloadTrips imports the trip,
 * which enters the imported set, and a second background run writes the track and photo under the
 * new local key and empties that set.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.service.SyncBackgroundService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.route.StorageDirs;
import app.tracking.GpsTrackFile;
import app.trips.RecordIdPrefs;
import repository.DataAccess;

/** SyncBackgroundService: tracking files and photos of trips to and from the blob store. */
@RunWith(RobolectricTestRunner.class)
public class SyncBackgroundServiceTest {

    /**
     * Same path rule as the resync test: the "Tracking" dir plus key plus ".gps".
     */
    private static File track(Long tripKey) {
        return new File(StorageDirs.getStorageDir("Tracking", SyncFixture.app()), tripKey + ".gps");
    }

    @Test
    public void uploadsTrackAndPhotoOfASyncedTripAndAnotherInstallGetsThem() throws Exception {
        LocalDateTime now = LocalDateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        try (SyncServerProcess server = new SyncServerProcess()) {
            SyncFixture.account(server.url, SyncFixture.PASSWORD);
            DataAccess session = SyncFixture.session();
            TimeRecord trip = SyncFixture.trip(SyncFixture.car("Golf", "B-LB 42"), SyncFixture.driver("Anna"),
                    now.minusDays(1), 30, "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", 31000);
            new GpsTrackFile(trip.getPrimeKey(), SyncFixture.app()).writeWayPoints(Arrays.asList(
                    new TimeWay(52.52, 13.40, 35.0f, 40.0, 1772438400000L),
                    new TimeWay(52.47, 13.30, 36.5f, 41.0, 1772438460000L)));
            // The content is kept as a string because freshInstall deletes the file before the
            // other install downloads it.
            String gps = new String(Files.readAllBytes(track(trip.getPrimeKey()).toPath()));
            File photo = new File(StorageDirs.getStorageDir("Pics", SyncFixture.app()), "photo.jpg");
            // A real 64 by 48 JPEG is written so the downloaded copy can be checked for non-zero
            // length.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            // The image row links to the trip by local primary key, is of type Trip and points at
            // the file path.
            TimeImage image = new TimeImage();
            image.setTimeRecordId(trip.getPrimeKey());
            image.setImageType(TimeImage.ImageType.Trip);
            image.setImageUrl(photo.getPath());
            image.setTime(now);
            session.saveImage(image);
            // Syncing the record queues it for file upload: the uploaded set holds exactly one
            // entry afterwards.
            new TripSyncManager(session, SyncFixture.app(), server.url, SyncFixture.EMAIL, SyncFixture.PASSWORD)
                    .syncRecord((TimeRecord) session.getTimeRecordDao().findRecordById(trip.getPrimeKey()));
            assertEquals(1, RecordIdPrefs.getUploaded(SyncFixture.app(), session).size());

            // The background run consumes that queue, so the set ends empty and the image has a
            // remote id.
            SyncFixture.runToEnd(SyncBackgroundService.class, server.url, null);
            assertTrue(RecordIdPrefs.getUploaded(SyncFixture.app(), session).isEmpty());
            assertNotNull(((ITimeImage) session.findAllImages().get(0)).getRemoteId());

            // Only local state is wiped; the same server process keeps what was uploaded, as a
            // second install on the account would find it.
            SyncFixture.freshInstall(server.url);
            DataAccess other = SyncFixture.session();
            // The range runs from 14 days back to tomorrow and covers the trip that started one
            // day ago.
            new TripSyncManager(other, SyncFixture.app(), server.url, SyncFixture.EMAIL, SyncFixture.PASSWORD)
                    .downloadTrips(SyncFixture.EMAIL, SyncFixture.PASSWORD, now.minusDays(14), now.plusDays(1));
            List<TimeRecord> trips = other.getWarningRepository().getTimeRecordDao().queryForAll();
            assertEquals(1, trips.size());
            // The imported trip has its own local key, which the track path and image link below
            // must use.
            Long imported = trips.get(0).getPrimeKey();
            assertEquals(1, RecordIdPrefs.getImported(SyncFixture.app(), other).size());

            SyncFixture.runToEnd(SyncBackgroundService.class, server.url, null);
            assertEquals(gps, new String(Files.readAllBytes(track(imported).toPath())));
            assertTrue(RecordIdPrefs.getImported(SyncFixture.app(), other).isEmpty());
            List images = other.findAllImages();
            assertEquals(1, images.size());
            ITimeImage back = (ITimeImage) images.get(0);
            // The downloaded image is linked to the imported trip's new key, not to the key from
            // the first install.
            assertEquals(imported, back.getTimeRecordId());
            assertTrue(new File(back.getImageUrl()).length() > 0);
        }
    }
}
