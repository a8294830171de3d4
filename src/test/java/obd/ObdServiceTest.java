/*
 * Runs the OBD service against a local Elm327 adapter that listens on a port and answers with the
 * speed, rpm and other values it was started with. Each test starts the adapter and reaches it in
 * one of two ways: it points the service at the adapter's port, or it pairs a Bluetooth name and
 * address with that port. It then starts the service and polls with Obd.awaitRound or Elm327.await
 * until a condition holds on the static OdbBluetoothService.currentOdbLog or on the rows stored
 * through Obd.session(). The service controller sits in a field so the @After method can stop it
 * after every test, failing ones included.
 */
package obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.OdbBluetoothService;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import app.Screens;
import app.route.CrashHandler;
import device.DeviceInfo;

/** OdbBluetoothService over the Wi-Fi path against the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdServiceTest {

    /**
     * Reassigned whenever a test starts the service again, so stopService always stops the most
     * recently started instance.
     */
    private ServiceController<OdbBluetoothService> service;

    @After
    public void stopService() throws InterruptedException {
        // Runs even when the test failed midway. CrashHandler.enabled goes back to false because
        // the refused-connection test switches it on.
        Obd.stop(service);
        CrashHandler.enabled = false;
    }

    @Test
    public void connectsRunsTheCommandLoopAndStoresTheCarsPidsAndVin() throws Exception {
        // These options make the adapter report speed 50 and rpm 2000, the exact values the
        // assertions below compare against.
        try (Elm327 elm = Elm327.start("--speed", "50", "--rpm", "2000")) {
            Obd.pointAt(elm.port);
            Car car = Obd.car(false);
            service = Obd.startService(car);

            // Rounds run off the test thread, so this waits until a log with a speed exists before
            // reading currentOdbLog directly.
            Obd.awaitRound("a round with speed and rpm", log -> log.getSpeed() != null);
            OdbLog log = OdbBluetoothService.currentOdbLog;
            assertNull(log.exc);
            assertEquals(Integer.valueOf(50), log.getSpeed());
            assertEquals(Integer.valueOf(2000), log.getRpm());
            assertTrue(service.get().connector.isConnected());

            // the first round asks for the supported PIDs and the VIN, which go to the car
            Car stored = (Car) Obd.session().getSettings().loadById(car.getPrimeKey());
            assertEquals("1SE2LM327AB000001", stored.getVin());
            // Only the prefix of the stored supported-command string is checked.
            assertTrue(stored.getAvailableCommands().startsWith("9FFF8003"));
            assertNotNull("the supported commands become the shown ones", stored.getDesiredCommands());
            assertTrue(stored.getDesiredCommands().contains("SpeedCommand"));

            // later rounds read the supported sensors as well
            Obd.awaitRound("a round with the supported sensors", l -> l.FuelLevel != null);
            // The tolerance of 0.5 accepts any fuel level from 61.9 to 62.9.
            assertEquals(62.4, OdbBluetoothService.currentOdbLog.FuelLevel, 0.5);
            // no trip runs and the car does not start one: nothing is recorded
            assertNull(Obd.session().getImageRepository().getCurrentRecord());
        }
    }

    @Test
    public void adapterStartsTheTripLogsItsRowsAndStopsItWhenTheEngineIsOff() throws Exception {
        try (Elm327 elm = Elm327.start("--speed", "50", "--rpm", "2000")) {
            Obd.pointAt(elm.port);
            // Unlike the first test, this car is created with true, and here the adapter alone
            // starts a trip once the engine runs.
            Car car = Obd.car(true);
            service = Obd.startService(car);

            // Each wait polls for at most 20000 ms before the test fails with the given
            // description.
            Elm327.await("the engine to start a trip", 20000,
                    () -> Obd.session().getImageRepository().getCurrentRecord() != null);
            ITimeRecord trip = Obd.session().getImageRepository().getCurrentRecord();
            assertEquals(car.getPrimeKey(), trip.getCarId());
            Elm327.await("two logged rows", 20000,
                    () -> Obd.session().getOdbLogRepository().findRelatedRecords(trip).size() >= 2);

            // A console command switches the adapter's engine off. The service should then end the
            // running trip.
            elm.console("engine off");
            Elm327.await("the trip to stop", 20000,
                    () -> Obd.session().getImageRepository().getCurrentRecord() == null);
            // The stopped trip is read as the record whose previous-version id is the running
            // trip's key, and that record must carry an end time.
            TimeRecord stopped = (TimeRecord) Obd.session().getTimeRecordDao().findByPreviousVersionId(trip.getPrimeKey());
            assertNotNull(stopped.getEnd());
            List<OdbLog> rows = Obd.session().getOdbLogRepository().findRelatedRecords(trip);
            OdbLog first = rows.get(0);
            assertEquals(Integer.valueOf(2000), first.getRpm());
            assertEquals(Integer.valueOf(50), first.getSpeed());
            assertEquals(trip.getPrimeKey(), first.getTimeRecordId());

            // with the engine off no new trip starts
            Obd.awaitRound("a round with the engine off", l -> Integer.valueOf(0).equals(l.getRpm()));
            Obd.awaitRound("another round", l -> true);
            assertNull(Obd.session().getImageRepository().getCurrentRecord());
        }
    }

    @Test
    public void tripOfACarWithAPairedBluetoothAdapterLogsItsSpeedAndRpm() throws Exception {
        try (Elm327 elm = Elm327.start("--speed", "50", "--rpm", "2000")) {
            // Pairs the Bluetooth name and address with the adapter's port, so a Bluetooth
            // connection to that device reaches the same adapter.
            Elm327.pair("OBDII", "00:11:22:33:44:55", elm.port);
            Car car = Obd.car(false);
            car.setDeviceType(DeviceInfo.ConnectionType.Bt);
            // The device type is set before the insert, so the stored car is the one marked as
            // Bluetooth.
            Obd.session().getSettings().insert(car);

            TimeRecord trip = new TimeRecord();
            trip.setCarId(car.getPrimeKey());
            // The trip is started before the intent is built, and the intent carries the paired
            // device name "OBDII" under the DEVICE_ADRESS extra, not the address.
            ITimeRecord started = Obd.session().getImageRepository().startStopwatch(Obd.app(), trip, false);
            Intent intent = Screens.startedService(OdbBluetoothService.class);
            assertEquals("OBDII", intent.getStringExtra("DEVICE_ADRESS"));
            // startCommand(0, 1) delivers the intent with no flags and start id 1, the way the
            // system would first start the service.
            service = Robolectric.buildService(OdbBluetoothService.class, intent).create().startCommand(0, 1);

            Elm327.await("a logged row", 20000,
                    () -> !Obd.session().getOdbLogRepository().findRelatedRecords(started).isEmpty());
            List<OdbLog> rows = Obd.session().getOdbLogRepository().findRelatedRecords(started);
            assertEquals(Integer.valueOf(50), rows.get(0).getSpeed());
            assertEquals(Integer.valueOf(2000), rows.get(0).getRpm());
        }
    }

    @Test
    public void refusedConnectionStopsTheServiceUnlessATripRunsThenItRetries() throws Exception {
        int port;
        // Port 0 lets the system choose a free port. Closing the socket at the end of the try
        // leaves nothing listening there, so every connection attempt is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Obd.pointAt(port);
        CrashHandler.enabled = true;
        Car car = Obd.car(false);

        service = Obd.startService(car);
        // isStoppedBySelf turns true once the service calls stopSelf after the failed connection.
        Elm327.await("the service to give up", 20000, () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("Logbook").stream().anyMatch(
                l -> l.msg.contains("tryToConnectToSpecificAdapter.onFail") && l.msg.contains("Connection refused")));
        // Stopped explicitly here because the field is reused for the second start below, and the
        // running flag must read false afterwards.
        Obd.stop(service);
        assertFalse(OdbBluetoothService.running);

        // while a trip of the car runs, the service tries again every 5 s
        TimeRecord trip = new TimeRecord();
        trip.setCarId(car.getPrimeKey());
        // With a trip of this car running, a refused connection leads to a retry instead of the
        // service stopping.
        Obd.session().getImageRepository().startStopwatch(Obd.app(), trip, false);
        service = Obd.startService(car);
        Elm327.await("a refused attempt", 20000, () -> ShadowLog.getLogsForTag("Logbook").stream()
                .anyMatch(l -> l.msg.contains("Stoppwatch is running so retry")));
        // The adapter now opens the very port that refused before, so the next retry succeeds and
        // delivers speed 30.
        try (Elm327 elm = Elm327.start("--port", String.valueOf(port), "--speed", "30")) {
            Obd.awaitRound("a round after the retry", l -> Integer.valueOf(30).equals(l.getSpeed()));
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
        }
    }
}
