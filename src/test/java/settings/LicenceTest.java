/*
 * Exercises the plugin list, the promo-code screen and the trial check, and after each step
 * asserts which feature flags the application reports. The plugin test uses Screens.installStore,
 * and then await to poll until the list shows its five entries. It then sets the stored journeys
 * preference and pauses and resumes the screen to see the list change. The promo test starts a
 * local stub sync server process, points the sync URL at it and submits a code through the
 * PromoActivity opened from the menu. The trial test moves trip creation dates back, reads
 * TrialCheck and expects MainActivity to show the expired dialog.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static settings.Fixture.addCar;
import static settings.Fixture.addTrip;
import static settings.Fixture.app;
import static app.Screens.await;
import static settings.Fixture.follow;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.PluginsActivity;
import com.dravavik.logbook.PromoActivity;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Plugin;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.Screens;
import app.route.AppPreferences;
import app.route.AppSettings;
import app.trips.PromoPreferences;
import common.TrialCheck;
import features.FeatureFlags;

/** Plugins and promo codes on the real billing client (nothing paid), the feature flags and the trial. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** What the plugin list shows: product id to its "purchased" / "not purchased" line. */
    private static Map<String, String> shownPlugins(PluginsActivity screen) {
        // Keys are the product ids of the adapter items and values are each row's tvInfo text.
        // TreeMap sorts the keys, so the key set prints in alphabetical order whatever the list
        // order is.
        ListView list = screen.findViewById(R.id.llPlugins);
        ListAdapter adapter = list.getAdapter();
        Map<String, String> shown = new TreeMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            shown.put(((Plugin) adapter.getItem(i)).getSku(), ((TextView) row.findViewById(R.id.tvInfo)).getText().toString());
        }
        return shown;
    }

    private static boolean listed(PluginsActivity screen, int count) {
        ListView list = screen.findViewById(R.id.llPlugins);
        // All three conditions must hold, so polling keeps waiting while the list is hidden, has
        // no adapter yet, or holds a different number of rows.
        return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == count;
    }

    private static void assertLocked(boolean journeys) {
        // The application object itself implements FeatureFlags, so the flags are read straight
        // from app().
        FeatureFlags flags = app();
        // Only the journeys flag depends on the caller. Export, premium, unlimited and the three
        // application states must be false in every case.
        assertEquals(journeys, flags.isJourneysEnabled());
        assertFalse(flags.isExportEnabled());
        assertFalse(flags.isPremium());
        assertFalse(flags.isUnlimited());
        assertFalse(app().isDatabaseReady());
        assertFalse(app().hasUnsavedChanges());
        assertFalse(app().isSyncEnabled());
    }

    @Test
    public void pluginsAreListedUnpaidAndARecordedPurchaseUnlocksOnlyItsFeature() {
        Screens.installStore();
        ActivityController<PluginsActivity> controller = Robolectric.buildActivity(PluginsActivity.class).setup();
        PluginsActivity screen = controller.get();
        // await returns whether its condition became true, here a visible list with five rows, so
        // the test does not depend on the list being filled at the moment setup returns.
        assertTrue(await(() -> listed(screen, 5)));

        Map<String, String> shown = shownPlugins(screen);
        assertEquals("[documents, fix_missing_data, geocoding_subscription, journeys, obdii]", shown.keySet().toString());
        for (String state : shown.values())
            assertEquals("Not purchased", state);
        assertLocked(false);

        // a tap on a plugin asks the store, which sells nothing here
        ListView list = screen.findViewById(R.id.llPlugins);
        // Clicking the first row must leave every flag unchanged, since no purchase completes.
        list.getAdapter().getView(0, null, list).performClick();
        assertLocked(false);

        // the flag that the billing client writes for a bought journeys plugin
        AppPreferences.setHasJourneys(true, app());
        // The test relies on pause and resume to reload the list. The await condition then waits
        // until the journeys row reads Purchased, not merely for the row count.
        controller.pause().resume();
        assertTrue(await(() -> listed(screen, 5) && "Purchased".equals(shownPlugins(screen).get("journeys"))));
        shown = shownPlugins(screen);
        // With journeys removed from the map, every remaining product must still read Not
        // purchased, and assertLocked(true) confirms that only the journeys flag turned on.
        shown.remove("journeys");
        for (String state : shown.values())
            assertEquals("Not purchased", state);
        assertLocked(true);
    }

    @Test
    public void promoCodeRejectedByTheServerLeavesEverythingLocked() throws Exception {
        // Port 0 leaves the choice of a free port to the stub server. Its error output is
        // inherited, so a failing server shows its messages in the test output.
        Process server = new ProcessBuilder("python3", "stubs/syncserver/syncserver.py", "--port", "0", "--quiet")
                .directory(new File(System.getProperty("user.dir"))).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            AppSettings.setSyncUrl(line.substring(line.indexOf("http://")).trim(), app());
            PluginsActivity plugins = Robolectric.buildActivity(PluginsActivity.class).setup().get();
            // clickMenuItem returns false when the item cannot be clicked, so this assertion also
            // checks that the menu offers the promo entry.
            assertTrue(shadowOf(plugins).clickMenuItem(R.id.action_promo));
            PromoActivity promo = follow(plugins, PromoActivity.class);

            ((EditText) promo.findViewById(R.id.et_consume_code)).setText("FREE-2026");
            promo.findViewById(R.id.bt_consume_code).performClick();
            TextView notify = promo.findViewById(R.id.tv_notify);
            // The test waits until tv_notify holds any text at all before comparing that text with
            // the rejection message.
            assertTrue(await(() -> notify.getText().length() > 0));

            assertEquals("The code could not be redeemed.", notify.getText().toString());
            assertLocked(false);
            // Besides the flags, neither the UNLOCKED default preference nor the documents promo
            // may be set, and no Choose_Promo fragment may be attached.
            assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("UNLOCKED", false));
            assertFalse(PromoPreferences.isDocumentsPromo(app()));
            assertTrue(promo.getSupportFragmentManager().findFragmentByTag("Choose_Promo") == null);
        } finally {
            // destroy followed by waitFor ends the stub process even when an assertion has failed,
            // so it does not outlive the test.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void trialRunsThirtyDaysFromTheFirstStoredTrip() {
        // With no trips stored, the trial counts as active.
        assertTrue(TrialCheck.isActive(app()));
        Long car = addCar("Golf", "B-LB 42");
        TimeRecord recent = (TimeRecord) addTrip(car, RecordType.Private, LocalDateTime.now().minusDays(29), 40, 31000, "Ringweg 7, Potsdam");
        // A first creation date 29 days back is still inside the thirty days, so after this update
        // the trial stays active.
        recent.setFirstCreateDate(LocalDateTime.now().minusDays(29));
        app().getSession().getWarningRepository().getTimeRecordDao().update(recent);
        assertTrue(TrialCheck.isActive(app()));

        // a trip of an old version (no creation date) counts by its start, even in the recycle bin
        TimeRecord old = (TimeRecord) addTrip(car, RecordType.Bussiness, LocalDateTime.now().minusDays(31), 40, 31000, "Am Markt 3, Leipzig");
        // The start of this trip, 31 days ago, is one day past the thirty-day window, so this trip
        // alone is enough to turn TrialCheck inactive.
        old.setFirstCreateDate(null);
        old.setIsDeleted(true);
        app().getSession().getWarningRepository().getTimeRecordDao().update(old);
        assertFalse(TrialCheck.isActive(app()));

        // starting a trip on the main screen asks the trial first: it is over
        AppUser driver = new AppUser();
        driver.setName("Anna");
        app().getSession().getSettingsRepository().insert(driver);
        // A driver and a stored calendar theme are in place because, as SettingsAndThemeTest
        // shows, MainActivity finishes and opens the theme chooser when no theme is stored.
        AppPreferences.setCalendarTheme(app(), "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // checkTrial returns false for an expired trial. The TrialExpired fragment is looked up
        // only after the looper has been idled.
        assertFalse(main.checkTrial());
        ShadowLooper.idleMainLooper();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("TrialExpired"));
    }
}
