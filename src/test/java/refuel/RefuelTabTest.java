/*
 * Drives the main screen's refuel tab under Robolectric against data seeded through the Fuel
 * helpers, which also supply idle, next, text, shown and yes for waiting, reading views and
 * answering dialogs. Each test opens the tab with refuelTab and builds detail screens from the
 * intents the main screen fires. It fills and saves them, then brings the main screen back with
 * pause and resume so its list and subtitle reload. Results are checked twice: on screen, through
 * the current pager page's list and the toolbar subtitle, and in storage, through the session's
 * time and item DAOs. Odometer values are stored at a thousand times the figure the form shows.
 */
package refuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static refuel.Fuel.category;
import static refuel.Fuel.expense;
import static refuel.Fuel.idle;
import static refuel.Fuel.next;
import static refuel.Fuel.option;
import static refuel.Fuel.refuel;
import static app.Screens.row;
import static refuel.Fuel.session;
import static refuel.Fuel.shown;
import static refuel.Fuel.text;
import static refuel.Fuel.touch;
import static refuel.Fuel.today;
import static refuel.Fuel.yes;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TimeEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.fueltracker.RefuelDetailActivity;
import com.dravavik.logbook.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.adapter.CategoryAdapter;
import app.data2.Expense;
import app.data2.FuelExpense;
import app.data2.ListItem;
import app.dialog.ConfirmCheckDialogFragment;
import car.Car2;
import refuel.ui.RefuelPagerFragment;

/** MainActivity's refuel tab: the month's refuels and expenses, their total, the filter pane, add, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class RefuelTabTest {

    /**
     * Per-test instance whose golf and polo fields hold the primary keys of the two cars, compared
     * against getCarId of stored entries and getPrimeKey of the car spinner items.
     */
    private final Fuel fuel = new Fuel();

    /**
     * setup runs create, start and resume. Selecting the fuel-tracker item in the bottom
     * navigation swaps the tab in, and idle lets that fragment transaction and the list load
     * finish before any view is read.
     */
    static ActivityController<MainActivity> refuelTab() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) screen.get().findViewById(R.id.bnBottmNavigation)).setSelectedItemId(R.id.action_fueltracker);
        idle();
        return screen;
    }

    /**
     * Casts the fragment in the navigation host container to the refuel pager, which holds only
     * after refuelTab has selected the fuel-tracker item.
     */
    static RefuelPagerFragment pager(MainActivity main) {
        return (RefuelPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * The list of whichever page the pager currently shows; the tests stay on the page that is
     * open on entry.
     */
    static ListView page(MainActivity main) {
        return pager(main).getCurrentPage().getView().findViewById(R.id.lvData);
    }

    /** The main screen comes back to the front after a detail screen closed. */
    private static MainActivity back(ActivityController<MainActivity> screen) {
        // The same controller and activity instance are kept, so view references taken before the
        // detail screen opened, such as the filter spinners, stay valid afterwards.
        screen.pause().resume();
        idle();
        return screen.get();
    }

    private static RefuelDetailActivity addFrom(MainActivity main) {
        main.findViewById(R.id.myFab).performClick();
        // Robolectric records a started activity instead of launching it, so the detail screen is
        // built by hand from the intent next takes from main, keeping whatever extras the tab put
        // in it.
        RefuelDetailActivity detail = Robolectric.buildActivity(RefuelDetailActivity.class, next(main, RefuelDetailActivity.class)).setup().get();
        idle();
        return detail;
    }

    /**
     * A null value empties the field, as the edit and no-volume cases do before pressing calculate
     * or typing the total by hand.
     */
    private static void set(RefuelDetailActivity detail, int field, Float value) {
        ((FloatEditText) detail.findViewById(field)).setFloat(value);
    }

    /** Fills a new refuel as a user does: time, odometer (km), litres, price, "calculate", full tank. */
    private static void fillRefuel(RefuelDetailActivity detail, int hour, float km, Float litres, Float price, String note) {
        ((TimeEditText) detail.findViewById(R.id.timeField)).setTime(new LocalTime(hour, 0));
        set(detail, R.id.mileageField, km);
        set(detail, R.id.litersField, litres);
        set(detail, R.id.fuelPriceField, price);
        // calculate runs after litres and price are set so the form derives the total from them,
        // 40 × 1.659 = 66.36 in the first test. The full-tank box is clicked once, and the stored
        // getCompleteRefuel check shows that one click ticks it.
        detail.findViewById(R.id.calculateButton).performClick();
        detail.findViewById(R.id.completeRefuelBox).performClick();
        ((android.widget.EditText) detail.findViewById(R.id.descriptionField)).setText(note);
    }

    private static void save(RefuelDetailActivity detail) {
        // The tests check isFinishing afterwards to see the entry was accepted, and idle lets any
        // dialog raised on saving appear.
        detail.findViewById(R.id.save_fab).performClick();
        idle();
    }

    private static FuelExpense storedRefuel(String note) {
        // Looks back one year from today through the time DAO and returns the first entry whose
        // description equals the note. The notes are distinct within each test, so the match is
        // unambiguous, and no match fails the test with the note in the message.
        for (Object o : session().getTimeDao().findBetween(today(0).toLocalDate().minusYears(1), today(0).toLocalDate())) {
            if (note.equals(((FuelExpense) o).getDescription())) {
                return (FuelExpense) o;
            }
        }
        throw new AssertionError("no refuel " + note);
    }

    @Test
    public void twoRefuelsAndAnExpenseAddedFromTheTabAreListedWithTotalAndConsumption() {
        // The category exists before any detail screen opens, so the category spinner lists it and
        // positionOf can find it.
        ListItem wash = category("Waesche");
        ActivityController<MainActivity> screen = refuelTab();
        // With no entries yet, the tab shows its empty-state view.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tvNoData).getVisibility());

        RefuelDetailActivity first = addFrom(screen.get());
        fillRefuel(first, 8, 10_000f, 40f, 1.659f, "Tanken A");
        assertEquals("66.36", text(first.findViewById(R.id.generalTab), R.id.totalCostField));
        ((Spinner) first.findViewById(R.id.fuelTypeSpinner)).setSelection(1);
        // Fuel type spinner position 1, chosen on the line above, is stored as fuel type 1, as the
        // checks on the stored entry confirm.
        save(first);
        assertTrue(first.isFinishing());

        // The second add uses its own controller instead of addFrom so the detail screen can be
        // recreated before saving.
        back(screen).findViewById(R.id.myFab).performClick();
        ActivityController<RefuelDetailActivity> adding = Robolectric.buildActivity(RefuelDetailActivity.class,
                next(screen.get(), RefuelDetailActivity.class)).setup();
        idle();
        fillRefuel(adding.get(), 18, 10_600f, 45f, 1.7f, "Tanken B");
        // Turning the screen before saving keeps the typed mileage.
        RefuelDetailActivity second = adding.recreate().get();
        idle();
        assertEquals("10600.0", text(second.findViewById(R.id.generalTab), R.id.mileageField));
        save(second);
        // 45 l over 600 km since the last full tank.
        assertTrue(yes(second, "CalcualteAVG_Consumption").contains("7.50"));
        assertTrue(second.isFinishing());

        // A plain expense: picking the wash category hides the litres field, so only time, total
        // and note are filled.
        RefuelDetailActivity third = addFrom(back(screen));
        Spinner categories = third.findViewById(R.id.catSpinner);
        categories.setSelection(((CategoryAdapter) categories.getAdapter()).positionOf(wash));
        idle();
        assertEquals(View.GONE, third.findViewById(R.id.litersField).getVisibility());
        ((TimeEditText) third.findViewById(R.id.timeField)).setTime(new LocalTime(12, 0));
        set(third, R.id.totalCostField, 12.5f);
        ((android.widget.EditText) third.findViewById(R.id.descriptionField)).setText("Waschanlage");
        save(third);
        assertTrue(third.isFinishing());

        MainActivity main = back(screen);
        ListView list = page(main);
        // Ordered by time of day, 08:00, 12:00, 18:00, so the expense sits between the two
        // refuels.
        assertEquals(Arrays.asList("Tanken A", "Waschanlage", "Tanken B"), shown(list));
        // Subtitle total of all three entries: 66.36 + 76.50 (45 × 1.7) + 12.50 = 155.36, followed
        // by the currency sign.
        assertEquals("155.36$", ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getSubtitle().toString());
        // The details line of the second refuel ends with its average and the Ø sign.
        assertTrue(text(row(list, "Tanken B"), R.id.details).endsWith("7.5Ø"));
        assertEquals("Waesche", text(row(list, "Waschanlage"), R.id.category));

        FuelExpense a = storedRefuel("Tanken A");
        // 10,000 km typed in the form is stored as 10,000,000, a factor of 1000.
        assertEquals(Integer.valueOf(10_000_000), a.getMileage());
        assertEquals(66.36f, a.getCost(), 0.001f);
        assertEquals(Integer.valueOf(1), a.getFuelType());
        assertTrue(a.getCompleteRefuel());
        assertEquals(fuel.golf, a.getCarId());
        // The first full tank has no earlier full tank to measure from, so no average is stored
        // for it.
        assertNull(a.getAvgConsumption());
        assertEquals(7.5f, storedRefuel("Tanken B").getAvgConsumption(), 0.001f);
        // getNew is expected to return the wash expense just saved, the only item entry this test
        // creates.
        Expense washing = (Expense) session().getItemDao().getNew();
        assertEquals(wash.getPrimeKey(), washing.getCategoryId());
        assertEquals(12.5f, washing.getCost(), 0.001f);
    }

    @Test
    public void theFilterSortsAndNarrowsToOneCarATapEditsARefuelADeletedExpenseGoesToTheRecycleBin() {
        ListItem wash = category("Waesche");
        // Seeded directly. refuel takes car, time, odometer in stored units, litres, price per
        // litre, full-tank flag and note. expense takes car, time, category, total and note.
        refuel(fuel.golf, today(8), 10_000_000, 40f, 1.659f, true, "Tanken A");
        refuel(fuel.polo, today(9), 5_000_000, 30f, 1.6f, true, "Tanken Polo");
        Expense washing = expense(fuel.golf, today(12), wash, 12.5f, "Waschanlage");
        ActivityController<MainActivity> screen = refuelTab();
        MainActivity main = screen.get();
        // Default order is ascending by time across both cars: 08:00, 09:00, 12:00.
        assertEquals(Arrays.asList("Tanken A", "Tanken Polo", "Waschanlage"), shown(page(main)));

        View filter = main.findViewById(R.id.filter_fragment);
        ((Spinner) filter.findViewById(R.id.sp_sort)).setSelection(1);
        // Sort position 1 reverses the order and stays in force for the rest of the test, which is
        // why the list after the delete reads newest first.
        idle();
        assertEquals(Arrays.asList("Waschanlage", "Tanken Polo", "Tanken A"), shown(page(main)));
        Spinner cars = filter.findViewById(R.id.sp_car);
        // Finds the other car's spinner position by primary key; the loop runs to the end, so if a
        // key appeared twice, the last position would win.
        for (int i = 0; i < cars.getAdapter().getCount(); i++) {
            if (fuel.polo.equals(((Car2) cars.getAdapter().getItem(i)).getPrimeKey())) {
                cars.setSelection(i);
            }
        }
        idle();
        assertEquals(Arrays.asList("Tanken Polo"), shown(page(main)));
        // Only that car's refuel is counted: 30 l × 1.6 = 48.00; the first car's refuel and the
        // expense drop out.
        assertEquals("48.00$", ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getSubtitle().toString());
        // Position 0 widens the list again so the first car's refuel row is there to tap.
        cars.setSelection(0);
        idle();

        // Tapping a row opens the detail screen for that stored entry, again built by hand from
        // the fired intent.
        row(page(main), "Tanken A").performClick();
        RefuelDetailActivity edit = Robolectric.buildActivity(RefuelDetailActivity.class, next(main, RefuelDetailActivity.class)).setup().get();
        idle();
        // The stored 10,000,000 is shown as 10000.0, the stored value divided by 1000.
        assertEquals("10000.0", text(edit.findViewById(R.id.generalTab), R.id.mileageField));
        assertEquals("40.00", text(edit.findViewById(R.id.generalTab), R.id.litersField));
        set(edit, R.id.litersField, 42f);
        set(edit, R.id.totalCostField, null);
        // With litres now 42 and the total cleared, calculate derives 42 × 1.659 = 69.678, checked
        // as 69.68 within 0.01. The stored mileage is unchanged by the edit.
        edit.findViewById(R.id.calculateButton).performClick();
        save(edit);
        assertTrue(edit.isFinishing());
        FuelExpense a = storedRefuel("Tanken A");
        assertEquals(42f, a.getLiter(), 0.001f);
        assertEquals(69.68f, a.getCost(), 0.01f);
        assertEquals(Integer.valueOf(10_000_000), a.getMileage());

        main = back(screen);
        // After the detail screen the filter pane still narrows the list.
        for (int i = 0; i < cars.getAdapter().getCount(); i++) {
            if (fuel.polo.equals(((Car2) cars.getAdapter().getItem(i)).getPrimeKey())) {
                cars.setSelection(i);
            }
        }
        idle();
        assertEquals(Arrays.asList("Tanken Polo"), shown(page(main)));
        cars.setSelection(0);
        idle();

        // The category picker: with more categories than fit, a box ticked and then scrolled out of
        // view still counts.
        for (int i = 1; i <= 30; i++)
            category("Zubehoer " + i);
        // Touching the category field opens the picker as a child of the filter fragment, found
        // under the tag "tag".
        touch(filter.findViewById(R.id.et_Category));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentById(R.id.filter_fragment)
                .getChildFragmentManager().findFragmentByTag("tag");
        // The select-all box starts unticked although every row is ticked: two taps untick all.
        picker.getView().findViewById(R.id.selectAllCheck).performClick();
        picker.getView().findViewById(R.id.selectAllCheck).performClick();
        idle();
        ListView categories = picker.getView().findViewById(R.id.categoryList);
        int washRow = ((CategoryAdapter) categories.getAdapter()).positionOf(wash);
        // getChildAt counts views on screen, not adapter positions; the two match here because the
        // list has not been scrolled yet.
        categories.getChildAt(washRow).findViewById(R.id.check_box).performClick();
        // Scrolling to the last row pushes the ticked row off screen, as the next check confirms,
        // and OK must still pick it up.
        categories.setSelection(categories.getCount() - 1);
        idle();
        assertTrue(categories.getFirstVisiblePosition() > washRow);
        picker.getView().findViewById(R.id.okButton).performClick();
        idle();
        // After OK, the field names only the one ticked category.
        assertEquals("Waesche", ((TextView) filter.findViewById(R.id.et_Category)).getText().toString());
        filter.findViewById(R.id.ibtRemoveKnownTarget).performClick();
        idle();

        // A long press opens the row's context menu, option picks delete, and yes confirms the
        // dialog that the current page shows in its own child fragment manager.
        row(page(main), "Waschanlage").performLongClick();
        option(main, R.string.contextmenu_delete);
        yes(pager(main).getCurrentPage().getChildFragmentManager(), "YesNoDialogFragment");
        // Newest first because the reverse sort chosen earlier still applies; both refuels remain.
        assertEquals(Arrays.asList("Tanken Polo", "Tanken A"), shown(page(main)));
        // The deleted expense is kept and reported by findDeleted instead of being removed, and it
        // is the wash expense.
        assertEquals(1, session().getItemDao().findDeleted().size());
        assertEquals(washing.getPrimeKey(), ((Expense) session().getItemDao().findDeleted().get(0)).getPrimeKey());
    }

    @Test
    public void consumptionAddsPartialRefuelsAndIsSkippedForARefuelWithoutVolume() {
        refuel(fuel.golf, today(6), 10_000_000, 40f, 1.6f, true, "Voll");
        // A partial refuel between two full ones: its 20 l counts toward the next full tank's
        // average.
        refuel(fuel.golf, today(7), 10_300_000, 20f, 1.6f, false, "Halb");
        ActivityController<MainActivity> screen = refuelTab();

        RefuelDetailActivity full = addFrom(screen.get());
        // Full again at 10,600 km, 600 km past the last full tank, so (25 + 20) / 600 × 100 =
        // 7.50.
        fillRefuel(full, 8, 10_600f, 25f, 1.6f, "Wieder voll");
        save(full);
        // (25 l + 20 l of the partial refuel) over 600 km.
        assertTrue(yes(full, "CalcualteAVG_Consumption").contains("7.50"));
        assertEquals(7.5f, storedRefuel("Wieder voll").getAvgConsumption(), 0.001f);

        // No volume: the refuel is stored as entered, and no average is offered or stored.
        RefuelDetailActivity noVolume = addFrom(back(screen));
        // Litres and price left empty, so calculate has nothing to derive and the total is typed
        // directly afterwards.
        fillRefuel(noVolume, 9, 11_000f, null, null, "Ohne Liter");
        set(noVolume, R.id.totalCostField, 50f);
        save(noVolume);
        assertTrue(noVolume.isFinishing());
        // Checked through the fragment manager because with no dialog shown, yes has nothing to
        // answer.
        assertFalse(noVolume.getSupportFragmentManager().findFragmentByTag("CalcualteAVG_Consumption") instanceof ConfirmCheckDialogFragment);
        FuelExpense stored = storedRefuel("Ohne Liter");
        assertNull(stored.getLiter());
        assertNull(stored.getAvgConsumption());
        assertEquals(50f, stored.getCost(), 0.001f);
        assertEquals(Integer.valueOf(11_000_000), stored.getMileage());
        // Four entries: the two seeded refuels and the two added here.
        assertEquals(4, shown(page(back(screen))).size());
    }

    @Test
    public void aRefuelAndAnExpenseAtMidnightBelongToTheirOwnDayOnly() {
        // today(0) puts both entries at 00:00 today, the boundary between two days.
        refuel(fuel.golf, today(0), 10_000_000, 40f, 1.6f, true, "Mitternacht");
        expense(fuel.golf, today(0), category("Parken"), 2f, "Parken");
        org.joda.time.LocalDate day = today(0).toLocalDate(), before = day.minusDays(1);
        // findBetween with the same day as both bounds covers that day; an entry at midnight falls
        // into today and not into the day before.
        assertEquals(1, session().getTimeDao().findBetween(day, day).size());
        assertTrue(session().getTimeDao().findBetween(before, before).isEmpty());
        assertEquals(1, session().getItemDao().findBetween(day, day).size());
        assertTrue(session().getItemDao().findBetween(before, before).isEmpty());
    }
}
