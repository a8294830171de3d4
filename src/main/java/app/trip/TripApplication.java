/*
 * Application class that owns the lazily created DatabaseHelper session and does the startup work.
 * On onCreate, if the database file exists and the stored version is older than the installed
 * versionCode, migrateFrom first copies the database and then runs version-gated steps in
 * ascending order. It then stores the new version, installs a CrashHandler and runs the automatic
 * backup. Backups copy the database file into the backup storage directory and report success
 * through the backupSucceeded field. setNextCleanup makes such a copy before deleting OBD logs and
 * ways up to a given time.
 */
package app.trip;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.dravavik.logbook.ColorSetupActivity;
import com.dravavik.logbook.FreeColorSetupActivity;

import app.backup.AppConfig;
import logbook.db.DatabaseHelper;
import migration.DatabaseMigrator;
import repository.DataAccess;
import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.StorageDirs;
import app.route.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public abstract class TripApplication extends Application implements AppConfig {
    /**
     * Set in onCreate from FLAG_DEBUGGABLE, and used as the default for crash logging.
     */
    public static boolean debuggable = false;
    public static boolean crashLoggingEnabled;
    /**
     * Created on the first getSession call, then released and set to null by resetData and
     * onTerminate.
     */
    private DatabaseHelper database;
    /**
     * Written by backupDatabase and read right after each call in performAutoBackup.
     */
    private boolean backupSucceeded;

    public  void copyFile(File src, File dst) throws IOException {
        // try-with-resources closes both streams even when a read or write fails; an existing dst
        // file is overwritten.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    private void migrateFrom(int version) {
        File dbFile = new File(getApplicationInfo().dataDir + "/databases/" + AppPreferences.getDatabaseName(this));

        // The copy is named after the old version, so upgrading from 40 writes backup_40.db; a
        // failed copy is printed and the migration still continues.
        final String backupFileName = "backup_" + version + ".db";
        File backupFolder = StorageDirs.getStorageDir(getBackupDirectory(), getApplicationContext());
        File backup = new File(backupFolder, backupFileName);
        try {
            copyFile(dbFile, backup);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each step runs only when the old version is below its threshold: upgrading from 40 runs
        // every block, and from 500 only the 509 and 702 blocks. Exceptions in the 407, 509 and
        // 702 blocks are not caught here and reach onCreate's catch, which then skips
        // setLastVersion.
        if (version < 41) {
            try {
                File myLogBook = StorageDirs.getStorageDir("myLogbook", getApplicationContext());

                if (myLogBook.exists()) {
                    File myDocuments = StorageDirs.getStorageDir("Documents", getApplicationContext());
                    // Moves each file from the myLogbook storage directory into Documents by
                    // renaming it; renameTo's result is ignored.
                    for (File file : myLogBook.listFiles()) {
                        file.renameTo(new File(myDocuments, file.getName()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (version < 42) {
            try {
                migrateLegacyDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (version < 70) {
            try {
                cleanupLegacy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (version < 281) {
            try {
                File logs = StorageDirs.getStorageDir("logs", getApplicationContext());
                if (logs != null)   {
                    File logFile = new File(logs, "myLog.txt");
                    if (logFile.exists())
                        logFile.delete();
                    // The logs directory is removed only when it is empty after the log file has
                    // been deleted.
                    if (logs.listFiles() != null && logs.list().length == 0)
                        logs.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (version < 407) {
            // Stores the default sync endpoint in preferences.
            AppPreferences.setSyncUrl("https://sync.example/api/", this);
        }
        if (version < 509) {
            // This compares the country's ISO code, which does not depend on the display language.
            String country = getResources().getConfiguration().locale.getCountry();
            if (country.equals("US") || country.equals("CA"))
                AppPreferences.setNumberFirstAddresses(true, this);
        }
        if (version < 702) {
            Long timeRecordId = getSession().getTimeRecordDao().getRunningRecordId();
            // An id of 0 means no record is running; otherwise the id is stored in preferences as
            // the last running record before the update.
            if (!timeRecordId.equals(0L)) {
                AppPreferences.setLastTimerecordBeforeUpdate(this, timeRecordId);
            }
        }
    }

    private void cleanupLegacy() {
    }

    @Override
    public void scheduleSync() {
        // Runs VACUUM on the warning repository's database, logging before and after; a failure is
        // logged and rethrown, so the success line is never written for it.
        CrashHandler.write("Vacuum start");
        try {
            String sql = "VACUUM;";
            getSession().getWarningRepository().getReadableDatabase().execSQL(sql);
        } catch (Exception ex) {
            CrashHandler.logException(ex);
            throw ex;
        }
        CrashHandler.write("Vacuum successfull");
    }

    /**
     * Builds day and month, each padded to two digits, followed by the year: day 5 and month 3
     * give "0503" plus the year.
     */
    public static StringBuilder fileName(LocalDateTime time) {
        StringBuilder fileNameBuilder = new StringBuilder();
        if ((time).getDayOfMonth() < 10)
            fileNameBuilder.append("0");
        fileNameBuilder.append(time.getDayOfMonth());
        if ((time).getMonthOfYear() < 10)
            fileNameBuilder.append("0");
        fileNameBuilder.append(time.getMonthOfYear());
        fileNameBuilder.append(time.getYear());
        return fileNameBuilder;
    }

    @Override
    public void setNextCleanup(DateTime datetime) {
        // The copy is named with today's date plus "before_db_delete" and is made before any OBD
        // logs or ways up to datetime are deleted.
        backupDatabase(fileName(LocalDateTime.now()).append("before_db_delete").toString());
        getSession().getOdbLogRepository().deleteRecordsUntil(datetime);
        getSession().getTimeWayRepository().deleteWaysUntil(datetime);
    }

    @Override
    public String getPackageLabel() {
        return "RefuelTracker/Pics";
    }

    @Override
    public DataAccess getSession() {
        if (database == null)
            database = new DatabaseHelper(this);
        return database;
    }

    @Override
    public void resetData() {
        // Expects a session to exist already; it releases that helper and creates a fresh one in
        // its place.
        database.release();
        database = null;
        getSession();
    }

    private void onFirstInstall() {
    }

    @Override
    public Intent createShareIntent() {
        // Premium users get ColorSetupActivity, others get FreeColorSetupActivity.
        if (isPremium())
            return new Intent(this, ColorSetupActivity.class);
        return new Intent(this, FreeColorSetupActivity.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /**First check if we're running on a new install */
        String dbName = AppPreferences.getDatabaseName(this);
        File dbFile = new File(getApplicationInfo().dataDir + "/databases/" + dbName);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Migration runs only for an existing database with an older stored version; a fresh
            // install only calls the empty onFirstInstall. In both cases the installed versionCode
            // is stored afterwards.
            if (dbFile.exists()) {
                int version = AppPreferences.getLastVersion(this);
                if (version < versionCode)
                    migrateFrom(version);
            } else
                onFirstInstall();
            AppPreferences.setLastVersion(versionCode, this);
            }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        /**Init crash handler */
        debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // The new handler wraps the previously installed default handler.
        CrashHandler crashHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
        boolean obdiiWifiLog = AppPreferences.isObdiiWifiLog(this);
        // Crash logging is on when the OBD-II WiFi log preference is set, and otherwise only in
        // debuggable builds.
        if (obdiiWifiLog) {
            CrashHandler.write("Exception log enabled");
            CrashHandler.enabled = true;
        } else
            CrashHandler.enabled = TripApplication.debuggable;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        performAutoBackup();
    }

    @Override
    public void onTerminate() {
        if (database != null) {
            database.release();
            database = null;
        }
        super.onTerminate();
    }

    private void performAutoBackup() {
        // Interval 1 backs up once the last backup is more than a week old, 2 once it is more than a
        // month old. Other values besides -1 never trigger a backup here.
        int backupInterval = AppPreferences.getBackupInterval(this);
        //-1 turns automated backups off
        if (backupInterval == -1)
            return;
        // With no backup recorded yet, only the current time is stored, so the first copy comes
        // one interval later. With the weekly setting and a last backup 8 days ago, plusWeeks(1)
        // is before now and a copy is made.
        LocalDateTime lastBackup = AppPreferences.getLastAutomaticBackup(this);
        if (lastBackup != null) {
            LocalDateTime now = LocalDateTime.now();
            StringBuilder fileNameBuilder = fileName(now);
            if (backupInterval == 1) {
                if (lastBackup.plusWeeks(1).isBefore(now)) {
                    backupDatabase(fileNameBuilder.toString());
                    // The timestamp advances only when the copy succeeded.
                    if (backupSucceeded)
                        AppPreferences.setLastAutomaticBackup(LocalDateTime.now(), this);
                }
            }
            // Monthly works the same way as weekly, comparing against the last backup plus one
            // calendar month.
            if (backupInterval == 2) {
                if (lastBackup.plusMonths(1).isBefore(now)) {
                    backupDatabase(fileNameBuilder.toString());
                    if (backupSucceeded)
                        AppPreferences.setLastAutomaticBackup(LocalDateTime.now(), this);
                }
            }
        } else { //No backup recorded yet: only store the current time
            AppPreferences.setLastAutomaticBackup(LocalDateTime.now(), this);
        }
    }

    private void backupDatabase(String backupFileName) {
        File dbFile = new File(getApplicationInfo().dataDir + "/databases/" + AppPreferences.getDatabaseName(this));
        File backupDir = StorageDirs.getStorageDir(getBackupDirectory(), this);
        File backupFile = new File(backupDir, backupFileName);
        // Reset before the copy so that a failed copy leaves it false for the caller.
        backupSucceeded = false;
        try {
            copyFile(dbFile, backupFile);
            backupSucceeded = true;
            // The backup path is recorded only after a successful copy.
            AppPreferences.setLastBackupPath(backupFile.getAbsolutePath(), this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void closeDatabase() {
        // Requires a session to exist, since database is not created here.
        database.getWarningRepository().close();
    }

    @Override
    public String[] getExportDirectories() {
        // Names of the storage directories offered for export.
        String[] directories = new String[]{
                "Pics"
                , "Documents"
                , "Tracking"
        };
        return directories;
    }

    @Override
    public String getBackupDirectory() {
        return "Backups";

    }

    @Override
    public String getArchiveDirectory() {
        return "TripTracker";
    }

    public void migrateLegacyDatabase() {
        try {
            DatabaseMigrator migrator = new DatabaseMigrator();
            // The path is built from the warning repository's database name instead of the
            // preference name used elsewhere in this class; exceptions are printed and not
            // rethrown.
            File dbFile = new File(getApplicationInfo().dataDir + "/databases/" + getSession().getWarningRepository().getDatabaseName());
            DataAccess session = getSession();
            migrator.migrate(session, dbFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
