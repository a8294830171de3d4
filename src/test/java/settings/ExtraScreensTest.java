/*
 * Drives the statistics, calendar, frequent-address and recycle-bin screens under Robolectric
 * against trips stored through Fixture, then reads back what each screen renders. Each test stores
 * cars and trips, builds the activity, and runs ShadowLooper.idleMainLooper so that posted work
 * finishes before any view is read. Two helpers turn the screens into comparable values: tableRows
 * flattens the statistics table into strings, and tapOption presses a labelled row of an
 * OptionsFragment that a long click has opened. The recycle-bin test also checks the trip DAO
 * after the screen acts.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static settings.Fixture.addCar;
import static settings.Fixture.addTrip;
import static settings.Fixture.app;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.commons.stats.StatsTable;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.AddressStatisticActivity;
import com.dravavik.logbook.CalendarActivity;
import com.dravavik.logbook.CategoryDetailsActivity;
import com.dravavik.logbook.RecycleBinActivity;
import com.dravavik.logbook.StatsActivity;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.dialog.OptionsFragment;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import app.ui.recyclebin.TimeRecordRecycleFragment;

/** Statistics, calendar, frequently used addresses and the recycle bin, reached from the logbook's menu. */
@RunWith(RobolectricTestRunner.class)
public class ExtraScreensTest {

    /** The rows of the statistics table: caption, distance and share. */
    private static List<String> tableRows(StatsActivity stats) {
        // In each TableRow, column 0 is skipped and the cells from index 1 onward are joined with
        // " | ", so a row with four further cells reads like "Private trip | 30.0 km | 01h00m |
        // 33.33%".
        StatsTable table = stats.findViewById(R.id.statsTable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int c = 1; c < row.getChildCount(); c++)
                text.append(c > 1 ? " | " : "").append(((TextView) row.getChildAt(c)).getText());
            rows.add(text.toString());
        }
        return rows;
    }

    /** A finger tap (down, up) on a row of an options dialog. */
    private static void tapOption(FragmentActivity screen, String label) {
        // Every fragment in the support manager is scanned, so the dialog must already be
        // attached. Only OptionsFragment instances are searched, and each child of their root view
        // is taken as a TextView and matched by its exact label.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OptionsFragment) {
                ViewGroup rows = (ViewGroup) fragment.getView();
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    if (((TextView) row).getText().toString().equals(label)) {
                        long now = SystemClock.uptimeMillis();
                        // A down event followed 50 ms later by an up event at the same point (5,
                        // 5) is what the view sees as a tap, so its click handling runs as it
                        // would for a finger.
                        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
                        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
                        // Idling the main looper lets whatever the option posts, such as a started
                        // activity or a DAO update, complete before the caller asserts.
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                }
            }
        }
        // This is reached only when no OptionsFragment row carries the label, so a renamed option
        // fails here with its name rather than later on a null.
        throw new AssertionError("no option " + label);
    }

    @Test
    public void statisticsShowTheSharesOfThreeTripsOfTwoTypes() {
        // The unit is set to km explicitly, so the expected strings do not depend on whatever unit
        // is stored.
        AppSettings.setActiveUnit(app(), DistanceFormatter.DistanceUnit.Km);
        Long car = addCar("Golf", "B-LB 42");
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 30, 10000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 3, 8, 0), 30, 20000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Bussiness, new LocalDateTime(2026, 3, 4, 8, 0), 180, 60000, "Am Markt 3, Leipzig");

        // The three trips add up to 10000 + 20000 + 60000 m = 90 km, which gives the title.
        // Business holds 60 of the 90 km (66.67%) and Private 30 (33.33%). Private time is 30 + 30
        // = 60 min, shown as 01h00m.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Overall 90.0 km", stats.getTitle().toString());
        assertEquals("[Business trip | 60.0 km | 03h00m | 66.67%, Private trip | 30.0 km | 01h00m | 33.33%]", tableRows(stats).toString());

        // shares of the time driven
        ((android.widget.Spinner) stats.findViewById(R.id.spType)).setSelection(1);
        // Spinner position 1 switches the share column to time. Business has 180 of 240 minutes,
        // giving 75.00%, and Private 60 of 240, giving 25.00%; the distances and durations stay
        // the same.
        ShadowLooper.idleMainLooper();
        assertEquals("[Business trip | 60.0 km | 03h00m | 75.00%, Private trip | 30.0 km | 01h00m | 25.00%]", tableRows(stats).toString());
    }

    @Test
    public void calendarShowsATripOnItsDay() {
        AppSettings.setActiveUnit(app(), DistanceFormatter.DistanceUnit.Km);
        Long car = addCar("Golf", "B-LB 42");
        // Today's date keeps the first trip on the day the calendar is driven to. The second trip,
        // three weeks earlier, must not reach the day totals.
        LocalDate day = LocalDate.now();
        addTrip(car, RecordType.Private, day.toLocalDateTime(new org.joda.time.LocalTime(8, 0)), 40, 31000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Private, day.minusWeeks(3).toLocalDateTime(new org.joda.time.LocalTime(8, 0)), 50, 12000, "Ringweg 7, Potsdam");
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // the day view of the trip's day (what "day view" in the calendar's menu opens)
        calendar.onStart(day.toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT));
        // The toolbar is read only after refreshFragments, and the test repeats that call after
        // every change of day.
        ShadowLooper.idleMainLooper();
        calendar.refreshFragments();
        androidx.appcompat.widget.Toolbar toolbar = calendar.findViewById(R.id.my_awesome_toolbar);
        assertEquals(app.route.DateFormats.getLongDateFormatter().print(day), toolbar.getTitle().toString());
        // The single trip of that day, 31000 m over 40 minutes, produces the subtitle "31.0km
        // 00h40m".
        assertEquals("31.0km 00h40m", toolbar.getSubtitle().toString());

        // the day before is empty
        androidx.viewpager.widget.ViewPager pager = calendar.findViewById(R.id.weekPager);
        // The pager is moved one item back from its current position, and the totals are read
        // again after idling and refreshing.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        ShadowLooper.idleMainLooper();
        calendar.refreshFragments();
        assertEquals("0.0km 00h00m", toolbar.getSubtitle().toString());
    }

    @Test
    public void frequentAddressesAreGroupedAcrossSpellingsAndOpenANewCategory() {
        Long car = addCar("Golf", "B-LB 42");
        // This trip spells the same destination in lower case and without the comma. The screen is
        // expected to count it together with the two correctly spelled trips as one entry.
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 30, 10000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 3, 8, 0), 30, 10000, "ringweg 7 potsdam");
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 4, 8, 0), 30, 10000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 5, 8, 0), 30, 10000, "Am Markt 3, Leipzig");

        AddressStatisticActivity screen = Robolectric.buildActivity(AddressStatisticActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView addresses = screen.findViewById(R.id.lvMain);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < addresses.getAdapter().getCount(); i++) {
            View row = addresses.getAdapter().getView(i, null, addresses);
            // Each row is read as its count (text2) followed by the trimmed address text (text1).
            // Sorting the strings afterwards makes the checks independent of the adapter's order.
            shown.add(((TextView) row.findViewById(R.id.text2)).getText() + " " + ((TextView) row.findViewById(R.id.text1)).getText().toString().trim());
        }
        java.util.Collections.sort(shown);
        assertEquals(2, shown.size());
        // The grouped entry counts 3 and lists its spellings quoted, with spaces shown as
        // underscores and a blank line between them. The start address that Fixture gives every
        // trip counts 4.
        assertEquals("3 \"Ringweg_7,_Potsdam\"\n\n\"ringweg_7_potsdam\"", shown.get(0));
        assertTrue(shown.get(1).startsWith("4 \"Hauptstr._1,_Berlin\""));

        View ringweg = null;
        for (int i = 0; i < addresses.getAdapter().getCount(); i++) {
            View row = addresses.getAdapter().getView(i, null, addresses);
            // The row is found by its count of 3, because its address text holds the joined
            // spellings rather than one address.
            if (((TextView) row.findViewById(R.id.text2)).getText().toString().equals("3"))
                ringweg = row;
        }
        // A long click opens the options dialog that tapOption then searches.
        ringweg.performLongClick();
        ShadowLooper.idleMainLooper();
        tapOption(screen, "New category");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CategoryDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The category screen receives the address as it was stored, with spaces and comma, not
        // the underscored display form.
        assertEquals("Ringweg 7, Potsdam", next.getStringExtra("ADDRESS"));
    }

    @Test
    public void recycleBinRestoresADeletedTrip() {
        Long car = addCar("Golf", "B-LB 42");
        // Only the first trip is kept in a variable: it is the one sent to the recycle bin, while
        // the second stays active.
        ITimeRecord trip = addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 40, 31000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Bussiness, new LocalDateTime(2026, 3, 3, 8, 0), 40, 31000, "Am Markt 3, Leipzig");
        // deleted the way the logbook's trip menu deletes it
        app().getSession().getTimeRecordDao().updateRecord(trip);
        // One active record left confirms that the deletion took effect before the bin screen is
        // opened.
        assertEquals(1, app().getSession().getTimeRecordDao().findActiveBetween(null, null).size());

        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The bin activity can host several fragments; the test needs the view of the
        // TimeRecordRecycleFragment among them, not the activity's view.
        TimeRecordRecycleFragment trips = null;
        for (Fragment fragment : bin.getSupportFragmentManager().getFragments())
            if (fragment instanceof TimeRecordRecycleFragment)
                trips = (TimeRecordRecycleFragment) fragment;
        ListView list = trips.getView().findViewById(R.id.lvData);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ringweg 7, Potsdam", ((ITimeRecord) list.getAdapter().getItem(0)).getDestinationAdress());

        // A long click on the only listed trip opens the options dialog that offers Restore.
        list.getAdapter().getView(0, null, list).performLongClick();
        ShadowLooper.idleMainLooper();
        tapOption(bin, "Restore");

        List<ITimeRecord> active = app().getSession().getTimeRecordDao().findActiveBetween(null, null);
        // After the restore, both trips are returned as active and neither carries the deleted
        // flag.
        assertEquals(2, active.size());
        assertTrue(app().getSession().getTimeRecordDao().findAllActive().isEmpty());
        assertEquals(View.VISIBLE, trips.getView().findViewById(R.id.tvManual).getVisibility());
        for (ITimeRecord record : active)
            assertFalse(record.getIsDeleted());
    }
}
