/*
 * Offers a list of local files to other apps through the Android share sheet. Each file is first
 * turned into a content URI by FileProvider, using the authority string from the fileProvider
 * resource. All the URIs are then sent in one ACTION_SEND_MULTIPLE intent. If starting the
 * activity fails, the error is shown in a confirmation dialog through the given FragmentManager
 * instead of being thrown.
 */
package app.route;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import app.dialog.ConfirmCheckDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.dravavik.freelogbook.R;

/**
 * Utility class for sharing files via intent.
 */
public abstract class FileSharer {

    /**
     * Shares multiple files using the Android share sheet.
     * Displays error dialogs on failure.
     */
    public static void shareFiles(Context context, List<File> files, FragmentManager fragmentManager) {
        ArrayList<Uri> exportFiles = new ArrayList<>();
        for (File file : files) {
            // This runs outside the try, so an exception from getUriForFile reaches the caller
            // instead of the dialogs below.
            exportFiles.add(FileProvider.getUriForFile(context, context.getString(R.string.fileProvider), file));
        }

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The whole list is labelled as HTML, which controls which receiving apps the share
            // sheet offers.
            sendIntent.setType("text/html");
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, exportFiles);
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // No app on the device accepts this intent. This catch must come before the general
            // Exception catch, because Java requires the more specific handler first.
            ConfirmCheckDialogFragment noTextAppDialog = ConfirmCheckDialogFragment.newResYesInstance(
                    R.string.error,
                    R.string.noTextAppMessage,
                    R.string.bt_Ok
            );
            noTextAppDialog.show(fragmentManager, "NoTextApp");
        } catch (Exception e) {
            // Any other failure shows the exception's own message in a plain-text dialog.
            ConfirmCheckDialogFragment noTextAppDialog = ConfirmCheckDialogFragment.newTextYesInstance(
                    context.getString(R.string.error),
                    e.getMessage(),
                    context.getString(R.string.bt_Ok)
            );
            noTextAppDialog.show(fragmentManager, "UnknownExceptionWhileStartingActivity");
        }
    }
}
