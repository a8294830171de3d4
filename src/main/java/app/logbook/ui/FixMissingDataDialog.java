package app.logbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.backup.AppConfig;
import app.dialog.BaseFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.list.SelectableRecordAdapter;
import app.lists.CarListAdapter;
import app.refresh.Refreshable;
import app.trips.PromoPreferences;
import car.Car2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The "fix missing data" action of the logbook: lists the stored trips of a car that lack the
 * start mileage, the end mileage or the distance, all of them selected, and fills what the
 * neighbouring trips allow. A missing start mileage becomes the previous trip's end mileage (or
 * end minus distance), a missing end mileage becomes start plus distance (or the next trip's start
 * mileage), a missing distance becomes end minus start. Trips are filled oldest first, so a filled
 * end mileage feeds the next trip's start. Each changed trip is stored as a new version with a
 * change note. Filling needs the fix missing data plugin; without it a trip is filled only while
 * the trial count is below its limit, and each filled trip counts one.
 */
public class FixMissingDataDialog extends BaseFragment {

	private Spinner carSpinner;

	private ListView listView;

	private TextView emptyText;

	private Button fillButton;

	private List cars;

	/**
	 * The selected car's active, undeleted trips that are not gaps, oldest start first.
	 */
	private List carTrips = new ArrayList();

	private SelectableRecordAdapter adapter;

	public static FixMissingDataDialog newInstance() {
		return new FixMissingDataDialog();
	}

	/**
	 * Null when there are no cars; with a single car the spinner is hidden and that car is used.
	 */
	private Car2 selectedCar() {
		if (cars.isEmpty())
			return null;
		if (cars.size() > 1)
			return (Car2) carSpinner.getSelectedItem();
		return (Car2) cars.get(0);
	}

	private static boolean isIncomplete(ITimeRecord trip) {
		return trip.getKmStart() == null || trip.getKmStop() == null || trip.getDistance() == null;
	}

	private void loadTrips(Car2 car) {
		carTrips = new ArrayList();
		List incompleteTrips = new ArrayList();
		if (car != null) {
			for (Object item : getDataAccess().getTimeRecordDao().findByReferenceId(car.getPrimeKey())) {
				ITimeRecord trip = (ITimeRecord) item;
				if (Boolean.TRUE.equals(trip.getIsDeleted()) || Boolean.TRUE.equals(trip.getIsGab()) || trip.getStart() == null)
					continue;
				carTrips.add(trip);
			}
			Collections.sort(carTrips, new Comparator() {
				@Override
				public int compare(Object a, Object b) {
					return ((ITimeRecord) a).getStart().compareTo(((ITimeRecord) b).getStart());
				}
			});
			for (Object item : carTrips) {
				if (isIncomplete((ITimeRecord) item))
					incompleteTrips.add(item);
			}
		}
		if (incompleteTrips.isEmpty()) {
			emptyText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			fillButton.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			fillButton.setVisibility(View.VISIBLE);
		}
		adapter = new SelectableRecordAdapter(getActivity(), R.layout.time_list_item, incompleteTrips, incompleteTrips);
		listView.setAdapter(adapter);
	}

	/**
	 * Fills the trip's missing values from itself and its neighbours (either may be null) and
	 * tells whether anything was set. Example: previous end 52000, distance 3000 and no mileage
	 * give 52000 to 55000.
	 */
	private boolean fillFromNeighbours(ITimeRecord trip, ITimeRecord previous, ITimeRecord next) {
		boolean changed = false;
		if (trip.getKmStart() == null) {
			if (previous != null && previous.getKmStop() != null) {
				trip.setkmStart(previous.getKmStop());
				changed = true;
			} else if (trip.getKmStop() != null && trip.getDistance() != null) {
				trip.setkmStart(trip.getKmStop() - trip.getDistance());
				changed = true;
			}
		}
		if (trip.getKmStop() == null) {
			if (trip.getKmStart() != null && trip.getDistance() != null) {
				trip.setKmStop(trip.getKmStart() + trip.getDistance());
				changed = true;
			} else if (next != null && next.getKmStart() != null) {
				trip.setKmStop(next.getKmStart());
				changed = true;
			}
		}
		// A stop below the start gives no distance; the trip keeps its warning.
		if (trip.getDistance() == null && trip.getKmStart() != null && trip.getKmStop() != null
				&& trip.getKmStop() >= trip.getKmStart()) {
			trip.setDistance(trip.getKmStop() - trip.getKmStart());
			changed = true;
		}
		return changed;
	}

	private void fillSelected() {
		boolean pluginBought = ((AppConfig) getActivity().getApplication()).hasUnsavedChanges();
		if (!pluginBought && !PromoPreferences.isFixMissingDataTrailBelowLimit(getActivity())) {
			ConfirmCheckDialogFragment.newResYesInstance(R.string.info, R.string.fix_missing_data_needs_plugin, R.string.bt_Ok)
					.show(getFragmentManager(), "ynd");
			return;
		}
		List selected = adapter.getSelected();
		for (int i = 0; i < carTrips.size(); i++) {
			ITimeRecord trip = (ITimeRecord) carTrips.get(i);
			if (!selected.contains(trip))
				continue;
			if (!pluginBought && !PromoPreferences.isFixMissingDataTrailBelowLimit(getActivity()))
				break;
			ITimeRecord previous = i > 0 ? (ITimeRecord) carTrips.get(i - 1) : null;
			ITimeRecord next = i < carTrips.size() - 1 ? (ITimeRecord) carTrips.get(i + 1) : null;
			if (fillFromNeighbours(trip, previous, next)) {
				trip.setChangeDescription(getString(R.string.fix_missing_data_filled));
				// Stored as a new version of the trip, so the former values stay in its history.
				getDataAccess().getTimeRecordDao().saveRecord((TimeRecord) trip);
				if (!pluginBought) {
					PromoPreferences.setFixMissingDataTrailCount(
							PromoPreferences.getFixMissingDataTrailCount(getActivity()) + 1, getActivity());
				}
			}
		}
		if (getActivity() instanceof Refreshable)
			((Refreshable) getActivity()).refresh();
		loadTrips(selectedCar());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context contextThemeWrapper = getActivity();
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = (LinearLayout) localInflater.inflate(R.layout.fix_missing_data_dialogfragment, null);
		carSpinner = (Spinner) view.findViewById(R.id.sp_car);
		listView = (ListView) view.findViewById(R.id.lvData);
		emptyText = (TextView) view.findViewById(R.id.tvManual);
		fillButton = (Button) view.findViewById(R.id.btFillMissingData);
		fillButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				fillSelected();
			}
		});
		Button closeButton = (Button) view.findViewById(R.id.btClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		cars = getDataAccess().getSettings().listAll();
		// With one car or none the spinner is hidden and the trips load at once. Otherwise the
		// first load happens in onItemSelected.
		if (cars.size() > 1) {
			carSpinner.setAdapter(new CarListAdapter(getActivity(), R.layout.car_list_item, cars, null));
			carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					loadTrips(selectedCar());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		} else {
			carSpinner.setVisibility(View.GONE);
			loadTrips(selectedCar());
		}
		setupWindow();
		return view;
	}
}
