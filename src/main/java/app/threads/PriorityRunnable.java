/*
 * Wraps a task so the thread that runs it first sets its own Android thread priority and then runs
 * the task on that same thread.
 */
package app.threads;

import android.os.Process;

final class PriorityRunnable implements Runnable {
    private final int priority;
    private final Runnable target;

    public PriorityRunnable(Runnable runnable, int i) {
        this.target = runnable;
        this.priority = 0;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(this.priority);
        this.target.run();
    }
}
