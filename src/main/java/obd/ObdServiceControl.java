package obd;

import android.content.Context;
import android.content.Intent;

import com.dravavik.logbook.service.OdbBluetoothService;

/**
 * Starts and stops the OBD-II adapter service when the phone's Bluetooth is switched on or off.
 */
public abstract class ObdServiceControl {

    /** Starts the service in its search mode: it connects to the first car adapter in range. */
    public static void start(Context context) {
        OdbBluetoothService.startTryToFind(context);
    }

    /** Stops the service, which closes the adapter connection and stops a trip it started. */
    public static void stop(Context context) {
        context.stopService(new Intent(context, OdbBluetoothService.class));
    }
}
