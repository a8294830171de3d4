/*
 * Exercises the car and driver screens end to end: list dialogs opened from the main toolbar menu,
 * the car and driver edit activities, the Bluetooth device pickers, and the delete confirmations.
 * Robolectric records started activities instead of showing them, so open() takes the next started
 * intent and builds that activity with it, which lets a test follow a tap from a list row to the
 * edit screen. Each test reads the database through the application's session, set in setUp, to
 * check what a save or delete stored. After an edit screen finishes, the main activity is paused
 * and resumed so that its list dialog reloads before being read again.
 */
package lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.commons.controls.TriggerControl;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CarActivity;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.UserActivity;
import com.dravavik.logbook.entities.TimeRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import app.selection.PrimaryListFragment;
import car.Car2;
import car.CarSummary;
import repository.DataAccess;

/** Job 6: the car and driver screens and the car and driver list dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CarsAndDriversTest {

    /**
     * The application's data access, used to insert fixtures and to check what the screens stored.
     */
    private DataAccess session;

    @Before
    public void setUp() {
        AppSettings.setCalendarTheme(RuntimeEnvironment.getApplication(), "0");
        // Kilometres are chosen as the distance unit before any screen is built, so mileage fields
        // show and parse in that unit.
        AppSettings.setActiveUnit(RuntimeEnvironment.getApplication(), DistanceFormatter.DistanceUnit.Km);
        session = ((LogbookApplication) RuntimeEnvironment.getApplication()).getSession();
    }

    @Test
    public void twoCarsAddedFromTheCarListAreListedAndOneIsEdited() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Drops intents started during main screen setup, so open() later sees only the one a
        // dialog tap started.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_cars).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_cars);
        // The car list dialog is registered under the tag "tag"; dialog() fails with a message if
        // it is absent.
        View dialog = dialog(main, "tag");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.primaryEmptyView).getVisibility());

        dialog.findViewById(R.id.primaryAddButton).performClick();
        CarActivity golf = open(main, CarActivity.class);
        type(golf, R.id.m_etCarBrand, "Golf");
        type(golf, R.id.m_etLicencePlate, "B-LB 42");
        ((Spinner) golf.findViewById(R.id.sp_FuelType)).setSelection(1);
        // Registers the only bonded device, which the picker then lists first.
        pairedDevice("OBDII", "00:1D:A5:68:98:8B");
        pickDevice(golf, R.id.adapterControl);
        // The adapter's name looks like an OBD adapter, so the screen does not warn.
        assertNull(golf.getSupportFragmentManager().findFragmentByTag("OBD_CHOOSEN_INFO"));
        // The reference mileage row appears once an OBD adapter is chosen; a car without one hides
        // it.
        assertEquals(View.VISIBLE, golf.findViewById(R.id.llReference).getVisibility());
        // Each tab holds what its title names: the adapter and its reference mileage on OBDII, the trigger on trigger.
        View obdTab = golf.findViewById(R.id.tab3), triggerTab = golf.findViewById(R.id.tab2);
        assertTrue(obdTab.findViewById(R.id.adapterControl) != null && obdTab.findViewById(R.id.llReference) != null);
        assertTrue(triggerTab.findViewById(R.id.triggerControl) != null && triggerTab.findViewById(R.id.m_ivViewImage) == null);
        ((FloatEditText) golf.findViewById(R.id.etReferenceMileage)).setFloat(12345.6f);
        // The floating button saves the car and finishes the screen.
        golf.findViewById(R.id.myFab).performClick();
        assertTrue(golf.isFinishing());
        // Pause and resume make the main screen's dialog reload its list after the save.
        controller.pause().resume();

        dialog(main, "tag").findViewById(R.id.primaryAddButton).performClick();
        CarActivity passat = open(main, CarActivity.class);
        // No adapter was picked on this car, so its reference row stays hidden.
        assertEquals(View.GONE, passat.findViewById(R.id.llReference).getVisibility());
        type(passat, R.id.m_etCarBrand, "Passat");
        type(passat, R.id.m_etLicencePlate, "M-XY 7");
        passat.findViewById(R.id.myFab).performClick();
        controller.pause().resume();

        dialog = dialog(main, "tag");
        assertEquals(View.GONE, dialog.findViewById(R.id.primaryEmptyView).getVisibility());
        ListView cars = dialog.findViewById(R.id.primaryListView);
        // Rows follow save order; rowTexts gives "" for a hidden text view.
        assertEquals(Arrays.asList("Golf", "Passat"), rowTexts(cars, R.id.tvCar));
        assertEquals(Arrays.asList("B-LB 42", "M-XY 7"), rowTexts(cars, R.id.tvLicence));

        // The first stored car is the one saved first.
        Car2 stored = (Car2) session.getSettings().listAll().get(0);
        // The stored OBD field holds the device name, while the address comes back through the
        // adapter control on reopening.
        assertEquals("OBDII", stored.getOBIIAdress());
        // The typed 12345.6 is stored in thousandths, 12345.6 × 1000 = 12345600; the tolerance of
        // 2 absorbs float rounding.
        assertEquals(12345600, stored.getReferenceMileage(), 2);
        stored.setAvailableCommands("010C,010D");
        // Writes learned commands straight into the stored car, so the edit below must carry them
        // through unchanged.
        session.getSettings().insert(stored);

        // Tapping a row opens the edit screen with that car's key.
        row(cars, 0).performClick();
        CarActivity edit = open(main, CarActivity.class);
        assertEquals("Golf", ((EditText) edit.findViewById(R.id.m_etCarBrand)).getText().toString());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.sp_FuelType)).getSelectedItemPosition());
        assertEquals("00:1D:A5:68:98:8B", ((TriggerControl) edit.findViewById(R.id.adapterControl)).getDeviceInfo().getAddress());
        assertEquals(12345.6f, ((FloatEditText) edit.findViewById(R.id.etReferenceMileage)).getFloat(), 0.01f);
        // The colour is captured before editing to check that saving a changed plate keeps it.
        Integer color = stored.getColor();
        type(edit, R.id.m_etLicencePlate, "B-LB 43");
        edit.findViewById(R.id.myFab).performClick();

        Car2 edited = session.getSettings().loadById(stored.getPrimeKey());
        assertEquals("B-LB 43", edited.getLicencePlate());
        assertEquals(color, edited.getColor());
        // The same adapter keeps what was learned about it; the same odometer keeps the count.
        assertEquals("010C,010D", edited.getAvailableCommands());
        // A car save sends a CAR_CHANGED broadcast carrying the key of the changed car.
        Intent changed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("CAR_CHANGED", changed.getAction());
        assertEquals(stored.getPrimeKey().longValue(), changed.getLongExtra("CHANGED_CAR_ID", -1));
        // Editing updates the existing row rather than adding a third.
        assertEquals(2, session.getSettings().listAll().size());
    }

    @Test
    public void carRulesOneOwnerPerDeviceEmptyNameClearedAdapterAndDelete() {
        pairedDevice("Car Kit", "00:11:22:33:44:55");
        // Built without a key extra, the screen creates a new car on save.
        CarActivity first = Robolectric.buildActivity(CarActivity.class).setup().get();
        type(first, R.id.m_etCarBrand, "Golf");
        pickDevice(first, R.id.triggerControl);
        first.findViewById(R.id.myFab).performClick();
        Car2 golf = (Car2) session.getSettings().listAll().get(0);
        // The stored hands-free field holds the device name as the picker shows it.
        assertEquals("Car Kit", golf.getBtAdress());

        // A second car that takes the same hands-free kit takes it away from the first one.
        // Its name is left empty: the code has no check, it is saved as it is.
        CarActivity second = Robolectric.buildActivity(CarActivity.class).setup().get();
        type(second, R.id.m_etLicencePlate, "HH-Q 1");
        pickDevice(second, R.id.triggerControl);
        second.findViewById(R.id.myFab).performClick();
        // Saving the second car clears the device from the first, so a device belongs to one car
        // at a time.
        assertNull(session.getSettings().loadById(golf.getPrimeKey()).getBtAdress());
        Car2 unnamed = (Car2) session.getSettings().listAll().get(1);
        assertEquals("", unnamed.getBrand());
        assertEquals("Car Kit", unnamed.getBtAdress());

        // Clearing the OBD adapter drops its odometer reference and learned commands.
        unnamed.setOBDIIAdress("OBDII");
        unnamed.setOBDIIInfo("00:1D:A5:68:98:8B");
        unnamed.setReferenceMileage(5000);
        unnamed.setAvailableCommands("010C");
        session.getSettings().insert(unnamed);
        // The primeKey extra makes the car screen load and edit that stored car.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CarActivity.class).putExtra("primeKey", unnamed.getPrimeKey());
        CarActivity clear = Robolectric.buildActivity(CarActivity.class, edit).setup().get();
        // The clear button of the OBD adapter control removes the chosen adapter before saving.
        clear.findViewById(R.id.adapterControl).findViewById(R.id.triggerClearButton).performClick();
        clear.findViewById(R.id.myFab).performClick();
        Car2 cleared = session.getSettings().loadById(unnamed.getPrimeKey());
        assertNull(cleared.getOBIIAdress());
        assertNull(cleared.getReferenceMileage());
        assertNull(cleared.getAvailableCommands());

        // A car without trips or costs goes after one confirmation and leaves the lists; a trip
        // deleted before does not count.
        deletedTrip(unnamed.getPrimeKey());
        // A fresh screen on the same car is built for deletion, after the deleted trip has been
        // stored.
        ActivityController<CarActivity> deleting = Robolectric.buildActivity(CarActivity.class, edit).setup();
        shadowOf(deleting.get()).clickMenuItem(R.id.action_delete);
        // A single confirmation is enough for a car with nothing left on it.
        yes(deleting.get(), "");
        assertTrue(deleting.get().isFinishing());
        // One car is left in the list after the deletion.
        assertEquals(1, session.getSettings().listAll().size());
        assertEquals(Collections.singletonList(unnamed.getPrimeKey()), keys(session.getSettings().loadAll()));
    }

    @Test
    public void twoDriversAddedFromTheDriverListAreListedAndOneIsEdited() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clearNextStartedActivities();
        // The driver list dialog opens from the toolbar under its class name as tag.
        shadowOf(main).clickMenuItem(R.id.action_users);
        View dialog = dialog(main, "UserListDialogFragment");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.secondaryEmptyView).getVisibility());
        // Each pass looks the dialog up again, since the pause and resume at the end of the pass
        // can rebuild it.
        for (String name : new String[] {"Anna", "Ben"}) {
            dialog(main, "UserListDialogFragment").findViewById(R.id.secondaryAddButton).performClick();
            UserActivity user = open(main, UserActivity.class);
            type(user, R.id.etName, name);
            user.findViewById(R.id.myFab).performClick();
            assertTrue(user.isFinishing());
            controller.pause().resume();
        }
        ListView users = dialog(main, "UserListDialogFragment").findViewById(R.id.secondaryListView);
        assertEquals(Arrays.asList("Anna", "Ben"), rowTexts(users, R.id.tvName));

        row(users, 1).performClick();
        UserActivity edit = open(main, UserActivity.class);
        assertEquals("Ben", ((EditText) edit.findViewById(R.id.etName)).getText().toString());
        // Drivers come back as CarSummary in save order, so index 1 is the second driver added.
        CarSummary ben = (CarSummary) session.getSettingsRepository().getAll().get(1);
        type(edit, R.id.etName, "Ben K.");
        edit.findViewById(R.id.myFab).performClick();
        CarSummary edited = session.getSettingsRepository().findByKey(ben.getPrimeKey());
        assertEquals("Ben K.", edited.getName());
        // Renaming keeps the driver's colour.
        assertEquals(ben.getColor(), edited.getColor());
        assertEquals(2, session.getSettingsRepository().getAll().size());
    }

    @Test
    public void driverRulesEmptyNameAndDeleteWithTripsThenTheTripScreensCarList() {
        // The code has no check on the name: an empty one is saved as it is.
        UserActivity blank = Robolectric.buildActivity(UserActivity.class).setup().get();
        blank.findViewById(R.id.myFab).performClick();
        CarSummary driver = (CarSummary) session.getSettingsRepository().getAll().get(0);
        assertEquals("", driver.getName());

        TimeRecord trip = new TimeRecord();
        trip.setUserId(driver.getPrimeKey());
        trip.setStart(new LocalDateTime(2026, 3, 2, 8, 0));
        trip.setEnd(new LocalDateTime(2026, 3, 2, 8, 30));
        // The trip is linked to the driver and stored through findPreviousVersion.
        session.getTimeRecordDao().findPreviousVersion(trip);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("primeKey", driver.getPrimeKey());

        // Cancelling the second warning keeps driver and trip.
        UserActivity keep = Robolectric.buildActivity(UserActivity.class, edit).setup().get();
        // A driver with trips gets two confirmations under the same tag: the first is accepted,
        // the second declined.
        shadowOf(keep).clickMenuItem(R.id.action_delete);
        yes(keep, "YesNoDialogFragment");
        no(keep, "YesNoDialogFragment");
        assertEquals(1, session.getSettingsRepository().getAll().size());
        // Declining the second warning leaves the driver and the trip on that day.
        assertEquals(1, tripsOn(2).size());

        UserActivity delete = Robolectric.buildActivity(UserActivity.class, edit).setup().get();
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        yes(delete, "YesNoDialogFragment");
        // Accepting both removes the driver and its trip.
        yes(delete, "YesNoDialogFragment");
        assertTrue(delete.isFinishing());
        assertTrue(session.getSettingsRepository().getAll().isEmpty());
        assertTrue(tripsOn(2).isEmpty());

        // The trip screens' own car list (primary) opens and adds cars as the main list does.
        Car2 car = session.getSettings().createNew();
        car.setBrand("Golf");
        session.getSettings().insert(car);
        // Any fragment activity can host the dialog; a car screen is used here.
        FragmentActivity host = Robolectric.buildActivity(CarActivity.class).setup().get();
        PrimaryListFragment.newInstance().show(host.getSupportFragmentManager(), "list");
        // show() commits asynchronously, so the looper runs before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        View list = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("list")).getView();
        ListView rows = list.findViewById(R.id.primaryListView);
        assertEquals(Arrays.asList("Golf"), rowTexts(rows, R.id.tvCar));
        row(rows, 0).performClick();
        // A row tap starts an activity carrying the tapped car's key.
        assertEquals(car.getPrimeKey().longValue(), shadowOf(host).getNextStartedActivity().getLongExtra("primeKey", -1));
        list.findViewById(R.id.primaryAddButton).performClick();
        // The add button starts the car screen with no key extra, so it opens blank for a new car.
        assertFalse(open(host, CarActivity.class).getIntent().hasExtra("primeKey"));
    }

    /** A trip on March 3 that is saved and then deleted, as the logbook does. */
    private void deletedTrip(Long carId) {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(carId);
        trip.setStart(new LocalDateTime(2026, 3, 3, 8, 0));
        trip.setEnd(new LocalDateTime(2026, 3, 3, 8, 30));
        // The trip is stored and the returned record is deleted at once, leaving a deleted trip on
        // the car.
        session.getTimeRecordDao().deleteRecord(session.getTimeRecordDao().findPreviousVersion(trip));
    }

    private List tripsOn(int day) {
        // Covers one whole day, from midnight of the given day to midnight of the next, in the
        // month used for the trip fixtures.
        return session.getTimeRecordDao().findActiveBetween(new LocalDateTime(2026, 3, day, 0, 0), new LocalDateTime(2026, 3, day + 1, 0, 0));
    }

    private static View dialog(FragmentActivity activity, String tag) {
        // Runs pending fragment transactions first, so a dialog just shown can be found by its
        // tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog.getView();
    }

    private static void yes(FragmentActivity activity, String tag) {
        dialog(activity, tag).findViewById(R.id.buttonYes).performClick();
        // Idling after the tap lets a follow-up dialog or a finish take effect before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    private static void no(FragmentActivity activity, String tag) {
        dialog(activity, tag).findViewById(R.id.buttonNo).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails unless the last started intent targets the expected class, then builds that activity
     * with the intent so its extras arrive.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so it
        // works without layout having run.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = row(list, i).findViewById(textId);
            // A hidden text counts as "", so an invisible field cannot be mistaken for shown text.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return texts;
    }

    private static List<Long> keys(List cars) {
        List<Long> keys = new ArrayList<>();
        // The raw list is cast, so a non-Car2 entry would throw ClassCastException.
        for (Car2 car : (List<Car2>) cars) {
            keys.add(car.getPrimeKey());
        }
        return keys;
    }

    /** A paired Bluetooth device, with Bluetooth on and the permission to connect given. */
    private static void pairedDevice(String name, String address) {
        // Android versions that require BLUETOOTH_CONNECT need it granted before paired devices
        // and their names can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The bonded set is replaced, not added to, so after each call only the last device is
        // listed.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Taps the pick button of a device control and the first device that the picker lists. */
    private static void pickDevice(FragmentActivity activity, int control) {
        activity.findViewById(control).findViewById(R.id.triggerPickButton).performClick();
        // The device picker is shown under the tag "tag" in the hosting activity.
        View picker = dialog(activity, "tag");
        ListView devices = picker.findViewById(R.id.deviceList);
        // Clicks the first listed device, which is the only bonded one, then idles so the pick
        // reaches the control.
        devices.performItemClick(row(devices, 0), 0, 0);
        ShadowLooper.idleMainLooper();
    }
}
