/*
 * Calls SyncReceiver.onReceive directly and looks at the next service it started. Preferences and
 * network state persist between the four calls, so each step changes one condition. Nothing starts
 * while the AUTO_SYNC_ENABLED preference is off, while the active network is disconnected, or once
 * the stored email is removed. Otherwise AutoSyncService starts with EMAIL, PASSWORD and
 * SERVER_URL taken from the stored account.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.dravavik.logbook.alarm.receivers.SyncReceiver;
import com.dravavik.logbook.service.AutoSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.LogbookApplication;

/** SyncReceiver: the hourly alarm starts AutoSyncService only when auto sync may run. */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {

    /**
     * Returns null when nothing was started; each call takes one queued intent, so an earlier
     * start does not carry over to the next check.
     */
    private static Intent receive() {
        LogbookApplication app = SyncFixture.app();
        new SyncReceiver().onReceive(app, new Intent(app, SyncReceiver.class));
        return Shadows.shadowOf(app).getNextStartedService();
    }

    @Test
    public void startsAutoSyncWithTheStoredAccountOnlyWhenEnabledAndOnline() {
        LogbookApplication app = SyncFixture.app();
        // The URL is only copied into the intent; no service runs, so nothing connects to it.
        SyncFixture.account("http://127.0.0.1:9/api/", SyncFixture.PASSWORD);
        assertNull(receive());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_SYNC_ENABLED", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so it can be restored after the disconnected case.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // An active Wi-Fi network in the DISCONNECTED state must block the start even though auto
        // sync is enabled.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(receive());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        Intent start = receive();
        assertEquals(AutoSyncService.class.getName(), start.getComponent().getClassName());
        assertEquals(SyncFixture.EMAIL, start.getStringExtra("EMAIL"));
        assertEquals(SyncFixture.PASSWORD, start.getStringExtra("PASSWORD"));
        assertEquals("http://127.0.0.1:9/api/", start.getStringExtra("SERVER_URL"));

        // The package-named preferences file is the default shared preferences file, so this
        // removes the stored email the receiver reads.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .remove("SYNC_USER_EMAIL").commit();
        assertNull(receive());
    }
}
