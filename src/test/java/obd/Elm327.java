package obd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The ELM327 stand-in (stubs/elm327/Elm327StandIn.java) run as a child JVM on a free port of
 * 127.0.0.1, and the wait used by the OBD tests: the adapter's answers come on worker threads and
 * reach the screens through the main looper.
 */
final class Elm327 implements AutoCloseable {

    final int port;
    private final Process process;
    private final OutputStream console;

    private Elm327(Process process, int port) {
        this.process = process;
        this.port = port;
        this.console = process.getOutputStream();
    }

    /** Starts the stand-in with the given options; port 0 lets it take a free port. */
    static Elm327 start(String... options) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[5 + options.length];
        cmd[0] = java;
        cmd[1] = "stubs/elm327/Elm327StandIn.java";
        cmd[2] = "--port";
        cmd[3] = "0";
        cmd[4] = "--quiet";
        System.arraycopy(options, 0, cmd, 5, options.length);
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
        String first = out.readLine();
        if (first == null || !first.contains("listening on")) {
            process.destroyForcibly();
            throw new IOException("stand-in did not start: " + first);
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the status lines the console prints are not needed
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "elm327-out");
        drain.setDaemon(true);
        drain.start();
        return new Elm327(process, Integer.parseInt(first.substring(first.lastIndexOf(':') + 1).trim()));
    }

    /** A line for the stand-in's console, e.g. "engine off" or "dtc P0300". */
    void console(String line) throws IOException {
        console.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        console.flush();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    /**
     * Runs the main looper, its clock following the real time, until the condition holds; fails
     * after timeoutMs.
     */
    static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
