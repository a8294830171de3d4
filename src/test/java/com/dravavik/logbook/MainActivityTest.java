/*
 * Drives MainActivity under Robolectric after seeding preferences and the database through Shell,
 * then checks what the screen offers: the toolbar and drawer, the fragments each bottom-navigation
 * tab puts in the main and filter containers, the target of every options-menu item, and the
 * start-up dialogs. Each test first stores a theme, a car and a driver, so that the activity stays
 * rather than handing over to the setup screens. Plugin flags are written before the tabs or
 * actions are used wherever a purchase offer must not get in the way. The main looper is idled
 * after each click so that posted fragment transactions and dialogs are in place before the
 * assertions run.
 */
package com.dravavik.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravavik.fueltracker.RefuelPriceGraphActivity;
import com.dravavik.freelogbook.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.route.AppPreferences;

/** The main screen: start, the five tabs with their filter panes, the options menu and the trial. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup runs the activity through create, start, post-create and resume; the extra idle then
     * flushes work posted during those steps, such as fragment commits.
     */
    private static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Clicking the item's view goes through the bottom navigation's own selection listener, as a
     * tap would.
     */
    private static void selectTab(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The toolbar's navigation button, which the drawer toggle sets up. */
    private static View navigationButton(Toolbar toolbar) {
        // The navigation button is found as the child whose content description equals the
        // toolbar's navigation description; the AssertionError fires when no child matches, for
        // example when no drawer toggle was installed.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child.getContentDescription() != null
                    && child.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                return child;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Returns null when the container holds no fragment, and every instanceof check on that result
     * then fails.
     */
    private static Fragment shown(MainActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    @Test
    public void withCarAndDriverShowsToolbarDrawerAndFiveTabsEachWithItsFilterPane() {
        Shell.chooseTheme();
        Shell.saveCar();
        Shell.saveDriver();
        MainActivity activity = launch();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.my_drawer_layout);
        BottomNavigationView tabs = activity.findViewById(R.id.bnBottmNavigation);
        assertEquals(5, tabs.getMenu().size());
        // The start-up hook: the intro comes first while its licence is not accepted.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof exportdialogs.IntroDialog);

        // A fresh start shows the stopwatch, the first tab's, with its filter pane in the drawer.
        assertEquals("Stopwatch", tabs.getMenu().getItem(0).getTitle().toString());
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof app.stopwatch.StopwatchFragment2);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof app.stopwatch.StopwatchFilterFragment);
        // The toolbar's drawer button slides the filter pane in (Robolectric draws no frames, so the
        // slide is seen starting, not ending).
        List<Integer> drawerStates = new ArrayList<>();
        // The listener is registered before the click so that the state change the click starts is
        // recorded; only STATE_SETTLING is expected because no animation frames run.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawerStates.add(state);
            }
        });
        navigationButton(toolbar).performClick();
        assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), drawerStates);
        // The pane's layout gravity is checked because DrawerLayout treats a child with a
        // horizontal gravity as a drawer, and START is the side the toggle opens.
        assertEquals(Gravity.START, ((DrawerLayout.LayoutParams) activity.findViewById(R.id.filter_fragment).getLayoutParams()).gravity);

        selectTab(activity, R.id.action_logbook);
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof app.logbook.ui2.LogbookPagerFragment);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof app.logbook.ui2.TripFilterFragment);
        Menu menu = activity.optionsMenu;
        assertTrue(menu.findItem(R.id.action_excel).isVisible());
        assertFalse(menu.findItem(R.id.action_cars).isVisible());
        assertFalse(menu.findItem(R.id.action_takephoto).isVisible());

        selectTab(activity, R.id.action_fueltracker);
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof refuel.ui.RefuelPagerFragment);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof refuel.ui.FilterFragment);

        // Journeys are a plugin: unpaid, the store offer is shown and the refuels stay.
        selectTab(activity, R.id.action_journeys);
        // The offer is found by its tag, and the main container still shows the refuel tab because
        // the journeys selection was turned down.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BuyPlugin"));
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof refuel.ui.RefuelPagerFragment);
        // What the billing client writes once the plugin is bought.
        AppPreferences.setHasJourneys(true, activity);
        // Switching to categories and back makes the journeys tab go through selection again, now
        // that the flag is set.
        selectTab(activity, R.id.action_categories);
        selectTab(activity, R.id.action_journeys);
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof journeys.JourneyListFragment);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof journeys.JourneyFilterFragment);
        assertEquals(activity.getString(R.string.journeys), toolbar.getTitle());

        selectTab(activity, R.id.action_categories);
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof app.ui.CategoryListFragment);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof categorylist.CategoryFilterFragment);
        assertEquals(activity.getString(R.string.categories), toolbar.getTitle());

        // Back goes to the tab shown before.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof journeys.JourneyListFragment);
    }

    @Test
    public void everyOptionsMenuActionOpensItsScreen() {
        Shell.chooseTheme();
        Shell.saveCar();
        Shell.saveDriver();
        // What the billing client writes for the bought plugins, so that no action ends at an offer.
        AppPreferences.setDocumentsItem(true, Shell.app());
        AppPreferences.setHasJourneys(true, Shell.app());
        // A device with its storage mounted, where the camera can write the photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // A LinkedHashMap keeps insertion order, so the items are clicked in a fixed sequence and
        // settings comes last, followed by the isFinishing check. A fragment class expects that
        // fragment in the main container; another class expects a started activity; a string
        // starting with "android." expects an intent action; any other string is a dialog tag.
        Map<Integer, Object> screens = new LinkedHashMap<>();
        screens.put(R.id.action_takephoto, MediaStore.ACTION_IMAGE_CAPTURE);
        screens.put(R.id.action_search, "SearchDialogFragment");
        screens.put(R.id.action_create, "DateRangeDialog");
        screens.put(R.id.action_logbook_info, "Udate notes");
        screens.put(R.id.action_verify, VerfifyActivity.class);
        screens.put(R.id.action_fix_missing_data, "FixMissingDataDialogFragment");
        screens.put(R.id.action_gabs, "GabDialogFragment");
        screens.put(R.id.action_excel, "FilterDialogFragment");
        screens.put(R.id.action_charts, StatsActivity.class);
        screens.put(R.id.action_calendar, CalendarActivity.class);
        screens.put(R.id.action_recyclebin, RecycleBinActivity.class);
        screens.put(R.id.action_refuelgraph, RefuelPriceGraphActivity.class);
        screens.put(R.id.action_refuel_export, "FilterDialogFragment");
        screens.put(R.id.action_cost_categories, "CategoryListDialogFragment");
        screens.put(R.id.action_import_categories, Intent.ACTION_VIEW);
        screens.put(R.id.action_frequentlyusedadresses, AddressStatisticActivity.class);
        screens.put(R.id.action_templates, "ClipboardDialogFragment");
        screens.put(R.id.action_knowntartets, CategoryListActivity.class);
        screens.put(R.id.action_journeys, journeys.JourneyListFragment.class);
        screens.put(R.id.action_cars, "tag");
        screens.put(R.id.action_users, "UserListDialogFragment");
        screens.put(R.id.action_tacho, SpeedometerActivity.class);
        screens.put(R.id.action_can, CanActivity.class);
        screens.put(R.id.action_plugins, PluginsActivity.class);
        screens.put(R.id.action_about, TripTrackerHelpActivity.class);
        screens.put(R.id.action_settings, SettingsActivity.class);

        Menu menu = activity.optionsMenu;
        // Equal sizes, together with each key being found below, mean the map covers every item of
        // the menu.
        assertEquals(screens.size(), menu.size());
        for (Map.Entry<Integer, Object> screen : screens.entrySet()) {
            // The resource entry name is used as the assertion message, so a failure names the
            // item that broke.
            String name = activity.getResources().getResourceEntryName(screen.getKey());
            assertNotNull(name, menu.findItem(screen.getKey()));
            shadow.clickMenuItem(screen.getKey());
            ShadowLooper.idleMainLooper();
            Object expected = screen.getValue();
            // The Fragment check must come before the general Class branch, because both kinds of
            // value are Class objects.
            if (expected instanceof Class && Fragment.class.isAssignableFrom((Class<?>) expected)) {
                assertTrue(name, ((Class<?>) expected).isInstance(shown(activity, R.id.nav_host_fragment)));
            } else if (expected instanceof Class) {
                // getNextStartedActivity removes the intent it returns, so each check sees only
                // the intent started by its own click.
                Intent started = shadow.getNextStartedActivity();
                assertNotNull(name, started);
                assertEquals(name, ((Class<?>) expected).getName(), started.getComponent().getClassName());
                // Resolving the intent shows that the target activity is declared in the manifest,
                // not just named.
                assertNotNull(name, activity.getPackageManager().resolveActivity(started, 0));
            } else if (expected.equals("DateRangeDialog")) {
                // This dialog is looked up in the framework fragment manager, not the support one
                // used for the other tags.
                assertNotNull(name, activity.getFragmentManager().findFragmentByTag("DateRangeDialog"));
            } else if (((String) expected).startsWith("android.")) {
                Intent started = shadow.getNextStartedActivity();
                assertNotNull(name, started);
                assertEquals(name, expected, started.getAction());
            } else {
                Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag((String) expected);
                assertNotNull(name, dialog);
                assertTrue(name, dialog.isAdded());
                // The dialog is removed at once because the same tag can come up again:
                // action_excel and action_refuel_export both expect "FilterDialogFragment", and
                // without removal the second lookup would find the first dialog.
                activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();
            }
        }
        // Settings replace the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startUpHookShowsTheIntroUntilAcceptedThenPowerSaveAndBackgroundPermissionNotices() {
        // The licence is accepted, the background-tracking flag is set and power save is on, so
        // the start-up hook skips the intro and shows both notices instead.
        Shell.chooseTheme();
        Shell.saveCar();
        Shell.saveDriver();
        AppPreferences.setTripLicenceAccepted(Shell.app(), true);
        AppPreferences.setNotAllPermissionsGrantedForBackgroundTracking(Shell.app(), true);
        shadowOf(Shell.app().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        MainActivity activity = launch();

        FragmentManager fragments = activity.getSupportFragmentManager();
        assertNull(fragments.findFragmentByTag(""));
        assertNotNull(fragments.findFragmentByTag("InformWithCheckDialogFragment"));
        assertNotNull(fragments.findFragmentByTag("BackgroundPermissionInfo"));
        // The background permission notice is shown once.
        assertFalse(AppPreferences.isNotAllPermissionsGrantedForBackgroundTracking(activity));
    }
}
