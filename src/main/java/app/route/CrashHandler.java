/*
 * Static methods share the public enabled flag, which starts false, so nothing but write and
 * crashes reaches the log until some code sets it; an instance stands in for the handler it
 * replaces and still hands every crash to it.
 */
package app.route;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's log and its handler of uncaught exceptions. log and logException write only while
 * logging is enabled; write always does. An uncaught exception is logged and handed on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Logbook";
    public static boolean enabled;
    /**
     * Null when no handler was installed before; a crash is then only logged.
     */
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // write rather than log, so the crash is recorded even while logging is disabled.
        write("Uncaught exception in " + thread.getName() + ": " + stackTraceToString(ex));
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }

    /**
     * String.valueOf turns a null message into the text "null" before it reaches Log.
     */
    public static void log(String message) {
        if (enabled)
            Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Throwable ex) {
        if (enabled)
            Log.e(TAG, stackTraceToString(ex));
    }

    /**
     * Writes exactly what log writes, under the same tag.
     */
    public static void debug(String message) {
        if (enabled)
            Log.d(TAG, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        if (enabled)
            Log.d(tag, String.valueOf(message));
    }

    public static void logWarn(String tag, String message) {
        if (enabled)
            Log.w(tag, String.valueOf(message));
    }

    public static void logWarnWithException(String tag, String message, Throwable ex) {
        if (enabled)
            Log.w(tag, String.valueOf(message), ex);
    }

    public static void write(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Holds the whole trace, with its causes, as printStackTrace prints it.
     */
    public static String stackTraceToString(Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
