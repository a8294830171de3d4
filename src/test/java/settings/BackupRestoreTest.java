/*
 * Exercises the data management screen and the application's start-up work under Robolectric
 * against a database seeded through Fixture. Background work is driven by hand: await polls until
 * a result dialog appears, and service intents fetched with startedService are run through
 * buildIntentService before the database and storage directories are checked. Start-up behaviour
 * is checked by calling onCreate on the running application after changing preferences such as the
 * backup interval, the last automatic backup time and the last version. dialogTitle lets each test
 * tell which result or prompt a screen is showing.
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
import static app.Screens.await;
import static app.Screens.startedService;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.commons.service.DatabaseCleanupService;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.DataManagementActivity;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.MegaUpdate;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.route.AppPreferences;
import app.route.StorageDirs;
import app.trip.TripApplication;
import logbook.db.LogbookDatabaseHelper;

/** Data management: backup and restore, automatic backup and version migration at start, cleanup of old data, the TimeWay migration. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Collects every trip's destination and sorts the list, so the comparison before and after a
     * restore does not depend on row order.
     */
    private static List<String> destinations() {
        List<String> result = new ArrayList<>();
        for (TimeRecord trip : app().getSession().getWarningRepository().getTimeRecordDao().queryForAll())
            result.add(trip.getDestinationAdress());
        Collections.sort(result);
        return result;
    }

    /** Title of the dialog that the screen shows under the given tag, null while none is shown. */
    static String dialogTitle(FragmentActivity screen, String tag) {
        // Returns null both when no fragment has the tag and when its view is not created yet, so
        // await can poll it until the dialog is on screen.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getView() == null)
            return null;
        return ((TextView) dialog.getView().findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void backupIsWrittenAndRestoredIntoAClearedDatabase() throws Exception {
        Long car = addCar("Golf", "B-LB 42");
        addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 40, 31000, "Ringweg 7, Potsdam");
        addTrip(car, RecordType.Bussiness, new LocalDateTime(2026, 3, 3, 9, 0), 90, 120000, "Am Markt 3, Leipzig");
        List<String> before = destinations();
        DataManagementActivity screen = Robolectric.buildActivity(DataManagementActivity.class).setup().get();

        // The backup runs in the background; the file view dialog under the tag "tag" appears when
        // it is done, so await polls for it before the directory is read.
        screen.findViewById(R.id.backupButton).performClick();
        File backups = StorageDirs.getStorageDir("Backups", app());
        assertTrue(await(() -> screen.getSupportFragmentManager().findFragmentByTag("tag") instanceof app.dialog.FileViewFragment));
        File[] zips = backups.listFiles((dir, name) -> name.endsWith(".zip"));
        // Exactly one zip, so the later restore reads the file this click wrote.
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // The archive holds the database under the TripTracker folder, next to a version text
            // built from the package's versionName and versionCode.
            assertNotNull(zip.getEntry("TripTracker/" + AppPreferences.getDatabaseName(app())));
            android.content.pm.PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
            assertEquals("This backup was created with version: " + info.versionName + " Buildnumer: " + info.versionCode,
                    new String(zip.getInputStream(zip.getEntry("TripTracker/version.txt")).readAllBytes()));
        }

        // Trips and cars are deleted directly through the DAOs to empty the database before
        // restoring; the empty listAll shows the cars are gone from the settings as well.
        app().getSession().getWarningRepository().getTimeRecordDao().deleteBuilder().delete();
        app().getSession().getWarningRepository().getCarDao().deleteBuilder().delete();
        assertTrue(destinations().isEmpty());
        assertTrue(app().getSession().getSettings().listAll().isEmpty());

        screen.findViewById(R.id.restoreButton).performClick();
        // Restore asks for a document with ACTION_OPEN_DOCUMENT, and the test answers that request
        // with the backup zip's file URI as a user's pick would.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zips[0])));
        // Restore also runs in the background and ends in a dialog whose title tells the outcome.
        assertTrue(await(() -> dialogTitle(screen, "YesNoDialogFragment") != null));

        assertEquals("Restore successful", dialogTitle(screen, "YesNoDialogFragment"));
        // The same two destinations come back and the car loads under its old key, so ids survive
        // the round trip.
        assertEquals(before, destinations());
        assertEquals(2, before.size());
        assertEquals("Golf", app().getSession().getSettings().loadById(car).getBrand());
    }

    @Test
    public void autoBackupAtStartFollowsIntervalAndLastBackup() {
        TripApplication application = app();
        application.getSession().getSettings().isEmpty();
        File backups = StorageDirs.getStorageDir(application.getBackupDirectory(), application);
        // The name today's automatic copy gets; each step checks for this file in the backup
        // directory.
        String today = TripApplication.fileName(LocalDateTime.now()).toString();

        // off (-1): nothing is written and no time is recorded
        application.onCreate();
        assertFalse(new File(backups, today).exists());
        assertNull(AppPreferences.getLastAutomaticBackup(application));

        // weekly, never backed up: only the clock starts
        android.preference.PreferenceManager.getDefaultSharedPreferences(application).edit().putString("BACKUP_INTERVAL", "1").commit();
        application.onCreate();
        assertNotNull(AppPreferences.getLastAutomaticBackup(application));
        assertFalse(new File(backups, today).exists());

        // last backup six days ago: not due yet
        AppPreferences.setLastAutomaticBackup(LocalDateTime.now().minusDays(6), application);
        application.onCreate();
        // Six days is not enough for a weekly interval, while eight days in the last step is.
        assertFalse(new File(backups, today).exists());

        // monthly (2): eight days ago is not due yet either
        android.preference.PreferenceManager.getDefaultSharedPreferences(application).edit().putString("BACKUP_INTERVAL", "2").commit();
        AppPreferences.setLastAutomaticBackup(LocalDateTime.now().minusDays(8), application);
        application.onCreate();
        // Eight days is short of a month, so the monthly setting still writes nothing; the
        // interval then goes back to weekly for the last step.
        assertFalse(new File(backups, today).exists());
        android.preference.PreferenceManager.getDefaultSharedPreferences(application).edit().putString("BACKUP_INTERVAL", "1").commit();

        // eight days ago: the database is copied and the time advances
        AppPreferences.setLastAutomaticBackup(LocalDateTime.now().minusDays(8), application);
        application.onCreate();
        File copy = new File(backups, today);
        assertTrue(copy.exists());
        // The copy has the same byte length as the live database file, and its path is remembered
        // as the last backup.
        assertEquals(application.getDatabasePath(AppPreferences.getDatabaseName(application)).length(), copy.length());
        assertEquals(copy.getAbsolutePath(), AppPreferences.getLastBackupPath(application));
        // The recorded time moved from eight days ago to now.
        assertTrue(AppPreferences.getLastAutomaticBackup(application).isAfter(LocalDateTime.now().minusMinutes(1)));
    }

    @Test
    public void startMigratesFromOlderVersionAfterCopyingTheDatabase() throws Exception {
        TripApplication app = app();
        app.getSession().getSettings().isEmpty();
        File logs = StorageDirs.getStorageDir("logs", app);
        try (FileWriter writer = new FileWriter(new File(logs, "myLog.txt"))) {
            writer.write("old log");
        }
        // A last version of 270 makes start-up treat the install as updated from that version.
        AppPreferences.setLastVersion(270, app);

        app.onCreate();

        File backup = new File(StorageDirs.getStorageDir(app.getBackupDirectory(), app), "backup_270.db");
        // The database copy is named after the version being migrated from.
        assertTrue(backup.exists());
        assertFalse(new File(logs, "myLog.txt").exists());
        // The log directory is removed along with its file, not just emptied.
        assertFalse(logs.exists());
        // Afterwards the stored last version is 800 and the sync address preference holds a
        // default.
        assertEquals(800, AppPreferences.getLastVersion(app));
        assertEquals("https://sync.example/api/", AppPreferences.getSyncUrl(app, null));
    }

    @Test
    public void cleanupDeletesOldTrackDataAfterABackupAndOffersCompaction() {
        Long car = addCar("Golf", "B-LB 42");
        ITimeRecord trip = addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 40, 31000, "Ringweg 7, Potsdam");
        LogbookDatabaseHelper db = app().getSession().getWarningRepository();
        DateTime cut = new DateTime(2026, 3, 1, 0, 0, DateTimeZone.UTC);
        // Three track points around the cut: three days before, one hour before and one hour after
        // midnight UTC.
        for (DateTime time : new DateTime[]{cut.minusDays(3), cut.minusHours(1), cut.plusHours(1)}) {
            TimeWay way = new TimeWay(52.5, 13.4, 10f, 30.0, time.getMillis());
            way.setTimeRecordId(trip.getReferenceId());
            db.getTimeWayDao().create(way);
        }
        DataManagementActivity screen = Robolectric.buildActivity(DataManagementActivity.class).setup().get();

        // Picking a date starts the cleanup service; the test takes the recorded intent and
        // handles it synchronously.
        screen.onDateSelected(cut.toLocalDate());
        Intent delete = startedService(DatabaseCleanupService.class);
        Robolectric.buildIntentService(DatabaseCleanupService.class, delete).create().handleIntent();

        // Only the point after the cut survives, so points older than the chosen date are deleted,
        // including the one just one hour older.
        assertEquals(1, db.getTimeWayDao().queryForAll().size());
        assertEquals(cut.plusHours(1).getMillis(), (long) db.getTimeWayDao().queryForAll().get(0).getTime());
        // The cleanup also leaves a backup named with today's file name followed by
        // before_db_delete.
        assertTrue(new File(StorageDirs.getStorageDir("Backups", app()),
                TripApplication.fileName(LocalDateTime.now()) + "before_db_delete").exists());
        // The trip itself stays; only its track points go.
        assertEquals(1, destinations().size());
        // the open screen hears that the deletion finished and offers to compact the database
        ShadowLooper.idleMainLooper();
        assertEquals("Compact database", dialogTitle(screen, "VACUUM_YES"));

        // shown again later, the screen offers it once more and clears the flag; yes runs VACUUM
        DataManagementActivity again = Robolectric.buildActivity(DataManagementActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Compact database", dialogTitle(again, "VACUUM_YES"));
        assertFalse(AppPreferences.isOldDataDeleted(app()));
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("VACUUM_YES")).getView()
                .findViewById(R.id.buttonYes).performClick();
        Intent vacuum = startedService(DatabaseCleanupService.class);
        // Without the date extra, the service intent only compacts, so running it deletes nothing
        // and one trip remains.
        assertFalse(vacuum.hasExtra("com.dravavik.logbook.service.extra.date"));
        Robolectric.buildIntentService(DatabaseCleanupService.class, vacuum).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(1, destinations().size());
        // The service's static running flag is reset once handling ends.
        assertFalse(DatabaseCleanupService.running);
    }

    @Test
    public void megaUpdateMovesWaysFromTheOldTripIdToTheReference() {
        Long car = addCar("Golf", "B-LB 42");
        TimeRecord trip = (TimeRecord) addTrip(car, RecordType.Private, new LocalDateTime(2026, 3, 2, 8, 0), 40, 31000, "Ringweg 7, Potsdam");
        LogbookDatabaseHelper db = app().getSession().getWarningRepository();
        // Setting the trip's id to 9001, which differs from its reference id, sets up ways that
        // still point at the old id.
        trip.setId(9001L);
        db.getTimeRecordDao().update(trip);
        TimeRecord template = new TimeRecord();
        template.setId(null);
        // findPreviousVersion with an id-less template returns a stored record whose negated prime
        // key serves as another owner id.
        template = (TimeRecord) app().getSession().getTimeRecordDao().findPreviousVersion(template);
        // Four ways: two under the old id, one under the negated prime key, and one under an
        // unrelated id that must stay as it is.
        long[] owners = {9001L, 9001L, -template.getPrimeKey(), 4242L};
        for (long owner : owners) {
            TimeWay way = new TimeWay(52.5, 13.4, 10f, 30.0, 1772438400000L);
            way.setTimeRecordId(owner);
            db.getTimeWayDao().create(way);
        }

        Robolectric.buildIntentService(MegaUpdate.class, new Intent(app(), MegaUpdate.class)).create().handleIntent();

        // Both old-id ways now carry the trip's reference id, the negated-key way has moved to the
        // template's reference id, and 4242 keeps its one way.
        assertEquals(2, db.getTimeWayDao().queryForEq("_timeRecordId", trip.getReferenceId()).size());
        assertEquals(1, db.getTimeWayDao().queryForEq("_timeRecordId", template.getReferenceId()).size());
        assertEquals(1, db.getTimeWayDao().queryForEq("_timeRecordId", 4242L).size());
        // The static updating flag is cleared when the service finishes.
        assertFalse(MegaUpdate.updating);
    }
}
