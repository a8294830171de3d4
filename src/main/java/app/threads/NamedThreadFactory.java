/*
 * Builds threads from the default JVM factory and names each one as the prefix followed by a
 * running count in brackets. Each task is wrapped in a PriorityRunnable, so the new thread sets
 * its own priority before it runs the task. The counter is atomic, so concurrent newThread calls
 * get distinct numbers.
 */
package app.threads;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final int priority;
    private final String namePrefix;

    public NamedThreadFactory(String str) {
        this(str, 0);
    }

    private NamedThreadFactory(String str, int i) {
        // A null name fails here at construction, not later when the first thread is named.
        this.namePrefix = (String) Preconditions.checkNotNull(str, "Name must not be null");
        this.priority = 0;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new PriorityRunnable(runnable, 0));
        String str = this.namePrefix;
        // getAndIncrement returns the old value, so numbering starts at 0: prefix "io" gives
        // "io[0]", then "io[1]".
        int andIncrement = this.threadCount.getAndIncrement();
        String value = String.valueOf(str);
        // The 13 extra chars are only an initial capacity for the brackets and digits; the builder
        // grows if more are needed.
        StringBuilder stringBuilder = new StringBuilder((value.length() + 13));
        stringBuilder.append(value);
        stringBuilder.append("[").append(andIncrement).append("]");
        newThread.setName(stringBuilder.toString());

        return newThread;
    }
}
