// Replaces obd-java-api 1.0's com.github.pires.obd.commands.ObdCommand, written for this project.
// The project's code reaches members that 1.0's class does not offer: the raw reply and the
// command text as public fields (rawData, cmd), a debug callback (_debugCallback, IDebug), public
// entry points to fillBuffer/performCalculations for replies that arrive by another way (the BLE
// service), the sensor spec of a command (getCommandConfig) and a short label (getShortName).
// This class is compiled with the app and comes before the jar on the class path; it keeps every
// member that 1.0's command classes use, with the same behaviour, so they keep working on it.
package com.github.pires.obd.commands;

import com.github.pires.obd.exceptions.BusInitException;
import com.github.pires.obd.exceptions.MisunderstoodCommandException;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.NonNumericResponseException;
import com.github.pires.obd.exceptions.ResponseException;
import com.github.pires.obd.exceptions.StoppedException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import com.github.pires.obd.exceptions.UnsupportedCommandException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.obd.ObdCommandRegistry;
import app.obd.SensorSpec;

/**
 * One request to an ELM327-style adapter: the command text is written followed by a carriage
 * return, the reply is read up to the '>' prompt, checked for the adapter's error texts, split
 * into bytes and evaluated by the subclass.
 */
public abstract class ObdCommand {

    /**
     * Receives the text that goes to and comes from the adapter for this command.
     */
    public interface IDebug {
        void output(String message);
    }

    /** The adapter replies that mean the request failed, checked in this order. */
    private static final Class<?>[] ERROR_TYPES = {
            UnableToConnectException.class,
            BusInitException.class,
            MisunderstoodCommandException.class,
            NoDataException.class,
            StoppedException.class,
            UnknownErrorException.class,
            UnsupportedCommandException.class
    };

    protected ArrayList<Integer> buffer = null;
    public String cmd = null;
    protected boolean useImperialUnits = false;
    public String rawData = null;
    protected Long responseDelayInMs = null;
    private long start;
    private long end;

    /** Null unless a caller wants to see the traffic of this command. */
    public IDebug _debugCallback = null;

    public ObdCommand(String command) {
        this.cmd = command;
        this.buffer = new ArrayList<Integer>();
    }

    public ObdCommand(ObdCommand other) {
        this(other.cmd);
    }

    /**
     * Sends the command and reads its reply. Runs are serialised over all commands, since they
     * share one adapter. An interrupt while waiting for the reply ends the run with an
     * InterruptedIOException (the project's callers handle only IOException here).
     */
    public void run(InputStream in, OutputStream out) throws IOException {
        synchronized (ObdCommand.class) {
            start = System.currentTimeMillis();
            try {
                sendCommand(out);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting for the reply to " + cmd);
            }
            readResult(in);
            end = System.currentTimeMillis();
        }
    }

    protected void sendCommand(OutputStream out) throws IOException, InterruptedException {
        debug("TX: " + cmd);
        out.write((cmd + "\r").getBytes());
        out.flush();
        waitForResponse();
    }

    /** Sends a bare carriage return, which makes the adapter repeat the last command. */
    protected void resendCommand(OutputStream out) throws IOException, InterruptedException {
        out.write("\r".getBytes());
        out.flush();
        waitForResponse();
    }

    private void waitForResponse() throws InterruptedException {
        if (responseDelayInMs != null && responseDelayInMs > 0) {
            Thread.sleep(responseDelayInMs);
        }
    }

    protected void readResult(InputStream in) throws IOException {
        readRawData(in);
        checkForErrors();
        fillBuffer();
        performCalculations();
    }

    /** Evaluates {@link #buffer} (or {@link #rawData}) into the command's value. */
    protected abstract void performCalculations();

    /**
     * Turns the hex digits of the reply into bytes: "410D32" gives 0x41, 0x0D, 0x32. Whitespace,
     * the BUS INIT notice and dots are dropped first; anything else that is not hex is an error.
     */
    protected void fillBuffer() {
        rawData = rawData.replaceAll("\\s", "");
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

        if (!rawData.matches("([0-9A-F])+")) {
            throw new NonNumericResponseException(rawData);
        }

        buffer.clear();
        for (int i = 0; i + 2 <= rawData.length(); i += 2) {
            buffer.add(Integer.decode("0x" + rawData.substring(i, i + 2)));
        }
    }

    /**
     * Reads up to the '>' prompt (or the end of the stream); the SEARCHING notice and all
     * whitespace are removed.
     */
    protected void readRawData(InputStream in) throws IOException {
        StringBuilder res = new StringBuilder();
        int b;
        while ((b = in.read()) > -1) {
            char c = (char) b;
            if (c == '>') {
                break;
            }
            res.append(c);
        }
        debug("RX: " + res);
        rawData = res.toString().replaceAll("SEARCHING", "");
        rawData = rawData.replaceAll("\\s", "");
    }

    /** Throws the first of the adapter's error replies that the raw reply matches. */
    void checkForErrors() {
        for (Class<?> type : ERROR_TYPES) {
            ResponseException error;
            try {
                error = (ResponseException) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            error.setCommand(cmd);
            if (error.isError(rawData)) {
                throw error;
            }
        }
    }

    private void debug(String message) {
        if (_debugCallback != null) {
            _debugCallback.output(cmd + " " + message);
        }
    }

    /**
     * For a reply that was put into {@link #rawData} from outside (e.g. assembled from BLE
     * notifications): splits it into bytes as a read would.
     */
    public void fillBufferMadePublicForTesting() {
        fillBuffer();
    }

    /** Evaluates the bytes filled by {@link #fillBufferMadePublicForTesting()}. */
    public void performCalculationsMadePublicForTesting() {
        performCalculations();
    }

    /**
     * The range, unit and scale the app shows this command with, looked up by the command's
     * class in {@link ObdCommandRegistry#specs}; null for a command without one.
     */
    public SensorSpec getCommandConfig() {
        return (SensorSpec) ObdCommandRegistry.specs.get(getClass().getName());
    }

    /** The label the live text fields show for this command: its name. */
    public String getShortName() {
        return getName();
    }

    public String getResult() {
        return rawData;
    }

    public abstract String getFormattedResult();

    public abstract String getCalculatedResult();

    protected ArrayList<Integer> getBuffer() {
        return buffer;
    }

    public boolean useImperialUnits() {
        return useImperialUnits;
    }

    public String getResultUnit() {
        return "";
    }

    public void useImperialUnits(boolean isImperial) {
        this.useImperialUnits = isImperial;
    }

    public abstract String getName();

    public Long getResponseTimeDelay() {
        return responseDelayInMs;
    }

    public void setResponseTimeDelay(Long responseDelayInMs) {
        this.responseDelayInMs = responseDelayInMs;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /** The PID part of the command: "01 0D" gives "0D". */
    public final String getCommandPID() {
        return cmd.substring(3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObdCommand other = (ObdCommand) o;
        return cmd != null ? cmd.equals(other.cmd) : other.cmd == null;
    }

    @Override
    public int hashCode() {
        return cmd != null ? cmd.hashCode() : 0;
    }
}
