package com.dravavik.logbook;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;

import app.base.BaseDrawerActivity;
import app.data2.Schedule;
import app.dialog.ConfirmCheckDialogFragment;
import app.events.EventEditFragment;
import app.events.RefuelListFragment;
import app.route.AppSettings;

/**
 * Shows one journey: its title, description, start and end for editing, and, for a stored
 * journey, the refuels and expenses booked on it. The journey comes as its prime key in the
 * "JOURNEY_ID" extra; without it a new journey is created. The menu saves or deletes it.
 */
public class JourneyDetailActivity extends BaseDrawerActivity implements EventEditFragment.EventSavedListener {

    private Long journeyId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_journey_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().hasExtra("JOURNEY_ID")) {
            long id = getIntent().getLongExtra("JOURNEY_ID", -1);
            // A key that matches no stored journey opens the screen for a new one.
            if (getAppComponent().getTripDao().findById(id) != null) {
                journeyId = id;
            }
        }

        Schedule journey = journeyId != null ? getAppComponent().getTripDao().findById(journeyId) : null;
        setTitle(journey != null && journey.getTitle() != null && journey.getTitle().length() > 0
                ? journey.getTitle() : getString(R.string.journey_detail_title));

        // The fragments are restored by the fragment manager after a recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.journeyEditContainer, EventEditFragment.newInstance(journeyId), "JourneyEdit")
                    .commitNow();
            if (journeyId != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.journeyRefuelContainer, RefuelListFragment.newRefuelInstance(journeyId), "JourneyRefuels")
                        .add(R.id.journeyExpenseContainer, RefuelListFragment.newExpenseInstance(journeyId), "JourneyExpenses")
                        .commitNow();
            }
        }

        // A new journey has no refuels or expenses yet.
        int listVisibility = journeyId != null ? View.VISIBLE : View.GONE;
        findViewById(R.id.journeyRefuelsHeader).setVisibility(listVisibility);
        findViewById(R.id.journeyRefuelContainer).setVisibility(listVisibility);
        findViewById(R.id.journeyExpensesHeader).setVisibility(listVisibility);
        findViewById(R.id.journeyExpenseContainer).setVisibility(listVisibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_refueldetails, menu);
        // Only a stored journey can be deleted.
        if (journeyId == null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == R.id.action_delete) {
                    menu.getItem(i).setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_save) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("JourneyEdit");
            if (fragment instanceof EventEditFragment) {
                ((EventEditFragment) fragment).saveEvent();
            }
            return true;
        }
        if (id == R.id.action_delete) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmDelete() {
        ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(R.string.dialogTitle_delete,
                R.string.dialogDelete_message, R.string.dialog_yes, R.string.dialog_cancel);
        dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
            @Override
            public void onYes() {
                Schedule journey = getAppComponent().getTripDao().findById(journeyId);
                if (journey != null) {
                    getAppComponent().getTripDao().remove(journey);
                }
                // A deleted journey can no longer be the running one that new refuels are booked on.
                if (journeyId.equals(AppSettings.getJourneyStart(JourneyDetailActivity.this))) {
                    AppSettings.setJourneyStart(null, JourneyDetailActivity.this);
                }
                finish();
            }

            @Override
            public void onNo() {
            }
        };
        dialog.show(getSupportFragmentManager(), "YesNoDialogFragment");
    }

    @Override
    public void onEventSaved(Schedule event) {
        finish();
    }
}
