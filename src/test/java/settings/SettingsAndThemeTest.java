/*
 * Drives the preference screens, the theme chooser and the help screen, checking both the stored
 * preferences and the screens they launch. clickPreference is the shared entry point: it finds a
 * preference's row in the settings list, clicks it as a finger would and then idles the looper.
 * The unit test changes the distance unit through a list dialog and reads it back from the
 * statistics title. The speedometer test sets a standby time range and checks whether the
 * Bluetooth scan alarm starts OdbBluetoothService. The theme test follows MainActivity to the
 * chooser and back, then checks the primary color the theme resolves.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static settings.Fixture.addCar;
import static settings.Fixture.addTrip;
import static settings.Fixture.app;
import static settings.Fixture.follow;
import static app.Screens.startedService;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavik.commons.controls.TimeEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.DataManagementActivity;
import com.dravavik.logbook.FreeColorSetupActivity;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.SettingsActivity;
import com.dravavik.logbook.SpeedometerSettingsActivity;
import com.dravavik.logbook.StatsActivity;
import com.dravavik.logbook.TripTrackerHelpActivity;
import com.dravavik.logbook.alarm.receivers.BluetoothScanAlarmReceiver;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.service.OdbBluetoothService;

import java.io.File;
import java.io.FileWriter;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.route.AppPreferences;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import app.route.StorageDirs;
import app.theme.AppTheme;
import app.theme.Theme4Dark;

/** Settings screens, the theme chooser and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndThemeTest {

    /** Taps the preference row with the given key, as a finger on the settings list would. */
    static void clickPreference(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        Preference preference = screen.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object that findPreference returns,
            // not by title, so two rows with equal text cannot be confused.
            if (list.getAdapter().getItem(i) == preference) {
                // performItemClick goes through the list's item-click path, the same route a tap
                // on the row takes, so the preference opens its dialog or screen as it would for a
                // user.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // This is reached when the key names no preference, or when its row is not in this
        // screen's list.
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void unitChosenInSettingsIsUsedByTheStatisticsAndRowsOpenTheirScreens() {
        Long car = addCar("Golf", "B-LB 42");
        // 16093 m is 16093 / 1609.344 ≈ 9.9998 miles, which the statistics title shows as 10.0 mi
        // once Miles is active.
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 40, 16093, "Ringweg 7, Potsdam");
        // Starting from km makes sure the dialog choice really changes the stored unit.
        AppSettings.setActiveUnit(app(), DistanceFormatter.DistanceUnit.Km);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        clickPreference(settings, "ACTIVE_UNIT");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Miles", choice.getListView().getAdapter().getItem(1).toString());
        // Position 1 is the Miles entry checked just above; the click stores the unit once the
        // looper has been idled.
        choice.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(DistanceFormatter.DistanceUnit.Mile, AppSettings.getActiveUnit(app()));
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals("Overall 10.0 mi", stats.getTitle().toString());

        clickPreference(settings, "dmSetting");
        // The next started intent is read right after each click, so each check sees only the
        // launch caused by its own preference.
        assertEquals(DataManagementActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickPreference(settings, "colorPref");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(FreeColorSetupActivity.class.getName(), chooser.getComponent().getClassName());
        // Back from settings starts MainActivity explicitly and leaves the settings screen
        // finishing.
        settings.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void themeChosenAtStartIsAppliedWhenTheMainScreenStartsAgain() {
        addCar("Golf", "B-LB 42");
        com.dravavik.logbook.entities.AppUser driver = new com.dravavik.logbook.entities.AppUser();
        driver.setName("Anna");
        app().getSession().getSettingsRepository().insert(driver);
        // No stored calendar theme is the precondition that makes the first MainActivity finish
        // and open the chooser.
        assertNull(AppPreferences.getCalendarTheme(app()));
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        FreeColorSetupActivity chooser = follow(first, FreeColorSetupActivity.class);

        // Tab 4 together with the dark option stores the theme key "4Dark" as soon as they are
        // clicked, before the confirm button is pressed.
        chooser.findViewById(R.id.themeTab4).performClick();
        chooser.findViewById(R.id.darkOption).performClick();
        assertEquals("4Dark", AppPreferences.getCalendarTheme(app()));
        chooser.findViewById(R.id.themeButton).performClick();
        assertTrue(chooser.isFinishing());

        // The static current theme is cleared so that AppTheme.getInstance has to resolve the
        // theme again for the new screen instead of returning the one already held.
        AppTheme.current = null;
        MainActivity again = follow(chooser, MainActivity.class);
        assertFalse(again.isFinishing());
        assertTrue(AppTheme.getInstance(again) instanceof Theme4Dark);
        TypedValue primary = new TypedValue();
        // colorPrimary is resolved through the activity's theme, so the check shows the dark
        // theme's color was applied to the screen, not only stored.
        again.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(again.getResources().getColor(R.color.primary_color4), primary.data);
    }

    @Test
    public void standbyRangeSetInSpeedometerSettingsGatesTheBluetoothScanAlarm() {
        SpeedometerSettingsActivity settings = Robolectric.buildActivity(SpeedometerSettingsActivity.class).setup().get();
        // The times are relative to now, so the first range lies wholly ahead of the current
        // moment and the second surrounds it.
        LocalTime now = LocalTime.now();
        BluetoothScanAlarmReceiver alarm = new BluetoothScanAlarmReceiver();

        setRange(settings, now.plusHours(1), now.plusHours(2));
        assertNotNull(AppPreferences.getObdiiStandbyStart(app()));
        // Outside the standby range, the alarm starts no OdbBluetoothService, so startedService
        // finds nothing.
        alarm.onReceive(app(), new Intent());
        assertNull(startedService(OdbBluetoothService.class));

        setRange(settings, now.minusHours(1), now.plusHours(1));
        alarm.onReceive(app(), new Intent());
        // Inside the range, the alarm starts the Bluetooth service with TRY_TO_FIND set to true.
        Intent search = startedService(OdbBluetoothService.class);
        assertTrue(search.getBooleanExtra("TRY_TO_FIND", false));

        // the same time twice clears the range: always active
        setRange(settings, now, now);
        assertNull(AppPreferences.getObdiiStandbyStart(app()));
        assertNull(AppPreferences.getObdiiStandbyEnd(app()));
        // With both bounds null, isOutsideWorkingHours reports false.
        assertFalse(BluetoothScanAlarmReceiver.isOutsideWorkingHours(app()));
    }

    private static void setRange(SpeedometerSettingsActivity settings, LocalTime from, LocalTime to) {
        clickPreference(settings, "OBDII_STANDBY_RANGE");
        // The picker is looked up on the platform FragmentManager under its nonSupportLib tag,
        // because this screen is a PreferenceActivity and its dialog is an android.app
        // DialogFragment.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("TimeRangePicker_nonSupportLib");
        ((TimeEditText) dialog.getView().findViewById(R.id.fromTime)).setTime(from);
        ((TimeEditText) dialog.getView().findViewById(R.id.toTime)).setTime(to);
        // OK hands both times to the preferences. Idling lets that take effect before the caller
        // asserts.
        dialog.getView().findViewById(R.id.rangeOkButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpOpensTheStoredManual() throws Exception {
        // A file holding only a PDF header line is enough here, because the test checks the view
        // intent and not how the file renders.
        File manual = new File(StorageDirs.getStorageDir("Help", app()), "help.pdf");
        try (FileWriter writer = new FileWriter(manual)) {
            writer.write("%PDF-1.4");
        }
        TripTrackerHelpActivity help = Robolectric.buildActivity(TripTrackerHelpActivity.class).setup().get();
        TextView link = help.findViewById(R.id.downloadLink);
        assertEquals("https://www.example.com/logbook/help.pdf", link.getText().toString());

        link.performClick();
        // The click must open the stored file with ACTION_VIEW and the PDF MIME type, and its data
        // URI must end in the Help folder path.
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith("/Help/help.pdf"));
    }
}
