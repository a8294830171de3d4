/*
 * Runs the backup and restore screen. Backup closes the database, then a background task packs the
 * export directories, the database file and its SQLite side files into a dated zip, reloads the
 * data and offers the zip for sharing. Restore opens the document picker for a zip, extracts it
 * into the app's files directory and copies each database file found there over the current one.
 * The screen also drives the database cleanup service, with one progress dialog and one broadcast
 * receiver shared by the date-based cleanup, the follow-up confirmation, onResume and onPause.
 */
package app.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.DateFilterFragment;
import app.dialog.FileExportDialog;
import app.dialog.FileViewFragment;
import app.dialog.InfoDialogFragment;
import documents.ImportSource;
import app.ids.LayoutIds;
import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.BackgroundTask;
import app.route.CrashHandler;
import app.route.StorageDirs;
import app.route.ZipExtractor;
import app.route.ZipWriter;
import app.theme.AppTheme;

import com.dravavik.logbook.SettingsActivity;
import com.dravavik.commons.service.DatabaseCleanupService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import com.dravavik.freelogbook.R;

/**
 * Implements DateCallback so the date picker opened from onCreate reports back through
 * onDateSelected.
 */
public abstract class BackupRestoreActivity extends AppCompatActivity implements DateFilterFragment.DateCallback {

    /**
     * Collects ZipWriter entries for every plain file in each export directory plus the database
     * and its side files, writes them all in one zipFilesWithVersion call and returns the same
     * File it was given.
     */
    public static File createBackup(AppConfig config, File dbFile, PackageInfo info,
                                    File zipResult, Context context) {

        List filesToZip = new ArrayList<>();
        ArrayList directoriesToInclude = new ArrayList<>();

        ZipWriter zipWriter = new ZipWriter(zipResult.getAbsolutePath());

        for (String dirName : config.getExportDirectories()) {
            for (File file : StorageDirs.getStorageDir(dirName, context).listFiles()) {
                if (!file.isDirectory()) {
                    // Example: file a.jpg in export directory Pics becomes entry
                    // TripTracker/Pics/a.jpg; subdirectories are skipped by the isDirectory check,
                    // so only top-level files go in.
                    final String relative = "TripTracker/" + dirName + "/" + file.getName();
                    final Object entry = zipWriter.newEntry(file.getAbsolutePath(),
                            relative);
                    filesToZip.add(entry);
                }
            }
        }


        //Add database
        filesToZip.add(zipWriter.newEntry(dbFile.getAbsolutePath(),
                config.getArchiveDirectory() + "/" + dbFile.getName()));

        // SQLite can keep recent changes in -wal and -shm files beside the database, so each one
        // that exists is stored next to the database under the same archive directory and base
        // name.
        final File shmFile = new File(dbFile.getAbsolutePath() + "-shm");
        final File walFile = new File(dbFile.getAbsolutePath() + "-wal");
        if (shmFile.exists()) {
        	filesToZip.add(zipWriter.newEntry(shmFile.getAbsolutePath(),
                    config.getArchiveDirectory() + "/" + dbFile.getName() + "-shm"));
        }
        if (walFile.exists()) {
        	filesToZip.add(zipWriter.newEntry(walFile.getAbsolutePath(),
                    config.getArchiveDirectory() + "/" + dbFile.getName() + "-wal"));
        }

        // With no PackageInfo the description stays empty and the zip is still written.
        StringBuilder description = new StringBuilder();
        if (info != null) {
            description.append("This backup was created with version: ");
            description.append(info.versionName);
            description.append(" Buildnumer: ");
            description.append(info.versionCode);
        }

        zipWriter.zipFilesWithVersion(filesToZip,
                directoriesToInclude,
                config.getArchiveDirectory(),
                description.toString());

        return zipResult;
    }

    /**
     * Single progress dialog shared by backup, cleanup and the follow-up confirmation; it is
     * created in onCreate before any handler can run.
     */
    private InfoDialogFragment progressFragment;
    /**
     * showVacuumDialog and onDateSelected unregister the previous receiver before replacing it,
     * and onResume relies on onPause having unregistered and cleared it.
     */
    private BackupRestoreActivity.CompletionReceiver completionReceiver;
    private final int stepOne = 1;
    private final int stepTwo = 2;
    private final int stepThree = 3;
    /**
     * Set from the RestoreOnly extra in onCreate; true hides the backup button and its label.
     */
    private boolean restoreOnly = false;
    /**
     * Runs unzipImport on a BackgroundTask and shows one result dialog on the main thread once it
     * finishes.
     */
    private void importBackup(final ImportSource file) {
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return importFile((ImportSource[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showResult((ImportResult)o);
            }

            protected ImportResult importFile(ImportSource... files) {
                return unzipImport(files[0]);
            }
            protected void showResult(ImportResult o) {
                super.onPostExecute(o);
                DialogFragment resultDialog = null;
                // errorMessage is the status: null means the restore went through, "incompatible"
                // gets its own dialog, and any other text, such as " :zip Fail!", is appended to
                // the generic error message.
                if (o.errorMessage != null) {
                    if (o.errorMessage.equals("incompatible")) {
                        resultDialog = ConfirmCheckDialogFragment.newTextYesInstance("Incompatible!", "This backup is incompatible with currently installed version", "ok");
                    } else {
                        resultDialog = ConfirmCheckDialogFragment.newTextYesInstance("Error", "Can't import the selected file." + o.errorMessage, "ok");
                    }
                } else {
                    resultDialog = ConfirmCheckDialogFragment.newResYesInstance(R.string.importSuccessTitleRes, R.string.importSuccessMessageRes, R.string.bt_Ok);
                }

                resultDialog.show(BackupRestoreActivity.this.getSupportFragmentManager(), "YesNoDialogFragment");
            }
        }.execute(new ImportSource[]{file});
    }

    /**
     * Carries the outcome from the background thread to showResult; a fresh instance has
     * errorMessage null, which showResult treats as success.
     */
    class ImportResult {
        public String errorMessage = null;
        public Integer errorCode = null;
    }

    // Renames an existing database file out of the way so a restored copy can take its place.
    public static void moveExistingDatabase(String dbName, File sourceFile, Context context) {

        // Probes names by appending the counter to the previous path: if data.db exists it tries
        // data.db1, then data.db12, and so on until a name is free.
        File destFile = context.getDatabasePath(dbName);
        int counter = 1;
        while (destFile.exists()) {
            destFile = new File(destFile.getAbsolutePath() + counter);
            counter++;
        }

        // counter is still 1 only when no database existed at the path, so nothing is renamed;
        // otherwise sourceFile moves to the first free name.
        if (counter>1) sourceFile.renameTo(destFile);
    }

    /**
     * Moves the current database of the same name aside, streams dbFile's bytes into the database
     * path, saves that name as the active database and has the application reload its data. The
     * Application is cast to AppConfig without a check.
     */
    public static void restoreDatabase(File dbFile, AppCompatActivity context) throws IOException {

        String dbName = dbFile.getName();
        File databasePath = context.getDatabasePath(dbName);

        moveExistingDatabase(dbName, databasePath, context);

        // try-with-resources closes both streams even when a read or write throws; the IOException
        // then reaches the caller before the active database name is changed.
        try (InputStream inputStream = new FileInputStream(dbFile);
             OutputStream outputStream = new FileOutputStream(databasePath, false)) {
            byte[] fileData = new byte[1024];
            int readLength = 0;

            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read, up to 1024.
            while ((readLength = inputStream.read(fileData)) > 0) {
                outputStream.write(fileData, 0, readLength);
            }
            outputStream.flush();
        }
        AppPreferences.setDatabaseName(dbName, context);
        ((AppConfig)context.getApplication()).resetData();
    }

    private void applyStatusBarColor() {
        // setStatusBarColor exists only from API 21, so older devices keep the theme default.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
    }

    /**
     * On yes it starts DatabaseCleanupService.startCleanup, shows the progress dialog and waits
     * for the completed broadcast, which dismisses it; no does nothing.
     */
    private void showVacuumDialog() {
        ConfirmCheckDialogFragment vacuumDialog = ConfirmCheckDialogFragment.newResInstance(R.string.restoreTitleRes,
                R.string.restoreMessageRes, R.string.yes, R.string.no);
        vacuumDialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onYes() {
                if (getApplication() instanceof AppConfig) {
                    DatabaseCleanupService.startCleanup(BackupRestoreActivity.this);
                    progressFragment.show(getSupportFragmentManager(), "");
                    // Unregistering the earlier receiver first keeps two receivers from being
                    // registered at once, since onPause releases only the one held in the field.
                    if (completionReceiver != null) unregisterReceiver(completionReceiver);
                    completionReceiver = new CompletionReceiver();
                    IntentFilter filter = new IntentFilter();
                    // Only completed is listened for here, so this run cannot reopen the
                    // confirmation through deletecompleted.
                    filter.addAction("com.dravavik.logbook.service.action.completed");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    registerReceiver(completionReceiver, filter);
                }
            }

            @Override
            public void onNo() {

            }
        };
        vacuumDialog.show(getSupportFragmentManager(), "VACUUM_YES");
    }

    /**
     * Runs on the background thread and never throws: it prepares the four working folders,
     * extracts the archive into the files directory and restores each matching database file,
     * recording any failure in errorMessage.
     */
    ImportResult unzipImport(ImportSource file) {
        ImportResult result = new ImportResult();
        try {
            File filesDir = getFilesDir();
            File trackingDir = new File(filesDir, "Tracking");
            File documentsDir = new File(filesDir, "Documents");
            File exportDir = new File(filesDir, "Export");
            File picsDir = new File(filesDir, "Pics");
            // filesDir exists once getFilesDir returns, so each mkdir creates just one folder and
            // an existing one is left alone.
            if (!trackingDir.exists()) trackingDir.mkdir();
            if (!documentsDir.exists()) documentsDir.mkdir();
            if (!exportDir.exists()) exportDir.mkdir();
            if (!picsDir.exists()) picsDir.mkdir();

            AppConfig config = (AppConfig) getApplication();

            File internalFilesRoot = getFilesDir();
            ZipExtractor zipExtractor = new ZipExtractor();
            // The extraction target is the files directory itself, so entries land beside the
            // working folders created above.
            zipExtractor.unzip(file, internalFilesRoot.getAbsolutePath(), this);
            // listFiles returns only the direct children of the files directory.
            File[] files = internalFilesRoot.listFiles();
            for (File unzipped : files) {
                // Example: data.db passes; data.db-shm and data.db-wal are skipped by this filter,
                // so those side files are not copied into the database path.
                if (unzipped.getName().contains(".db") && !unzipped.getName().contains(".db-shm") && !unzipped.getName().contains(".db-wal")) {
                    try {
                        restoreDatabase(unzipped, this);
                        // The extracted copy is deleted once its bytes are in the database path.
                        unzipped.delete();
                        AppPreferences.setDatabaseName(unzipped.getName(), this);
                        final AppConfig applicationData = (AppConfig) getApplication();
                        applicationData.resetData();
                    } catch (Exception er) {
                        er.printStackTrace();
                        // A failed restore sets the message, but the loop goes on to any further
                        // matching file.
                        result.errorMessage = " : Unknown Exception";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when folder setup, extraction or the listing throws; the message replaces
            // any set earlier.
            result.errorMessage = " :zip Fail!";
        }
        return result;
    }

    /**
     * Opens the system document picker limited to zip files; 1122 is the request code
     * onActivityResult matches.
     */
    void openBackupPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        startActivityForResult(intent, 1122);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A picker closed without a choice returns no data Intent, and the null check keeps that
        // case from reaching the import.
        if (requestCode == 1122 && data != null) {
            // ImportSource wraps the picked content URI; importBackup runs the actual import on a
            // background task.
            final ImportSource foundFile = ImportSource.create(this, data.getData());
            final StringBuilder sb = new StringBuilder();
            sb.append(foundFile.getDisplayName()).append("\n");
            importBackup(foundFile);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (getIntent() != null) {
            // The date picker's choice comes back through onDateSelected; removing the extra keeps
            // the same intent from opening the picker again.
            if (getIntent().hasExtra("INTENT_SHOW_CLEANUP")) {
                DateFilterFragment.newInstance().show(getSupportFragmentManager(), "CleanDataFragment");
                getIntent().removeExtra("INTENT_SHOW_CLEANUP");
            }
            if (getIntent().hasExtra("RestoreOnly")) {
                restoreOnly = getIntent().getBooleanExtra("RestoreOnly", false);
            }
        }
        // The theme is applied before setContentView because views take their styling when they
        // are inflated.
        AppTheme.applyTheme(BackupRestoreActivity.this);
        progressFragment = InfoDialogFragment.newInstance();
        setContentView(R.layout.layout_backup_restore);

        final Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
        setSupportActionBar(toolbar);
        applyStatusBarColor();

        ImageButton restore = (ImageButton) findViewById(ResIds.restoreButton);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBackupPicker();
            }
        });
        ImageButton backup = (ImageButton) findViewById(ResIds.backupButton);
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The database is closed before the background task reads its file.
                final AppConfig applicationData = (AppConfig) getApplication();
                applicationData.closeDatabase();
                progressFragment.show(BackupRestoreActivity.this.getSupportFragmentManager(), "tag");
                final BackgroundTask backupTask = new BackgroundTask() {

                    // Picks the first free name in the backup directory:
                    // backup_<day>-<month>-<year>.zip, then that base with _1, _2 and so on, so a
                    // second backup on the same day gets _1.
                    private File createBackupFile(AppConfig config) {
                        String dateStamp = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                        String fileNameBase = "backup_" + dateStamp;
                        File result = new File(StorageDirs.getStorageDir(config.getBackupDirectory(), BackupRestoreActivity.this), fileNameBase + ".zip");

                        Integer counter = 1;
                        while (result.exists()) {
                            result = new File(StorageDirs.getStorageDir(config.getBackupDirectory(), BackupRestoreActivity.this),
                                    fileNameBase + "_" + counter.toString() + ".zip");
                            counter++;
                        }
                        if (result.exists()) result.delete();
                        return result;
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return backupInBackground((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        onBackupCreated((File) o);
                    }

                    protected File backupInBackground(Void... params) {
                        final AppConfig applicationData = (AppConfig) getApplication();
                        // The file name comes from the same preference that restoreDatabase
                        // writes, so a restored database is the one the next backup packs.
                        final String dbFileName = AppPreferences.getDatabaseName(BackupRestoreActivity.this);
                        final File dbFile = getDatabasePath(dbFileName);
                        PackageInfo info = null;
                        try {
                            // A failed package lookup leaves info null; the backup still proceeds
                            // with an empty description.
                            info = BackupRestoreActivity.this.getPackageManager().getPackageInfo(BackupRestoreActivity.this.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        try {
                            return BackupRestoreActivity.createBackup(applicationData, dbFile, info, createBackupFile(applicationData), BackupRestoreActivity.this);
                        } catch (RuntimeException e) {
                            return null;
                        }
                    }

                    protected void onBackupCreated(File result) {
                        super.onPostExecute(result);
                        // The database was closed for the copy: open the session again.
                        ((AppConfig) getApplication()).resetData();
                        // The progress dialog is dismissed on both outcomes before either result
                        // dialog is shown.
                        progressFragment.dismiss();
                        if (result == null) {
                            ConfirmCheckDialogFragment.newTextYesInstance(getString(R.string.error), "The backup could not be written.", getString(R.string.bt_Ok)).show(BackupRestoreActivity.this.getSupportFragmentManager(), "BackupFailed");
                            return;
                        }
                        // Lists the new zip; choosing it shares the file as a content URI from the
                        // app's FileProvider authority, because other apps receive a URI rather
                        // than a file path.
                        FileViewFragment fragment = FileViewFragment.newInstance(result.getAbsolutePath());
                        ((FileViewFragment)fragment).callback = new FileViewFragment.FileCallback() {
                            @Override
                            public void onFileChosen(File file) {
                                DialogFragment dialogFragment;
                                try {
                                    Uri ur = FileProvider.getUriForFile(BackupRestoreActivity.this,
                                            getResources().getString(R.string.fileProvider),
                                            file);

                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("application/zip");
                                    intent.putExtra(Intent.EXTRA_STREAM, ur);
                                    BackupRestoreActivity.this.startActivity(intent);
                                } catch (android.content.ActivityNotFoundException e) {
                                    dialogFragment = ConfirmCheckDialogFragment.newResYesInstance(R.string.error, R.string.noZipAppMessageRes, R.string.bt_Ok);
                                    dialogFragment.show(BackupRestoreActivity.this.getSupportFragmentManager(), "NoZipApp");
                                } catch (Exception ex) {
                                    dialogFragment = ConfirmCheckDialogFragment.newTextYesInstance(getString(R.string.error), ex.getMessage(), getString(R.string.bt_Ok));
                                    dialogFragment.show(BackupRestoreActivity.this.getSupportFragmentManager(), "UnknownExceptionWhileStartingActivity");
                                }
                            }
                        };
                        fragment.show(BackupRestoreActivity.this.getSupportFragmentManager(), "tag");
                    }

                };
                backupTask.execute(new Void[0]);
            }
        });

        // Restore-only mode hides the backup button and its label; restore stays available.
        if (restoreOnly) {
            backup.setVisibility(View.GONE);
            final View backupLabel = findViewById(ResIds.backupLabel);
            backupLabel.setVisibility(View.GONE);
            final View chartLabel = findViewById(ResIds.chartLabel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(LayoutIds.backupRestoreMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == ResIds.settingsMenuItem) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == ResIds.backupsMenuItem) {
            AppConfig config = (AppConfig) getApplication();
            File targetDirectory = StorageDirs.getStorageDir("Backups", this);
            List<File> directories = new ArrayList<>();
            if (targetDirectory != null) {
                for (File file : targetDirectory.listFiles()) {
                    directories.add(file);
                }
            }
            final FileExportDialog dialogFragment = FileExportDialog.newInstance(directories);
            dialogFragment.show(getSupportFragmentManager(), "ExportResultDialogFragment");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering pairs with the registrations in onResume and the dialog handlers, and
        // clearing the field lets onResume register a fresh one; a failure here is logged rather
        // than thrown.
        try {
            if (completionReceiver != null) {
                unregisterReceiver(completionReceiver);
                completionReceiver = null;
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cleanup still running when the screen returns gets its progress dialog back and a
        // receiver for both completion actions, since onPause dropped the earlier receiver.
        if (DatabaseCleanupService.running) {
            if (!progressFragment.isVisible()) progressFragment.show(getSupportFragmentManager(), "");
            completionReceiver = new CompletionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravavik.logbook.service.action.completed");
            filter.addAction("com.dravavik.logbook.service.action.deletecompleted");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(completionReceiver, filter);
        } else {
            // Otherwise a leftover progress dialog is closed, and a set old-data-deleted flag
            // brings up the same confirmation that CompletionReceiver shows after deletecompleted;
            // clearing the flag means it appears once.
            if (progressFragment != null && progressFragment.isVisible()) progressFragment.dismiss();
            if (AppPreferences.isOldDataDeleted(this)) {
                showVacuumDialog();
                AppPreferences.setOldDataDeleted(this, false);
            }
        }
    }

    @Override
    public void onDateSelected(LocalDate d) {
        if (getApplication() instanceof AppConfig) {
            LocalDateTime dt = d.toLocalDateTime(LocalTime.MIDNIGHT);
            DateTime utc = dt.toDateTime(DateTimeZone.UTC);
            DatabaseCleanupService.startCleanupFrom(this, utc);

            progressFragment.show(getSupportFragmentManager(), "");
            // Same receiver swap as in showVacuumDialog, but this one also listens for
            // deletecompleted, which leads to the follow-up confirmation.
            if (completionReceiver != null) unregisterReceiver(completionReceiver);
            completionReceiver = new CompletionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dravavik.logbook.service.action.completed");
            filter.addAction("com.dravavik.logbook.service.action.deletecompleted");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(completionReceiver, filter);
        }
    }

    /**
     * An inner class, so it reaches this activity's progress dialog: completed only dismisses it,
     * while deletecompleted dismisses it and then asks the follow-up confirmation.
     */
    public class CompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dravavik.logbook.service.action.completed"))
                if (progressFragment != null)
                    progressFragment.dismiss();
            if (intent.getAction().equals("com.dravavik.logbook.service.action.deletecompleted")) {
                if (progressFragment != null)
                    progressFragment.dismiss();
                showVacuumDialog();
            }
        }
    }
}
