package com.dravavik.logbook;

import app.backup.BackupRestoreActivity;

/**
 * The data management screen: backup of the database to the backup folder, restore of a backup
 * archive, cleanup of old data (BackupRestoreActivity does the work).
 */
public class DataManagementActivity extends BackupRestoreActivity {
}
