/*
 * Joins a reader thread and a writer thread over the given streams, and passes both of them one
 * wrapped listener. That listener appends each RX and TX entry to the log file before forwarding
 * it to the caller's listener. send queues a command, start launches both threads, and stop
 * cancels them. setLogFile needs to run before any traffic, because logBus opens logFile again for
 * each entry.
 */
package can;

import app.route.DateFormats;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;

public class CanConnection {

	File logFile;

	private final CanWriterThread writerThread;
	private final CanReadThread   readerThread;
	private volatile State state = State.NONE;

	public enum State {
		DESTROYING,
		NONE,
		CONNECTING,
		IDLE,
		RX,
		TX
	}

	public interface Callback {

	}

	public interface Listener {
		void onRx(BusData busData);
		void onTx(BusData busData);
	}

	public CanConnection(InputStream inputStream, OutputStream outputStream, final Listener listener){
		// Both threads get this same empty Callback, since the interface declares no methods.
		Callback callback = new Callback() {};

		// The reader's RX entries and the writer's TX entries pass through this wrapper, so each
		// entry reaches the file before the caller sees it.
		CanConnection.Listener readerListener = new CanConnection.Listener() {
			@Override
			public void onRx(BusData busData) {
				logBus(busData);
				listener.onRx(busData);
			}

			@Override
			public void onTx(BusData busData) {
				logBus(busData);
				listener.onTx(busData);
			}
		};

		writerThread = new CanWriterThread(outputStream, callback, readerListener);
		// The reader holds the writer so it can queue ATMA restarts and read lastCommand.
		readerThread = new CanReadThread (inputStream, callback, readerListener, writerThread);
		init();
	}

	/**
	 * Opens the file in append mode for each entry and writes a separator line, a millisecond
	 * timestamp, the type name and the text. An IOException is printed and swallowed, so the
	 * caller is still notified even when the file write fails.
	 */
	public void logBus(BusData busData) {
		try {
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
				buf.append("\n");
				buf.append("----------------------------------------------------------");
				buf.append("\n");
				String hhmmss  = DateFormats.getMillisTimeFormatter().print(DateTime.now());
				buf.append(hhmmss + ": " + busData.type.name()+ ": ");
				buf.append(busData.text);
				buf.newLine();
				buf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the file logBus appends every RX and TX entry to.
	 */
	public void setLogFile(File file) {
		this.logFile = file;
	}

	/**
	 * Only sets the flags and leaves the streams open, so a reader blocked in read() stays there
	 * until a byte, end of stream or an exception arrives.
	 */
	public void stop() {
		readerThread.cancel();
		writerThread.cancel();
	}

	public void init() {
	}

	/**
	 * The writer thread sends queued commands in FIFO order; commands given after stop are
	 * dropped.
	 */
	public void send(String command) {
		writerThread.add(command);
	}

	/**
	 * Thread.start throws IllegalThreadStateException on a second call, so this runs once per
	 * connection.
	 */
	public void start() {
		readerThread.start();
		writerThread.start();
	}

}
