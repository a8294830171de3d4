package base;

import android.content.Intent;

/**
 * A foreground service that runs one task per start on a worker thread, one after the other, and
 * stops itself when all tasks are done.
 */
public abstract class TaskService extends ForegroundService {

    /**
     * Runs on the worker thread, once per start, in start order.
     */
    protected abstract void doTask(Intent intent);

    @Override
    protected final void onHandleIntent(final Intent intent) {
        runQueued(new Runnable() {
            @Override
            public void run() {
                doTask(intent);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A task that was cut off is not started again.
        return START_NOT_STICKY;
    }
}
