package com.dravavik.fueltracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.freelogbook.R;

import java.util.List;

import app.base.BaseDrawerActivity;
import app.lists.CarListAdapter;
import car.Car2;
import repository.DataAccess;

/**
 * A screen that lists cars. The subclass supplies the cars, the repository they come from and the
 * launch screen, and decides what a tap on a car and the add button open. initialize builds the
 * list; it is built again whenever the screen returns to the front.
 */
public abstract class CarListActivity extends BaseDrawerActivity {

	/**
	 * Folder for the documents of this screen, relative to the storage root.
	 */
	protected String documentsFolder;

	private ListView listView;
	private View emptyView;
	private boolean initialized = false;

	public abstract void onEntrySelected(Car2 entry);

	public abstract List<Car2> getEntries();

	/**
	 * Called each time the list has been built.
	 */
	public abstract void onRefreshed();

	public abstract DataAccess getRepository();

	protected abstract Intent getLaunchIntent();

	public abstract void onAddEntry();

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_car_list;
	}

	/**
	 * The screen shown before this one when no theme is set yet is the subclass's launch screen.
	 */
	@Override
	protected Intent createLaunchIntent() {
		return getLaunchIntent();
	}

	/**
	 * Finds the list views, wires the add button and shows the cars.
	 */
	protected void initialize() {
		listView = (ListView) findViewById(R.id.lvData);
		emptyView = findViewById(R.id.tvNoData);
		FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.myFab);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddEntry();
			}
		});
		initialized = true;
		refresh();
	}

	/**
	 * Loads the entries again and shows them; a tap on a row reports its car.
	 */
	protected void refresh() {
		List<Car2> entries = getEntries();
		emptyView.setVisibility(entries == null || entries.isEmpty() ? View.VISIBLE : View.GONE);
		CarListAdapter adapter = new CarListAdapter(this, R.layout.car_list_item, entries,
				new CarListAdapter.OnCarClickListener() {
					@Override
					public void onItemClick(Car2 item) {
						onEntrySelected(item);
					}
				});
		listView.setAdapter(adapter);
		onRefreshed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cars added or changed on the car screen show up when this screen returns.
		if (initialized) {
			refresh();
		}
	}
}
