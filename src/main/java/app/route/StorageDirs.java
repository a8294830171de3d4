package app.route;

import android.content.Context;

import java.io.File;

/**
 * Utility class for app storage directories.
 */
public abstract class StorageDirs {

    /**
     * Gets or creates a storage directory within the app's internal files directory.
     *
     * @param dirName The directory name
     * @param context The application context
     * @return The specified directory
     */
    public static File getStorageDir(String dirName, Context context) {
        // dirName may contain "/", and mkdirs then creates every missing level.
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/" + dirName);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; the File is returned either way.
            dir.mkdirs();
        }
        return dir;
    }
}
