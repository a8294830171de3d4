package obd;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.service.OdbBluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.LogbookApplication;
import repository.DataAccess;

/**
 * Shared setup of the OBD tests: a car with an adapter, the preferences that point the service's
 * Wi-Fi path at the stand-in, the service started with its intent and offered to screens that bind
 * to it, and the confirm dialog's Yes button.
 */
final class Obd {

    private Obd() {
    }

    static LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    /**
     * A car with an OBD-II adapter; when triggered, its Bluetooth device is the adapter, so the
     * adapter starts and stops its trips.
     */
    static Car car(boolean triggeredByAdapter) {
        Car car = new Car();
        car.setBrand("Golf");
        car.setLicencePlate("B-LB 42");
        car.setOBDIIInfo("OBDII");
        car.setOBDIIAdress("00:11:22:33:44:55");
        if (triggeredByAdapter) {
            car.setBtInfo("OBDII");
            car.setBtAdress("00:11:22:33:44:55");
        }
        return (Car) session().getSettings().insert(car);
    }

    /** The Wi-Fi adapter's address, a 1 s engine-off timeout and short idle rounds. */
    static void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("OBD_WIFI_IP", "127.0.0.1")
                .putInt("OBD_WIFI_PORT", port)
                .putString("OBDII_TIMEOUT", "1")
                .putString("OBDII_COMMAND_DELAY", "200")
                .commit();
    }

    /** What the billing client writes once the OBD-II plugin is bought. */
    static void obdiiBought() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("HAS_OBDII_ITEM", true).commit();
    }

    /** Starts the service for the car (the Wi-Fi path) and lets screens bind to it. */
    static ServiceController<OdbBluetoothService> startService(Car car) {
        Intent intent = new Intent(app(), OdbBluetoothService.class).putExtra("CAR_ID", car.getPrimeKey());
        ServiceController<OdbBluetoothService> controller = Robolectric.buildService(OdbBluetoothService.class, intent)
                .create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), OdbBluetoothService.class), controller.get().onBind(intent));
        return controller;
    }

    /** Waits for the next finished round of the command loop that matches. */
    static void awaitRound(String what, java.util.function.Predicate<com.dravavik.logbook.entities.OdbLog> match)
            throws InterruptedException {
        OdbBluetoothService.currentOdbLog = null;
        Elm327.await(what, 20000, () -> OdbBluetoothService.currentOdbLog != null
                && match.test(OdbBluetoothService.currentOdbLog));
    }

    /** Presses Yes in the confirm dialog shown under the tag. */
    static void confirm(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        View dialog = fm.findFragmentByTag(tag).getView();
        dialog.findViewById(R.id.buttonYes).performClick();
    }
}
