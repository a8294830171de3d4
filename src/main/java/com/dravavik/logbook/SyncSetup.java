/*
 * A sync settings screen built on BaseSyncActivity. It sets up the toolbar and themed status bar
 * and adds menu actions to clear sync metadata or open server settings. clearSyncMetadata walks
 * eight entity tables and resets every row's remote id and version counters, and for most of them
 * the remote image URL too. Clearing is reached through clearSyncData, which the menu calls only
 * after the user confirms.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.backup.BaseSyncActivity;
import app.dialog.ConfirmCheckDialogFragment;
import app.theme.AppTheme;
import app.trip.TripApplication;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Category;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.Refuel;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TripCategory;

import java.util.List;

import repository.DataAccess;

public class SyncSetup extends BaseSyncActivity {

	/**
	 * The DataAccess session comes from the TripApplication instance, so getApplication() must be
	 * that class.
	 */
	private DataAccess getDatabaseHelper() {
        return ((TripApplication)getApplication()).getSession();
	}

    /**
     * Resets sync bookkeeping row by row through each DAO's update, one call per row. Cars, users,
     * refuels, expenses and journeys also lose their remote image URL. Trip categories, time
     * records and categories keep theirs.
     */
    public static void clearSyncMetadata(DataAccess db){
        List<Car> cars = db.getWarningRepository().getCarDao().queryForAll();
        for ( Car c : cars){
            c.setRemoteId(null);
            // Both version counters go to zero, together with the null remote id, for every entity
            // type handled here.
            c._dataVersionSinceLastSync = 0L;
            c._version = 0L;
            c.setRemoteImageUrl(null);
            db.getWarningRepository().getCarDao().update(c);
        }

        List<AppUser> users = db.getWarningRepository().getAppUserDao().queryForAll();
        for ( AppUser u : users){
            u.setRemoteId(null);
            u._dataVersionSinceLastSync = 0L;
            u._version = 0L;
            u.setRemoteImageUrl(null);
            db.getWarningRepository().getAppUserDao().update(u);
        }

        List<TripCategory> trCat = db.getWarningRepository().getTripCategoryDao().queryForAll();
        for ( TripCategory tc : trCat){
            tc.setRemoteId(null);
            tc._dataVersionSinceLastSync = 0L;
            tc._version = 0L;
            db.getWarningRepository().getTripCategoryDao().update(tc);
        }

        List<TimeRecord> timeRecords = db.getWarningRepository().getTimeRecordDao().queryForAll();
        for ( TimeRecord tc : timeRecords){
            tc.setRemoteId(null);
            // Time records are reset through setters, while the other entities are reset by
            // writing their fields directly.
            tc.setDataVersionSinceLastSync(0L);
            tc.setVersion(0L);
            db.getWarningRepository().getTimeRecordDao().update(tc);
        }

        List<Category> Category = db.getWarningRepository().getCategoryDao().queryForAll();
        for ( Category tc : Category){
            tc.setRemoteId(null);
            tc._dataVersionSinceLastSync = 0L;
            tc._version = 0L;
            db.getWarningRepository().getCategoryDao().update(tc);
        }

        List<Refuel> refuels = db.getWarningRepository().getRefuelDao().queryForAll();
        for ( Refuel tc : refuels){
            tc.setRemoteId(null);
            tc._dataVersionSinceLastSync = 0L;
            tc._version = 0L;
            tc.setRemoteImageUrl(null);
            db.getWarningRepository().getRefuelDao().update(tc);
        }

        List<Expenses> expenses = db.getWarningRepository().getExpensesDao().queryForAll();
        for ( Expenses e : expenses){
            e.setRemoteId(null);
            e._dataVersionSinceLastSync = 0L;
            e._version = 0L;
            e.setRemoteImageUrl(null);
            db.getWarningRepository().getExpensesDao().update(e);
        }

        List<Journey> journeys = db.getWarningRepository().getJourneyDao().queryForAll();
        for ( Journey e : journeys){
            e.setRemoteId(null);
            e._dataVersionSinceLastSync = 0L;
            e._version = 0L;
            e.setRemoteImageUrl(null);
            db.getWarningRepository().getJourneyDao().update(e);
        }
    }

	private void applyStatusBarColor(){
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // color. The accent color value is a color resource id resolved here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(AppTheme.getInstance(SyncSetup.this).getAccentColor()));
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        applyStatusBarColor();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sync_menu, menu);
		return true;
	}

    @Override
	protected void clearSyncData(){
        clearSyncMetadata(getDatabaseHelper());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_clear_cache) {
            // Opens a confirmation dialog first; only onYes clears, and onNo does nothing.
            ConfirmCheckDialogFragment dlg = ConfirmCheckDialogFragment.newTextInstance("WARNUNG!", "Sync Metadaten werden geloescht. Bei der naechsten Synchronisation wird alles neu hochgeladen!!", "Ja", "Nein");
            dlg.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {

                @Override
                public void onYes() {
                    clearSyncData();
                }

                @Override
                public void onNo() {

                }

            };
            dlg.show(getSupportFragmentManager(), "");
		}
        if (id == R.id.action_serverurl){
            Intent i = new Intent(this, ServerSettingsActivity.class);
            this.startActivity(i);
        }
		// Both handled items still fall through to the superclass, so they are never reported as
		// consumed here.
		return super.onOptionsItemSelected(item);
	}
	
}
