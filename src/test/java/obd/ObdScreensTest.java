package obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CanActivity;
import com.dravavik.logbook.SpeedometerActivity;
import com.dravavik.logbook.SupportedObdiiParamsActivity;
import com.dravavik.logbook.TroubleCodeTestActivity;
import com.dravavik.logbook.TroubleCodesActivity;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.OdbBluetoothService;
import com.github.pires.obd.commands.SpeedCommand;

import java.lang.reflect.Field;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.dashboard.GraphsFragment;
import app.ids.ResIds;
import app.dashboard.PercentBarFragment;
import app.dashboard.SpeedometersFragment;
import app.dashboard.TachoFragment;
import app.obd.ObdCommandRegistry;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.export.dialogs.CanMonitorFragment;
import widgets.BarView;
import widgets.CommandGraph;

/** The OBD screens bound to the service while it talks to the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdScreensTest {

    /**
     * Set by connect. It stays null in tests that never connect, which Obd.stop ignores.
     */
    private ServiceController<OdbBluetoothService> service;

    @After
    public void stopService() throws InterruptedException {
        // Destroys the service and waits for its command loop to finish its round, so no round is
        // still running when the next test starts.
        Obd.stop(service);
    }

    /**
     * The preferences and the plugin flag are written before the service starts, because the
     * service reads them when it connects. The returned car is usable once the service holds its
     * desired commands.
     */
    private Car connect(Elm327 elm) throws InterruptedException {
        Obd.pointAt(elm.port);
        Obd.obdiiBought();
        Obd.themeChosen();
        Car car = Obd.car(false);
        service = Obd.startService(car);
        Elm327.await("the car's supported commands", 20000,
                () -> service.get().selectedCar.getDesiredCommands() != null);
        return car;
    }

    /**
     * Finds the display for a command in columns of LinearLayouts. The display whose first child
     * is a TextView with the command's name is taken. Throws AssertionError when no child of any
     * column matches.
     */
    private static <T extends View> T child(LinearLayout columns, Class<T> type, String commandName) {
        for (int c = 0; c < columns.getChildCount(); c++) {
            LinearLayout column = (LinearLayout) columns.getChildAt(c);
            for (int i = 0; i < column.getChildCount(); i++) {
                View v = column.getChildAt(i);
                if (type.isInstance(v) && ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString().equals(commandName))
                    return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " for " + commandName);
    }

    @Test
    public void speedometerShowsSpeedRpmDisplaysBarsAndGraphs() throws Exception {
        try (Elm327 elm = Elm327.start("--speed", "50", "--rpm", "2000")) {
            Car car = connect(elm);
            // A trip is started directly for the car, so the graphs later have a running trip
            // whose logged rows they can chart.
            TimeRecord trip = new TimeRecord();
            trip.setCarId(car.getPrimeKey());
            Obd.session().getImageRepository().startStopwatch(Obd.app(), trip, false);

            AppPreferences.setActiveUnit(Obd.app(), DistanceFormatter.DistanceUnit.Km);
            SpeedometerActivity activity = Robolectric.buildActivity(SpeedometerActivity.class).setup().get();
            View displays = activity.findViewById(R.id.llMeters);
            View graphs = activity.findViewById(R.id.llGraphs);
            Elm327.await("the tacho", 20000, () -> Obd.detail(activity) instanceof TachoFragment
                    && Obd.needle(Obd.detail(activity), R.id.speedometer) == 50 && Obd.needle(Obd.detail(activity), R.id._rpmMeter) == 2000);
            assertEquals("Golf", ((TextView) activity.findViewById(R.id.tvCar)).getText().toString());
            assertEquals("VIN: 1SE2LM327AB000001", ((TextView) activity.findViewById(R.id.tvCarDetails)).getText().toString());

            // the displays: a gauge or a bar per shown command; a bar opens on its own
            displays.performClick();
            Elm327.await("the displays", 5000, () -> Obd.detail(activity) instanceof SpeedometersFragment && Obd.detail(activity).getView() != null);
            LinearLayout columns = Obd.detail(activity).getView().findViewById(R.id.llSmeters);
            BarView fuel = child(columns, BarView.class, "Fuel Level");
            // percent is a private field of the bar's second child, read by reflection.
            Elm327.await("the fuel bar", 20000, () -> ReflectionHelpers.<Integer>getField(fuel.getChildAt(1), "percent") == 62);
            fuel.performClick();
            Elm327.await("the fuel bar alone", 20000, () -> Obd.detail(activity) instanceof PercentBarFragment && Obd.detail(activity).getView() != null
                    && ReflectionHelpers.<Integer>getField(Obd.detail(activity).getView().findViewById(R.id.percentBar), "percent") == 62);
            // Back pops the single-bar fragment and returns to the displays.
            activity.onBackPressed();
            Elm327.await("the displays again", 5000, () -> Obd.detail(activity) instanceof SpeedometersFragment);

            // the graphs chart the running trip's logged rows
            graphs.performClick();
            Elm327.await("the speed graph", 20000, () -> {
                Fragment f = Obd.detail(activity);
                if (!(f instanceof GraphsFragment) || f.getView() == null) return false;
                LinearLayout list = f.getView().findViewById(R.id.llGraphs);
                for (int i = 0; i < list.getChildCount(); i++) {
                    CommandGraph g = (CommandGraph) list.getChildAt(i);
                    if (g.getCommand() instanceof SpeedCommand)
                        return ((TextView) g.getChildAt(0)).getText().toString().startsWith("Vehicle Speed: 50");
                }
                return false;
            });
        }
    }

    @Test
    public void withoutThePluginTheSpeedometerAndItsCanItemOfferItAndTheUnpaidStoreUnlocksNothing() {
        // Installs the store with nothing bought and without the plugin flag, so the speedometer
        // opens the BuyPlugin offer on start.
        app.Screens.installStore();
        Obd.themeChosen();
        SpeedometerActivity activity = Robolectric.buildActivity(SpeedometerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View offer = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BuyPlugin")).getView();
        assertEquals(activity.getString(R.string.billing_obdii_upsell), ((TextView) offer.findViewById(ResIds.textMessage)).getText().toString());
        // Accepting the offer closes the dialog, and the database is still not ready afterwards.
        offer.findViewById(ResIds.buttonYes).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BuyPlugin"));
        assertFalse(Obd.app().isDatabaseReady());

        // The CAN menu item is handled, starts no activity and brings the offer back.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_can));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BuyPlugin") != null);
    }

    @Test
    public void troubleCodesAreReadAndClearedFromTheSpeedometerAndTheirScreen() throws Exception {
        try (Elm327 elm = Elm327.start()) {
            connect(elm);
            ActivityController<SpeedometerActivity> speedometer = Robolectric.buildActivity(SpeedometerActivity.class).setup();
            SpeedometerActivity activity = speedometer.get();
            Elm327.await("the car", 20000, () -> Obd.detail(activity) instanceof TachoFragment);
            activity.findViewById(R.id.llTroubleCodes).performClick();
            Elm327.await("two trouble codes", 20000, () -> {
                View v = Obd.detail(activity).getView();
                ListView codes = v == null ? null : v.findViewById(R.id.lvCodes);
                return codes != null && codes.getAdapter() != null && codes.getAdapter().getCount() == 2;
            });
            ListView codes = Obd.detail(activity).getView().findViewById(R.id.lvCodes);
            assertEquals("P0133", codes.getAdapter().getItem(0));
            assertEquals("P0171", codes.getAdapter().getItem(1));

            Obd.detail(activity).getView().findViewById(R.id.btClearCodes).performClick();
            // The clear confirmation is shown under an empty tag.
            Obd.confirm(activity, "");
            // Clearing takes effect in a later round. A round logged with an empty code string
            // confirms it, after which the list is hidden and the no-codes text shown.
            Obd.awaitRound("a round after the clearing", l -> "".equals(l.TroubleCodes));
            assertEquals(View.GONE, codes.getVisibility());
            assertEquals(View.VISIBLE, Obd.detail(activity).getView().findViewById(R.id.tvNoCodes).getVisibility());
            // Tearing the speedometer down leaves the trouble code screen as the only bound
            // screen.
            speedometer.pause().stop().destroy();

            // the trouble code screen reads a new code and clears it with its own button
            elm.console("dtc P0300");
            ActivityController<TroubleCodesActivity> screen =
                    Robolectric.buildActivity(TroubleCodesActivity.class).setup();
            // Two matching rounds are awaited, and awaitRound resets the last log each time. The
            // second match therefore comes from a round after the screen opened, not from one
            // already under way when it appeared.
            Obd.awaitRound("the new code", l -> l.TroubleCodes != null && l.TroubleCodes.contains("P0300"));
            Obd.awaitRound("the new code on the screen's round", l -> l.TroubleCodes != null && l.TroubleCodes.contains("P0300"));
            screen.get().findViewById(R.id.btClear).performClick();
            Obd.confirm(screen.get(), "");
            // The screen's own clear button goes through the same confirmation and leaves the same
            // empty code string.
            Obd.awaitRound("the codes cleared", l -> "".equals(l.TroubleCodes));
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void troubleCodeTestScreenShowsTheCodesLoggedForRecord1286() {
        Obd.themeChosen();
        TimeRecord trip = new TimeRecord();
        trip.setStart(new LocalDateTime(2026, 3, 2, 8, 0));
        ITimeRecord saved = Obd.session().getTimeRecordDao().findPreviousVersion(trip);
        // The test screen shows codes for record 1286, so the stored record's id is changed to it
        // before the log is linked by its reference id.
        Obd.session().getWarningRepository().getTimeRecordDao().updateId((TimeRecord) saved, 1286L);
        OdbLog log = new OdbLog();
        log.setTimeRecordId(saved.getReferenceId());
        // Newline-separated codes with a trailing newline give exactly two list entries.
        log.TroubleCodes = "P0133\nP0171\n";
        Obd.session().getOdbLogRepository().saveOdbLog(log);

        TroubleCodeTestActivity activity = Robolectric.buildActivity(TroubleCodeTestActivity.class).setup().get();
        ListView codes = activity.findViewById(R.id.lvCodes);
        assertEquals(2, codes.getAdapter().getCount());
        assertEquals("P0171", codes.getAdapter().getItem(1));
    }

    @Test
    public void supportedParamsListTheCarsPidsUntilCleared() throws Exception {
        Car car;
        try (Elm327 elm = Elm327.start()) {
            car = connect(elm);
        }
        Intent intent = new Intent(Obd.app(), SupportedObdiiParamsActivity.class)
                .putExtra("ID", car.getPrimeKey());
        SupportedObdiiParamsActivity activity = Robolectric.buildActivity(SupportedObdiiParamsActivity.class, intent).setup().get();
        assertEquals("1SE2LM327AB000001", ((TextView) activity.findViewById(R.id.tvVin)).getText().toString());
        LinearLayout boxes = activity.findViewById(R.id.llCheckBoxes);
        // There is a check box for every registered command. A supported one, like speed, is
        // checked and has no ColorDrawable background.
        assertEquals(ObdCommandRegistry.createCommands().size(), boxes.getChildCount());
        CheckBox speed = boxes.findViewWithTag(SpeedCommand.class.getName());
        assertEquals("Vehicle Speed", speed.getText().toString());
        assertTrue("a supported command is shown", speed.isChecked());
        assertFalse("and not greyed", speed.getBackground() instanceof ColorDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoData).getVisibility());

        // Clear removes the stored command list. A freshly built screen then shows the no-data
        // text and no boxes.
        activity.findViewById(R.id.btClear).performClick();
        assertNull(((Car) Obd.session().getSettings().loadById(car.getPrimeKey())).getAvailableCommands());
        activity = Robolectric.buildActivity(SupportedObdiiParamsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoData).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.llCheckBoxes)).getChildCount());
    }

    @Test
    public void canMonitorShowsTheBusFramesAndHandsTheLinkBack() throws Exception {
        try (Elm327 elm = Elm327.start("--speed", "50", "--rpm", "2000")) {
            connect(elm);
            ActivityController<CanActivity> controller = Robolectric.buildActivity(CanActivity.class).setup();
            CanActivity activity = controller.get();
            // The CAN screen first asks to accept its warning, and only then opens the monitor
            // fragment.
            Obd.confirm(activity, "AcceptCanWarning");
            Elm327.await("the monitor", 20000, () -> Obd.detail(activity) instanceof CanMonitorFragment
                    && Obd.detail(activity).isResumed());
            View monitor = Obd.detail(activity).getView();
            // The monitor takes over the service's link, seen as the service's private monitor
            // field becoming non-null, before any command is sent.
            Elm327.await("the monitor to hold the link", 20000, this::monitorStarted);
            ((EditText) monitor.findViewById(R.id.txtCommand)).setText("AT MA");
            monitor.findViewById(R.id.btnSend).performClick();
            TextView terminal = monitor.findViewById(R.id.txtTerminal);
            // engine frames: 2000 rpm (x4 = 1F40) and 50 km/h (32)
            Elm327.await("bus frames", 20000, () -> terminal.getText().toString().contains("1F4032"));
            assertTrue(terminal.getText().toString().contains("AT MA"));

            controller.pause();
            Obd.awaitRound("the command loop again", l -> Integer.valueOf(50).equals(l.getSpeed()));
            controller.stop().destroy();
        }
    }

    /**
     * Reads the service's private monitor field by reflection. It throws AssertionError if the
     * field is absent.
     */
    private boolean monitorStarted() {
        try {
            Field monitor = OdbBluetoothService.class.getDeclaredField("monitor");
            monitor.setAccessible(true);
            return monitor.get(service.get()) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
