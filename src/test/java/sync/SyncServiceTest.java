/*
 * Round-trips a logbook's data through a running sync server. One install saves a car, a driver
 * and two trips, and links the trips to a two-level trip category, a journey and a flag; it also
 * saves an expense with its category and a refuel, then syncs. An empty install on the same
 * account then syncs and must rebuild every record with its links resolving to its own records.
 * That install edits a trip and the car and syncs again, and a third empty install must see the
 * edits. All three syncs use one date range, and trips are found by destination through tripTo
 * rather than by key.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Category;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.Refuel;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.service.SyncBackgroundService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import repository.DataAccess;

/** SyncService: the date-range sync with the server through Syncer and TripSyncManager. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * Scans the whole time-record table and keeps only records whose active flag is set, so the
     * trip counts checked later leave out any inactive record the table also holds.
     */
    private static List<TimeRecord> activeTrips(DataAccess session) {
        List<TimeRecord> active = new ArrayList<>();
        for (TimeRecord trip : session.getWarningRepository().getTimeRecordDao().queryForAll())
            if (trip.getIsActive())
                active.add(trip);
        return active;
    }

    /**
     * Returns the first active trip whose destination equals the given one. Calling equals on the
     * argument keeps trips without an address from throwing, and a miss fails the test with the
     * destination named instead of returning null.
     */
    private static TimeRecord tripTo(DataAccess session, String destination) {
        for (TimeRecord trip : activeTrips(session))
            if (destination.equals(trip.getDestinationAdress()))
                return trip;
        throw new AssertionError("no active trip to " + destination);
    }

    @Test
    public void sendsSavedDataAndAnEmptyInstallSyncsItBackWithLaterChanges() throws Exception {
        // Cut to whole minutes because the start time that comes back is compared for exact
        // equality with now.minusDays(3), which then has no seconds or milliseconds to lose on the
        // way.
        LocalDateTime now = LocalDateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        // One window serves all three syncs, from 14 days back to one day ahead. It covers the
        // trips, expense and refuel dated two and three days ago; a trip at now minus 3 days lies
        // 11 days inside its start.
        LocalDateTime from = now.minusDays(14), to = now.plusDays(1);
        // Try-with-resources closes the server process when the test ends, also when an assertion
        // fails midway.
        try (SyncServerProcess server = new SyncServerProcess()) {
            SyncFixture.account(server.url, SyncFixture.PASSWORD);
            Car car = SyncFixture.car("Golf", "B-LB 42");
            AppUser anna = SyncFixture.driver("Anna");
            // Of the two addresses the second is the destination, which tripTo matches later, and
            // the last number is the distance read back as 31000. The two trips go opposite ways,
            // so each has a destination of its own.
            TimeRecord visit = SyncFixture.trip(car, anna, now.minusDays(3), 40, "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", 31000);
            TimeRecord fair = SyncFixture.trip(car, anna, now.minusDays(2), 25, "Ringweg 7, Potsdam", "Hauptstr. 1, Berlin", 30500);
            DataAccess first = SyncFixture.session();
            TripCategory customers = new TripCategory();
            customers.setTitle("Kunden");
            // The parent category is saved first so it has a primary key before the child stores
            // it as its parent id; the child's key in turn goes onto visit.
            first.getJobRepository().saveJob(customers);
            TripCategory call = new TripCategory();
            call.setTitle("Kundenbesuch");
            call.setParentId(customers.getPrimeKey());
            first.getJobRepository().saveJob(call);
            visit.setCategoryId(call.getPrimeKey());
            Journey leipzig = new Journey();
            leipzig.setTitle("Messe Leipzig");
            // Saved before fair takes its key. Fair alone gets the flag, which the empty install
            // must return for this trip only.
            first.getTripDao().save(leipzig);
            fair.setJourneyId(leipzig.getPrimeKey());
            fair.setIsGab(true);
            // The fixture created the trips before the category, journey and flag were set, so
            // they are written again to store those links before the sync.
            first.getWarningRepository().getTimeRecordDao().update(visit);
            first.getWarningRepository().getTimeRecordDao().update(fair);
            Category parking = new Category();
            parking.setTitle("Parken");
            first.getNoteDao().merge(parking);
            Expenses fee = new Expenses();
            fee.setCarId(car.getPrimeKey());
            fee.setCagegoryId(parking.getPrimeKey());
            fee.setTime(now.minusDays(2));
            fee.setCost(4.5f);
            first.getItemDao().save(fee);
            Refuel refuel = new Refuel();
            refuel.setCarId(car.getPrimeKey());
            refuel.setTime(now.minusDays(2).plusHours(1));
            refuel.setLiter(41.5f);
            refuel.setCost(70.55f);
            refuel.setMileage(12345);
            first.getTimeDao().save(refuel);

            // A sync reports "success" and leaves the trip-import text as its last status. It also
            // starts SyncBackgroundService next, with the server URL in the SERVER_URL extra.
            assertEquals("success", SyncFixture.runSync(server.url, from, to));
            assertEquals(SyncFixture.app().getString(R.string.importing_trips), SyncFixture.lastStatus);
            Intent next = Shadows.shadowOf(SyncFixture.app()).getNextStartedService();
            assertEquals(SyncBackgroundService.class.getName(), next.getComponent().getClassName());
            assertEquals(server.url, next.getStringExtra("SERVER_URL"));

            // A second, empty install on the same account gets everything back.
            SyncFixture.freshInstall(server.url);
            DataAccess second = SyncFixture.session();
            // The empty car list shows the new install starts with no cars, so everything checked
            // after the sync came from the server.
            assertTrue(second.getSettings().listAll().isEmpty());
            assertEquals("success", SyncFixture.runSync(server.url, from, to));
            // listAll gives a raw list, hence the cast; exactly one car must come back although
            // the trips, the expense and the refuel all point at it.
            List cars = second.getSettings().listAll();
            assertEquals(1, cars.size());
            Car back = (Car) cars.get(0);
            assertEquals("Golf", back.getBrand());
            assertEquals("B-LB 42", back.getLicencePlate());
            assertEquals(2, activeTrips(second).size());
            TimeRecord visitBack = tripTo(second, "Ringweg 7, Potsdam");
            assertEquals(now.minusDays(3), visitBack.getStart());
            assertEquals(Integer.valueOf(31000), visitBack.getDistance());
            // The trip's car id must equal the key of the car on this install, so the link
            // resolves locally.
            assertEquals(back.getPrimeKey(), visitBack.getCarId());
            assertEquals("Anna", second.getSettingsRepository().findByKey(visitBack.getUserId()).getName());
            // Both levels of the category chain come back: the trip points to Kundenbesuch, whose
            // parent id leads to Kunden.
            TripCategory callBack = (TripCategory) second.getJobRepository().findJobById(visitBack.getCategoryId());
            assertEquals("Kundenbesuch", callBack.getTitle());
            assertEquals("Kunden", ((TripCategory) second.getJobRepository().findJobById(callBack.getParentId())).getTitle());
            // The flag is checked on both trips, so a value set on every trip would fail; the
            // Berlin trip's journey id must lead to Messe Leipzig.
            Long journeyBack = tripTo(second, "Hauptstr. 1, Berlin").getJourneyId();
            assertTrue(tripTo(second, "Hauptstr. 1, Berlin").getIsGab());
            assertFalse(visitBack.getIsGab());
            assertEquals("Messe Leipzig", ((Journey) second.getTripDao().findById(journeyBack)).getTitle());
            // Expense and refuel each come back once, compared as floats within 1e-6, the expense
            // linked to Parken and the refuel to this install's car.
            List<Expenses> fees = second.getWarningRepository().getExpensesDao().queryForAll();
            assertEquals(1, fees.size());
            assertEquals(4.5f, fees.get(0).getCost(), 1e-6);
            assertEquals("Parken", ((Category) second.getNoteDao().findByKey(fees.get(0).getCategoryId())).getTitle());
            List<Refuel> refuels = second.getWarningRepository().getRefuelDao().queryForAll();
            assertEquals(1, refuels.size());
            assertEquals(41.5f, refuels.get(0).getLiter(), 1e-6);
            assertEquals(Integer.valueOf(12345), refuels.get(0).getMileage());
            assertEquals(back.getPrimeKey(), refuels.get(0).getCarId());

            // A trip changed there (a new version of it) and an edited car reach a third install.
            TimeRecord changed = (TimeRecord) second.getTimeRecordDao().findRecordById(visitBack.getPrimeKey());
            changed.setDestinationAdress("Am Markt 3, Werder");
            changed.setDistance(36000);
            second.getTimeRecordDao().saveRecord(changed);
            back.setLicencePlate("P-LB 43");
            second.getSettings().insert(back);
            // This sync sends the edits from the second install; the run after the next empty
            // install fetches them.
            assertEquals("success", SyncFixture.runSync(server.url, from, to));
            SyncFixture.freshInstall(server.url);
            assertEquals("success", SyncFixture.runSync(server.url, from, to));
            DataAccess third = SyncFixture.session();
            // Still two active trips: the edited one is found only under its new destination with
            // the new distance, the other is still there, and the car carries its new plate.
            assertEquals(2, activeTrips(third).size());
            assertEquals(Integer.valueOf(36000), tripTo(third, "Am Markt 3, Werder").getDistance());
            assertNotNull(tripTo(third, "Hauptstr. 1, Berlin"));
            assertEquals("P-LB 43", ((Car) third.getSettings().listAll().get(0)).getLicencePlate());
        }
    }
}
