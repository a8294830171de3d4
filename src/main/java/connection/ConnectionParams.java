package connection;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link to an OBD-II adapter (Bluetooth or Wi-Fi): opens it, hands out its streams and closes
 * it. connectWithListener opens it on a worker thread and reports the outcome on the main thread.
 */
public abstract class ConnectionParams {

    /**
     * Outcome of {@link #connectWithListener}; all three are called on the main thread.
     */
    public interface ConnectionListener {
        void beforeConnect();

        void afterConnect();

        void onFail(Exception exc);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Opens the link; blocks until it is open or throws. */
    public abstract void connect() throws IOException;

    public abstract boolean isConnected();

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close() throws IOException;

    /**
     * Waits delayMillis, then opens the link on a worker thread. beforeConnect is called before
     * the attempt, then afterConnect or onFail with the error.
     */
    public void connectWithListener(final ConnectionListener listener, final int delayMillis) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayMillis > 0) {
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.beforeConnect();
                    }
                });
                try {
                    connect();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.afterConnect();
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(e);
                        }
                    });
                }
            }
        }, getClass().getSimpleName() + "-connect");
        worker.start();
    }
}
