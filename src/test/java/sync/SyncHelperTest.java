/*
 * Walks SyncHelper on SetupActivity through one session against a server that has signup off and
 * one user. requestSync opens SyncSetup for a result, and a SYNC_REQUESTED result shows
 * SyncDialogFragment. A submit with the start after the end is refused, while a valid submit
 * starts SyncService with the range and the stored account. Running that service with a rejected
 * password leaves the dialog showing the auth failure, removes the stored credentials and starts
 * no SyncBackgroundService. A second screen opened while a sync runs shows its progress.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.commons.controls.DateEditText;
import com.dravavik.logbook.SetupActivity;
import com.dravavik.logbook.SyncHelper;
import com.dravavik.logbook.SyncSetup;
import com.dravavik.logbook.service.SyncBackgroundService;
import com.dravavik.logbook.service.SyncService;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.backup.ResultCodes;
import app.dialog.SyncDialogFragment;
import app.route.AppPreferences;

/**
 * SyncHelper with the first-run screen: asks SyncSetup for the account, shows SyncDialogFragment,
 * starts SyncService for the chosen range and shows what the bound service reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {

    @Test
    public void asksForTheAccountStartsTheRangeAndShowsTheRejectedSignIn() throws Exception {
        // Signup is off and the only user has the password "right", so the account stored below
        // with "wrong" meets a rejected sign-in.
        try (SyncServerProcess server = new SyncServerProcess("--no-signup", "--user", SyncFixture.EMAIL + ":right")) {
            // Only the URL is set and no credentials, so requestSync has to ask SyncSetup for the
            // account.
            AppPreferences.setSyncUrl(server.url, SyncFixture.app());
            SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
            SyncHelper helper = new SyncHelper(activity, null);
            helper.attach();
            helper.requestSync();
            ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SyncSetup.class.getName(), asked.intent.getComponent().getClassName());
            assertEquals(9901, asked.requestCode);

            // SyncSetup stored an account whose password the server rejects.
            SyncFixture.account(server.url, "wrong");
            // Returns SYNC_REQUESTED as SyncSetup would; idling the main looper lets the dialog be
            // added under the tag "SYNC_DIALOG".
            Shadows.shadowOf(activity).receiveResult(asked.intent, ResultCodes.SYNC_REQUESTED, null);
            ShadowLooper.idleMainLooper();
            SyncDialogFragment dialog = (SyncDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SYNC_DIALOG");

            // The binder of this instance is registered for the bind intent, so the dialog binds
            // to it and receives what it reports; the same controller later runs the start intent.
            ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
            Shadows.shadowOf(SyncFixture.app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(activity, SyncService.class), new ComponentName(activity, SyncService.class),
                    service.get().onBind(null));
            // A start after the end is refused with a message and starts nothing.
            DateEditText startDate = dialog.getView().findViewById(R.id.startDate);
            // The default start is kept so it can be restored after the refused submit; the start
            // intent below shows it is 14 days before today.
            LocalDate defaultStart = startDate.getDate();
            // Tomorrow lies after the end of the range, so the submit must be refused.
            startDate.setDate(LocalDate.now().plusDays(1));
            dialog.getView().findViewById(R.id.submitButton).performClick();
            ShadowLooper.idleMainLooper();
            // No service was started, and a YesNoDialogFragment carries the message instead.
            assertNull(Shadows.shadowOf(SyncFixture.app()).getNextStartedService());
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment"));
            startDate.setDate(defaultStart);

            dialog.getView().findViewById(R.id.submitButton).performClick();
            Intent start = Shadows.shadowOf(SyncFixture.app()).getNextStartedService();
            assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
            // The start is 14 days before today at 00:00, in the format of LocalDateTime.toString.
            assertEquals(LocalDate.now().minusDays(14).toLocalDateTime(LocalTime.MIDNIGHT).toString(), start.getStringExtra("START_DATE"));
            assertEquals(server.url, start.getStringExtra("SERVER_URL"));
            assertEquals(SyncFixture.EMAIL, start.getStringExtra("EMAIL"));
            // The password reaches the service as stored, so the rejection comes from the server.
            assertEquals("wrong", start.getStringExtra("PASSWORD"));
            ShadowLooper.idleMainLooper();

            // Handing the started intent to the bound instance makes the dialog's listener see
            // this run; finish waits until the service stops itself.
            service.withIntent(start).startCommand(0, 1);
            SyncFixture.finish(service);
            // Drains every queued start; none may be SyncBackgroundService, so a failed sign-in
            // starts no file sync.
            for (Intent later; (later = Shadows.shadowOf(SyncFixture.app()).getNextStartedService()) != null; )
                assertNotEquals(SyncBackgroundService.class.getName(), later.getComponent().getClassName());
            View view = dialog.getView();
            // The message stays at the step where the failure came, and the status line shows the
            // auth failure.
            assertEquals(activity.getString(R.string.importing_cars), ((TextView) view.findViewById(R.id.messageText)).getText().toString());
            assertEquals(activity.getString(R.string.auth_failure), ((TextView) view.findViewById(R.id.statusText)).getText().toString());
            assertEquals(View.VISIBLE, view.findViewById(R.id.contentLayout).getVisibility());
            // The credentials are removed after the rejection, which is why the account is stored
            // again below.
            assertNull(AppPreferences.getSyncCredentials(activity));

            // A screen opened while a sync runs attaches to it and shows its progress.
            SyncFixture.account(server.url, "wrong");
            // Started with an empty intent and left running while the second screen opens.
            ServiceController<SyncService> running = Robolectric.buildService(SyncService.class, new Intent()).create().startCommand(0, 1);
            SetupActivity other = Robolectric.buildActivity(SetupActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            // The screen opened during the run adds its own dialog, which shows the progress
            // layout.
            SyncDialogFragment shown = (SyncDialogFragment) other.getSupportFragmentManager().findFragmentByTag("SYNC_DIALOG");
            assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.progressLayout).getVisibility());
            // Waits for this run to stop so it ends before the server is closed at the end of the
            // try block.
            SyncFixture.finish(running);
        }
    }
}
