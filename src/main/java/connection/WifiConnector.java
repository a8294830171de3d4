/*
 * Keeps one TCP socket to the host and port given at construction and hands out its streams.
 * connect drops any earlier socket and stores the new one only once it has connected, so the
 * stream getters throw IOException until a connect succeeds and again after close; the methods
 * that touch the socket synchronize on the instance.
 */
package connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A Wi-Fi OBD-II adapter: a TCP connection to the adapter's address and port (an ELM327 Wi-Fi
 * adapter listens on 192.168.0.10:35000 by default).
 */
public class WifiConnector extends ConnectionParams {

    /**
     * connect gives up with an IOException if the adapter does not accept within this many
     * milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private Socket socket;

    public WifiConnector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public synchronized void connect() throws IOException {
        // Reconnecting closes the previous socket first, so at most one stays open.
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            // On failure the socket field is still null from close, so isConnected stays false.
            s.close();
            throw e;
        }
        socket = s;
    }

    @Override
    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (!isConnected()) throw new IOException("not connected to " + host + ":" + port);
        return socket.getInputStream();
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (!isConnected()) throw new IOException("not connected to " + host + ":" + port);
        return socket.getOutputStream();
    }

    @Override
    public synchronized void close() throws IOException {
        if (socket != null) {
            Socket s = socket;
            // The field is cleared before closing, so the connector reads as disconnected even if
            // close throws.
            socket = null;
            s.close();
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
