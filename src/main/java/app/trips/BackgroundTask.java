/*
 * Runs onPreExecute on the calling thread, then doInBackground on a fresh thread, then posts the
 * result to onPostExecute on the main looper. Each execute call starts a new thread, and nothing
 * cancels it.
 */
package app.trips;

import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTask {

    protected void onPreExecute()
    {
    }

    protected Object doInBackground(Object... args)
    {
        return null;
    }

    protected void onPostExecute(Object result)
    {
    }

    public final void execute(Object... args)
    {
        onPreExecute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground(args);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();

    }
}
