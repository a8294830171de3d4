/*
 * Takes commands from any thread into a queue and sends them one at a time on its own thread. Each
 * taken command is recorded as lastCommand, written with "\r\n" and flushed, then reported to the
 * listener as a TX BusData. A cancelled flag is checked before queueing, after each take, before
 * each write and before each report. A write failure also sets that flag, which ends the loop
 * after the current command.
 */
package can;

import app.route.CrashHandler;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class CanWriterThread extends Thread {
    /**
     * CanReadThread reads this for its ATMA check. It is set before writing, so it holds the
     * command even when the write fails.
     */
    public String lastCommand = "";
    private final OutputStream output;
    private final CanConnection.Callback callback;
    private final CanConnection.Listener listener;
    /**
     * Created without a capacity, so it is bounded only by Integer.MAX_VALUE and put does not
     * block in normal use.
     */
    private volatile LinkedBlockingQueue queue;
    private volatile boolean cancelled;

    public CanWriterThread(OutputStream outputStream, CanConnection.Callback callback, CanConnection.Listener listener) {
        CrashHandler.logDebug("CanWriterThread", "CanWriterThread.CanWriterThread()");
        this.callback   = callback;
        this.listener   = listener;
        this.output     = outputStream;
        this.queue      = new LinkedBlockingQueue();
    }

    public void add(String command) {
        CrashHandler.logDebug("CanWriterThread", "CanWriterThread.add() : command= " + command);
        // Once cancelled, new commands are dropped silently.
        if (cancelled) {
            return;
        }
        try {
            this.queue.put(command);
        } catch (Exception e) {
            // put can throw InterruptedException; it is logged and the command is lost.
            CrashHandler.logWarnWithException("CanWriterThread", "CanWriterThread.add() : failed to add to queue : exception= " + e.getMessage(), e);
        }
    }

    public void cancel() {
        CrashHandler.logDebug("CanWriterThread", "CanWriterThread.cancel()");
        cancelled = true;
        if (queue != null) {
            CrashHandler.logDebug("CanWriterThread", "CanWriterThread.cancel() placing fake command");
            // Wakes a run() blocked in take(); cancelled is set first, so run() skips this entry
            // and the loop exits.
            queue.add("asdf");
        }
    }

    /**
     * Example: "ATZ" is sent as the bytes of "ATZ\r\n" in the platform default charset.
     */
    void sendCommand(String command) {
        CrashHandler.logDebug("CanWriterThread", "elmSendCommand() : command= " + command);
        BusData bd = new BusData(command, BusData.Type2.TX, false);
        this.lastCommand = command;
        write((command + "\r\n").getBytes());
        // A failed write sets cancelled, so a command that did not go out is not reported as TX.
        if (cancelled) {
            return;
        }
        listener.onTx(bd);
    }

    void write(byte[] buffer) {
        CrashHandler.logDebug("CanWriterThread", "CanWriterThread.write()");
        if (cancelled) {
            return;
        }
        try {
            this.output.write(buffer);
            this.output.flush();
        } catch (Exception e) {
            CrashHandler.logWarnWithException("CanWriterThread", "BTIOThread.write() : exception while writing : exception= " + e.getMessage(), e);
            // Setting the flag stops run() after this command and makes add drop any later
            // commands.
            cancelled = true;
        }
    }

    public void run() {
        CrashHandler.logDebug("CanWriterThread", "CanWriterThread.run()");
        try {
            while (!cancelled) {
                // Blocks until an entry arrives. Only Strings are ever queued, by add or by
                // cancel, so the cast holds.
                String command = (String) this.queue.take();
                if (cancelled) {
                    break;
                }
                this.sendCommand(command);
            }
        } catch (Exception e) {
            // An InterruptedException from take ends the thread here.
            CrashHandler.logWarnWithException("CanWriterThread", "CanWriterThread.run() : exception while processing queue : exception= " + e.getMessage(), e);
        }
    }
}
