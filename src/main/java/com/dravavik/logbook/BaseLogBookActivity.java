package com.dravavik.logbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;

import app.base.BaseDrawerActivity;
import app.data2.Schedule;
import app.route.AppSettings;
import car.Car2;
import car.CarSummary;
import lists.CarListDialog;
import lists.UserListDialog;

/**
 * Base of the logbook screen with car pages: toolbar and navigation drawer, the car and driver
 * list dialogs, the running-record state (menu entries are locked while a record runs) and the
 * startup checks that run once when the screen first comes to the front.
 */
public abstract class BaseLogBookActivity extends BaseDrawerActivity implements CarListDialog.Host, UserListDialog.Host {

    /**
     * False until the startup checks have run for this screen.
     */
    protected boolean initialized = false;

    /**
     * Index of the page to show; kept when the screen is recreated.
     */
    protected int currentTabIndex = 0;

    protected abstract Context getActivityContext();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentTabIndex = savedInstanceState.getInt("currentTabIndex", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentTabIndex", currentTabIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after the subclass's onResume, which may have left the screen (for example to the
     * setup); the checks then wait for a later start.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!initialized && !isFinishing()) {
            runStartupChecks();
        }
    }

    /**
     * When this answers true, back sends the app to the background instead of closing the screen.
     */
    public boolean shouldBlockBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (shouldBlockBack()) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Connects the toolbar's home button to the navigation drawer.
     */
    protected void setupToolbar() {
        setupDrawer();
        showHomeButton();
    }

    /**
     * The home button opens the drawer, unlocking it first: during a running record through
     * onStartDrawerUnlock, otherwise through onStopDrawerUnlock.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            if (getRunningRecord() != null) {
                onStartDrawerUnlock();
            } else {
                onStopDrawerUnlock();
            }
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The record being recorded now, or null when none runs.
     */
    protected ITimeRecord getRunningRecord() {
        Long id = getAppComponent().getTimeRecordDao().getRunningRecordId();
        if (id == null || id == 0L) {
            return null;
        }
        return getAppComponent().getTimeRecordDao().findRecordById(id);
    }

    /**
     * Menu entries that change data are locked while a record runs.
     */
    protected boolean isEditLocked() {
        return getRunningRecord() != null;
    }

    /**
     * Brings the stored state in line with the data before the pages are built: a running journey
     * that was deleted is no longer offered for new entries.
     */
    protected void prepareData() {
        Long journeyId = AppSettings.getJourneyStart(this);
        if (journeyId != null) {
            Schedule journey = getAppComponent().getTripDao().findById(journeyId);
            if (journey == null || (journey instanceof Journey && Boolean.TRUE.equals(((Journey) journey).getIsDeleted()))) {
                AppSettings.setJourneyStart(null, this);
            }
        }
    }

    protected void openCarsDialog() {
        CarListDialog.newInstance().show(getSupportFragmentManager(), "CarListDialogFragment");
    }

    protected void openUsersDialog() {
        UserListDialog.newInstance().show(getSupportFragmentManager(), "UserListDialogFragment");
    }

    @Override
    public List getCars() {
        return getAppComponent().getSettings().listAll();
    }

    @Override
    public void onCarClicked(Car2 car) {
        Intent intent = new Intent(this, CarActivity.class);
        intent.putExtra("primeKey", car.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public void onAddCar() {
        startActivity(new Intent(this, CarActivity.class));
    }

    @Override
    public List getUsers() {
        return getAppComponent().getSettingsRepository().getAll();
    }

    @Override
    public void onUserClicked(CarSummary user) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("primeKey", user.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public void onAddUser() {
        startActivity(new Intent(this, UserActivity.class));
    }

    /**
     * Closes the navigation drawer.
     */
    protected void hideNavigationItems() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * No record runs: the menu is rebuilt with its entries unlocked.
     */
    protected void showIdleState() {
        invalidateOptionsMenu();
    }

    /**
     * A record runs: the menu is rebuilt and the drawer is unlocked for the running record.
     */
    protected void showRecordingState() {
        invalidateOptionsMenu();
        onStartDrawerUnlock();
    }

    /**
     * Runs once, the first time the screen comes to the front.
     */
    protected void runStartupChecks() {
        initialized = true;
    }

    /**
     * The drawer is unlocked while a record runs; the menu follows the recording state.
     */
    protected void onStartDrawerUnlock() {
        invalidateOptionsMenu();
    }

    /**
     * The drawer is unlocked while no record runs.
     */
    protected void onStopDrawerUnlock() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Brings the drawer toggle in line with the drawer.
     */
    protected void updateDrawerState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }
}
