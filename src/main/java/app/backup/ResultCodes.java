package app.backup;

import android.app.Activity;

/**
 * Result codes with which the app's own screens answer startActivityForResult.
 */
public abstract class ResultCodes {
    /**
     * The sync account screen stored the credentials and asks the caller to start the sync.
     */
    public static final int SYNC_REQUESTED = Activity.RESULT_FIRST_USER + 1;
}
