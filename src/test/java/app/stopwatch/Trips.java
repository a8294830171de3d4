/*
 * Builds the shared fixtures for the stopwatch tests on Robolectric's application: its database
 * session, inserted cars and drivers returned by their generated keys, a GPS provider switched on
 * with both location permissions granted, and synthetic fixes pushed through the shadow
 * LocationManager. A test calls gpsOn first, builds its fixes with fix, and then hands them to
 * feed with the same manager that gpsOn returned.
 */
package app.stopwatch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import repository.DataAccess;

/** Shared setup of the stopwatch tests: the session, a car and a driver, GPS fixes. */
final class Trips {

    private Trips() {
    }

    /**
     * The cast holds only while the test application is a LogbookApplication, which every other
     * helper here relies on.
     */
    static LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    static Long addCar(String brand) {
        Car car = new Car();
        car.setBrand(brand);
        // The key is read from the entity that insert returns, so a test can refer to the stored
        // car later.
        return session().getSettings().insert(car).getPrimeKey();
    }

    static Long addDriver(String name) {
        AppUser driver = new AppUser();
        driver.setName(name);
        return session().getSettingsRepository().insert(driver).getPrimeKey();
    }

    /** Grants the location permissions and switches the GPS provider on. */
    static LocationManager gpsOn() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** A GPS fix; second n of the drive, so each fix is 10 s after the one before. */
    static Location fix(int second, double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(12.5f);
        location.setAltitude(40);
        // Wall-clock time and elapsed-realtime both come from the same second, so second 20 gives
        // a time 20 000 ms past the base and 20 000 000 000 ns elapsed, and the two clocks stay in
        // step.
        location.setTime(1772438400000L + second * 1000L);
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return location;
    }

    static void feed(LocationManager manager, Location... fixes) {
        for (Location fix : fixes) {
            shadowOf(manager).simulateLocation(fix);
            // Idling after each fix lets main-looper listeners handle one fix before the next is
            // simulated, so they see the fixes one at a time and in order.
            ShadowLooper.idleMainLooper();
        }
    }
}
