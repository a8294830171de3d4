/*
 * Drives the stopwatch page of MainActivity end to end: a trip is started from the page, the
 * location tracker service is run by hand and fed GPS fixes, the note is edited mid-trip, and
 * stopping hands over to the trip details screen and the way metadata service. Further tests cover
 * the refusals when no car exists or GPS is off, a photo stored with the next fix, and the live
 * map's speed data for a running trip. Robolectric only records started services, so each test
 * builds and starts the service from the recorded Intent itself. The Street shadow answers every
 * Geocoder lookup from the addresses each test adds.
 */
package app.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.ImageActivity;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.MapLiveActivity;
import com.dravavik.logbook.SetupActivity;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.LocationTrackerService;
import com.dravavik.logbook.service.WayMetadataService;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.Screens;
import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import app.tracking3.TripTracker;

/** The stopwatch tab of MainActivity: a trip is started, recorded by GPS and stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Street.class)
public class StopwatchTabTest {

    /**
     * Scans all fragments of the activity because the page is found by type, not by id or tag;
     * failing with an AssertionError makes a missing page a clear test failure instead of a
     * NullPointerException later.
     */
    private static StopwatchFragment page(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StopwatchFragment) {
                return (StopwatchFragment) fragment;
            }
        }
        throw new AssertionError("no stopwatch page");
    }

    @Test
    public void startsRecordsAndStopsTripFromTheTab() {
        // The earlier trip's kmStop of 12_345_000 is what the page offers as starting mileage,
        // shown as 12345 once the unit is kilometres.
        Long carId = Trips.addCar("Golf");
        Long driverId = Trips.addDriver("Anna");
        TimeRecord last = new TimeRecord();
        last.setCarId(carId);
        last.setUserId(driverId);
        last.setStart(new LocalDateTime().minusDays(1).withMillisOfSecond(0));
        last.setEnd(last.getStart().plusHours(1));
        last.setKmStop(12_345_000);
        last.setRecordType(RecordType.Bussiness);
        Trips.session().getTimeRecordDao().findPreviousVersion(last);
        AppSettings.setActiveUnit(Trips.app(), DistanceFormatter.DistanceUnit.Km);
        LocationManager gps = Trips.gpsOn();
        // These two entries lie at the exact points of fixes a and c, inside the shadow's 50 m
        // radius, so they become the start and destination addresses.
        Street.add("Alexanderplatz 1, Berlin", 52.5200, 13.4050);
        Street.add("Karl-Marx-Allee 90, Berlin", 52.5300, 13.4200);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        StopwatchFragment page = page(activity);
        assertEquals(12345f, page.mileageEdit.getFloat(), 0.001f);
        page.noteEdit.setText("Kundentermin");
        Spinner tripType = page.getView().findViewById(R.id.sp_type);
        // The spinner position equals the record type's code, which the next assertion ties to the
        // private-trip label.
        tripType.setSelection(RecordType.Private.getCode());
        assertEquals(activity.getString(R.string.private_trip), tripType.getSelectedItem());
        page.clockButton.performClick();
        ShadowLooper.idleMainLooper();

        // The running record must take car, driver, starting mileage, note and type from what the
        // page showed and held when the clock was pressed.
        ITimeRecord running = Trips.session().getImageRepository().getCurrentRecord();
        assertNotNull(running);
        assertEquals(carId, running.getCarId());
        assertEquals(driverId, running.getUserId());
        assertEquals(Integer.valueOf(12_345_000), running.getKmStart());
        assertEquals("Kundentermin", running.getDescription());
        assertEquals(RecordType.Private, running.getRecordType());
        // Once running, the note field is locked and each field is changed only through its edit
        // button, so all four buttons must be visible.
        assertFalse(page.noteEdit.isEnabled());
        for (int button : new int[] {R.id.ibtEditTripType, R.id.ibtEditMileage, R.id.ibtEditNote, R.id.ibtEditCategory}) {
            assertEquals(View.VISIBLE, page.getView().findViewById(button).getVisibility());
        }

        Intent trackIntent = Screens.startedService(LocationTrackerService.class);
        // The tracker learns which trip to record from the TIME_ID extra; -1 as default makes a
        // missing extra fail the comparison.
        assertEquals(running.getPrimeKey().longValue(), trackIntent.getLongExtra("TIME_ID", -1));
        ServiceController<LocationTrackerService> tracker = Robolectric.buildService(LocationTrackerService.class, trackIntent).create().startCommand(0, 1);
        // The static running flag and the foreground notification both show the tracker really
        // started.
        assertTrue(LocationTrackerService.running);
        Notification shown = shadowOf(tracker.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.local_service_started), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The far fix, ten seconds after a, is far off the route and reports 60 m accuracy; it
        // must add neither distance nor a stored way.
        Location a = Trips.fix(0, 52.5200, 13.4050, 8f);
        Location far = Trips.fix(10, 52.6000, 13.6000, 60f);
        Location b = Trips.fix(20, 52.5250, 13.4120, 10f);
        Location c = Trips.fix(30, 52.5300, 13.4200, 5f);
        Trips.feed(gps, a, far, b, c);
        // Expected distance is a to b plus b to c, skipping far; 0.5 m tolerance covers float
        // rounding.
        float driven = a.distanceTo(b) + b.distanceTo(c);
        assertEquals(driven, LocationTrackerService.distance, 0.5f);
        List<TimeWay> ways = Trips.session().getTimeWayRepository().findWays(running);
        // Three ways, with b's latitude at index 1, prove that far was dropped and the rest kept
        // in order.
        assertEquals(3, ways.size());
        assertEquals(52.5250, ways.get(1).getLatitude(), 1e-9);
        // The start address is filled in later from fix a, so the test waits for it rather than
        // checking at once.
        assertTrue(Screens.await(() -> "Alexanderplatz 1, Berlin".equals(
                Trips.session().getTimeRecordDao().findByPreviousVersionId(running.getPrimeKey()).getStartAdress())));
        // A note changed after the start address came in keeps that address.
        page.getView().findViewById(R.id.ibtEditNote).performClick();
        // Idling shows the InputDialogFragment opened by the note button.
        ShadowLooper.idleMainLooper();
        View note = ((DialogFragment) page.getFragmentManager().findFragmentByTag("InputDialogFragment")).getView();
        ((EditText) note.findViewById(ResIds.textInput)).setText("Kundentermin Mitte");
        note.findViewById(ResIds.okButton).performClick();
        ShadowLooper.idleMainLooper();
        // The note save must not overwrite the start address written meanwhile.
        assertEquals("Alexanderplatz 1, Berlin", Trips.session().getTimeRecordDao().findByPreviousVersionId(running.getPrimeKey()).getStartAdress());

        // Pressing the clock again stops the trip, opens its details with the same TRIP_ID and
        // clears the recording id to -1.
        page.clockButton.performClick();
        ShadowLooper.idleMainLooper();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(running.getPrimeKey().longValue(), details.getLongExtra("TRIP_ID", -1));
        assertEquals(-1L, AppPreferences.getRecordingTimerecordId(activity));
        assertEquals(LocationTrackerService.class.getName(), shadowOf(Trips.app()).getNextStoppedService().getComponent().getClassName());
        // Destroying the tracker is what resets the static running flag, checked next.
        tracker.destroy();
        assertFalse(LocationTrackerService.running);

        // Stopping recorded a start of the way metadata service; running it fills the destination
        // address, awaited because it arrives later.
        Intent metaIntent = Screens.startedService(WayMetadataService.class);
        Robolectric.buildService(WayMetadataService.class, metaIntent).create().startCommand(0, 1);
        assertTrue(Screens.await(() -> Trips.session().getTimeRecordDao().findByPreviousVersionId(running.getPrimeKey()).getDestinationAdress() != null));
        ITimeRecord saved = Trips.session().getTimeRecordDao().findRecordById(running.getPrimeKey());
        assertNotNull(saved.getEnd());
        // The stored distance is the float distance cut to whole metres, and kmStop is the
        // starting 12_345_000 plus that.
        assertEquals(Integer.valueOf((int) driven), saved.getDistance());
        assertEquals(Integer.valueOf(12_345_000 + (int) driven), saved.getKmStop());
        assertEquals("Alexanderplatz 1, Berlin", saved.getStartAdress());
        assertEquals("Kundentermin Mitte", saved.getDescription());
        assertEquals("Karl-Marx-Allee 90, Berlin", saved.getDestinationAdress());
        // The ways stay attached to the finished trip and no trip is current any more.
        assertEquals(3, Trips.session().getTimeWayRepository().findWays(saved).size());
        assertNull(Trips.session().getImageRepository().getCurrentRecord());
    }

    @Test
    public void refusesTripWithoutCarAndWithGpsSwitchedOff() {
        // With a driver but no car the main screen sends the user to SetupActivity and finishes
        // itself.
        Trips.addDriver("Anna");
        MainActivity noCar = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupActivity.class.getName(), shadowOf(noCar).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noCar.isFinishing());

        Trips.addCar("Golf");
        LocationManager gps = Trips.gpsOn();
        // With GPS disabled, pressing the clock only opens the YesNoDialogFragment titled with the
        // GPS warning: no record is created and no tracker service start is recorded.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        page(activity).clockButton.performClick();
        ShadowLooper.idleMainLooper();
        Fragment warning = activity.getSupportFragmentManager().findFragmentByTag("YesNoDialogFragment");
        assertEquals(R.string.stopwatch_warn_gps_title, warning.getArguments().getInt("title"));
        assertNull(Trips.session().getImageRepository().getCurrentRecord());
        assertNull(Screens.startedService(LocationTrackerService.class));
    }

    @Test
    public void photoTakenDuringTheTripIsStoredWithItsPosition() {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(Trips.addCar("Golf"));
        Trips.addDriver("Anna");
        LocationManager gps = Trips.gpsOn();
        // External storage is reported as mounted before the camera menu item is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The trip is started without going through the page, and with false as third argument.
        ITimeRecord running = Trips.session().getImageRepository().startStopwatch(Trips.app(), trip, false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        // The photo menu item is shown while a trip is running.
        assertTrue(toolbar.getMenu().findItem(R.id.action_takephoto).isVisible());
        // A cancelled camera stores nothing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_takephoto));
        // A cancelled camera result must leave the image store empty.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(Trips.session().findAllImages().isEmpty());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_takephoto));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is started for a result with request code 1313, which receiveResult routes
        // back to the activity.
        assertEquals(1313, camera.requestCode);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The photo's position comes from the fix delivered after the OK result, which also
        // becomes the trip's only way.
        Trips.feed(gps, Trips.fix(0, 52.5200, 13.4050, 5f));

        List<?> images = Trips.session().findAllImages();
        assertEquals(1, images.size());
        ITimeImage photo = (ITimeImage) images.get(0);
        assertEquals(running.getPrimeKey(), photo.getTimeRecordId());
        assertEquals(52.5200, photo.getLatitude(), 1e-9);
        assertEquals(1, Trips.session().getTimeWayRepository().findWays(running).size());

        Intent list = new Intent(Trips.app(), ImageActivity.class).putExtra("Id", running.getPrimeKey());
        ImageActivity photos = Robolectric.buildActivity(ImageActivity.class, list).setup().get();
        // The list of photos is the second child of the content view's root layout and holds one
        // row for the one photo.
        ViewGroup screen = (ViewGroup) ((ViewGroup) photos.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, ((ListView) screen.getChildAt(1)).getAdapter().getCount());
    }

    @Test
    public void liveMapFromTheFilterPaneShowsTheSpeedsOfTheRunningTrip() {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(Trips.addCar("Golf"));
        Trips.addDriver("Anna");
        ITimeRecord running = Trips.session().getImageRepository().startStopwatch(Trips.app(), trip, true);
        // Four ways at 0, 5, 10 and 60 seconds with speeds 10 to 13; the 50-second step is the
        // only long one.
        long[] seconds = {0, 5, 10, 60};
        for (int i = 0; i < seconds.length; i++) {
            TimeWay way = new TimeWay(52.52 + i * 0.001, 13.405, 10f + i, 40, 1772438400000L + seconds[i] * 1000L);
            way.setTimeRecordId(running.getPrimeKey());
            Trips.session().getTimeWayRepository().saveTimeWay(way);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Clicking the map entry must start MapLiveActivity, which is then built from that very
        // Intent.
        activity.findViewById(R.id.llMap).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapLiveActivity.class.getName(), open.getComponent().getClassName());

        MapLiveActivity map = Robolectric.buildActivity(MapLiveActivity.class, open).setup().get();
        TripTracker speeds = map.getSpeedData();
        // The four ways give six samples, with samples 3 and 4 flagged as gaps; the average is the
        // mean of 10, 11, 12 and 13, so 11.5 times the unit's speed factor, and the duration runs
        // from first to last way, 60 seconds.
        assertEquals(6, speeds.getSamples().size());
        assertTrue(speeds.getSamples().get(3).gap && speeds.getSamples().get(4).gap);
        assertEquals(11.5f * speeds.units.getSpeedFactor(), speeds.getAverageSpeed(), 0.01f);
        assertEquals(60_000L, speeds.getDuration().getMillis());
    }
}
