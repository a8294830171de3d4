/*
 * Shows a three-tab dialog for time records. The first tab lists the records found for the
 * selected car, lets the user select some and fill them with a description and a driver. The
 * second tab lists every record from findAllSorted, with show and delete actions. The third tab
 * holds a template description. Filling writes the description and user key into each selected
 * record, marks it synced, asks the host activity to refresh and rebuilds both lists. The activity
 * must implement Refreshable, because onCreate casts it, and every close button saves the template
 * before dismissing.
 */
package app.logbook.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.lists.CarListAdapter;
import app.lists.UserListAdapter;
import car.Car2;
import car.CarSummary;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.OptionsFragment;
import app.dialog.BaseFragment;
import app.list.SelectableRecordAdapter;
import app.list.TimeRecordAdapter;
import app.refresh.Refreshable;
import app.route.ThemeAttrs;
import app.theme.AppTheme;
import app.route.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class GabDialog extends BaseFragment {

	private TabHost tabHost;

	private ListView gabsList;

	private ListView filledGabsList;

	private OptionsFragment contextMenu;

	private TextView emptyFilledText;

	private TextView emptyGabsText;

	private EditText descriptionEdit;

	private Spinner typeSpinner;

	private Spinner userSpinner;

	private Button fillButton;

	/**
	 * The activity cast in onCreate; it is told to refresh after a fill so that screens behind the
	 * dialog show the changed records.
	 */
	private Refreshable host;

	private CarListAdapter carAdapter;

	private SelectableRecordAdapter gabsAdapter;

	private TimeRecordAdapter filledAdapter;

	private Spinner carSpinner;

	/**
	 * Loaded in onCreateView; selectedCar and loadGabs read it, so neither may run before it is
	 * assigned.
	 */
	private List cars;

	private List gabRecords;

	private List filledRecords;

	/**
	 * Set when a record in the filled list is clicked; both context menu actions act on it.
	 */
	private ITimeRecord selectedRecord;

	/**
	 * Returns null when there are no cars. The spinner gets an adapter only when there is more
	 * than one car, so it is read only in that case; a single car is returned directly.
	 */
	private Car2 selectedCar() {
		if (cars.isEmpty())
			return null;
		if (cars.size() > 1) {
			Car2 car2 = (Car2) carSpinner.getSelectedItem();
			return car2;
		}

		return (Car2) cars.get(0);
	}

	/**
	 * The item ids 1 and 2 given here are the values the switch below receives.
	 */
	private void setupContextMenu() {
		contextMenu = new OptionsFragment();
		contextMenu.createItem(getResources(), R.string.contextmenu_show,
				ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_show), 1);
		contextMenu.createItem(getResources(), R.string.contextmenu_delete,
				ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_delete), 2);
		contextMenu.setListener(new OptionsFragment.ItemSelectListener() {
			@Override
			public void onItemSelected(int pos) {
				switch (pos) {
					case 1:
						Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
						intent.putExtra("TRIP_ID", selectedRecord.getPrimeKey());
						getActivity().startActivity(intent);
						break;
					case 2:
						ConfirmCheckDialogFragment.ConfirmListener confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
							@Override
							public void onYes() {
								// On confirmation the record is passed to updateRecord, then both
								// lists are rebuilt so they show the stored state.
								getRepositories().getTimeRecordDao().updateRecord(selectedRecord);
								loadGabs(selectedCar());
								loadFilledGabs();
							}

							@Override
							public void onNo() {
							}
						};
						ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(
								R.string.delete_really_title, R.string.delete_really_message, R.string.dialog_yes,
								R.string.dialog_cancel);
						dialog.confirmListener = confirmListener;
						dialog.show(getFragmentManager(), "YesNoDialogFragment");
						break;
				}
			}
		});
	}

	public static GabDialog newInstance() {
		return new GabDialog();
	}

	private void loadGabs(Car2 selectedCar) {
		// With no cars an empty list is used, which avoids calling getPrimeKey on the null that
		// selectedCar returns.
		this.gabRecords = cars.isEmpty() ? new ArrayList<>() : getRepositories().getTimeRecordDao().findByCategory( selectedCar.getPrimeKey());
		if (this.gabRecords.size() == 0) {
			emptyGabsText.setVisibility(View.VISIBLE);
			// The fill button is hidden when there is nothing to fill.
			fillButton.setVisibility(View.GONE);
			gabsList.setVisibility(View.GONE);
		} else {
			emptyGabsText.setVisibility(View.GONE);
			fillButton.setVisibility(View.VISIBLE);
			gabsList.setVisibility(View.VISIBLE);
		}
		// The adapter is rebuilt on each load; the fill button reads the user's selection from the
		// newest one.
		gabsAdapter = new SelectableRecordAdapter(getActivity(), R.layout.time_list_item, gabRecords, gabRecords);
		gabsList.setAdapter(gabsAdapter);
	}

	private void loadFilledGabs() {
		filledRecords = getRepositories().getTimeRecordDao().findAllSorted();
		if (filledRecords.size() == 0) {
			emptyFilledText.setVisibility(View.VISIBLE);
			filledGabsList.setVisibility(View.GONE);
		} else {
			emptyFilledText.setVisibility(View.GONE);
			filledGabsList.setVisibility(View.VISIBLE);
		}
		TimeRecordAdapter.RecordActionListener listener = new TimeRecordAdapter.RecordActionListener() {

			// Here a plain click opens the context menu and a long click opens the details, the
			// reverse of ClipboardDialog.
			@Override
			public void onRecordClicked(ITimeRecord record) {
				selectedRecord = record;
				contextMenu.show(getActivity().getSupportFragmentManager());

			}

			@Override
			public void onRecordLongClicked(ITimeRecord record) {
				Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
				intent.putExtra("TRIP_ID", record.getPrimeKey());
				getActivity().startActivity(intent);
			}
		};
		filledAdapter = new TimeRecordAdapter(getActivity(), R.layout.time_list_item, filledRecords, listener);
		filledGabsList.setAdapter(filledAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the activity does not implement Refreshable.
		host = (Refreshable) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context contextThemeWrapper = getActivity();

		// clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = (LinearLayout) localInflater.inflate(R.layout.gab_dialogfragment, null);
		// Built before loadFilledGabs, because the filled-list click handler shows contextMenu.
		setupContextMenu();
		gabsList = (ListView) view.findViewById(R.id.lvGabsForCar);
		filledGabsList = (ListView) view.findViewById(R.id.lvFilledGabs);
		typeSpinner = (Spinner) view.findViewById(R.id.sp_type);
		// The type is fixed at position 1 and cannot be changed by the user.
		typeSpinner.setEnabled(false);
		typeSpinner.setSelection(1);
		emptyGabsText = (TextView) view.findViewById(R.id.tvManual);
		emptyFilledText = (TextView) view.findViewById(R.id.tvManualFilledGabs);

		descriptionEdit = (EditText) view.findViewById(R.id.m_etDescription);
		// Starts from the saved template, which the close listener below writes back.
		descriptionEdit.setText(AppPreferences.getTemplateDescription(getActivity()));

		tabHost = (TabHost) view.findViewById(R.id.tabHost1);
		tabHost.setup();
		// Tab 1
		TabHost.TabSpec spec = tabHost.newTabSpec("Gabs");
		spec.setIndicator(getResources().getString(R.string.Gabs));
		spec.setContent(R.id.m_llGabs);
		// Tab 2
		TabHost.TabSpec spec2 = tabHost.newTabSpec("CreatedGabs");
		spec2.setIndicator(getResources().getString(R.string.FilledGabs));
		spec2.setContent(R.id.m_llCreatedGabs);
		// tab3
		TabHost.TabSpec spec3 = tabHost.newTabSpec("m_llTemplate");
		spec3.setIndicator(getResources().getString(R.string.Templates));
		spec3.setContent(R.id.m_llTemplate);

		tabHost.addTab(spec);
		tabHost.addTab(spec2);
		tabHost.addTab(spec3);
		// The colour value is passed to getDrawable, so it is used as a resource id; -1 means no
		// value is set, and the default tab backgrounds are kept.
		Integer color = AppTheme.getInstance(getContext()).getStatusBarColor();
		if ((color != -1)) {
			TabWidget tabWidget = tabHost.getTabWidget();
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				tabWidget.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(color));
			}
		}

		fillButton = (Button) view.findViewById(R.id.m_btFillGabs);
		fillButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// At least one user must exist, because each filled record gets the selected
				// user's key; with none, a warning appears and nothing is changed.
				if (userSpinner.getAdapter().isEmpty()) {
					ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextYesInstance("Warning",
							"Please create a Driver", "ok");
					dialog.show(getFragmentManager(), "ynd");
					return;
				}

				List selected = gabsAdapter.getSelected();
				// Each selected record gets the current description and user key and is then
				// passed to markRecordSynced.
				for (Object gab : selected) {
					ITimeRecord record = (ITimeRecord) gab;
					record.setDescription(descriptionEdit.getText().toString());
					record.setUserId(((CarSummary) userSpinner.getSelectedItem()).getPrimeKey());
					getRepositories().getTimeRecordDao().markRecordSynced(record);
				}
				if (host != null)
					host.refresh();
				loadGabs(selectedCar());
				loadFilledGabs();
			}
		});
		Button closeButton = (Button) view.findViewById(R.id.btClose);
		Button closeButton1 = (Button) view.findViewById(R.id.btClose1);
		Button closeButton2 = (Button) view.findViewById(R.id.btClose2);
		// One listener serves the close buttons of all three tabs, so the template text is saved
		// whichever tab is open.
		View.OnClickListener cl = new View.OnClickListener() {
			public void onClick(View view) {
				AppPreferences.setTemplateDescription(getActivity(), descriptionEdit.getText().toString());
				dismiss();
			}
		};

		closeButton.setOnClickListener(cl);
		closeButton1.setOnClickListener(cl);
		closeButton2.setOnClickListener(cl);

		// The filled list does not depend on cars, so it can load before they are read.
		loadFilledGabs();
		cars = getRepositories().getSettings().listAll();

		carSpinner = (Spinner) view.findViewById(R.id.sp_car);

		// With several cars, loading the gabs list is left to the spinner's selection listener, so
		// changing the car reloads it.
		if (cars.size() > 1) {
			carAdapter = new CarListAdapter(getActivity(), R.layout.car_list_item, cars, null);
			carSpinner.setAdapter(carAdapter);
			carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					loadGabs(selectedCar());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		} else {
			// With zero cars or one car the spinner is hidden and the list loads at once; zero
			// cars gives the empty view.
			carSpinner.setVisibility(View.GONE);
			loadGabs(selectedCar());
		}

		// userSpinner is assigned before the view is returned, so it is set by the time the fill
		// button can be clicked.
		List users = getRepositories().getSettingsRepository().getAll();
		userSpinner = (Spinner) view.findViewById(R.id.sp_user);
		UserListAdapter userAdapter = new UserListAdapter(getActivity(), R.layout.user_list_item, users, null);
		userSpinner.setAdapter(userAdapter);
		setupWindow();

		return view;
	}

}
