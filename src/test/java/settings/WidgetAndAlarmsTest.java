/*
 * Exercises the home-screen widget, the clipboard reminder alarm and ControlService through
 * Robolectric shadows. The widget is bound to a fixed id and updated by broadcasting
 * ACTION_APPWIDGET_UPDATE to the provider. After that, the view the shadow AppWidgetManager
 * rendered is read and tapped, each tap followed by an idled looper. After each widget step, the
 * recording state and the stored trips are checked in AppPreferences and the trip DAO. The alarm
 * test stores unreviewed trips, broadcasts to ClipboardAlarmReceiver and reads the posted
 * notification; the service test only creates ControlService and calls onBind.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static settings.Fixture.addCar;
import static settings.Fixture.addTrip;
import static settings.Fixture.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.alarm.receivers.ClipboardAlarmReceiver;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.ControlService;
import com.dravavik.logbook.widget.LogbookWidgetProvider;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.route.AppPreferences;

/** The home-screen widget (pick car and trip type, start and stop a trip), the clipboard reminder alarm, ControlService. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndAlarmsTest {
    /**
     * Any id works, as long as the binding, the update broadcast and widget() all use the same
     * one.
     */
    private static final int WIDGET = 7;

    private static View widget() {
        // The view is fetched again on every call, so each helper reads the widget as last
        // rendered after any update.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(WIDGET);
    }

    private static String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    private static int image(int id) {
        // Drawables are compared by the resource id they were created from, which tells the
        // checked, unchecked and disabled images apart.
        return shadowOf(((ImageView) widget().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger on a widget view: the host sends the view's pending intent. */
    private static void tap(int id) {
        // Idling the looper lets the tap's broadcast reach the provider, and the redrawn widget
        // appear, before the next read.
        widget().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetPicksCarAndTripTypeAndStartsAndStopsATrip() {
        addCar("Audi", "A-1");
        Long bmw = addCar("BMW", "B-2");
        ComponentName provider = new ComponentName(app(), LogbookWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(WIDGET, provider);
        // The update names the bound id in EXTRA_APPWIDGET_IDS, so the provider draws the widget
        // that widget() reads.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
        ShadowLooper.idleMainLooper();
        // The car line reads plate, a dash, then brand, and the first stored car is shown first.
        assertEquals("A-1 - Audi", text(R.id.tvCar));
        assertEquals("Start", text(R.id.tvStartStopp));

        tap(R.id.tvPrivate);
        assertEquals(R.drawable.radiobutton_checked, image(R.id.rbPrivate));
        assertEquals(R.drawable.radiobutton_unchecked, image(R.id.rbBusiness));
        // Forward steps to the second car and then wraps around to the first. Back wraps the other
        // way, leaving the second car selected for the trip.
        tap(R.id.m_ibtForward);
        assertEquals("B-2 - BMW", text(R.id.tvCar));
        tap(R.id.m_ibtForward);
        assertEquals("A-1 - Audi", text(R.id.tvCar));
        tap(R.id.m_ibtBack);
        assertEquals("B-2 - BMW", text(R.id.tvCar));

        // recording the way needs GPS: with GPS off the widget warns and starts nothing
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS disabled and way tracking switched on, Start must show the warning and leave
        // the recording id at -1, meaning no trip is running.
        tap(R.id.cbTrackWay);
        assertTrue(AppPreferences.isWidgetWithWay(app()));
        tap(R.id.tvStartStopp);
        assertEquals(View.VISIBLE, widget().findViewById(R.id.tv_widget_warning).getVisibility());
        assertEquals(-1L, AppPreferences.getRecordingTimerecordId(app()));

        // Switching tracking off again lets the start go through without GPS.
        tap(R.id.cbTrackWay);
        tap(R.id.tvStartStopp);
        long running = AppPreferences.getRecordingTimerecordId(app());
        // A positive recording id is the key of the running trip, which must carry the car and
        // trip type chosen earlier.
        assertTrue(running > 0);
        ITimeRecord trip = app().getSession().getTimeRecordDao().findRecordById(running);
        assertEquals(bmw, trip.getCarId());
        assertEquals(RecordType.Private, trip.getRecordType());
        assertEquals("Stop", text(R.id.tvStartStopp));
        // While recording, the back arrow and the Private radio show their disabled drawables.
        assertEquals(R.drawable.bt_links_disabled, image(R.id.m_ibtBack));
        assertEquals(R.drawable.radiobutton_checked_disabled, image(R.id.rbPrivate));
        // while recording, the arrows change nothing
        tap(R.id.m_ibtForward);
        assertEquals("B-2 - BMW", text(R.id.tvCar));

        // Stopping resets the recording id to -1 and leaves exactly one active trip, on the second
        // car.
        tap(R.id.tvStartStopp);
        assertEquals(-1L, AppPreferences.getRecordingTimerecordId(app()));
        assertEquals("Start", text(R.id.tvStartStopp));
        java.util.List<ITimeRecord> trips = app().getSession().getTimeRecordDao().findActiveBetween(null, null);
        assertEquals(1, trips.size());
        assertEquals(bmw, trips.get(0).getCarId());
    }

    @Test
    public void clipboardAlarmRemindsOfUncheckedTripsUntilTheyAreReviewed() {
        Long car = addCar("Golf", "B-LB 42");
        TimeRecord first = (TimeRecord) addTrip(car, RecordType.Private, LocalDateTime.now().minusHours(3), 40, 31000, "Ringweg 7, Potsdam");
        TimeRecord second = (TimeRecord) addTrip(car, RecordType.Private, LocalDateTime.now().minusHours(2), 40, 31000, "Am Markt 3, Leipzig");
        // All three trips are unreviewed, but only the third is marked manually created. The
        // reminder counts 2, both in its text and in the intent extra, so the manual trip is left
        // out.
        TimeRecord manual = (TimeRecord) addTrip(car, RecordType.Private, LocalDateTime.now().minusHours(1), 40, 31000, "Am Markt 3, Leipzig");
        for (TimeRecord trip : new TimeRecord[]{first, second, manual}) {
            trip.setReviewedByUser(false);
            trip.setManuallyCreated(trip == manual);
            app().getSession().getWarningRepository().getTimeRecordDao().update(trip);
        }
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        app().sendBroadcast(new Intent(app(), ClipboardAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        // The reminder is read by its notification id; its content intent must open MainActivity
        // and carry the count.
        Notification reminder = shadowOf(notifications).getNotification(80000);
        assertNotNull(reminder);
        assertEquals("The clipboard holds 2 trips that wait to be completed.", shadowOf(reminder).getContentText().toString());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(ClipboardAlarmReceiver.checkTripsInfoKey, 0));

        // Once the two other trips are reviewed, the next alarm leaves no notification under that
        // id, even though the manual trip is still unreviewed.
        for (TimeRecord trip : new TimeRecord[]{first, second}) {
            trip.setReviewedByUser(true);
            app().getSession().getWarningRepository().getTimeRecordDao().update(trip);
        }
        app().sendBroadcast(new Intent(app(), ClipboardAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(80000));
    }

    @Test
    public void controlServiceStartsButCannotBeBound() {
        // create() runs onCreate, so the service starts without error before binding is tried.
        ControlService service = Robolectric.buildService(ControlService.class).create().get();
        try {
            service.onBind(new Intent(app(), ControlService.class));
            // This line is reached only if onBind returns. The test expects an
            // UnsupportedOperationException with a non-empty message instead.
            throw new AssertionError("bound");
        } catch (UnsupportedOperationException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
