/*
 * Static helpers shared by the settings test classes. They give access to the Robolectric
 * application and its DataAccess session, store cars and finished trips, and follow an activity
 * launch to the next screen. Every helper goes through app(), so all of them act on the
 * application Robolectric created for the current test.
 */
package settings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import org.joda.time.LocalDateTime;
import org.robolectric.RuntimeEnvironment;

import app.LogbookApplication;
import repository.DataAccess;

/** Shared setup of the settings, backup, licence and extra-screen tests: cars, trips, waiting. */
final class Fixture {

    private Fixture() {
    }

    static LogbookApplication app() {
        // The cast holds only when Robolectric runs with LogbookApplication as the application
        // class; otherwise it throws ClassCastException.
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    static Long addCar(String brand, String plate) {
        Car car = new Car();
        car.setBrand(brand);
        car.setLicencePlate(plate);
        // Returns the primary key that the settings store assigns on insert, which callers pass to
        // addTrip as the car id.
        return session().getSettings().insert(car).getPrimeKey();
    }

    /** A finished trip stored the way the logbook stores a new one. */
    static ITimeRecord addTrip(Long carId, RecordType type, LocalDateTime start, int minutes, int meters, String to) {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(carId);
        trip.setRecordType(type);
        trip.setStart(start);
        // The end is derived from the start plus the duration, so minutes = 40 gives a trip of
        // 00h40m. The distance is in meters, so 31000 shows as 31.0 km.
        trip.setEnd(start.plusMinutes(minutes));
        // Every trip starts at this same fixed address, so on the frequent-address screen that
        // address is counted once per stored trip.
        trip.setStartAdress("Hauptstr. 1, Berlin");
        trip.setDestinationAdress(to);
        trip.setDistance(meters);
        // Both creation dates are set to now. The trial test in LicenceTest moves the first
        // creation date back where it needs an older trip.
        trip.setCreateDate(LocalDateTime.now());
        trip.setFirstCreateDate(LocalDateTime.now());
        return session().getTimeRecordDao().findPreviousVersion(trip);
    }

    /** The screen that the given one started, built and shown as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // The next intent recorded by the shadow is taken and consumed. The helper fails when the
        // source screen started nothing or started a different class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        // The new screen is built with the very intent that was sent, so its extras reach it as
        // they would on a device.
        return org.robolectric.Robolectric.buildActivity(type, next).setup().get();
    }
}
