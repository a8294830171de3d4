/*
 * Streams the body to a sibling ".part" file, then renames it onto the target. doInBackground
 * returns the target's path, or null on any failure. onPostExecute turns that into one of the two
 * DownloadCallback calls.
 */
package app.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.route.BackgroundTask;
import app.route.CrashHandler;

/**
 * Downloads one URL into a file on a background thread and reports the result on the main
 * thread. A partly written file is removed on failure, so the next try downloads again.
 */
public class DownloadTask extends BackgroundTask {

    /**
     * May stay null. The outcome is then dropped, so set it before the task finishes.
     */
    public DownloadCallback callback;

    private final String targetPath;
    private final String url;

    public DownloadTask(String targetPath, String url) {
        this.targetPath = targetPath;
        this.url = url;
    }

    @Override
    protected Object doInBackground(Object... params) {
        File target = new File(targetPath);
        // The target is only touched after the whole body has arrived. An interrupted download
        // never leaves a half-written file under the final name.
        File part = new File(targetPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 counts as failure, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CrashHandler.log("DownloadTask: " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            // The old file is removed first so the rename can take its name.
            if (target.exists()) target.delete();
            if (!part.renameTo(target)) {
                return null;
            }
            return target.getPath();
        } catch (Exception e) {
            CrashHandler.logException(e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
            // This also runs after success, but a renamed part no longer exists then. So only
            // leftovers of a failed download are deleted.
            if (part.exists()) part.delete();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result stands for every kind of failure; onError gets no reason.
        if (callback == null) return;
        if (result != null) {
            callback.onDownloaded((String) result);
        } else {
            callback.onError();
        }
    }

    /**
     * The outcome, on the main thread.
     */
    public interface DownloadCallback {
        void onDownloaded(String filePath);

        void onError();
    }
}
