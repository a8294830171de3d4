/*
 * Exercises the journeys tab of MainActivity and JourneyDetailActivity under Robolectric, with the
 * data written straight through the DAOs of the application's session. The constructor seeds a
 * theme, two cars and a driver so that MainActivity shows its tabs, and tests that need the tab
 * set the journeys flag before journeysTab launches the activity. A journey is opened from a list
 * row or the add button; next checks the intent this starts, and details turns it into a running
 * detail activity. After a save, the main activity is paused and resumed so that the list reloads
 * and the stored change can be seen.
 */
package journeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.commons.controls.DateEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.JourneyDetailActivity;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.Refuel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.LogbookApplication;
import app.data2.Schedule;
import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.AppSettings;
import repository.DataAccess;

/** MainActivity's journeys tab (a bought plugin): the list, its sort pane, the journey details, add, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTabTest {

    /**
     * Key of the Golf car, on which the refuel and expense of the editing test are booked.
     */
    private final Long golf;

    /** Two cars, a driver and the first theme. */
    public JourneyTabTest() {
        // JUnit builds a new instance for each test method, so this seeding runs once before every
        // test.
        AppPreferences.setCalendarTheme(app(), "0");
        golf = car("Golf");
        car("Polo");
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

    private static Long car(String brand) {
        Car car = new Car();
        car.setBrand(brand);
        // The plate is the brand in upper case, so "Golf" gets "GOLF".
        car.setLicencePlate(brand.toUpperCase());
        return session().getSettings().insert(car).getPrimeKey();
    }

    /**
     * Each journey starts daysAgo days before today at 08:00 and ends days later at the same time,
     * so ("Messe Hannover", 10, 3) runs from 10 days ago to 7 days ago. The saved Schedule is
     * returned for its key and dates.
     */
    static Schedule journey(String title, int daysAgo, int days) {
        Journey journey = new Journey();
        journey.setTitle(title);
        journey.setDescription("Reise " + title);
        journey.setStart(LocalDate.now().minusDays(daysAgo).toLocalDateTime(new org.joda.time.LocalTime(8, 0)));
        journey.setEnd(journey.getStart().plusDays(days));
        return session().getTripDao().save(journey);
    }

    private static void idle() {
        // The looper is idled three times in a row so that tasks posted while earlier ones ran
        // also get to run before the assertions.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    static ActivityController<MainActivity> journeysTab() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) screen.get().findViewById(R.id.bnBottmNavigation)).setSelectedItemId(R.id.action_journeys);
        idle();
        return screen;
    }

    private static ListView list(MainActivity main) {
        // The cast throws when the tab was turned down and the container holds another fragment.
        JourneyListFragment tab = (JourneyListFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return tab.getView().findViewById(R.id.lvData);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Titles are read from the adapter's items rather than from views, so the order can be
        // checked without any layout.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Schedule) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** The row view of the list at this position, laid out as on a phone screen. */
    private static View row(ListView list, int position) {
        // ListView creates its row views only during layout, so it is measured and laid out at 720
        // by 4000 pixels first; getChildAt counts visible children, which match adapter positions
        // only while the list is not scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.getChildAt(position);
    }

    private static JourneyDetailActivity details(Intent intent) {
        JourneyDetailActivity detail = Robolectric.buildActivity(JourneyDetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    private static Intent next(FragmentActivity activity) {
        // The returned intent is taken off the shadow's queue, so each call sees the next screen
        // opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(JourneyDetailActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ListView entries(JourneyDetailActivity detail, int container) {
        // Both containers hold a list with the same id, so the lookup is scoped to the given
        // container first.
        return detail.findViewById(container).findViewById(R.id.refuelListView);
    }

    private static void yes(FragmentActivity activity) {
        // The first idle lets the question dialog be added before its tag is looked up; the second
        // lets the answer's work run.
        idle();
        DialogFragment question = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        question.getView().findViewById(ResIds.buttonYes).performClick();
        idle();
    }

    @Test
    public void withoutThePluginTheTabOffersThePurchaseWhichTheUnpaidBillingCannotComplete() {
        journey("Messe Hannover", 10, 3);
        MainActivity main = journeysTab().get();

        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof JourneyListFragment);
        View offer = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BuyPlugin")).getView();
        assertEquals(main.getString(R.string.billing_journeys_upsell), ((TextView) offer.findViewById(ResIds.textMessage)).getText().toString());
        offer.findViewById(ResIds.buttonYes).performClick();
        idle();
        // The store has no products for an unpaid install: the purchase ends at the billing client's notice.
        assertEquals("Unable to query invetory", ShadowToast.getTextOfLatestToast());
        assertFalse(app().isJourneysEnabled());
        // The options-menu route to journeys is turned down in the same way as the tab.
        shadowOf(main).clickMenuItem(R.id.action_journeys);
        idle();
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof JourneyListFragment);
    }

    @Test
    public void tabListsTheJourneysTheFilterOrdersThemAndOneIsEditedInItsDetailScreen() {
        // What the billing client writes once the plugin is bought.
        AppPreferences.setHasJourneys(true, app());
        Schedule fair = journey("Messe Hannover", 10, 3);
        journey("Urlaub Italien", 30, 14);
        journey("Kundenbesuch", 3, 1);
        Refuel refuel = new Refuel();
        refuel.setCarId(golf);
        refuel.setTime(fair.getStart().plusDays(1));
        refuel.setLiter(40f);
        refuel.setCost(66.36f);
        refuel.setDescription("Tanken Hannover");
        refuel.setJourneyId(fair.getPrimeKey());
        session().getTimeDao().save(refuel);
        Expenses parking = new Expenses();
        parking.setCarId(golf);
        parking.setTime(fair.getStart().plusDays(1));
        parking.setCost(12f);
        parking.setDescription("Parken Messe");
        parking.setJourneyId(fair.getPrimeKey());
        session().getItemDao().save(parking);

        ActivityController<MainActivity> screen = journeysTab();
        MainActivity main = screen.get();
        assertEquals(main.getString(R.string.journeys), ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getTitle());
        // The first order puts the latest journey first: Kundenbesuch (3 days ago), Messe Hannover
        // (10), Urlaub Italien (30); sort choice 0 then reverses it.
        assertEquals(Arrays.asList("Kundenbesuch", "Messe Hannover", "Urlaub Italien"), titles(list(main)));
        ((Spinner) main.findViewById(R.id.filter_fragment).findViewById(R.id.sp_sort)).setSelection(0);
        idle();
        assertEquals(Arrays.asList("Urlaub Italien", "Messe Hannover", "Kundenbesuch"), titles(list(main)));

        // After the re-sort, position 1 is Messe Hannover.
        row(list(main), 1).performClick();
        Intent open = next(main);
        // The default of -1 makes a missing extra fail, since no saved key is negative.
        assertEquals(fair.getPrimeKey().longValue(), open.getLongExtra("JOURNEY_ID", -1));
        JourneyDetailActivity detail = details(open);
        assertEquals("Messe Hannover", detail.getTitle().toString());
        assertEquals("Messe Hannover", ((EditText) detail.findViewById(R.id.titleField)).getText().toString());
        assertEquals(fair.getEnd().toLocalDate(), ((DateEditText) detail.findViewById(R.id.endDateField)).getDate());
        // The refuel and the expense were saved with the fair's key, so each appears in its own
        // list on the detail screen.
        assertEquals("Tanken Hannover", ((Refuel) entries(detail, R.id.journeyRefuelContainer).getAdapter().getItem(0)).getDescription());
        assertEquals("Parken Messe", ((Expenses) entries(detail, R.id.journeyExpenseContainer).getAdapter().getItem(0)).getDescription());

        ((EditText) detail.findViewById(R.id.titleField)).setText("Messe Hannover 2026");
        ((DateEditText) detail.findViewById(R.id.endDateField)).setDate(fair.getEnd().toLocalDate().plusDays(1));
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertTrue(detail.isFinishing());
        Schedule saved = session().getTripDao().findById(fair.getPrimeKey());
        assertEquals("Messe Hannover 2026", saved.getTitle());
        assertEquals(fair.getEnd().plusDays(1), saved.getEnd());
        // Only the title and end were edited, so the start must come back unchanged.
        assertEquals(fair.getStart(), saved.getStart());

        // Pausing and resuming brings the main screen back to the front, which reloads the list
        // with the edited title.
        screen.pause().resume();
        idle();
        assertEquals(Arrays.asList("Urlaub Italien", "Messe Hannover 2026", "Kundenbesuch"), titles(list(main)));
    }

    @Test
    public void aJourneyAddedFromTheTabIsHeldForNewEntriesAndDeletedIntoTheRecycleBin() {
        AppPreferences.setHasJourneys(true, app());
        ActivityController<MainActivity> screen = journeysTab();
        MainActivity main = screen.get();
        // With no journeys stored, the empty-list view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoData).getVisibility());

        main.findViewById(R.id.myFab).performClick();
        Intent add = next(main);
        // An intent without JOURNEY_ID opens the detail screen for a new journey.
        assertFalse(add.hasExtra("JOURNEY_ID"));
        JourneyDetailActivity detail = details(add);
        assertEquals(View.GONE, detail.findViewById(R.id.journeyRefuelContainer).getVisibility());
        // The PopupMenu is only a source for a Menu instance, which onCreateOptionsMenu fills so
        // that the delete item's visibility for a new journey can be checked.
        Menu menu = new PopupMenu(detail, null).getMenu();
        detail.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        ((EditText) detail.findViewById(R.id.titleField)).setText("Tagung Berlin");
        ((DateEditText) detail.findViewById(R.id.endDateField)).setDate(LocalDate.now().plusDays(2));
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertTrue(detail.isFinishing());

        screen.pause().resume();
        idle();
        ListView list = list(main);
        assertEquals(Arrays.asList("Tagung Berlin"), titles(list));
        Schedule added = (Schedule) list.getAdapter().getItem(0);
        assertEquals(LocalDate.now().plusDays(2), added.getEnd().toLocalDate());

        // The hold button makes it the running journey that new refuels and expenses are booked on.
        row(list, 0).findViewById(R.id.hold_button).performClick();
        // The hold button stores the journey's key in AppSettings as the running journey.
        assertEquals(added.getPrimeKey(), AppSettings.getJourneyStart(main));

        row(list, 0).performClick();
        JourneyDetailActivity delete = details(next(main));
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        yes(delete);
        assertTrue(delete.isFinishing());
        // Deleting the held journey also clears the stored running journey.
        assertNull(AppSettings.getJourneyStart(main));
        screen.pause().resume();
        idle();
        assertTrue(titles(list(main)).isEmpty());
        // The deleted journey leaves the list but stays stored, and findDeleted returns it with
        // its original key.
        assertEquals(1, session().getTripDao().findDeleted().size());
        assertEquals(added.getPrimeKey(), ((Schedule) session().getTripDao().findDeleted().get(0)).getPrimeKey());
    }

    @Test
    public void aJourneyWithoutAStartOrAnEndIsSavedOpenEnded() {
        AppPreferences.setHasJourneys(true, app());
        ActivityController<MainActivity> screen = journeysTab();
        MainActivity main = screen.get();
        main.findViewById(R.id.myFab).performClick();
        JourneyDetailActivity detail = details(next(main));
        ((EditText) detail.findViewById(R.id.titleField)).setText("Tagung Berlin");
        ((DateEditText) detail.findViewById(R.id.endDateField)).setDate(null);
        ((DateEditText) detail.findViewById(R.id.startDateField)).setDate(null);
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertTrue(detail.isFinishing());

        screen.pause().resume();
        idle();
        assertEquals(Arrays.asList("Tagung Berlin"), titles(list(main)));
        assertNull(((Schedule) list(main).getAdapter().getItem(0)).getEnd());
        assertNull(((Schedule) list(main).getAdapter().getItem(0)).getStart());
    }
}
