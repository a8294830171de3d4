package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.route.AppPreferences;
import app.route.StorageDirs;
import repository.DataAccess;

/** The application's start: its database session and its version migration. */
@RunWith(RobolectricTestRunner.class)
public class DataAccessTest {

    private LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void savesCarDriverAndTripWithWaysAndReadsThemBack() {
        DataAccess session = app().getSession();

        Car car = new Car();
        car.setBrand("Golf");
        car.setLicencePlate("B-LB 42");
        Long carId = session.getSettings().insert(car).getPrimeKey();
        AppUser driver = new AppUser();
        driver.setName("Anna");
        Long driverId = session.getSettingsRepository().insert(driver).getPrimeKey();

        TimeRecord trip = new TimeRecord();
        trip.setCarId(carId);
        trip.setUserId(driverId);
        trip.setStart(new LocalDateTime(2026, 3, 2, 8, 0));
        trip.setEnd(new LocalDateTime(2026, 3, 2, 8, 40));
        trip.setStartAdress("Hauptstr. 1, Berlin");
        trip.setDestinationAdress("Ringweg 7, Potsdam");
        trip.setDistance(31000);
        ITimeRecord saved = session.getTimeRecordDao().findPreviousVersion(trip);
        for (int i = 0; i < 3; i++) {
            TimeWay way = new TimeWay(52.52 - i * 0.05, 13.40 - i * 0.1, 22.5f, 35.0, 1772438400000L + i * 60000L);
            way.setTimeRecordId(saved.getReferenceId());
            session.getTimeWayRepository().saveTimeWay(way);
        }

        ITimeRecord read = session.getTimeRecordDao().findRecordById(saved.getPrimeKey());
        assertEquals(carId, read.getCarId());
        assertEquals(driverId, read.getUserId());
        assertEquals("Ringweg 7, Potsdam", read.getDestinationAdress());
        assertEquals(Integer.valueOf(31000), read.getDistance());
        assertEquals("Golf", session.getSettings().loadById(carId).getName());
        assertEquals("Anna", session.getSettingsRepository().findByKey(driverId).getName());
        List<TimeWay> ways = session.getTimeWayRepository().findWays(read);
        assertEquals(3, ways.size());
        assertEquals(52.47, ways.get(1).getLatitude(), 1e-9);
    }

    @Test
    public void startMigratesFromOlderVersionAfterCopyingTheDatabase() throws Exception {
        LogbookApplication app = app();
        app.getSession().getSettings().isEmpty();
        File logs = StorageDirs.getStorageDir("logs", app);
        try (FileWriter writer = new FileWriter(new File(logs, "myLog.txt"))) {
            writer.write("old log");
        }
        AppPreferences.setLastVersion(270, app);

        app.onCreate();

        File backup = new File(StorageDirs.getStorageDir(app.getBackupDirectory(), app), "backup_270.db");
        assertTrue(backup.exists());
        assertFalse(new File(logs, "myLog.txt").exists());
        assertFalse(logs.exists());
        assertEquals(800, AppPreferences.getLastVersion(app));
        assertEquals("https://sync.example/api/", AppPreferences.getSyncUrl(app, null));
    }
}
