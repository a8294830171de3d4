package app.route;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;


import java.io.File;
import com.dravavik.freelogbook.R;

/**
 * Opens an exported file in an app that shows its type (PDF, spreadsheet or text), handing it over
 * through the app's FileProvider with read permission. Without such an app a short notice appears.
 */
public abstract class FileOpener {

    public static void openPdf(File file, Context context) {
        open(file, "application/pdf", context);
    }

    public static void openExcel(File file, Context context) {
        open(file, "application/vnd.ms-excel", context);
    }

    public static void openText(File file, Context context) {
        open(file, "text/plain", context);
    }

    private static void open(File file, String mimeType, Context context) {
        Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.fileProvider), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.noTextAppMessage), Toast.LENGTH_LONG).show();
        }
    }
}
