package app.route;

import android.os.Handler;
import android.os.Looper;

/**
 * A simple background task utility that runs work on a background thread
 * and posts results to the main thread via Handler.
 * <p>
 * Usage:
 * new BackgroundTask() {
 *     protected Object doInBackground(Object... params) {
 *         // Background work here
 *         return result;
 *     }
 *     protected void onPostExecute(Object result) {
 *         // UI callback here (runs on main thread)
 *     }
 * }.execute();
 */
public abstract class BackgroundTask {

    /**
     * Execute the background task. The doInBackground method is run on a
     * background thread and the onPostExecute callback is invoked on the main thread.
     */
    public final void execute(final Object... params) {
        // Runs on the calling thread before the background work starts
        onPreExecute();

        // Starts a new thread on every call; there is no pool and no way to cancel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the thread ends and onPostExecute is never called.
                final Object result = doInBackground(params);
                // Posting to the main looper runs onPostExecute on the main thread, whichever
                // thread called execute.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Override this method to implement the background work.
     * Runs on a background thread.
     *
     * @param params the parameters passed to execute()
     * @return result to pass to onPostExecute
     */
    protected abstract Object doInBackground(Object... params);

    /**
     * Override this method to process results on the main thread after doInBackground completes.
     *
     * @param result the result returned from doInBackground
     */
    protected void onPostExecute(Object result) {
        // Default: do nothing
    }

    /**
     * Override this method to perform setup before background work starts.
     * Runs on the thread that calls execute().
     */
    protected void onPreExecute() {
        // Default: do nothing
    }
}
