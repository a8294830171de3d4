package obd;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dravavik.commons.speedometer.Speedometer;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.service.ObdCommandRunner;
import com.dravavik.logbook.service.OdbBluetoothService;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.LogbookApplication;
import repository.DataAccess;

/**
 * Shared setup of the OBD tests: a car with an adapter, the preferences that point the service's
 * Wi-Fi path at the stand-in, the service started with its intent and offered to screens that bind
 * to it, what the screens show, and the confirm dialog's Yes button.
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
     * A car with an OBD-II adapter, stored as CarActivity saves a picked device (address in the
     * Info field, name in the Adress field); when triggered, its Bluetooth device is the adapter,
     * so the adapter starts and stops its trips.
     */
    static Car car(boolean triggeredByAdapter) {
        Car car = new Car();
        car.setBrand("Golf");
        car.setLicencePlate("B-LB 42");
        car.setOBDIIInfo("00:11:22:33:44:55");
        car.setOBDIIAdress("OBDII");
        if (triggeredByAdapter) {
            car.setBtInfo("00:11:22:33:44:55");
            car.setBtAdress("OBDII");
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

    /** The theme the first-run chooser stores; without one every screen opens the chooser. */
    static void themeChosen() {
        app.route.AppSettings.setCalendarTheme(app(), "0");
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
        // as on a device, unbinding does not report a lost service
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        return controller;
    }

    /** Stops the service and waits for the round it had on the adapter to end. */
    static void stop(ServiceController<OdbBluetoothService> controller) throws InterruptedException {
        if (controller == null) return;
        controller.destroy();
        try {
            Field field = OdbBluetoothService.class.getDeclaredField("commandLoop");
            field.setAccessible(true);
            ObdCommandRunner loop = (ObdCommandRunner) field.get(controller.get());
            if (loop != null) Elm327.await("the last round", 20000, () -> !loop.isRunning());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next finished round of the command loop that matches. */
    static void awaitRound(String what, java.util.function.Predicate<com.dravavik.logbook.entities.OdbLog> match)
            throws InterruptedException {
        OdbBluetoothService.currentOdbLog = null;
        Elm327.await(what, 20000, () -> OdbBluetoothService.currentOdbLog != null
                && match.test(OdbBluetoothService.currentOdbLog));
    }

    /** The fragment an OBD screen shows in its detail pane. */
    static Fragment detail(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_detail);
    }

    /** The value a gauge of the fragment points at. */
    static double needle(Fragment fragment, int gaugeId) {
        try {
            Field value = Speedometer.class.getDeclaredField("value");
            value.setAccessible(true);
            return (Double) value.get(fragment.getView().findViewById(gaugeId));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses Yes in the confirm dialog shown under the tag. */
    static void confirm(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.executePendingTransactions();
        View dialog = fm.findFragmentByTag(tag).getView();
        dialog.findViewById(R.id.buttonYes).performClick();
    }
}
