/*
 * Reads the input stream one byte at a time and gathers characters into a response until a
 * carriage return or '>' arrives. It then emits the response as an RX BusData, with the prompt
 * flag set only for '>', and starts an empty response. When a response contains BUFFER FULL, or
 * contains DATA ERROR while the writer's last command was ATMA, it queues ATMA on the writer to
 * restart monitoring. The loop ends on cancel, a null stream, end of stream or any exception.
 */
package can;

import app.route.CrashHandler;
import app.route.CrashHandler;

import java.io.InputStream;

public class CanReadThread extends Thread {
    /**
     * Set on the first run(); a later call logs and returns at once.
     */
    boolean started = false;
    private volatile boolean cancelled;
    private final CanConnection.Callback callback;
    private CanConnection.Listener listener;
    private CanWriterThread writer;
    private volatile InputStream stream;

    public CanReadThread(InputStream inputStream, CanConnection.Callback callback, CanConnection.Listener listener, CanWriterThread writer) {
        CrashHandler.logDebug("CanReadThread", "CanReadThread.CanReadThread()");
        this.writer      = writer;
        this.listener    = listener;
        this.callback    = callback;
        this.stream      = inputStream;
    }

    public void cancel() {
        CrashHandler.logDebug("CanReadThread", "CanReadThread.cancel()");
        this.cancelled = true;
    }

    public void run() {
        CrashHandler.logDebug("CanReadThread", "CanReadThread.run()");
        if (started) {
            CrashHandler.log(getClass().getName() + " already running");
            return;
        }
        started = true;

        Character c;
        String response = "";
        Character prompt = '\r';

        while (true){
            if (cancelled || stream == null){
                if (!cancelled) {
                    CrashHandler.logWarn("CanReadThread", "BTIOThread.run() : lost input stream");
                }
                break;
            }

            try {

                int r = stream.read();
                if (r == -1) {
                    CrashHandler.logWarn("CanReadThread", "CanReadThread.run() : end of input stream");
                    break;
                }
                // read() returns 0..255, or -1 for end of stream, so each byte becomes a char in
                // the range U+0000..U+00FF.
                c = (char)r;

                // Example: bytes "41 0C\r>" emit "41 0C" with prompt false at '\r', then an empty
                // response with prompt true at '>'.
                if (c.equals(prompt) || c.equals('>')) {
                    BusData bd = new BusData(response, BusData.Type2.RX, c.equals('>'));
                    listener.onRx(bd);
                    CrashHandler.logDebug("CanReadThread", "commandcompleded() : response= " + response);


                    // Restart monitoring after a buffer overflow or a data error while monitoring
                    if (response.contains("BUFFER FULL") || (response.contains("DATA ERROR") && writer.lastCommand.replace(" ", "").toLowerCase().contains("atma"))) {
                        writer.add("ATMA");
                    }
                    // Reset after every terminator, including when the response was empty.
                    response = "";


                } else {
                    response = response + c;

                }
            } catch (Exception e) {
                // Any exception, including one thrown by the listener, ends the thread after
                // logging; no further RX entries are emitted.
                CrashHandler.logWarnWithException("CanReadThread", "CanReadThread.run() : exception while reading : exception= " + e.getMessage(), e);
                break;
            }

        }
    }
}
