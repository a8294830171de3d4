/*
 * Robolectric tests that drive MainActivity's logbook tab against records stored through Logbook,
 * which gives each test two cars and one driver. Each test stores its trips first, opens the tab
 * through the bottom navigation, then works the list, the filter pane, the menu items and their
 * dialogs. It checks both what the lists show and what the session's data access layer holds
 * afterwards. Mileage is stored in metres, so 10_031_000 is the 10,031 km the screens show in the
 * km unit. The static helpers logbookTab and page are also used by TripDetailsTest.
 */
package app.logbook;

import static app.logbook.Logbook.active;
import static app.logbook.Logbook.dialog;
import static app.logbook.Logbook.idle;
import static app.logbook.Logbook.last;
import static app.logbook.Logbook.message;
import static app.logbook.Logbook.month;
import static app.logbook.Logbook.next;
import static app.logbook.Logbook.notes;
import static app.logbook.Logbook.option;
import static app.Screens.row;
import static app.logbook.Logbook.session;
import static app.logbook.Logbook.shown;
import static app.logbook.Logbook.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.VerfifyActivity;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.logbook.ui.TimeListDialog;
import app.logbook.ui2.LogbookPagerFragment;
import app.route.AppPreferences;
import app.tracking.TripWarnings;
import car.Car2;

/** MainActivity's logbook tab: the month's trips, the filter pane and the logbook menu actions. */
@RunWith(RobolectricTestRunner.class)
public class LogbookTabTest {

    /**
     * JUnit makes a new instance for each test method, so the constructor inserts fresh cars and a
     * driver before every test.
     */
    private final Logbook book = new Logbook();

    /** Golf: A then C with 39 km not logged between them; Polo: B. All this month, entered days ago. */
    private void threeTrips() {
        // A ends at 10,031,000 m and C, the Golf's next trip, starts at 10,070,000 m, leaving
        // 39,000 m unlogged; the gap and fill tests depend on this. A's destination, "Ringweg 7,
        // Potsdam", is how the Potsdam search finds it.
        book.trip(book.golf, month().plusHours(8), 40, 10_000_000, 10_031_000, "Kunde A", "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", false);
        // This trip is on the other car, so it lies outside the Golf's mileage sequence and gives
        // the car filter something to narrow to.
        book.trip(book.polo, month().plusHours(10), 60, 5_000_000, 5_020_000, "Kunde B", "Marktplatz 3, Ulm", "Talstr. 9, Ulm", false);
        // C starts the next day at 08:00, after A's 08:40 end. It starts in Potsdam, so the
        // address search matches it by its start as well.
        book.trip(book.golf, month().plusDays(1).plusHours(8), 60, 10_070_000, 10_080_000, "Kunde C", "Ringweg 7, Potsdam", "Hafenweg 1, Kiel", false);
    }

    /**
     * setup() runs the activity through create, start and resume before the tab is switched.
     */
    static MainActivity logbookTab() {
        return logbookTab(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Taking the controller lets a test pause and resume the same screen later. idle() lets the
     * tab's page finish its background load before the list is read.
     */
    static MainActivity logbookTab(ActivityController<MainActivity> screen) {
        MainActivity main = screen.get();
        ((BottomNavigationView) main.findViewById(R.id.bnBottmNavigation)).setSelectedItemId(R.id.action_logbook);
        idle();
        return main;
    }

    /**
     * The pager's current page is the one the tab opens on, which shows the current month.
     */
    static ListView page(MainActivity main) {
        LogbookPagerFragment pager = (LogbookPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return pager.getCurrentFragment().getView().findViewById(R.id.lvData);
    }

    /**
     * Finds the index of the car by primary key, so a wrong key fails here instead of leaving
     * another car selected.
     */
    private static int position(Spinner spinner, Long carId) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (carId.equals(((Car2) spinner.getAdapter().getItem(i)).getPrimeKey())) {
                return i;
            }
        }
        throw new AssertionError("no car " + carId);
    }

    @Test
    public void tabListsTheMonthsTripsTheFilterNarrowsToOneCarAndATapOpensTheTrip() {
        threeTrips();
        // Two days before the first of the month, this trip falls in the previous month, so it
        // must not appear on the page.
        book.trip(book.golf, month().minusDays(2).plusHours(8), 30, 9_990_000, 10_000_000, "Vormonat", null, null, false);

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = logbookTab(screen);
        // Newest end first: C on the second day, then B at 10:00, then A at 08:00; Vormonat is
        // left out.
        assertEquals(Arrays.asList("Kunde C", "Kunde B", "Kunde A"), shown(page(main)));
        // The filter pane still narrows the list after the screen has paused once.
        screen.pause().resume();
        // The idle lets the work posted by the resume run before the filter is used.
        idle();

        Spinner cars = main.findViewById(R.id.filter_fragment).findViewById(R.id.sp_car);
        // Selecting the Polo narrows the page to B alone; the following idle lets the reload
        // finish.
        cars.setSelection(position(cars, book.polo));
        idle();
        assertEquals(Arrays.asList("Kunde B"), shown(page(main)));

        row(page(main), "Kunde B").performClick();
        Intent details = next(main);
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The -1 default makes a missing extra fail the comparison with the trip's key.
        assertEquals(active("Kunde B").getPrimeKey().longValue(), details.getLongExtra("TRIP_ID", -1));
    }

    @Test
    public void searchFindsTripsByAddressOrNoteAndShowsWhenNothingMatches() {
        threeTrips();
        MainActivity main = logbookTab();

        // An empty note with "Potsdam" in the address field matches C by its start and A by its
        // destination, newest first.
        assertEquals(Arrays.asList("Kunde C", "Kunde A"), search(main, "", "Potsdam"));
        assertEquals(Arrays.asList("Kunde C"), search(main, "Kunde C", ""));
        // No trip mentions Hamburg, so the result list is empty and the dialog's tvManual view is
        // shown instead.
        assertTrue(search(main, "", "Hamburg").isEmpty());
        assertEquals(View.VISIBLE, last(main, TimeListDialog.class).getView().findViewById(R.id.tvManual).getVisibility());
    }

    /**
     * Each call opens the search dialog anew from the menu and shows a fresh TimeListDialog.
     * last() picks the newest result dialog, because earlier ones may still be held by the
     * fragment manager.
     */
    private static java.util.List<String> search(MainActivity main, String note, String address) {
        shadowOf(main).clickMenuItem(R.id.action_search);
        View form = dialog(main, "SearchDialogFragment").getView();
        ((TextView) form.findViewById(R.id.m_etDescription)).setText(note);
        ((TextView) form.findViewById(R.id.etStartAdress)).setText(address);
        form.findViewById(R.id.m_btOk).performClick();
        return shown(last(main, TimeListDialog.class).getView().findViewById(R.id.lvData));
    }

    @Test
    public void twoAdjacentRecordedTripsMergeIntoOneWithThePauseBetweenThem() {
        book.trip(book.golf, month().plusHours(8), 40, 10_000_000, 10_031_000, "Kunde A", null, null, false);
        // The two recorded trips run 08:00–08:30 and 08:45–09:15 on the third day. They are
        // contiguous in mileage, 10,112,000 m being both Hinweg's stop and Rueckweg's start.
        book.trip(book.golf, month().plusDays(2).plusHours(8), 30, 10_100_000, 10_112_000, "Hinweg", "Hauptstr. 1, Berlin", "Rastplatz Nord", true);
        ITimeRecord back = book.trip(book.golf, month().plusDays(2).plusHours(8).plusMinutes(45), 30, 10_112_000, 10_125_000, "Rueckweg", "Rastplatz Nord", "Ringweg 7, Potsdam", true);
        TimeImage photo = new TimeImage();
        photo.setTimeRecordId(back.getPrimeKey());
        photo.setImageType(TimeImage.ImageType.Trip);
        // The photo is keyed by Rueckweg's prime key; the merge test later expects it on the
        // merged trip.
        session().saveImage(photo);
        TripPause rest = new TripPause();
        rest.setStart(back.getStart().plusMinutes(10));
        rest.setEnd(back.getStart().plusMinutes(15));
        // The pause, 08:55–09:00, is keyed by the reference id, unlike the photo.
        rest.setTimeRecordId(back.getReferenceId());
        session().getPauseRepository().savePause(rest);
        MainActivity main = logbookTab();

        row(page(main), "Hinweg").performLongClick();
        option(main, R.string.ctx_merge);
        View merge = dialog(main, "Merge").getView();
        ListView candidates = merge.findViewById(R.id.lvData);
        // Only the two recorded trips are offered as candidates; the entered trip A is not among
        // them.
        assertEquals(Arrays.asList("Hinweg", "Rueckweg"), shown(candidates));

        // The trip alone cannot be merged.
        merge.findViewById(R.id.btMerge).performClick();
        // With only the long-pressed trip selected, the question asks to select items and nothing
        // is merged, so all three trips remain.
        assertEquals(main.getString(R.string.select_items_to_merge), yes(main));
        assertEquals(3, notes().size());

        row(candidates, "Rueckweg").findViewById(R.id.cbCheck).performClick();
        merge.findViewById(R.id.btMerge).performClick();
        assertEquals(main.getString(R.string.really_merge), yes(main));

        // The two recorded trips are replaced by one, leaving A and the merged trip.
        assertEquals(2, notes().size());
        assertFalse(notes().contains("Hinweg"));
        assertFalse(notes().contains("Rueckweg"));
        // The newest end comes first, and the merged trip ends on the third day, after A, so it is
        // at index 0.
        ITimeRecord merged = (ITimeRecord) session().getTimeRecordDao().findBetweenDates(null, null, null).get(0);
        assertEquals(month().plusDays(2).plusHours(8), merged.getStart());
        // The end is Rueckweg's: 08:45 plus 30 minutes gives 09:15.
        assertEquals(month().plusDays(2).plusHours(9).plusMinutes(15), merged.getEnd());
        assertEquals(Integer.valueOf(10_100_000), merged.getKmStart());
        assertEquals(Integer.valueOf(10_125_000), merged.getKmStop());
        // 25,000 m equals 10,125,000 − 10,100,000, and also Hinweg's 12,000 plus Rueckweg's
        // 13,000.
        assertEquals(Integer.valueOf(25_000), merged.getDistance());
        // The start address comes from the first trip and the destination from the second.
        assertEquals("Hauptstr. 1, Berlin", merged.getStartAdress());
        assertEquals("Ringweg 7, Potsdam", merged.getDestinationAdress());
        // the gap between the two trips and the pause recorded on the way back
        assertEquals(2, session().getPauseRepository().findPauses(merged).size());
        // The photo attached to Rueckweg now belongs to the merged trip.
        assertEquals(merged.getPrimeKey(), ((TimeImage) session().findAllImages().get(0)).getTimeRecordId());
        assertEquals(2, shown(page(main)).size());
    }

    @Test
    public void gapsBetweenTripsOfACarAreListedAndFilled() {
        threeTrips();
        MainActivity main = logbookTab();

        shadowOf(main).clickMenuItem(R.id.action_gabs);
        View gabs = dialog(main, "GabDialogFragment").getView();
        ListView open = gabs.findViewById(R.id.lvGabsForCar);
        // The Golf is the car selected when the dialog opens, and it has the single A–C gap.
        assertEquals(1, open.getAdapter().getCount());
        ITimeRecord gap = (ITimeRecord) open.getAdapter().getItem(0);
        assertEquals(Integer.valueOf(10_031_000), gap.getKmStart());
        assertEquals(Integer.valueOf(10_070_000), gap.getKmStop());
        assertEquals(Integer.valueOf(39_000), gap.getDistance());
        // The gap starts one minute after A's 08:40 end and ends one minute before C's 08:00 start
        // the next day.
        assertEquals(month().plusHours(8).plusMinutes(41), gap.getStart());
        assertEquals(month().plusDays(1).plusHours(7).plusMinutes(59), gap.getEnd());

        // The Polo has a single trip: no gap.
        Spinner cars = gabs.findViewById(R.id.sp_car);
        cars.setSelection(position(cars, book.polo));
        idle();
        assertEquals(View.VISIBLE, gabs.findViewById(R.id.tvManual).getVisibility());
        cars.setSelection(position(cars, book.golf));
        idle();

        gabs.findViewById(R.id.m_btFillGabs).performClick();
        idle();
        // The test expects the newly filled gap first in the sorted list, carrying the 39,000 m
        // and the driver.
        ITimeRecord filled = (ITimeRecord) session().getTimeRecordDao().findAllSorted().get(0);
        assertEquals(Integer.valueOf(39_000), filled.getDistance());
        assertEquals(book.anna, filled.getUserId());
        assertEquals(1, ((ListView) gabs.findViewById(R.id.lvFilledGabs)).getAdapter().getCount());
        assertEquals(View.VISIBLE, gabs.findViewById(R.id.tvManual).getVisibility());
        // The filled gap becomes an ordinary trip of this month, so the page now shows four trips.
        assertEquals(4, shown(page(main)).size());

        // Delete in the filled gap's menu takes it out of the filled list.
        ListView filledGaps = gabs.findViewById(R.id.lvFilledGabs);
        // Clicking a row view made by the adapter opens that row's options menu, which option()
        // then reads.
        filledGaps.getAdapter().getView(0, null, filledGaps).performClick();
        option(main, R.string.contextmenu_delete);
        yes(main);
        assertEquals(0, ((ListView) gabs.findViewById(R.id.lvFilledGabs)).getAdapter().getCount());
    }

    @Test
    public void clipboardListsTheTripsRecordedInTheLastDay() {
        // threeTrips stores entered trips created three days ago, so none of them counts as
        // recorded in the last day.
        threeTrips();
        book.trip(book.golf, month().plusDays(2).plusHours(8), 30, 10_100_000, 10_112_000, "Aufgezeichnet", null, null, true);
        MainActivity main = logbookTab();

        // The reminder is stored as the string "3" before the dialog opens, and read back below as
        // the int 3.
        AppPreferences.setClipboardReminder(main, "3");
        shadowOf(main).clickMenuItem(R.id.action_templates);
        View dialog = dialog(main, "ClipboardDialogFragment").getView();
        // Only the trip the tracker made just now is listed.
        assertEquals(Arrays.asList("Aufgezeichnet"), shown(dialog.findViewById(R.id.lvData)));
        // Close stores the reminder the dialog shows, the stored one.
        dialog.findViewById(R.id.btClose).performClick();
        idle();
        assertEquals(3, AppPreferences.getClipboardReminder(main));
    }

    @Test
    public void fixMissingDataWaitsForThePluginThenFillsFromTheNeighbours() {
        book.trip(book.golf, month().plusHours(8), 40, 10_000_000, 10_031_000, "Kunde A", null, null, false);
        // B has no stop mileage; trip() then also leaves its distance null, so B is the record
        // with missing data.
        book.trip(book.golf, month().plusHours(10), 60, 10_031_000, null, "Kunde B", null, null, false);
        book.trip(book.golf, month().plusDays(1).plusHours(8), 60, 10_070_000, 10_080_000, "Kunde C", null, null, false);
        MainActivity main = logbookTab();

        shadowOf(main).clickMenuItem(R.id.action_fix_missing_data);
        View fix = dialog(main, "FixMissingDataDialogFragment").getView();
        assertEquals(Arrays.asList("Kunde B"), shown(fix.findViewById(R.id.lvData)));

        fix.findViewById(R.id.btFillMissingData).performClick();
        // Without the plugin flag, filling is refused with a question and B keeps its null stop
        // mileage.
        assertEquals(main.getString(R.string.fix_missing_data_needs_plugin), yes(main));
        assertNull(active("Kunde B").getKmStop());

        // The purchase flag the billing client writes for the plugin.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("HAS_FIX_MISSING_DATA_PLUGIN", true).commit();
        fix.findViewById(R.id.btFillMissingData).performClick();
        idle();
        ITimeRecord b = active("Kunde B");
        // B's stop is taken from C, the Golf's next trip, which starts at 10,070,000 m. The
        // distance is then 10,070,000 − 10,031,000 = 39,000 m.
        assertEquals(Integer.valueOf(10_070_000), b.getKmStop());
        assertEquals(Integer.valueOf(39_000), b.getDistance());
        assertEquals(main.getString(R.string.fix_missing_data_filled), b.getChangeDescription());
        assertEquals(View.VISIBLE, fix.findViewById(R.id.tvManual).getVisibility());
    }

    @Test
    public void verifyListsTripsWhoseMileageDisagreesWithTheDistanceAndInfoShowsTheNotes() {
        threeTrips();
        ITimeRecord c = active("Kunde C");
        // C's mileage spans 10,000 m, so a stored distance of 10,500 m disagrees by 500 m; A and B
        // still agree with their mileage.
        c.setDistance(10_500);
        session().getTimeRecordDao().saveLocal(c);
        MainActivity main = logbookTab();

        shadowOf(main).clickMenuItem(R.id.action_logbook_info);
        assertEquals(main.getString(R.string.logbook_info), message(main));

        shadowOf(main).clickMenuItem(R.id.action_verify);
        Intent next = next(main);
        assertEquals(VerfifyActivity.class.getName(), next.getComponent().getClassName());
        // The verify screen is built from the intent the main screen started, so it gets whatever
        // extras the menu action put there.
        VerfifyActivity verify = Robolectric.buildActivity(VerfifyActivity.class, next).setup().get();
        idle();
        ListView found = verify.findViewById(R.id.lvResult);
        assertEquals(1, found.getAdapter().getCount());
        TripWarnings warning = (TripWarnings) found.getAdapter().getItem(0);
        assertEquals("Kunde C", warning.trip.getDescription());
        // The delta is mileage minus distance: 10,000 − 10,500 = -500 m.
        assertEquals(-500f, warning.mileageDelta, 0.01f);

        ((Spinner) verify.findViewById(R.id.sp_threshold)).setSelection(2);
        idle();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.tvManual).getVisibility());
    }
}
