package com.dravavik.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dravavik.fueltracker.RefuelPriceGraphActivity;
import com.dravavik.freelogbook.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.route.AppPreferences;

/** The main screen: start, the five tabs with their filter panes, the options menu and the trial. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void selectTab(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The toolbar's navigation button, which the drawer toggle sets up. */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child.getContentDescription() != null
                    && child.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                return child;
            }
        }
        throw new AssertionError("no navigation button");
    }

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
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(""));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof exportdialogs.IntroDialog);

        // A fresh start shows the stopwatch with its filter pane in the drawer.
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof app.stopwatch.StopwatchFragment2);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof app.stopwatch.StopwatchFilterFragment);
        navigationButton(toolbar).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerVisible(activity.findViewById(R.id.filter_fragment)));

        selectTab(activity, R.id.action_logbook);
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof app.logbook.ui2.LogbookPagerFragment);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof app.logbook.ui2.TripFilterFragment);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_excel).isVisible());
        assertFalse(menu.findItem(R.id.action_cars).isVisible());
        assertFalse(menu.findItem(R.id.action_takephoto).isVisible());

        selectTab(activity, R.id.action_fueltracker);
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof refuel.ui.RefuelPagerFragment);
        assertTrue(shown(activity, R.id.filter_fragment) instanceof refuel.ui.FilterFragment);

        // Journeys are a plugin: unpaid, the store offer is shown and the refuels stay.
        selectTab(activity, R.id.action_journeys);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BuyPlugin"));
        assertTrue(shown(activity, R.id.nav_host_fragment) instanceof refuel.ui.RefuelPagerFragment);
        // What the billing client writes once the plugin is bought.
        AppPreferences.setHasJourneys(true, activity);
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
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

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

        Menu menu = shadow.getOptionsMenu();
        assertEquals(screens.size(), menu.size());
        for (Map.Entry<Integer, Object> screen : screens.entrySet()) {
            MenuItem item = menu.findItem(screen.getKey());
            String name = activity.getResources().getResourceEntryName(screen.getKey());
            assertTrue(name, activity.onOptionsItemSelected(item));
            ShadowLooper.idleMainLooper();
            Object expected = screen.getValue();
            if (expected instanceof Class && Fragment.class.isAssignableFrom((Class<?>) expected)) {
                assertTrue(name, ((Class<?>) expected).isInstance(shown(activity, R.id.nav_host_fragment)));
            } else if (expected instanceof Class) {
                Intent started = shadow.getNextStartedActivity();
                assertNotNull(name, started);
                assertEquals(name, ((Class<?>) expected).getName(), started.getComponent().getClassName());
                assertNotNull(name, activity.getPackageManager().resolveActivity(started, 0));
            } else if (expected.equals("DateRangeDialog")) {
                assertNotNull(name, activity.getFragmentManager().findFragmentByTag("DateRangeDialog"));
            } else if (((String) expected).startsWith("android.")) {
                Intent started = shadow.getNextStartedActivity();
                assertNotNull(name, started);
                assertEquals(name, expected, started.getAction());
            } else {
                Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag((String) expected);
                assertNotNull(name, dialog);
                assertTrue(name, dialog.isAdded());
                activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();
            }
        }
        // Settings replace the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tripStartIsRefusedWithTheExpiredNoticeOnceTheTrialIsOver() {
        Shell.chooseTheme();
        Long car = Shell.saveCar();
        Long driver = Shell.saveDriver();
        Shell.saveTripCreated(car, driver, 3);
        MainActivity activity = launch();

        // Trial active (first trip 3 days old): a trip added for a time range today is stored.
        int trips = Shell.session().getTimeRecordDao().findAllRecords().size();
        activity.onRangeSet(org.joda.time.LocalDate.now().toLocalDateTime(new org.joda.time.LocalTime(8, 0)),
                org.joda.time.LocalDate.now().toLocalDateTime(new org.joda.time.LocalTime(9, 0)));
        assertEquals(trips + 1, Shell.session().getTimeRecordDao().findAllRecords().size());
        assertTrue(activity.checkTrial());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TrialExpired"));

        // A trip first created 31 days ago (stored long ago) ends the trial.
        Shell.saveTripCreated(car, driver, 31);
        trips = Shell.session().getTimeRecordDao().findAllRecords().size();
        View startStop = activity.findViewById(R.id.fabStartStop);
        assertNotNull(startStop);
        startStop.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1L, AppPreferences.getRecordingTimerecordId(activity));
        assertFalse(activity.isRecording());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TrialExpired"));
        activity.onRangeSet(org.joda.time.LocalDateTime.now().minusHours(2), org.joda.time.LocalDateTime.now().minusHours(1));
        assertEquals(trips, Shell.session().getTimeRecordDao().findAllRecords().size());
    }
}
