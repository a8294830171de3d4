package obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.SpeedometerLEActivity;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.OdbBluetoothLEService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import app.dashboard.TachoFragment;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import device.DeviceInfo;

/**
 * OdbBluetoothLEService and SpeedometerLEActivity over Robolectric's GATT client, whose command
 * characteristic is carried to the ELM327 stand-in: what the service writes goes to the stand-in,
 * its answer comes back as notifications of at most 20 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ObdBleTest {

    /**
     * Held in a field so the After method can destroy the service even when an assertion fails
     * midway.
     */
    private ServiceController<OdbBluetoothLEService> service;

    @After
    public void stopService() {
        // Null when the test failed before the service was built.
        if (service != null) service.destroy();
    }

    /** The adapter's side of the GATT link: each written command goes to the stand-in. */
    private static final class Adapter extends BluetoothGattCallback {
        /**
         * The service's own callback, taken from the shadow before this wrapper replaces it.
         * Discovery, descriptor writes and the split replies are all handed on to it.
         */
        private final BluetoothGattCallback app;
        private final Socket link;
        /**
         * A single thread runs one command exchange at a time, so a second write waits until the
         * previous reply has been read and sent. The write callback returns at once. The daemon
         * thread never keeps the JVM alive.
         */
        private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "ble-radio");
            thread.setDaemon(true);
            return thread;
        });

        Adapter(BluetoothGattCallback app, Socket link) {
            this.app = app;
            this.link = link;
        }

        /**
         * Passed straight through, so the service sees discovery and the descriptor write as an
         * adapter would report them.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Copied now because the same characteristic object is overwritten below with reply
            // chunks, possibly before this queued task runs.
            byte[] command = c.getValue().clone();
            radio.execute(() -> {
                try {
                    OutputStream out = link.getOutputStream();
                    out.write(command);
                    out.flush();
                    InputStream in = link.getInputStream();
                    StringBuilder reply = new StringBuilder();
                    int b;
                    while ((b = in.read()) != -1) {
                        reply.append((char) b);
                        if (b == '>') break;
                    }
                    byte[] bytes = reply.toString().getBytes();
                    // Splits the reply into notifications of at most 20 bytes: a 45-byte reply
                    // goes out as 20, 20 and 5 bytes. Each chunk is set on the characteristic and
                    // passed to onCharacteristicChanged in order, so the service receives the
                    // reply in pieces.
                    for (int i = 0; i < bytes.length; i += 20) {
                        c.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
                        app.onCharacteristicChanged(gatt, c);
                    }
                } catch (IOException e) {
                    // the stand-in has stopped
                }
            });
        }
    }

    @Test
    public void leServiceReadsTheAdapterStartsATripTheLeSpeedometerShowsItAndADroppedLinkEndsIt() throws Exception {
        try (Elm327 elm = Elm327.start("--speed", "50", "--rpm", "2000");
             Socket link = new Socket("127.0.0.1", elm.port)) {
            // A car not triggered by its adapter. Its LE type, address and available commands are
            // written with a second insert, and the trip asserted below belongs to it.
            Car car = Obd.car(false);
            car.setDeviceType(DeviceInfo.ConnectionType.LE);
            car.setOBDIIAdress("00:11:22:33:44:55"); // the LE service connects to this field as an address
            car.setAvailableCommands("000000000000000020000000"); // the car reports PID 43, the absolute load
            Obd.session().getSettings().insert(car);
            Intent intent = new Intent(Obd.app(), OdbBluetoothLEService.class);
            // getBluetoothGatt may still be null when startCommand returns, so the test waits for
            // it before shaping the shadow.
            service = Robolectric.buildService(OdbBluetoothLEService.class, intent).create().startCommand(0, 1);
            Elm327.await("the GATT client", 20000, () -> service.get().getBluetoothGatt() != null);

            BluetoothGatt gatt = service.get().getBluetoothGatt();
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // Builds the adapter's command service with one characteristic that can be written and
            // notifies. It carries the standard client characteristic configuration descriptor,
            // which a client writes to turn notifications on.
            BluetoothGattService commands = new BluetoothGattService(
                    UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            commands.addCharacteristic(characteristic);
            // Makes the service appear when the client runs discovery.
            shadow.addDiscoverableService(commands);
            // The service's callback is read before the wrapper is installed so the wrapper can
            // forward to it. From here on the shadow reports GATT events to Adapter.
            BluetoothGattCallback app = shadow.getGattCallback();
            shadow.setGattCallback(new Adapter(app, link));
            // Reported straight to the service's callback, as the radio would after a successful
            // connect.
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

            // the engine runs: the service starts a trip and logs its rounds into it
            Elm327.await("a trip", 20000, () -> Obd.session().getImageRepository().getCurrentRecord() != null);
            ITimeRecord trip = Obd.session().getImageRepository().getCurrentRecord();
            assertEquals(car.getPrimeKey(), trip.getCarId());
            // The rows are read only once at least one exists, and the first logged row is
            // checked.
            Elm327.await("a logged round", 20000,
                    () -> !Obd.session().getOdbLogRepository().findRelatedRecords(trip).isEmpty());
            List<OdbLog> rows = Obd.session().getOdbLogRepository().findRelatedRecords(trip);
            assertEquals(Integer.valueOf(50), rows.get(0).getSpeed());
            assertEquals(Integer.valueOf(2000), rows.get(0).getRpm());
            assertEquals(43f, rows.get(0).AbsoluteLoad, 0.01f); // the stand-in's load at 2000 rpm
            assertNull(rows.get(0).FuelConsumptionRate);
            assertEquals("1SE2LM327AB000001", Obd.session().getSettings().loadById(car.getPrimeKey()).getVin());

            AppPreferences.setActiveUnit(Obd.app(), DistanceFormatter.DistanceUnit.Km);
            // Binding is faked as Obd.startService does for the classic service. A screen that
            // binds to OdbBluetoothLEService gets this service's binder, and unbinding reports no
            // disconnection.
            shadowOf(Obd.app()).setComponentNameAndServiceForBindService(
                    new ComponentName(Obd.app(), OdbBluetoothLEService.class), service.get().onBind(intent));
            shadowOf(Obd.app()).setUnbindServiceCallsOnServiceDisconnected(false);
            Obd.themeChosen();
            SpeedometerLEActivity activity = Robolectric.buildActivity(SpeedometerLEActivity.class).setup().get();
            // The needles move only when the tacho fragment receives a round, so this waits until
            // it shows 50 and 2000.
            Elm327.await("the LE tacho", 20000, () -> {
                Fragment f = Obd.detail(activity);
                return f instanceof TachoFragment && f.getView() != null
                        && Obd.needle(f, R.id.speedometer) == 50 && Obd.needle(f, R.id._rpmMeter) == 2000;
            });

            // the link drops: the service ends the trip, which stays in the logbook
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            // The wait ends when the stored recording id is -1, the value read here as no trip
            // recording.
            Elm327.await("the trip's end", 20000, () -> AppPreferences.getRecordingTimerecordId(Obd.app()) == -1);
            // The ended trip is a new version of the record, found through its previous-version
            // id. It has an end and is not marked deleted.
            ITimeRecord ended = Obd.session().getTimeRecordDao().findByPreviousVersionId(trip.getPrimeKey());
            assertNotNull(ended.getEnd());
            assertFalse(ended.getIsDeleted());
        }
    }
}
