/*
 * Checks the services and receiver behind the stopwatch by starting each one by hand from the
 * Intent the code recorded, with the Street shadow answering geocoding. Covered are single-fix
 * start and destination addresses for trips without tracking, Bluetooth disconnects that wait for
 * a delayed stop, distance rounding and category matching on stop, and geocoding of category
 * addresses. Tests that shift the Joda clock rely on the @After method to restore system time.
 * Stored trips are read back through reload, since the tests check the current version of a
 * record, found by its previous version's key.
 */
package app.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.receiver.BluetoothConnectionReceiver;
import com.dravavik.logbook.service.GeocoderService;
import com.dravavik.logbook.service.SingleLocationService;
import com.dravavik.logbook.service.StopwatchStopService;
import com.dravavik.logbook.service.WayMetadataService;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.Screens;
import app.route.AppPreferences;
import app.images.ImageRepository;
import stopwatch.StopwatchController;

/** The trip services started by the stopwatch, through their Intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Street.class)
public class TripServicesTest {

    @After
    public void realTime() {
        // Undoes the clock offset set in the Bluetooth test so later tests read real time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Returns the record stored under the given record's key as previous version, which the tests
     * treat as its current state.
     */
    private static ITimeRecord reload(ITimeRecord record) {
        return Trips.session().getTimeRecordDao().findByPreviousVersionId(record.getPrimeKey());
    }

    @Test
    public void tripWithoutTrackingTakesOneFixForStartAndOneForDestination() {
        LocationManager gps = Trips.gpsOn();
        Street.add("Alexanderplatz 1, Berlin", 52.5200, 13.4050);
        Street.add("Karl-Marx-Allee 90, Berlin", 52.5300, 13.4200);
        TimeRecord trip = new TimeRecord();
        trip.setCarId(Trips.addCar("Golf"));
        // Starting with false records a SingleLocationService start for the start address and
        // posts the ongoing stopwatch notification checked next.
        ITimeRecord running = Trips.session().getImageRepository().startStopwatch(Trips.app(), trip, false);

        NotificationManager notifications = (NotificationManager) Trips.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(StopwatchController.notificationId);
        assertEquals(Trips.app().getString(R.string.stopwatch_running), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_NO_CLEAR keeps the running-trip notification from being swiped away.
        assertTrue((shown.flags & Notification.FLAG_NO_CLEAR) != 0);

        Intent start = Screens.startedService(SingleLocationService.class);
        assertEquals("ADDRESS_START", start.getStringExtra("ADDRESS"));
        ServiceController<SingleLocationService> first = Robolectric.buildService(SingleLocationService.class, start).create().startCommand(0, 1);
        // The first fix is 80 m inaccurate and beyond 50 m of any book street; the start address
        // matching the second fix shows that fix was used.
        Trips.feed(gps, Trips.fix(0, 52.5230, 13.4000, 80f), Trips.fix(10, 52.5200, 13.4050, 6f));
        assertTrue(Screens.await(() -> "Alexanderplatz 1, Berlin".equals(reload(running).getStartAdress())));
        // After writing the address the service stops itself, having stored one way.
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        assertEquals(1, Trips.session().getTimeWayRepository().findWays(running).size());

        // Stopping cancels the notification and records a second SingleLocationService start, this
        // time for the destination.
        Trips.session().getImageRepository().stopCurrent(Trips.app());
        assertNull(shadowOf(notifications).getNotification(StopwatchController.notificationId));
        Intent destination = Screens.startedService(SingleLocationService.class);
        assertEquals("ADDRESS_DESTINATION", destination.getStringExtra("ADDRESS"));
        Robolectric.buildService(SingleLocationService.class, destination).create().startCommand(0, 1);
        Trips.feed(gps, Trips.fix(600, 52.5300, 13.4200, 4f));
        assertTrue(Screens.await(() -> "Karl-Marx-Allee 90, Berlin".equals(reload(running).getDestinationAdress())));
        assertNotNull(reload(running).getEnd());
        // The destination fix adds the second way and the trip gets its end time.
        assertEquals(2, Trips.session().getTimeWayRepository().findWays(running).size());
    }

    @Test
    public void aFixWithoutAKnownStreetKeepsTheStartAddressTheTripHas() {
        LocationManager gps = Trips.gpsOn();
        TimeRecord trip = new TimeRecord();
        trip.setCarId(Trips.addCar("Golf"));
        trip.setStartAdress("Hofweg 2, Berlin");
        ITimeRecord running = Trips.session().getImageRepository().startStopwatch(Trips.app(), trip, false);
        ServiceController<SingleLocationService> service = Robolectric.buildService(SingleLocationService.class,
                Screens.startedService(SingleLocationService.class)).create().startCommand(0, 1);
        // No street is in the book here, so the lookup finds nothing and the address set before
        // the start must survive.
        Trips.feed(gps, Trips.fix(0, 48.1374, 11.5755, 6f));
        // The service stopping itself marks that the fix was handled before the address is
        // checked.
        assertTrue(Screens.await(() -> shadowOf(service.get()).isStoppedBySelf()));
        assertEquals("Hofweg 2, Berlin", reload(running).getStartAdress());
    }

    @Test
    public void adapterLostPausesTheTripReconnectResumesItAndTheDelayedStopEndsIt() {
        String address = "00:11:22:33:AA:BB";
        Car car = new Car();
        car.setBrand("Golf");
        car.setBtInfo(address); // where CarActivity stores the picked device's address
        Long carId = Trips.session().getSettings().insert(car).getPrimeKey();
        // A timeout of 0 is stored before the Bluetooth events arrive.
        PreferenceManager.getDefaultSharedPreferences(Trips.app()).edit().putString("STOPWATCH_TIMEOUT", "0").commit();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothConnectionReceiver receiver = new BluetoothConnectionReceiver();

        // Connecting to the device whose address is in the car's btInfo starts a trip for that
        // car.
        receiver.onReceive(Trips.app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ITimeRecord running = Trips.session().getImageRepository().getCurrentRecord();
        assertEquals(carId, running.getCarId());
        // Moves the Joda clock five minutes ahead before the adapter is lost.
        DateTimeUtils.setCurrentMillisOffset(5 * 60_000L);

        // A disconnect does not end the trip at once: it sets the waiting-for-stop flag and
        // records a StopwatchStopService start.
        receiver.onReceive(Trips.app(), new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(AppPreferences.isWaitingForStop(Trips.app()));
        Intent delayedStop = Screens.startedService(StopwatchStopService.class);
        // Reconnecting before that service runs clears the flag, so the delayed stop then only
        // stops itself and the same trip stays current.
        receiver.onReceive(Trips.app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertFalse(AppPreferences.isWaitingForStop(Trips.app()));
        ServiceController<StopwatchStopService> resumed = Robolectric.buildService(StopwatchStopService.class, delayedStop).create().startCommand(0, 1);
        assertTrue(Screens.await(() -> shadowOf(resumed.get()).isStoppedBySelf()));
        assertEquals(running.getPrimeKey(), Trips.session().getImageRepository().getCurrentRecord().getPrimeKey());

        // A second disconnect with no reconnect lets the stop service end the trip, giving it an
        // end time.
        receiver.onReceive(Trips.app(), new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Robolectric.buildService(StopwatchStopService.class, Screens.startedService(StopwatchStopService.class)).create().startCommand(0, 1);
        assertTrue(Screens.await(() -> Trips.session().getImageRepository().getCurrentRecord() == null));
        assertNotNull(reload(running).getEnd());
    }

    @Test
    public void stopRoundsTheDistanceAndTakesCategoryOfTheDestination() {
        // Clearing the recording id keeps any leftover running trip out of this test.
        AppPreferences.setRecordingTimerecordId(Trips.app(), null);
        // ROUND_MILEAGE set to 1 and taking the address from the category must both be on before
        // the trip stops.
        PreferenceManager.getDefaultSharedPreferences(Trips.app()).edit()
                .putString("ROUND_MILEAGE", "1").putBoolean("TACKE_ADRESS_FROM_CATEGORY", true).commit();
        TripCategory customer = new TripCategory();
        customer.setTitle("Kunde Schmidt");
        customer.setAdress("Karl-Marx-Allee 90, Berlin");
        customer.setLatitude(52.5300);
        customer.setLongitude(13.4200);
        // Threshold 200 around the category's point is the radius the last route point has to fall
        // inside.
        customer.setThreshold(200);
        customer.setRecordType(RecordType.Bussiness);
        IJob job = Trips.session().getJobRepository().saveJob(customer);
        TimeRecord trip = new TimeRecord();
        trip.setCarId(Trips.addCar("Golf"));
        trip.setkmStart(1_000_000);
        trip.setRecordType(RecordType.Private);
        ImageRepository stopwatch = Trips.session().getImageRepository();
        ITimeRecord running = stopwatch.startStopwatch(Trips.app(), trip, true);
        TimeRecord second = new TimeRecord();
        second.setCarId(running.getCarId());
        // A second start while a trip runs returns the running record and leaves the new one
        // unsaved, so its key stays null.
        assertEquals(running.getPrimeKey(), stopwatch.startStopwatch(Trips.app(), second, true).getPrimeKey());
        assertNull(second.getPrimeKey());

        // The last point lies within a few metres of the category's point, well inside its
        // threshold.
        double[][] route = {{52.5200, 13.4050}, {52.5250, 13.4120}, {52.5299, 13.4199}};
        for (int i = 0; i < route.length; i++) {
            TimeWay way = new TimeWay(route[i][0], route[i][1], 12f, 40, 1772438400000L + i * 60_000L);
            way.setTimeRecordId(running.getPrimeKey());
            Trips.session().getTimeWayRepository().saveTimeWay(way);
        }
        stopwatch.stopStopwatch(Trips.app(), stopwatch.getCurrentRecord());

        ITimeRecord saved = reload(running);
        // The stored distance is a whole kilometre, 2000, and kmStop is 1_000_000 plus it.
        assertEquals(Integer.valueOf(2000), saved.getDistance());
        assertEquals(Integer.valueOf(1_002_000), saved.getKmStop());
        // The matched category sets the trip's category, replaces Private with its Business type
        // and gives its address as destination.
        assertEquals(job.getPrimeKey(), saved.getCategoryId());
        assertEquals(RecordType.Bussiness, saved.getRecordType());
        assertEquals("Karl-Marx-Allee 90, Berlin", saved.getDestinationAdress());
        // Stopping also records a start of the way metadata service.
        assertNotNull(Screens.startedService(WayMetadataService.class));
    }

    @Test
    public void geocoderServiceStoresThePointsOfTheCategoryAddresses() {
        Street.add("Karl-Marx-Allee 90, Berlin", 52.5300, 13.4200);
        Street.add("Alexanderplatz 1, Berlin", 52.5200, 13.4050);
        TripCategory customer = new TripCategory();
        customer.setTitle("Kunde Schmidt");
        customer.setAdress("Karl-Marx-Allee 90, Berlin");
        customer.setDepartureAdress("Alexanderplatz 1, Berlin");
        IJob job = Trips.session().getJobRepository().saveJob(customer);

        // GeocoderService finds the category by the JOB_ID extra and looks up both of its
        // addresses.
        Intent intent = new Intent(Trips.app(), GeocoderService.class).putExtra("JOB_ID", job.getPrimeKey());
        ServiceController<GeocoderService> service = Robolectric.buildService(GeocoderService.class, intent).create().startCommand(0, 1);
        assertTrue(Screens.await(() -> shadowOf(service.get()).isStoppedBySelf()));

        IJob read = Trips.session().getJobRepository().findJobById(job.getPrimeKey());
        // The destination point comes from the first address and the departure point from the
        // second, both exactly as in the book.
        assertEquals(52.5300, read.getLocation().getLatitude(), 1e-9);
        assertEquals(13.4050, read.getDepartureLoacation().getLongitude(), 1e-9);
        assertFalse(read.getIsDeleted());
        // The category stays undeleted and is the only one, so the points were written into the
        // existing record, not a copy.
        assertEquals(1, Trips.session().getJobRepository().findAllJobs().size());
    }
}
