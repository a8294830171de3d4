/*
 * Lists the cars held in the application session's settings and opens CarActivity for one of them.
 * Selecting an entry opens it with its key, while adding one opens it without a key. The list is
 * loaded through the parent class, which calls these overrides.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import car.Car2;
import com.dravavik.freelogbook.R;
import com.dravavik.fueltracker.CarListActivity;
import repository.DataAccess;
import app.LogbookApplication;

import java.util.List;

public class RefuelActivity extends CarListActivity {

	@Override
	public void onEntrySelected(Car2 entry) {
		Intent intent = new Intent(this, CarActivity.class);
    	// The "primeKey" extra identifies the chosen car; onAddEntry starts the same activity
    	// without it.
    	intent.putExtra("primeKey", entry.getPrimeKey());
    	startActivity(intent);
	}

	@Override
	public List<Car2> getEntries() {
		return getRepository().getSettings().listAll();
	}

	@Override
	public void onRefreshed() {
	}

	@Override
	public DataAccess getRepository() {
		// The session held by the application object serves as the repository that getEntries
		// reads from.
		return ((LogbookApplication)getApplication()).getSession();
	}
	

	@Override
	protected Intent getLaunchIntent() {
		return ((LogbookApplication)getApplication()).createShareIntent();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folder is assigned after super.onCreate but before initialize() is called.
		documentsFolder = "TripTracker/RefuelTracker/Documents";
		initialize();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fuel_menu, menu);
		return true;
	}

	@Override
	public void onAddEntry() {
		startActivity(new Intent(this, CarActivity.class));
	}

}
