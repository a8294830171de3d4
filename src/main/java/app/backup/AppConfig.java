/*
 * Declares the application-level settings, directories and database controls that the backup
 * screen reaches by casting its Application object. Backup reads the directory names,
 * closeDatabase runs before copying, and resetData reloads data after restore or backup.
 */
package app.backup;

import android.content.Intent;

import org.joda.time.DateTime;

public interface AppConfig {
    String getArchiveDirectory();

    String getBackupDirectory();

    void setNextCleanup(DateTime date);

    String[] getExportDirectories();

    void scheduleSync();

    boolean isPremium();

    Intent createShareIntent();

    String getPackageLabel();

    Object getSession();

    String getKey();

    boolean isTrackingEnabled();

    boolean isAccepted();

    boolean isSyncEnabled();

    boolean hasUnsavedChanges();

    boolean isFirstRun();

    boolean isDatabaseReady();

    void resetData();

    void closeDatabase();
    
    boolean isCleanupPending();

    boolean hasResyncAccess();
}
