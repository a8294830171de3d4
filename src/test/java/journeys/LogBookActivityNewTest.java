/*
 * Drives the logbook screen through an idle state and a recording state, using shared session and
 * preferences from JourneyTabTest. Cars and a finished trip are stored first, the screen is built,
 * and its pager, page texts and toolbar are checked. A running record is then named in preferences
 * and a pause and resume makes the screen reread it. The ticker's text must advance after real
 * time passes on the main looper, and must stop changing once the screen is paused.
 */
package journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.LogBookActivityNew;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.adapters.CarPagerAdapter;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.fragments.JourneyFragment;

import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.route.AppPreferences;

/** LogBookActivityNew: a registered screen (nothing opens it) with one page per car and a ticker of the running record. */
@RunWith(RobolectricTestRunner.class)
public class LogBookActivityNewTest {

    /**
     * Stores a car whose plate is its brand in upper case, so each call needs a distinct brand for
     * distinct rows, and returns the key it was given.
     */
    private static Long car(String brand) {
        Car car = new Car();
        car.setBrand(brand);
        car.setLicencePlate(brand.toUpperCase());
        return JourneyTabTest.session().getSettings().insert(car).getPrimeKey();
    }

    /**
     * Builds a trip from a fixed start address and stores it through findPreviousVersion, whose
     * returned record carries the key the test asserts on later. Odometer readings are set only
     * when an end is given, so a running record has none.
     */
    private static ITimeRecord trip(Long car, LocalDateTime start, LocalDateTime end, String to) {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(car);
        trip.setStart(start);
        trip.setEnd(end);
        trip.setStartAdress("Hauptstr. 1, Berlin");
        trip.setDestinationAdress(to);
        if (end != null) {
            trip.setkmStart(10_000_000);
            trip.setKmStop(10_031_000);
        }
        trip.setCreateDate(start);
        trip.setFirstCreateDate(start);
        return JourneyTabTest.session().getTimeRecordDao().findPreviousVersion(trip);
    }

    /**
     * Reads a TextView's text by id inside one pager page, throwing if the id is missing or not a
     * TextView.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithOnePagePerCarAndTicksTheRunningRecordEverySecond() throws Exception {
        // The theme preference is set before any activity is built, so the screen inflates with
        // it.
        AppPreferences.setCalendarTheme(JourneyTabTest.app(), "0");
        Long golf = car("Golf");
        Long polo = car("Polo");
        AppUser driver = new AppUser();
        driver.setName("Anna");
        JourneyTabTest.session().getSettingsRepository().insert(driver);
        // The trip lies entirely on the previous day, so it is finished and there is no running
        // record yet.
        ITimeRecord last = trip(golf, LocalDateTime.now().minusDays(1).withTime(8, 0, 0, 0), LocalDateTime.now().minusDays(1).withTime(8, 40, 0, 0), "Ringweg 7, Potsdam");
        // The screen is registered, although nothing opens it.
        JourneyTabTest.app().getPackageManager().getActivityInfo(new ComponentName(JourneyTabTest.app(), LogBookActivityNew.class), 0);

        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist afterwards.
        ActivityController<LogBookActivityNew> screen = Robolectric.buildActivity(LogBookActivityNew.class).setup();
        LogBookActivityNew logbook = screen.get();
        // Runs work the screen posted during setup, such as filling the pages, before anything is
        // read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = logbook.findViewById(R.id.viewpager);
        CarPagerAdapter pages = (CarPagerAdapter) pager.getAdapter();
        // One page per stored car, titled by brand in insertion order.
        assertEquals(2, pages.getCount());
        assertEquals("Golf", pages.getPageTitle(0));
        assertEquals("Polo", pages.getPageTitle(1));
        assertEquals(View.VISIBLE, logbook.findViewById(R.id.tabs).getVisibility());
        // Idle: the pager shows the car of the last trip, with that trip and a zero duration.
        assertEquals(0, pager.getCurrentItem());
        View golfPage = ((JourneyFragment) pages.getItem(0)).getView();
        assertEquals("Golf", text(golfPage, R.id.tvCar));
        // With no running record the timer shows zero in hours, minutes and seconds.
        assertEquals("00:00:00", text(golfPage, R.id.tvTime));
        assertTrue(text(golfPage, R.id.tvLastTrip).endsWith("Hauptstr. 1, Berlin\nRingweg 7, Potsdam"));
        golfPage.findViewById(R.id.tvLastTrip).performClick();
        // Tapping the last trip starts the details screen; Robolectric only records the intent,
        // which is inspected here.
        android.content.Intent details = shadowOf(logbook).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The -1 default makes the check fail if the trip key extra is absent.
        assertEquals(last.getPrimeKey().longValue(), details.getLongExtra("TRIP_ID", -1));
        assertNull(((Toolbar) logbook.findViewById(R.id.my_awesome_toolbar)).getSubtitle());

        // A record of the Polo runs since 5 minutes: on return the pager moves to it and the ticker counts.
        ITimeRecord running = trip(polo, LocalDateTime.now().minusMinutes(5), null, null);
        // The preference alone names the running record; the screen picks it up only when it
        // resumes.
        AppPreferences.setRecordingTimerecordId(logbook, running.getPrimeKey());
        screen.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        View poloPage = ((JourneyFragment) ((CarPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        String first = text(poloPage, R.id.tvTime);
        // The record started five minutes before now, so the first reading falls in minute five;
        // the reading is also the failure message.
        assertTrue(first, first.startsWith("00:05:"));
        // The toolbar subtitle mirrors the timer text while a record runs.
        assertEquals(first, ((Toolbar) logbook.findViewById(R.id.my_awesome_toolbar)).getSubtitle().toString());
        // The duration is computed from the wall clock, so real time must pass; advancing the
        // looper alone would only repeat the same value.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String next = text(poloPage, R.id.tvTime);
        // Fixed-width digits make the string comparison match the time order, e.g. 00:05:03 then
        // 00:05:04.
        assertTrue(first + " then " + next, next.compareTo(first) > 0 && next.startsWith("00:05:"));

        // Paused, the ticker stops.
        screen.pause();
        // Clearing the preference after pausing checks that the stopped ticker does not run again
        // on its own.
        AppPreferences.setRecordingTimerecordId(logbook, null);
        Thread.sleep(1100);
        // Two seconds of looper time would have delivered further ticks if the screen still posted
        // them.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(next, text(poloPage, R.id.tvTime));
    }
}
