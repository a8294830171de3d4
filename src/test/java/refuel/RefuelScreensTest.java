/*
 * Tests the refuel tab's detail screens under Robolectric with the Street shadow installed. Each
 * test gets a fresh Fuel, and so the same two cars and driver. It then builds an activity, either
 * directly or through the refuel tab of MainActivity, acts on views, menu items and dialogs, and
 * checks the views and the rows stored through the session's DAOs. The place-picker test registers
 * a resolving activity in the shadow package manager. The radius test starts a python3 places
 * server on a temporary JSON file and passes its URL through the system property "places.url",
 * which it clears again afterwards.
 */
package refuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static refuel.Fuel.category;
import static refuel.Fuel.dialog;
import static refuel.Fuel.expense;
import static refuel.Fuel.idle;
import static refuel.Fuel.next;
import static refuel.Fuel.option;
import static refuel.Fuel.refuel;
import static app.Screens.row;
import static refuel.Fuel.session;
import static refuel.Fuel.text;
import static refuel.Fuel.today;
import static refuel.Fuel.yes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.dravavik.commons.controls.FloatEditText;
import com.dravavik.freelogbook.R;
import com.dravavik.fueltracker.ExpenseDetailActivity;
import com.dravavik.fueltracker.RefuelDetailActivity;
import com.dravavik.fueltracker.RefuelPriceGraphActivity;
import com.dravavik.logbook.CarActivity;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.RefuelActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import app.adapter.CategoryAdapter;
import app.stopwatch.Street;
import places.PlacePicker;
import app.chart.GraphPoint;
import app.chart.GraphSeries;
import app.data2.Expense;
import app.data2.ListItem;

/** The detail screens of the refuel tab's jobs: expense, price graph, cost categories, place of a refuel, car list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Street.class)
public class RefuelScreensTest {

    /**
     * JUnit creates a new instance for each test, so this initializer stores the two cars and the
     * driver afresh every time.
     */
    private final Fuel fuel = new Fuel();

    /**
     * Unlike Fuel.shown, no row is skipped: every item of the category list must be a ListItem.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ListItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static ExpenseDetailActivity expenseScreen(Intent intent) {
        // setup() takes the activity through create, start and resume. idle then lets it finish
        // loading the entry.
        ExpenseDetailActivity screen = Robolectric.buildActivity(ExpenseDetailActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void expenseScreenEditsCategoryAndCostAndSavesANewExpenseOnlyWithACategory() {
        Intent intent = new Intent(Fuel.app(), ExpenseDetailActivity.class);
        ExpenseDetailActivity none = expenseScreen(intent);
        ((FloatEditText) none.findViewById(R.id.totalCostField)).setFloat(4f);
        // Saving with no category stored yet keeps the screen open, shows the no-categories
        // message in the dialog tagged "" and stores nothing.
        shadowOf(none).clickMenuItem(R.id.action_save);
        assertEquals(none.getString(R.string.no_categories_manual), text(dialog(none, "").getView(), R.id.dialogMessage));
        assertFalse(none.isFinishing());
        assertNull(session().getItemDao().getNew());

        ListItem wash = category("Waesche");
        ListItem toll = category("Maut");
        Expense washing = expense(fuel.golf, today(12), wash, 12.5f, "Waschanlage");
        // The "primeKey" extra opens the stored expense for editing. Without it, the screen starts
        // a new one.
        ExpenseDetailActivity edit = expenseScreen(new Intent(intent).putExtra("primeKey", washing.getPrimeKey()));
        Spinner categories = edit.findViewById(R.id.spCategory);
        assertEquals("Waesche", ((ListItem) categories.getSelectedItem()).getTitle());
        // The cost is shown with two decimals, so 12.5 appears as "12.50".
        assertEquals("12.50", text(edit.findViewById(R.id.totalCostField), R.id.totalCostField));
        assertEquals("Waschanlage", text(edit.findViewById(R.id.descriptionField), R.id.descriptionField));
        categories.setSelection(((CategoryAdapter) categories.getAdapter()).positionOf(toll));
        ((FloatEditText) edit.findViewById(R.id.totalCostField)).setFloat(9.8f);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        Expense saved = session().getItemDao().findById(washing.getPrimeKey());
        assertEquals(toll.getPrimeKey(), saved.getCategoryId());
        assertEquals(9.8f, saved.getCost(), 0.001f);
        assertEquals(fuel.golf, saved.getCarId());
        // Editing keeps the car and the time of the entry. Only the category and the cost change.
        assertEquals(today(12), saved.getTime());

        ExpenseDetailActivity added = expenseScreen(intent);
        // A PopupMenu supplies an empty Menu to inflate the screen's options into. For a new
        // expense, delete is hidden.
        Menu menu = new PopupMenu(added, null).getMenu();
        added.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        ((FloatEditText) added.findViewById(R.id.totalCostField)).setFloat(4f);
        ((EditText) added.findViewById(R.id.descriptionField)).setText("Parken");
        shadowOf(added).clickMenuItem(R.id.action_save);
        Expense parking = null;
        // The new expense is found among today's entries by its note. If several matched, the last
        // one found would be kept.
        for (Object o : session().getItemDao().findBetween(today(0).toLocalDate(), today(0).toLocalDate())) {
            parking = "Parken".equals(((Expense) o).getDescription()) ? (Expense) o : parking;
        }
        assertEquals(4f, parking.getCost(), 0.001f);
        // A new expense takes whichever category the spinner preselected.
        assertEquals(((ListItem) ((Spinner) added.findViewById(R.id.spCategory)).getSelectedItem()).getPrimeKey(), parking.getCategoryId());

        ExpenseDetailActivity delete = expenseScreen(new Intent(intent).putExtra("primeKey", parking.getPrimeKey()));
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        yes(delete, "YesNoDialogFragment");
        assertTrue(delete.isFinishing());
        // The confirmed deletion moves the expense into the deleted list instead of removing it
        // from the store.
        assertEquals(parking.getPrimeKey(), ((Expense) session().getItemDao().findDeleted().get(0)).getPrimeKey());
    }

    @Test
    public void priceGraphChartsThePricePerLitreOfEachPricedRefuel() {
        // One priced refuel, 40 l at 1.659 and 10,000 km (10_000_000 m), 20 days ago. A single
        // price is not enough for the graph, so the screen shows the no-data text instead.
        refuel(fuel.golf, today(8).minusDays(20), 10_000_000, 40f, 1.659f, true, "A");
        MainActivity main = RefuelTabTest.refuelTab().get();
        shadowOf(main).clickMenuItem(R.id.action_refuelgraph);
        Intent graph = next(main, RefuelPriceGraphActivity.class);
        RefuelPriceGraphActivity one = Robolectric.buildActivity(RefuelPriceGraphActivity.class, graph).setup().get();
        assertEquals(View.VISIBLE, one.findViewById(R.id.tvNoData).getVisibility());
        assertEquals(one.getString(R.string.refuel_graph_no_data), text(one.findViewById(R.id.tvNoData), R.id.tvNoData));
        assertEquals(View.GONE, one.findViewById(R.id.llData).getVisibility());

        refuel(fuel.golf, today(8).minusDays(10), 10_600_000, 45f, 1.7f, true, "B");
        // The second car's refuel has no price, so it adds no point. It still ends the time axis
        // today, as the duration check below shows.
        refuel(fuel.polo, today(8), 5_000_000, 30f, null, true, "ohne Preis");
        RefuelPriceGraphActivity screen = Robolectric.buildActivity(RefuelPriceGraphActivity.class, graph).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoData).getVisibility());
        // The chart's private field "data" is read by reflection to inspect the plotted series.
        GraphSeries series = ReflectionHelpers.getField(screen.findViewById(R.id.speedChart), "data");
        assertEquals(2, series.points.size());
        GraphPoint first = (GraphPoint) series.points.get(0);
        GraphPoint second = (GraphPoint) series.points.get(1);
        assertEquals(1.659f, first.value, 0.0001f);
        assertEquals(1.7f, second.value, 0.0001f);
        // Point times count from the first refuel: 0 ms for it, and 10 days = 10 × 86,400,000 =
        // 864,000,000 ms for the refuel 10 days later.
        assertEquals(0L, first.time.getMillis());
        assertEquals(10L * 24 * 3600 * 1000, second.time.getMillis());
        // The time axis runs from the first to the last refuel, the price axis from 0 to at least 2.
        assertEquals(20L * 24 * 3600 * 1000, series.duration.getMillis());
        assertEquals(2f, series.maxValue, 0.0001f);
    }

    @Test
    public void costCategoriesAreListedAddedRenamedAndDeletedFromTheMenu() {
        category("Waesche");
        MainActivity main = RefuelTabTest.refuelTab().get();
        shadowOf(main).clickMenuItem(R.id.action_cost_categories);
        View list = dialog(main, "CategoryListDialogFragment").getView();
        ListView categories = list.findViewById(R.id.categoryList);
        assertEquals(Arrays.asList("Waesche"), titles(categories));

        // The add button opens a CategoryDialogFragment on top of the list dialog. The list view
        // already fetched stays in use and refreshes in place.
        list.findViewById(R.id.addButton).performClick();
        View add = dialog(main, "CategoryDialogFragment").getView();
        ((EditText) add.findViewById(R.id.titleEdit)).setText("Maut");
        add.findViewById(R.id.saveButton).performClick();
        // Idling after the save lets the list reload before its titles are read.
        idle();
        assertEquals(Arrays.asList("Waesche", "Maut"), titles(categories));

        row(categories, "Maut").performClick();
        View rename = dialog(main, "CategoryDialogFragment").getView();
        assertEquals("Maut", text(rename, R.id.titleEdit));
        ((EditText) rename.findViewById(R.id.titleEdit)).setText("Autobahnmaut");
        rename.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(Arrays.asList("Waesche", "Autobahnmaut"), titles(categories));

        // A long click opens the options menu. Delete then asks for confirmation, and afterwards
        // one category remains in the store.
        row(categories, "Waesche").performLongClick();
        option(main, R.string.contextmenu_delete);
        yes(main, "YesNoDialogFragment");
        assertEquals(Arrays.asList("Autobahnmaut"), titles(categories));
        assertEquals(1, session().getNoteDao().findAll().size());
    }

    @Test
    public void aNewRefuelStoresThePlacePickedInAnInstalledPlacePicker() throws Exception {
        // Without extras the screen edits a new refuel.
        RefuelDetailActivity detail = Robolectric.buildActivity(RefuelDetailActivity.class).setup().get();

        detail.findViewById(R.id.locateButton).performClick();
        // While no activity can handle ACTION_PICK_PLACE, tapping locate starts nothing.
        assertNull(shadowOf(detail).getNextStartedActivityForResult());
        ActivityInfo pickerApp = new ActivityInfo();
        pickerApp.packageName = "com.example.picker";
        pickerApp.name = "com.example.picker.PickActivity";
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = pickerApp;
        // Registering a ResolveInfo for the picker action makes the intent resolvable, so the next
        // tap launches it.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(PlacePicker.ACTION_PICK_PLACE), picker);

        detail.findViewById(R.id.locateButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, request.intent.getAction());
        // The picker is started for a result with request code 321.
        assertEquals(321, request.requestCode);
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Aral Tankstelle").putExtra(PlacePicker.EXTRA_CODE, "place-7")
                .putExtra(PlacePicker.EXTRA_DESCRIPTION, "Hauptstr. 1, 10115 Berlin")
                .putExtra(PlacePicker.EXTRA_ATTRIBUTIONS, "Listed by <b>Aral</b>"));
        // The place text joins the name and the description with a newline, and the attribution is
        // shown with its HTML markup removed.
        assertEquals("Aral Tankstelle\nHauptstr. 1, 10115 Berlin", text(detail.findViewById(R.id.baseSettings), R.id.placeText));
        assertEquals("Listed by Aral", text(detail.findViewById(R.id.baseSettings), R.id.infoText));

        // The photo of a new refuel: a tap without a picture opens nothing, the camera button starts
        // the camera, and after a pick from the gallery a tap opens the picked copy.
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.photoView).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        detail.findViewById(R.id.takePhotoButton).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(detail).getNextStartedActivityForResult().intent.getAction());
        detail.findViewById(R.id.pickPhotoButton).performClick();
        File receipt = new File(Fuel.app().getCacheDir(), "receipt.jpg");
        // A three-byte file, so its copy can be recognized by length below.
        Files.write(receipt.toPath(), new byte[] {1, 2, 3});
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(receipt)));
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.photoView).performClick();
        // Tapping the photo opens a viewer with the "ImageUrl" extra. The path lies under /Pics/
        // and has the picked file's three bytes, so the picture was copied there.
        String picked = shadowOf(detail).getNextStartedActivity().getStringExtra("ImageUrl");
        assertTrue(picked.contains("/Pics/"));
        assertEquals(3, new File(picked).length());

        ((FloatEditText) detail.findViewById(R.id.litersField)).setFloat(40f);
        ((FloatEditText) detail.findViewById(R.id.fuelPriceField)).setFloat(1.659f);
        ((EditText) detail.findViewById(R.id.descriptionField)).setText("Tanken");
        detail.findViewById(R.id.save_fab).performClick();
        idle();
        // getNew returns the refuel just stored by the save button.
        com.dravavik.logbook.entities.Refuel saved = (com.dravavik.logbook.entities.Refuel) session().getTimeDao().getNew();
        assertEquals("place-7", saved.getPlaceId());
        assertEquals("Aral Tankstelle", saved.getPlaceName());
        assertEquals("Hauptstr. 1, 10115 Berlin", saved.getAdress());
        assertEquals(picked, saved.getImageUrl());

        ActivityController<RefuelDetailActivity> editing = Robolectric.buildActivity(RefuelDetailActivity.class,
                new Intent(Fuel.app(), RefuelDetailActivity.class).putExtra("refuelPrimeKey", saved.getPrimeKey())).setup();
        RefuelDetailActivity edit = editing.get();
        // The edit screen rebuilds the place text with a trailing newline, and it hides the
        // progress bar and the settings button.
        assertEquals("Aral Tankstelle\nHauptstr. 1, 10115 Berlin\n", text(edit.findViewById(R.id.baseSettings), R.id.placeText));
        assertFalse(edit.findViewById(R.id.progressBar).isShown());
        assertFalse(edit.findViewById(R.id.settingsButton).isShown());

        // A picture removed on the edit screen is gone from the saved refuel, also after the screen
        // was turned.
        edit.findViewById(R.id.removeImageButton).performClick();
        // recreate() rebuilds the activity as a configuration change would. The removal must
        // survive it and reach the stored refuel.
        edit = editing.recreate().get();
        edit.findViewById(R.id.save_fab).performClick();
        idle();
        assertNull(session().getTimeDao().findById(saved.getPrimeKey()).getImageUrl());
    }

    @Test
    public void refreshListsTheNamedPlacesWithinTheChosenRadiusAndShowsThePickedOne() throws Exception {
        File places = File.createTempFile("places", ".json");
        // Four places: only 1 and 2 carry a name and lie within 500 m of the fix at 52.52, 13.405.
        // Place 3 has no name, and place 4 is about 1.8 km away, so the list shows two rows.
        Files.write(places.toPath(), ("[{\"id\": 1, \"lat\": 52.5203, \"lon\": 13.4071, \"tags\": {\"name\": \"Tankstelle am Markt\","
                + " \"addr:street\": \"Marktstr.\", \"addr:housenumber\": \"4\", \"addr:postcode\": \"10178\", \"addr:city\": \"Berlin\"}},"
                + " {\"id\": 2, \"lat\": 52.5189, \"lon\": 13.4022, \"tags\": {\"name\": \"Parkhaus Mitte\", \"amenity\": \"parking\"}},"
                + " {\"id\": 3, \"lat\": 52.5201, \"lon\": 13.4051, \"tags\": {\"amenity\": \"bench\"}},"
                + " {\"id\": 4, \"lat\": 52.5300, \"lon\": 13.3850, \"tags\": {\"name\": \"Autohaus Nord\"}}]").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port. Its first output line ends with the URL, which
        // replaceFirst(".* ", "") isolates by removing everything up to the last space.
        Process server = new ProcessBuilder("python3", "stubs/places/placesserver.py", "--port", "0", "--quiet",
                "--places", places.getPath()).start();
        try {
            System.setProperty("places.url", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replaceFirst(".* ", ""));
            // The location permission and the enabled network and fused providers let the screen
            // ask for a position.
            shadowOf(Fuel.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager manager = (LocationManager) Fuel.app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(manager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
            RefuelDetailActivity detail = Robolectric.buildActivity(RefuelDetailActivity.class).setup().get();
            Spinner radius = detail.findViewById(R.id.spinner);
            // The radius is chosen by looking up the value "500" in the same array the spinner is
            // built from.
            radius.setSelection(Arrays.asList(detail.getResources().getStringArray(R.array.place_radius_values)).indexOf("500"));
            idle();
            assertTrue(detail.findViewById(R.id.progressBar).isShown());
            assertTrue(detail.findViewById(R.id.refreshButton).isShown());

            detail.findViewById(R.id.refreshButton).performClick();
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(52.52);
            fix.setLongitude(13.405);
            // The simulated fix is delivered only after the refresh tap, so the lookup runs with
            // this position.
            shadowOf(manager).simulateLocation(fix);
            // Up to 40 idle passes, each sleeping at least 150 ms, give the request to the server
            // time to complete before the list dialog is required.
            for (int i = 0; i < 40 && detail.getSupportFragmentManager().findFragmentByTag("PlacesList") == null; i++) {
                idle();
            }
            ListView found = dialog(detail, "PlacesList").getView().findViewById(R.id.itemList);
            assertEquals(2, found.getAdapter().getCount());
            // row fails when no row shows this text, so these lines assert that the name and the
            // joined address appear.
            row(found, "Tankstelle am Markt");
            row(found, "Marktstr. 4, 10178 Berlin");
            row(found, "Parkhaus Mitte").performClick();
            idle();
            assertNull(detail.getSupportFragmentManager().findFragmentByTag("PlacesList"));
            // A place without an address shows its name followed by its amenity tag.
            assertEquals("Parkhaus Mitte\nparking", text(detail.findViewById(R.id.baseSettings), R.id.placeText));
        } finally {
            // Destroys the server process and clears the property even when an assertion failed,
            // so other tests never use this URL.
            server.destroy();
            System.clearProperty("places.url");
        }
    }

    @Test
    public void refuelActivityListsTheCarsAndOpensTheCarScreen() {
        RefuelActivity cars = Robolectric.buildActivity(RefuelActivity.class).setup().get();
        ListView list = cars.findViewById(R.id.lvData);
        // The two cars come from the Fuel constructor, so the no-data text stays hidden.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, cars.findViewById(R.id.tvNoData).getVisibility());

        row(list, "M-XY 7").performClick();
        // Tapping a car row passes its key under "primeKey". The default of -1 would show up if
        // the extra were absent.
        assertEquals(fuel.polo.longValue(), next(cars, CarActivity.class).getLongExtra("primeKey", -1));
        cars.findViewById(R.id.myFab).performClick();
        // The floating button opens the car screen without a key, for a new car.
        assertFalse(next(cars, CarActivity.class).hasExtra("primeKey"));
    }
}
