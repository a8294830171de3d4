/*
 * Drives the sync account screen and the server settings screen under Robolectric. An account
 * without a password is refused and nothing is stored; with both fields the email is trimmed and
 * stored with the password, and the screen returns SYNC_REQUESTED and closes. A second instance
 * shows the stored email, clears a stored car's sync data once the warning is confirmed, and opens
 * the server settings. There the URL preference starts at the built-in server_url and
 * AppPreferences reads it back once changed.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.ServerSettingsActivity;
import com.dravavik.logbook.SyncSetup;
import com.dravavik.logbook.entities.Car;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.backup.ResultCodes;
import app.route.AppPreferences;
import app.route.SyncCredentials;

/** SyncSetup (account, clearing the sync data) and ServerSettingsActivity (server URL). */
@RunWith(RobolectricTestRunner.class)
public class SyncSetupTest {

    @Test
    public void storesTheAccountClearsSyncDataAndOpensTheServerSettings() {
        SyncSetup setup = Robolectric.buildActivity(SyncSetup.class).setup().get();
        EditText email = setup.findViewById(R.id.etSyncEmail);
        EditText password = setup.findViewById(R.id.etSyncPassword);
        // The spaces around the address test trimming, checked once the account is stored.
        email.setText(" anna@example.com ");
        // With the password still empty, this click sets an error on that field and stores no
        // credentials.
        setup.findViewById(R.id.btSyncStart).performClick();
        assertNotNull(password.getError());
        assertNull(AppPreferences.getSyncCredentials(setup));

        password.setText("secret");
        setup.findViewById(R.id.btSyncStart).performClick();
        SyncCredentials stored = AppPreferences.getSyncCredentials(setup);
        assertEquals("anna@example.com", stored.getEmail());
        assertEquals("secret", stored.getPassword());
        assertEquals(ResultCodes.SYNC_REQUESTED, Shadows.shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());

        // Clearing the sync data (after the warning is confirmed) makes a synced car new again.
        Car car = SyncFixture.car("Golf", "B-LB 42");
        // A remote id marks the car as synced; clearing the sync data must set it back to null.
        car.setRemoteId(77L);
        SyncFixture.session().getSettings().insert(car);
        SyncSetup again = Robolectric.buildActivity(SyncSetup.class).setup().get();
        assertEquals("anna@example.com", ((EditText) again.findViewById(R.id.etSyncEmail)).getText().toString());
        Shadows.shadowOf(again).clickMenuItem(R.id.action_clear_cache);
        // Runs the main looper's pending tasks so the warning fragment is attached before the
        // fragment list is read; the first fragment is taken to be the warning.
        ShadowLooper.idleMainLooper();
        Fragment warning = again.getSupportFragmentManager().getFragments().get(0);
        warning.getView().findViewById(R.id.buttonYes).performClick();
        assertNull(SyncFixture.session().getSettings().loadById(car.getPrimeKey()).getRemoteId());

        Shadows.shadowOf(again).clickMenuItem(R.id.action_serverurl);
        Intent opened = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(ServerSettingsActivity.class.getName(), opened.getComponent().getClassName());
        ServerSettingsActivity settings = Robolectric.buildActivity(ServerSettingsActivity.class, opened).setup().get();
        EditTextPreference url = (EditTextPreference) settings.findPreference("SYNC_URL");
        assertEquals(settings.getString(R.string.server_url), url.getText());
        url.setText("http://127.0.0.1:8765/api/");
        // The value written to the preference is read straight back through AppPreferences.
        assertEquals("http://127.0.0.1:8765/api/", AppPreferences.getSyncUrl(settings, null));
        assertEquals("anna@example.com", ((EditTextPreference) settings.findPreference("SYNC_USER_EMAIL")).getText());
    }
}
