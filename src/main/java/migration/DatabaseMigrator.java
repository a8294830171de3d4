package migration;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import logbook.db.LogbookDatabaseHelper;
import repository.DataAccess;

/**
 * Brings a database file of an older install up to the schema of the session's helper: where the
 * file's stored version is older, the helper's upgrade steps run on it and the version is stored.
 */
public class DatabaseMigrator {

    /**
     * Returns the version the file had; a missing file is left alone and gives -1.
     */
    public int migrate(DataAccess session, File dbFile) {
        if (!dbFile.exists())
            return -1;
        LogbookDatabaseHelper helper = session.getWarningRepository();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            int storedVersion = database.getVersion();
            int currentVersion = helper.getWritableDatabase().getVersion();
            if (storedVersion < currentVersion) {
                helper.onUpgrade(database, helper.getConnectionSource(), storedVersion, currentVersion);
                database.setVersion(currentVersion);
            }
            return storedVersion;
        } finally {
            database.close();
        }
    }
}
