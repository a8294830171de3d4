package connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A classic Bluetooth OBD-II adapter (ELM327 over the serial port profile), found by its
 * Bluetooth address or by the name of the paired device.
 */
@SuppressLint("MissingPermission")
public class BluetoothConnector extends ConnectionParams {

    /** The serial port profile that ELM327 Bluetooth adapters offer. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;

    public BluetoothConnector(String address) {
        this.address = address;
    }

    /**
     * Opens an RFCOMM socket to the adapter; discovery is cancelled first since it slows the
     * connection down.
     */
    @Override
    public synchronized void connect() throws IOException {
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IOException("no Bluetooth adapter");
        }
        if (!adapter.isEnabled()) {
            throw new IOException("Bluetooth is off");
        }
        BluetoothDevice device = null;
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            device = adapter.getRemoteDevice(address);
        } else {
            // CarActivity stores the picked adapter's name: the paired device of that name
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                if (bonded.getName() != null && bonded.getName().equals(address)) device = bonded;
            }
        }
        if (device == null) {
            throw new IOException("no paired Bluetooth device " + address);
        }
        adapter.cancelDiscovery();
        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            s.connect();
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
    }

    @Override
    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (!isConnected()) throw new IOException("not connected to " + address);
        return socket.getInputStream();
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (!isConnected()) throw new IOException("not connected to " + address);
        return socket.getOutputStream();
    }

    @Override
    public synchronized void close() throws IOException {
        if (socket != null) {
            BluetoothSocket s = socket;
            socket = null;
            s.close();
        }
    }

    @Override
    public String toString() {
        return address;
    }
}
