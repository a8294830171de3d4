package obd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The ELM327 stand-in (stubs/elm327/Elm327StandIn.java) run as a child JVM on a free port of
 * 127.0.0.1, its pairing as a Bluetooth adapter, and the wait used by the OBD tests: the adapter's
 * answers come on worker threads and reach the screens through the main looper.
 */
public final class Elm327 implements AutoCloseable {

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

    /**
     * Pairs a Bluetooth device of this name and address on the Robolectric adapter and joins its
     * RFCOMM socket to the stand-in on this port of 127.0.0.1, as the device's radio would.
     */
    public static void pair(String name, String address, int port) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands every RFCOMM request the same socket
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        Socket link = new Socket("127.0.0.1", port);
        carry(link.getInputStream(), socket.getInputStreamFeeder());
        carry(socket.getOutputStreamSink(), link.getOutputStream());
    }

    /**
     * Copies bytes on a daemon thread until the stand-in's link ends. The socket's streams are
     * pipes, which fail while the app thread last at their other end has ended; the app's next
     * thread takes them over, so such a byte is tried again.
     */
    private static void carry(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            int pending = -2;
            while (true) {
                try {
                    if (pending == -2) pending = from.read();
                    if (pending == -1) return;
                    to.write(pending);
                    pending = -2;
                    if (from.available() == 0) to.flush();
                } catch (SocketException e) {
                    return;
                } catch (IOException e) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "rfcomm");
        thread.setDaemon(true);
        thread.start();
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
