/*
 * Checks that a document's MD5 digest matches the one recorded for its file name. If it does, the
 * document's bytes go to a remote endpoint and the local file is overwritten with the bytes that
 * come back. submitDocument is the entry point: it first checks connectivity, and when offline it
 * shows a dialog whose confirm button retries the whole submission; otherwise it hands off to
 * uploadDocument. The HashStore held in reportWriter supplies the stored digest and receives the
 * digest of the returned file, so it must be assigned before any submission. Error dialogs and the
 * progress dialog are shown through the fragment manager passed to the constructor.
 */
package app.trip.report;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.dravavik.freelogbook.R;

import app.route.NetworkChecker;

import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.InfoDialogFragment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import sync.BinaryUploader;

public class DocumentUploader {

    /**
     * Must be set by the caller before submitDocument runs; uploadDocument reads from it and the
     * upload callback writes to it.
     */
    public HashStore reportWriter;
    private Context context;
    private InfoDialogFragment dialogHost;
    private FragmentManager fragmentManager;

    /**
     * Keyed by file name only, so two files with the same name in different folders share one
     * stored digest.
     */
    public interface HashStore {
        void storeHash(String fileName, byte[] hash);
        StoredHash findHash(String fileName);
    }

    public interface StoredHash {
        byte[] getHash();
    }

    public DocumentUploader(Context context, InfoDialogFragment dialogHost, FragmentManager fragmentManager) {
        this.context = context;
        this.dialogHost = dialogHost;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks and returns null instead of throwing
     * when opening or reading fails; hashFile turns that null into its own null result.
     */
    public static byte[] readFileBytes(File file) {
        byte buffer[] = null;

        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;

            while (-1 != (n = input.read(buf))) {
                output.write(buf, 0, n);
            }
            output.flush();
            buffer = output.toByteArray();
            output.close();
            input.close();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }

        return buffer;
    }

    /**
     * Each error is a single-button dialog shown under one fixed fragment tag.
     */
    private void showError(String message) {
        ConfirmCheckDialogFragment.newTextYesInstance("Error", message, "ok").show(fragmentManager, "YesNoDialogFragment");
    }

    /**
     * Three checks run in order before any upload: a stored digest must exist for the file name,
     * the file must be readable, and each byte of the stored digest must equal the same byte of
     * the file's fresh digest. Only while mismatch stays false is the file read again and sent.
     */
    private void uploadDocument(File file) {
        boolean mismatch = false;
        StoredHash storedHash = reportWriter.findHash(file.getName());
        if (storedHash == null) {
            showError("This document is not created by RouteLog");
            return;
        } else {
            try {
                byte[] fileHash = hashFile(file);
                if (fileHash == null) {
                    showError("This document could not be read");
                    return;
                }

                // Compares byte by byte over the stored digest's length; the first differing byte
                // shows the error and sets mismatch, which skips the upload below.
                for (int idx = 0; idx < storedHash.getHash().length; idx++) {
                    if (fileHash[idx] != storedHash.getHash()[idx]) {
                        showError("Hash comparison failed. Seems this document is not created by RouteLog");
                        mismatch = true;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException use) {
                use.printStackTrace();
            }


            if (!mismatch) {
                try {
                    // Get the size of the file
                    int size = (int) file.length();
                    // Reads the file a second time into an array sized from file.length(); on
                    // either read failure the method returns without showing a dialog or starting
                    // the upload.
                    byte[] bytes = new byte[size];
                    try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // The progress dialog opens only once the bytes are in memory, and the
                    // callback dismisses it before checking anything else.
                    dialogHost.show(getFragmentManager(), "my_progressbar");

                    BinaryUploader uploader = new BinaryUploader("https://routelog-api.example/api/documents",
                            context, "", "");
                    // Despite the callback's name, this receives the server's response bytes; a
                    // null response leaves the local file untouched and records no new digest.
                    uploader.upload(bytes, new BinaryUploader.DownloadCallback() {
                        @Override
                        public void onDownloaded(byte[] fileBytes) {
                            try {
                                dialogHost.dismiss();
                                if (fileBytes == null) {
                                    return;
                                }

                                FileOutputStream fos = null;
                                try {
                                    // Overwrites the original file with the response, then records
                                    // the digest of what was written, so a later submission of the
                                    // processed file passes the digest check above.
                                    fos = new FileOutputStream(file);
                                    fos.write(fileBytes);
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    showError("The processed document could not be saved");
                                    return;
                                }
                                reportWriter.storeHash(file.getName(), hashFile(file));
                            } catch (NoSuchAlgorithmException use) {
                                use.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns the MD5 digest of the full file contents, or null when readFileBytes could not read
     * the file.
     */
    public static byte[] hashFile(File file) throws NoSuchAlgorithmException {
        byte[] input = readFileBytes(file);
        if (input == null) {
            return null;
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] thedigest = md.digest(input);
        return thedigest;
    }

    private FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /**
     * When offline, shows a dialog instead of uploading; confirming calls this method again, which
     * re-checks connectivity and may show the dialog once more, while declining does nothing.
     */
    public void submitDocument(final File file) {
        if (!NetworkChecker.isConnected(context)) {
            ConfirmCheckDialogFragment f = ConfirmCheckDialogFragment.newResYesInstance(R.string.no_internet_connection_title, R.string.no_internet_connection_message, R.string.bt_Ok);
            f.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    submitDocument(file);
                }

                @Override
                public void onNo() {

                }
            };
            f.show(fragmentManager, "YesNoDialogFragment");
            return;
        }

        uploadDocument(file);
    }

}
