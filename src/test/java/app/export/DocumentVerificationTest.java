package app.export;

import static app.export.ExportFixture.app;
import static app.export.ExportFixture.awaitValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.OptionsFragment;
import app.export.dialogs.PdfListFragment;
import app.ids.ResIds;
import app.route.AppSettings;
import app.route.StorageDirs;

/**
 * Verification of a document against the hash saved when the trip export wrote it: "Sign PDF" in
 * the document list (MainActivity.showDocuments).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentVerificationTest {

    /** Long-presses the document's row in the document list and picks "Sign PDF" in its menu. */
    static void signDocument(MainActivity activity, String name) {
        pickInMenu(activity, name, R.string.ctx_Sign_pdf);
    }

    /** Long-presses the document's row in the document list and picks the given entry of its menu. */
    static void pickInMenu(MainActivity activity, String name, int label) {
        ListView list = ExportFixture.<PdfListFragment>awaitFragment(activity, "DocumentListFragment").getView().findViewById(R.id.m_lvTrips);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.getAdapter().getView(i, null, list).performLongClick();
            }
        }
        ViewGroup items = (ViewGroup) ExportFixture.<OptionsFragment>awaitFragment(activity, "a").getView();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView item = (TextView) items.getChildAt(i);
            if (item.getText().toString().equals(activity.getString(label))) {
                item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the notice on screen, which is then closed; null when none is shown. */
    static String takeNotice(MainActivity activity) {
        DialogFragment notice = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        if (notice == null) {
            return null;
        }
        String message = ((TextView) notice.getView().findViewById(ResIds.textMessage)).getText().toString();
        notice.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void verificationAcceptsTheExportedPdfAndRefusesAChangedCopy() throws Exception {
        ExportFixture.buyDocumentsPlugin();
        ExportFixture.saveThreeMarchTripsAndOneInApril();
        AppSettings.setCertInfoRead(app(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File pdf = ExportFixture.exportTrips(activity, new LocalDate(2026, 3, 1), new LocalDate(2026, 3, 31)).get(1);
        File documents = StorageDirs.getStorageDir("Documents", app());
        File copy = new File(documents, pdf.getName());
        Files.copy(pdf.toPath(), copy.toPath());
        Files.copy(pdf.toPath(), new File(documents, "Other.pdf").toPath());

        try (ExportFixture.RefusingProxy proxy = new ExportFixture.RefusingProxy()) {
            activity.showDocuments();

            // Accepted: no notice; the document goes on to the signing service (which the
            // stand-in proxy refuses, and that ends the progress dialog).
            signDocument(activity, "TripTrackerExport.pdf");
            assertEquals("CONNECT routelog-api.example:443 HTTP/1.1", awaitValue(() -> proxy.requests.isEmpty() ? null : proxy.requests.get(0)));
            awaitValue(() -> activity.getSupportFragmentManager().findFragmentByTag("my_progressbar") == null ? true : null);
            assertNull(takeNotice(activity));

            // Refused: a changed copy under the same name, and a document whose name has no hash.
            Files.write(copy.toPath(), "%changed".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
            signDocument(activity, "TripTrackerExport.pdf");
            assertEquals("Hash comparison failed. Seems this document is not created by RouteLog", takeNotice(activity));
            signDocument(activity, "Other.pdf");
            assertEquals("This document is not created by TripTracker", takeNotice(activity));
            assertEquals(1, proxy.requests.size());
        }

        // Send hands the document on through the app's file provider, readable by the receiver.
        pickInMenu(activity, "Other.pdf", R.string.ctx_send);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.dravavik.freelogbook.fileprovider/files/Documents/Other.pdf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
