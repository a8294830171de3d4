package app.logbook;

import static app.Screens.contains;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmDialog;
import app.ids.ResIds;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import repository.DataAccess;

/** Shared setup of the logbook tests: cars, a driver, stored trips, and taps on lists and dialogs. */
final class Logbook {

    Long golf;
    Long polo;
    Long anna;

    /** Two cars and a driver; the theme chosen at first start, distances shown in km. */
    Logbook() {
        AppSettings.setCalendarTheme(app(), "0");
        AppSettings.setActiveUnit(app(), DistanceFormatter.DistanceUnit.Km);
        golf = car("Golf", "B-LB 42");
        polo = car("Polo", "M-XY 7");
        AppUser driver = new AppUser();
        driver.setName("Anna");
        anna = session().getSettingsRepository().insert(driver).getPrimeKey();
    }

    static LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    static Long car(String brand, String plate) {
        Car car = new Car();
        car.setBrand(brand);
        car.setLicencePlate(plate);
        return session().getSettings().insert(car).getPrimeKey();
    }

    /** Midnight of the first day of this month: the logbook tab's page shows this month. */
    static LocalDateTime month() {
        return LocalDateTime.now().withDayOfMonth(1).withTime(0, 0, 0, 0);
    }

    /**
     * Stores a trip of the given car, mileage in metres. An entered trip is older than 24 hours,
     * so its edits keep a history; a recorded one was made by the tracker just now.
     */
    ITimeRecord trip(Long car, LocalDateTime start, int minutes, Integer kmStart, Integer kmStop, String note,
                     String from, String to, boolean recorded) {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(car);
        trip.setUserId(anna);
        trip.setStart(start);
        trip.setEnd(start.plusMinutes(minutes));
        trip.setkmStart(kmStart);
        trip.setKmStop(kmStop);
        trip.setDistance(kmStart != null && kmStop != null ? kmStop - kmStart : null);
        trip.setDescription(note);
        trip.setStartAdress(from);
        trip.setDestinationAdress(to);
        trip.setRecordType(RecordType.Bussiness);
        trip.setManuallyCreated(!recorded);
        LocalDateTime created = recorded ? LocalDateTime.now() : LocalDateTime.now().minusDays(3);
        trip.setCreateDate(created);
        trip.setFirstCreateDate(created);
        return session().getTimeRecordDao().findPreviousVersion(trip);
    }

    /** The active, undeleted trips of all cars, newest end first. */
    static List<String> notes() {
        List<String> notes = new ArrayList<>();
        for (Object o : session().getTimeRecordDao().findBetweenDates(null, null, null)) {
            notes.add(((ITimeRecord) o).getDescription());
        }
        return notes;
    }

    static ITimeRecord active(String note) {
        for (Object o : session().getTimeRecordDao().findBetweenDates(null, null, null)) {
            if (note.equals(((ITimeRecord) o).getDescription())) {
                return (ITimeRecord) o;
            }
        }
        throw new AssertionError("no active trip " + note + " in " + notes());
    }

    /** Runs what the screens posted, giving the background loads of the trip screen time to end. */
    static void idle() {
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The descriptions of the trips the list shows, one per row; the row counting them is left out. */
    static List<String> shown(ListView list) {
        List<String> notes = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                ITimeRecord trip = (ITimeRecord) list.getAdapter().getItem(i);
                if (trip.getPrimeKey() != null) {
                    notes.add(trip.getDescription());
                }
            }
        }
        return notes;
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag + " is shown", dialog);
        return dialog;
    }

    /** Taps the row with this label in the options menu that is shown. */
    static void option(FragmentActivity activity, int label) {
        ViewGroup rows = (ViewGroup) dialog(activity, "a").getView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (contains(rows.getChildAt(i), activity.getString(label))) {
                touch(rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("the menu has no row " + activity.getString(label));
    }

    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** The dialog of this type that was shown last. */
    static <T extends DialogFragment> T last(FragmentActivity activity, Class<T> type) {
        idle();
        T found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                found = type.cast(fragment);
            }
        }
        assertNotNull("no " + type.getSimpleName() + " is shown", found);
        return found;
    }

    /** Taps the yes button of the question shown last and returns its message. */
    static String yes(FragmentActivity activity) {
        View view = last(activity, ConfirmCheckDialogFragment.class).getView();
        String message = ((TextView) view.findViewById(ResIds.textMessage)).getText().toString();
        view.findViewById(ResIds.buttonYes).performClick();
        idle();
        return message;
    }

    /** The message of the error or info dialog shown last. */
    static String message(FragmentActivity activity) {
        return ((TextView) last(activity, ConfirmDialog.class).getView().findViewById(ResIds.dialogMessage)).getText().toString();
    }

    static Intent next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        return next;
    }
}
