package foreground;

import android.content.Intent;

/**
 * A foreground service that does its work off the main thread: each start's intent is handed to
 * handleWork on a worker thread, one after the other, and the service stops itself once all work
 * is done.
 */
public abstract class ForegroundIntentService extends ForegroundService {

    /**
     * Runs on the worker thread, once per start, in start order.
     */
    protected abstract void handleWork(Intent intent);

    @Override
    protected final void startTracking(final Intent intent) {
        runQueued(new Runnable() {
            @Override
            public void run() {
                handleWork(intent);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Work that was cut off is not started again.
        return START_NOT_STICKY;
    }
}
