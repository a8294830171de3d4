/*
 * Holds the setup and UI driving shared by the refuel tests. The constructor stores two cars and a
 * driver and fixes the calendar theme and distance unit. The static helpers insert cost
 * categories, refuels and expenses through the application's DataAccess session, and others tap
 * views, menu rows and confirmation dialogs and check which activity opened next. idle drains the
 * main looper several times with short sleeps in between. Every dialog lookup idles first, so
 * fragment transactions and background results that are still pending have been applied before the
 * fragment manager is queried.
 */
package refuel;

import static app.Screens.contains;
import static org.junit.Assert.assertEquals;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Refuel;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import app.data2.Expense2;
import app.data2.ListItem;
import app.dialog.ConfirmCheckDialogFragment;
import app.route.AppPreferences;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import repository.DataAccess;

/** Shared setup of the refuel tests: a car, a driver, cost categories, stored entries, taps on lists and dialogs. */
final class Fuel {

    /**
     * Primary keys of the two stored cars. The second car carries the plate "M-XY 7" that the car
     * list test taps.
     */
    final Long golf;
    final Long polo;

    /** Two cars and a driver, the first theme chosen, distances in km. */
    Fuel() {
        AppPreferences.setCalendarTheme(app(), "0");
        AppSettings.setActiveUnit(app(), DistanceFormatter.DistanceUnit.Km);
        // Each car is inserted through car(), which returns the key the store assigned.
        golf = car("Golf", "B-LB 42");
        polo = car("Polo", "M-XY 7");
        AppUser driver = new AppUser();
        driver.setName("Anna");
        session().getSettingsRepository().insert(driver);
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
        // insert returns the stored car, whose assigned primary key is returned.
        return session().getSettings().insert(car).getPrimeKey();
    }

    static ListItem category(String title) {
        ListItem category = session().getNoteDao().createNew();
        category.setTitle(title);
        // The merged category, with its stored key, is returned. expense() reads that key as the
        // category id.
        return session().getNoteDao().merge(category);
    }

    /** A refuel as the refuel screen stores it; mileage in metres. */
    static Refuel refuel(Long car, LocalDateTime time, int mileage, Float litres, Float price, boolean complete, String note) {
        Refuel refuel = new Refuel();
        refuel.setCarId(car);
        refuel.setTime(time);
        refuel.setMileage(mileage);
        refuel.setLiter(litres);
        refuel.setCostPerLiter(price);
        // Cost is litres times price, for example 40 × 1.659 = 66.36. It stays null when either
        // value is missing, as for the unpriced refuel of the graph test.
        refuel.setCost(litres != null && price != null ? litres * price : null);
        refuel.setCompleteRefuel(complete);
        refuel.setDescription(note);
        // Refuels are saved through the time DAO, while expenses below go through the item DAO.
        return (Refuel) session().getTimeDao().save(refuel);
    }

    static Expenses expense(Long car, LocalDateTime time, ListItem category, float cost, String note) {
        Expenses expense = new Expenses();
        expense.setCarId(car);
        expense.setTime(time);
        expense.setCagegoryId(category.getPrimeKey());
        expense.setCost(cost);
        expense.setDescription(note);
        return (Expenses) session().getItemDao().save(expense);
    }

    /** Today at the given hour: always on the refuel tab's current month page. */
    static LocalDateTime today(int hour) {
        // Seconds and milliseconds are zeroed as well, so two calls with the same hour compare
        // equal, as the expense test relies on.
        return LocalDateTime.now().withTime(hour, 0, 0, 0);
    }

    static void idle() {
        // Three passes of idling followed by a 50 ms sleep give background threads time to post
        // their results to the main looper. The final idle then runs whatever they posted.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored instead of being dropped, and idling continues.
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The notes of the entries the list shows, one per row (the count footer left out). */
    static List<String> shown(ListView list) {
        List<String> notes = new ArrayList<>();
        // A null adapter yields an empty list. The condition is re-evaluated on every pass, so the
        // row count is read fresh each time.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Expense2 entry = (Expense2) list.getAdapter().getItem(i);
            // Rows without a primary key are skipped; this is how the count footer is left out.
            if (entry.getPrimeKey() != null) {
                notes.add(entry.getDescription());
            }
        }
        return notes;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    static DialogFragment dialog(FragmentManager fragments, String tag) {
        idle();
        // A fragment that is missing fails the assertion with the tag in its message instead of
        // failing later with a null pointer.
        DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull("no dialog " + tag + " is shown", dialog);
        return dialog;
    }

    /** Taps the row with this label in the options menu that is shown. */
    static void option(FragmentActivity activity, int label) {
        // The options menu is the dialog fragment shown under the tag "a". Its view's children are
        // the menu rows.
        ViewGroup rows = (ViewGroup) dialog(activity, "a").getView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The label resource is resolved to text once per row and matched with
            // Screens.contains.
            if (contains(rows.getChildAt(i), activity.getString(label))) {
                touch(rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("the menu has no row " + activity.getString(label));
    }

    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up event at point (5, 5), with the same timestamps, form a tap that goes
        // through the view's touch handling rather than performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Taps yes in the question shown under this tag and returns its message. */
    static String yes(FragmentActivity activity, String tag) {
        return yes(activity.getSupportFragmentManager(), tag);
    }

    static String yes(FragmentManager fragments, String tag) {
        View view = dialog(fragments, tag).getView();
        // The dialog must be a ConfirmCheckDialogFragment, so the message and yes-button ids
        // looked up below exist in its view.
        assertEquals(ConfirmCheckDialogFragment.class, dialog(fragments, tag).getClass());
        // The message is read before the click, since tapping yes dismisses the dialog.
        String message = text(view, app.ids.ResIds.textMessage);
        view.findViewById(app.ids.ResIds.buttonYes).performClick();
        idle();
        return message;
    }

    static Intent next(Activity activity, Class<?> screen) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next screen that was opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
