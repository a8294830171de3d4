/*
 * Checks that AutoSyncService, run to its end by SyncFixture against a local sync server process,
 * sends nothing until the geocoding purchase flag is set. With that flag set, it uploads the trip
 * named by TRIP_ID and then starts SyncBackgroundService with the account email. Without TRIP_ID
 * it uploads a trip added later and stores a last server time. All runs share one database
 * session, so a fresh read of each row shows whether the service gave it a remote id.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.service.AutoSyncService;
import com.dravavik.logbook.service.SyncBackgroundService;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.route.AppPreferences;
import repository.DataAccess;

/** AutoSyncService: one trip (TRIP_ID) or all changes of the last days, then the file sync. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncServiceTest {

    /**
     * Reads the row back by primary key so the result reflects what the service stored rather than
     * the test's own instance; null means the trip has no remote id yet.
     */
    private static Long remoteId(DataAccess session, TimeRecord trip) {
        return session.getTimeRecordDao().findRecordById(trip.getPrimeKey()).getRemoteId();
    }

    /**
     * A null key leaves TRIP_ID out, which makes the run cover all recent changes instead of one
     * trip; runToEnd merges these extras into the intent that already carries EMAIL, PASSWORD and
     * SERVER_URL.
     */
    private static void autoSync(String url, Long tripKey) throws Exception {
        Intent extras = new Intent();
        if (tripKey != null)
            extras.putExtra("TRIP_ID", tripKey);
        SyncFixture.runToEnd(AutoSyncService.class, url, extras);
    }

    @Test
    public void sendsOneTripThenTheOtherChangesOnlyWithTheSubscription() throws Exception {
        LocalDateTime now = LocalDateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        try (SyncServerProcess server = new SyncServerProcess()) {
            // account sets the URL, credentials and sync purchase flag but not the geocoding flag,
            // so this first run lacks what auto sync needs.
            SyncFixture.account(server.url, SyncFixture.PASSWORD);
            DataAccess session = SyncFixture.session();
            Car car = SyncFixture.car("Golf", "B-LB 42");
            AppUser anna = SyncFixture.driver("Anna");
            TimeRecord first = SyncFixture.trip(car, anna, now.minusDays(1), 30, "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", 31000);

            // Without the subscription that gates auto sync nothing is sent.
            autoSync(server.url, first.getPrimeKey());
            assertNull(remoteId(session, first));

            // Same trip and same TRIP_ID as the refused run; only the flag differs, so the flag
            // alone decides the outcome.
            AppPreferences.setGeocodingBought(true, SyncFixture.app());
            autoSync(server.url, first.getPrimeKey());
            assertNotNull(remoteId(session, first));
            // After the upload the service queued SyncBackgroundService for the same account, so
            // the trip's files follow in a separate run.
            Intent next = Shadows.shadowOf(SyncFixture.app()).getNextStartedService();
            assertEquals(SyncBackgroundService.class.getName(), next.getComponent().getClassName());
            assertEquals(SyncFixture.EMAIL, next.getStringExtra("EMAIL"));

            // Added after the first upload and dated three hours back, so only this trip is new
            // for the all-changes run.
            TimeRecord second = SyncFixture.trip(car, anna, now.minusHours(3), 20, "Ringweg 7, Potsdam", "Hauptstr. 1, Berlin", 30000);
            autoSync(server.url, null);
            assertNotNull(remoteId(session, second));
            assertNotNull(AppPreferences.getLastServerTime(SyncFixture.app()));
        }
    }
}
