/*
 * Drives the app's broadcast receivers under Robolectric by sending Bluetooth intents and checking
 * what follows. A device connect or disconnect starts or ends a trip for the car whose stored
 * Bluetooth address matches. A Bluetooth state change starts or stops OdbBluetoothService in
 * search mode. The scan alarm either starts a search or restarts one that has run too long. Each
 * broadcast is followed by idling the main looper, so the receivers have run before the
 * assertions. OdbBluetoothService keeps its running flag and search start time in static fields,
 * which outlive a single test.
 */
package obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dravavik.logbook.alarm.receivers.BluetoothScanAlarmReceiver;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.OdbBluetoothService;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The broadcasts that start and stop recording and the OBD adapter search. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiversTest {

    /**
     * Runs after every test. The scan alarm test sets the service's static flag and search time,
     * and if they stayed set they would change what the alarm does in a later test in the same
     * JVM.
     */
    @After
    public void clearServiceState() {
        OdbBluetoothService.running = false;
        OdbBluetoothService.searchStartTime = null;
    }

    /**
     * Sends the action with the remote device for the address as EXTRA_DEVICE. getRemoteDevice
     * builds the device from the address alone, so no pairing is needed. Idling the main looper
     * lets the receivers handle the intent before the caller asserts.
     */
    private static void broadcast(String action, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Obd.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void carBluetoothStartsATripAndAQuickDisconnectStopsIt() {
        // Obd.car(true) stores 00:11:22:33:44:55 as this car's Bluetooth device. The first connect
        // below therefore checks that the device of an adapter-triggered car starts no trip.
        Obd.car(true); // started by its OBD adapter: its connection is left to the OBD service
        Car car = new Car();
        car.setBrand("Passat");
        car.setBtInfo("AA:BB:CC:DD:EE:FF"); // as CarActivity saves the picked device: address, name
        car.setBtAdress("Car radio");
        Long carId = Obd.session().getSettings().insert(car).getPrimeKey();

        // Neither the OBD adapter's address nor an unknown address may start a trip. Only the
        // address saved in the Passat's BtInfo does.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        assertNull(Obd.session().getImageRepository().getCurrentRecord());
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "12:34:56:78:9A:BC");
        assertNull(Obd.session().getImageRepository().getCurrentRecord());

        // The match is on BtInfo, where the address is stored, so the trip carries the Passat's
        // primary key as its car id.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:FF");
        ITimeRecord trip = Obd.session().getImageRepository().getCurrentRecord();
        assertNotNull(trip);
        assertEquals(carId, trip.getCarId());

        // A disconnect of the same device clears the current record. The stored version that
        // follows the trip, looked up by its previous-version id, then carries an end time.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:FF");
        assertNull(Obd.session().getImageRepository().getCurrentRecord());
        TimeRecord stopped = (TimeRecord) Obd.session().getTimeRecordDao().findByPreviousVersionId(trip.getPrimeKey());
        assertNotNull(stopped.getEnd());
    }

    @Test
    public void bluetoothOnStartsTheAdapterSearchAndOffStopsIt() {
        // The shadow application queues the service start and stop intents. getNextStartedService
        // pops one and returns null when none is queued.
        ShadowApplication shadow = shadowOf(Obd.app());
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        Obd.app().sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        assertNull("no car is started by an adapter", shadow.getNextStartedService());

        // With an adapter-triggered car stored, the same STATE_ON broadcast now starts the service
        // with TRY_TO_FIND set.
        Obd.car(true);
        Obd.app().sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        Intent started = shadow.getNextStartedService();
        assertEquals(OdbBluetoothService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("TRY_TO_FIND", false));

        // STATE_OFF stops the service rather than queuing another start intent.
        Obd.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(OdbBluetoothService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scanAlarmStartsASearchAndRestartsOneThatHangs() {
        ShadowApplication shadow = shadowOf(Obd.app());
        // An explicit intent aimed at BluetoothScanAlarmReceiver. While the service is not
        // running, the receiver starts it with TRY_TO_FIND.
        Intent alarm = new Intent(Obd.app(), BluetoothScanAlarmReceiver.class);
        Obd.app().sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.getNextStartedService().getBooleanExtra("TRY_TO_FIND", false));

        // a search of the running service that began 3 minutes ago is started again
        OdbBluetoothService.running = true;
        OdbBluetoothService.searchStartTime = LocalDateTime.now().minusMinutes(3);
        Obd.app().sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        // A restart is marked by the RECOVER extra, not by TRY_TO_FIND.
        assertTrue(shadow.getNextStartedService().getBooleanExtra("RECOVER", false));

        // A search that began one minute ago is left alone, so no start intent is queued. The
        // limit therefore lies between one and three minutes.
        OdbBluetoothService.searchStartTime = LocalDateTime.now().minusMinutes(1);
        Obd.app().sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertNull(shadow.getNextStartedService());
    }
}
