/*
 * Robolectric tests of TripDetailsActivity, which is opened by an intent carrying the trip's key
 * as "TRIP_ID", either from the logbook tab's list or built directly. The helper open builds and
 * sets up the screen and then idles. tab clicks a tab header and returns whatever fragment fills
 * fragment_detail. form reads the details fragment, and save taps the form's floating button. The
 * tests edit form fields, save, and then check the dialogs shown and the records stored through
 * the session. The form shows mileage in km, while storage is in metres, so 10_031f in a field
 * corresponds to 10_031_000 stored.
 */
package app.logbook;

import static app.logbook.Logbook.active;
import static app.logbook.Logbook.dialog;
import static app.logbook.Logbook.idle;
import static app.logbook.Logbook.message;
import static app.logbook.Logbook.month;
import static app.logbook.Logbook.next;
import static app.logbook.Logbook.notes;
import static app.logbook.Logbook.option;
import static app.Screens.row;
import static app.logbook.Logbook.session;
import static app.logbook.Logbook.shown;
import static app.logbook.Logbook.yes;
import static app.logbook.LogbookTabTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravavik.commons.controls.DateEditText;
import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.RecycleBinActivity;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.fragments.SpeedFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.map.RouteMapFragment;
import app.map.TripDetailFragment;
import app.pause.PauseListFragment;
import car.Car2;
import car.CarSummary;

/** TripDetailsActivity: one trip's form and tabs, saving an edit, the checks, history and the recycle bin. */
@RunWith(RobolectricTestRunner.class)
public class TripDetailsTest {

    /**
     * Created anew for each test method, so every test starts with its own Golf, Polo and driver.
     */
    private final Logbook book = new Logbook();

    private ITimeRecord tripA() {
        // A is an entered trip, created three days ago, so saving an edit of it keeps a history
        // and asks for a change note.
        return book.trip(book.golf, month().plusHours(8), 40, 10_000_000, 10_031_000, "Kunde A", "Hauptstr. 1, Berlin", "Ringweg 7, Potsdam", false);
    }

    private static TripDetailsActivity open(Intent intent) {
        TripDetailsActivity details = Robolectric.buildActivity(TripDetailsActivity.class, intent).setup().get();
        idle();
        return details;
    }

    private static TripDetailsActivity open(ITimeRecord trip) {
        // This is the same extra the list tap puts, so a screen opened here matches one opened
        // from the logbook tab.
        return open(new Intent(Logbook.app(), TripDetailsActivity.class).putExtra("TRIP_ID", trip.getPrimeKey()));
    }

    private static Fragment tab(TripDetailsActivity details, int tab) {
        details.findViewById(tab).performClick();
        idle();
        // The returned fragment is whatever the clicked tab placed in fragment_detail.
        return details.getSupportFragmentManager().findFragmentById(R.id.fragment_detail);
    }

    /** The details form, the tab the screen opens with. */
    private static View form(TripDetailsActivity details) {
        // The cast fails while another tab is shown, so tests return to llDetails before they use
        // the form again.
        return ((TripDetailFragment) details.getSupportFragmentManager().findFragmentById(R.id.fragment_detail)).getView();
    }

    private static void save(TripDetailsActivity details) {
        form(details).findViewById(R.id.myFab).performClick();
        idle();
    }

    @Test
    public void tripOpensFromTheListShowsItsTabsAndAnEditWithANoteShowsInTheList() {
        ITimeRecord a = tripA();
        for (int i = 0; i < 20; i++) {
            TimeWay way = new TimeWay(52.52 - i * 0.01, 13.40 - i * 0.01, 10f + i, 35.0, 1772438400000L + i * 60000L);
            way.setTimeRecordId(a.getPrimeKey());
            session().getTimeWayRepository().saveTimeWay(way);
        }
        TripPause pause = new TripPause();
        pause.setStart(month().plusHours(8).plusMinutes(10));
        pause.setEnd(month().plusHours(8).plusMinutes(20));
        pause.setTimeRecordId(a.getPrimeKey());
        // This pause lies within A's 08:00–08:40 and gives the pauses tab an entry.
        session().getPauseRepository().savePause(pause);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = LogbookTabTest.logbookTab(mainScreen);

        row(page(main), "Kunde A").performClick();
        TripDetailsActivity details = open(next(main));
        View form = form(details);
        assertEquals("Hauptstr. 1, Berlin", ((TextView) form.findViewById(R.id.etStartAdress)).getText().toString());
        // The stored 10,031,000 m is shown as 10,031 because the Logbook constructor set the unit
        // to km.
        assertEquals(10_031f, ((FloatEditText) form.findViewById(R.id.et_stopKm)).getFloat(), 0.01f);
        assertTrue(tab(details, R.id.llMap) instanceof RouteMapFragment);
        assertTrue(tab(details, R.id.llSpeed) instanceof SpeedFragment);
        assertTrue(tab(details, R.id.llPauses) instanceof PauseListFragment);
        // The history and graph tabs show a message fragment whose text is passed in its
        // arguments. A has no earlier version, and the graph needs the OBD-II plugin.
        assertEquals(details.getString(R.string.no_history), tab(details, R.id.llHistory).getArguments().getString("message"));
        assertEquals(details.getString(R.string.please_buy_obdii_plugin), tab(details, R.id.llGraph).getArguments().getString("message"));
        // This returns to the details tab so that form() finds TripDetailFragment again.
        assertTrue(tab(details, R.id.llDetails) instanceof TripDetailFragment);

        ((TextView) form(details).findViewById(R.id.m_etDescription)).setText("Kunde A, Rechnung 7");
        save(details);
        // Saving an edit of an entered trip asks for a change note before the screen finishes.
        View note = dialog(details, "ChangeNoteDialogFragment").getView();
        ((TextView) note.findViewById(R.id.m_etNote)).setText("Tippfehler");
        note.findViewById(R.id.m_btOk).performClick();
        idle();
        assertTrue(details.isFinishing());

        // The pause and resume make the tab's page reload, so it shows the saved version.
        mainScreen.pause().resume();
        idle();
        assertEquals(Arrays.asList("Kunde A, Rechnung 7"), shown(page(main)));
        ITimeRecord edited = active("Kunde A, Rechnung 7");
        assertEquals("Tippfehler", edited.getChangeDescription());
        assertEquals(RecordType.Bussiness, edited.getRecordType());
        // The edited trip keeps A's reference id, and only the new version is listed as active.
        assertEquals(a.getReferenceId(), edited.getReferenceId());
    }

    @Test
    public void newTripFromTheTabsButtonStartsFromTheLastTripAndIsSaved() {
        tripA();
        MainActivity main = LogbookTabTest.logbookTab();
        main.findViewById(R.id.myFab).performClick();
        TripDetailsActivity details = open(next(main));
        View form = form(details);
        // The new trip's start mileage, 10,031 km, is taken from the stop of the last stored trip.
        assertEquals(10_031f, ((FloatEditText) form.findViewById(R.id.et_startKm)).getFloat(), 0.01f);
        assertEquals("Golf", ((Car2) ((Spinner) form.findViewById(R.id.sp_car)).getSelectedItem()).getBrand());
        assertEquals("Anna", ((CarSummary) ((Spinner) form.findViewById(R.id.sp_user)).getSelectedItem()).getName());

        ((FloatEditText) form.findViewById(R.id.et_stopKm)).setFloat(10_043f);
        ((FloatEditText) form.findViewById(R.id.etDistance)).setFloat(12f);
        ((TextView) form.findViewById(R.id.m_etDescription)).setText("Baumarkt");
        save(details);
        assertTrue(details.isFinishing());
        ITimeRecord saved = active("Baumarkt");
        assertEquals(book.golf, saved.getCarId());
        assertEquals(Integer.valueOf(10_031_000), saved.getKmStart());
        // The 12 km typed in the form is stored as 12,000 m, and the start of 10,031 km as
        // 10,031,000 m.
        assertEquals(Integer.valueOf(12_000), saved.getDistance());
        assertTrue(saved.getManuallyCreated());
    }

    @Test
    public void firstTripOfTheOnlyCarIsSavedWithThatCar() {
        // With the Polo deleted, the Golf is the only car, and the form hides its car spinner.
        session().getSettings().delete(session().getSettings().loadById(book.polo));
        MainActivity main = LogbookTabTest.logbookTab();
        main.findViewById(R.id.myFab).performClick();
        TripDetailsActivity details = open(next(main));
        View form = form(details);
        assertEquals(View.GONE, form.findViewById(R.id.sp_car).getVisibility());
        ((FloatEditText) form.findViewById(R.id.et_startKm)).setFloat(100f);
        ((FloatEditText) form.findViewById(R.id.et_stopKm)).setFloat(112f);
        ((FloatEditText) form.findViewById(R.id.etDistance)).setFloat(12f);
        ((TextView) form.findViewById(R.id.m_etDescription)).setText("Erste Fahrt");
        save(details);
        assertTrue(details.isFinishing());
        assertEquals(book.golf, active("Erste Fahrt").getCarId());
    }

    @Test
    public void editsThatEndBeforeTheStartOrStopBelowTheStartOrMissTheDistanceAreRefused() {
        ITimeRecord a = tripA();
        TripDetailsActivity details = open(a);

        DateEditText end = form(details).findViewById(R.id.m_etEndDate);
        // An end one day before the start is refused with the arrival-before-departure message.
        end.setDate(end.getDate().minusDays(1));
        save(details);
        assertEquals(details.getString(R.string.arrival_time_before_departure), message(details));
        // The end is restored so that the next save reaches the mileage checks.
        end.setDate(end.getDate().plusDays(1));

        FloatEditText stop = form(details).findViewById(R.id.et_stopKm);
        // A stop of 9,999 km is below A's 10,000 km start.
        stop.setFloat(9_999f);
        ((FloatEditText) form(details).findViewById(R.id.etDistance)).setFloat(1f);
        save(details);
        assertEquals(details.getString(R.string.arrival_mileage_larger), message(details));

        // The stop and start now differ by 10,040 − 10,000 = 40 km, which does not match the 31 km
        // distance.
        stop.setFloat(10_040f);
        ((FloatEditText) form(details).findViewById(R.id.etDistance)).setFloat(31f);
        save(details);
        // The refusal message names both figures, the 40 km from the mileage and the 31 km
        // entered.
        assertTrue(message(details), message(details).contains("40") && message(details).contains("31"));

        // All three saves were refused, so the screen is still open and A is stored unchanged.
        assertFalse(details.isFinishing());
        ITimeRecord stored = active("Kunde A");
        assertEquals(a.getPrimeKey(), stored.getPrimeKey());
        assertEquals(month().plusHours(8).plusMinutes(40), stored.getEnd());
        assertEquals(Integer.valueOf(10_031_000), stored.getKmStop());
    }

    @Test
    public void aStopMileageEditIntoTheNextKilometreShiftsTheLaterTripsUpToOneWithoutMileage() {
        // These are four recorded trips. Hinweg stops at 10,031,900 m, where Zwischenstopp starts;
        // Ohne Stand has no mileage; Rueckweg starts at 10,050,000 m.
        ITimeRecord first = book.trip(book.golf, month().plusHours(8), 30, 10_000_000, 10_031_900, "Hinweg", null, null, true);
        book.trip(book.golf, month().plusHours(9), 30, 10_031_900, 10_040_900, "Zwischenstopp", null, null, true);
        book.trip(book.golf, month().plusHours(10), 30, null, null, "Ohne Stand", null, null, true);
        book.trip(book.golf, month().plusHours(11), 30, 10_050_000, 10_060_000, "Rueckweg", null, null, true);
        TripDetailsActivity details = open(first);
        ((FloatEditText) form(details).findViewById(R.id.et_stopKm)).setFloat(10_032f);
        ((FloatEditText) form(details).findViewById(R.id.etDistance)).setFloat(32f);
        save(details);

        assertEquals(details.getString(R.string.change_following_entries_message), yes(details));
        assertEquals(details.getString(R.string.to_less_information_to_adjust_all_following_trips), message(details));
        // After confirmation, Zwischenstopp moves by the same 100 m, from 10,031,900–10,040,900 to
        // 10,032,000–10,041,000.
        assertEquals(Integer.valueOf(10_032_000), active("Zwischenstopp").getKmStart());
        assertEquals(Integer.valueOf(10_041_000), active("Zwischenstopp").getKmStop());
        // The shift stops at the trip without mileage, which is why the second message appears and
        // Rueckweg keeps its start.
        assertEquals(Integer.valueOf(10_050_000), active("Rueckweg").getKmStart());
    }

    @Test
    public void historyListsTheEarlierVersionAndRestoresIt() {
        ITimeRecord a = tripA();
        a.setDescription("Kunde A, neu");
        a.setChangeDescription("Umbenannt");
        // Saving A with a new description and a change note makes the earlier "Kunde A" the
        // history entry of the edited trip.
        ITimeRecord edited = session().getTimeRecordDao().saveRecord((TimeRecord) a);
        TripDetailsActivity details = open(edited);

        ListView history = tab(details, R.id.llHistory).getView().findViewById(R.id.lvData);
        assertEquals(Arrays.asList("Kunde A"), shown(history));
        row(history, "Kunde A").performLongClick();
        // Restoring needs a long press, then the menu's Restore row, then confirmation with yes.
        option(details, R.string.Restore);
        yes(details);

        assertEquals(Arrays.asList("Kunde A"), notes());
        // The open screen's record and its form both switch to the restored version.
        assertEquals("Kunde A", details.getTimeRecord().getDescription());
        assertEquals("Kunde A", ((TextView) form(details).findViewById(R.id.m_etDescription)).getText().toString());
    }

    @Test
    public void deletedTripIsListedInTheRecycleBinAndRestored() {
        tripA();
        TripDetailsActivity details = open(active("Kunde A"));
        // The delete action asks for confirmation, and confirming it closes the screen.
        shadowOf(details).clickMenuItem(R.id.action_delete);
        yes(details);
        assertTrue(details.isFinishing());
        assertTrue(notes().isEmpty());

        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        idle();
        ListView trips = bin.findViewById(R.id.lvData);
        assertEquals(1, trips.getAdapter().getCount());
        row(trips, "Kunde A").performLongClick();
        // Restoring from the recycle bin needs no confirmation; the trip's description is listed
        // again right after the menu tap.
        option(bin, R.string.Restore);

        assertEquals(Arrays.asList("Kunde A"), notes());
        assertTrue(session().getTimeRecordDao().findAllActive().isEmpty());
    }
}
