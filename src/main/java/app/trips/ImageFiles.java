/*
 * Finds the app's picture folder on external storage and creates uniquely named empty JPEG files
 * in it. Both methods return null instead of a file whenever storage is not mounted read/write.
 */
package app.trips;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.route.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ImageFiles {
    public static File getPicturesDirectory(Context context) {
        File storageDir = null;

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED allows writing; read-only or absent storage leaves storageDir null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            storageDir = StorageDirs.getStorageDir("Pics", context);
        } else {
            Log.v("", "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        String imageFileName = "jpg-" + timeStamp + "_";
        File pictDir = getPicturesDirectory(context);

        if(pictDir == null)
            return null;

        // createTempFile creates the file on disk and inserts a generated string between prefix
        // and suffix, so two calls within the same second still get distinct names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                pictDir      /* directory */
        );

        return image;
    };
}
