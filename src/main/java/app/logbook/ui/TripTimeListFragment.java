/*
 * Lists the time records for an id passed to newInstance, queried with findByUser; a click opens
 * TripDetailsActivity for that record, and a long click does nothing. The id is stored in the
 * fragment arguments under "id", read back in onCreate, and the list is loaded once when the view
 * is created.
 */
package app.logbook.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.export.dialogs.BaseFragment;
import app.list.TimeRecordAdapter;

import java.util.List;

public class TripTimeListFragment extends BaseFragment {

	private TimeRecordAdapter adapter;

	private ListView listView;

	private List records;

	private Long tripId;

	/**
	 * tripId must not be null: putLong takes a primitive long, so unboxing a null throws
	 * NullPointerException.
	 */
	public static TripTimeListFragment newInstance(Long tripId) {
		TripTimeListFragment fragment = new TripTimeListFragment();
		Bundle arguments = new Bundle();
		// Storing the id in the arguments Bundle, not in a field, keeps it with the fragment when
		// it is recreated.
		arguments.putLong("id", tripId);
		fragment.setArguments(arguments);
		return fragment;
	}

	private void loadRecords() {
		// The list is fetched only once, from onCreateView; later changes appear only when the
		// view is created again.
		records = getDataAccess().getTimeRecordDao().findByUser(tripId);

		TimeRecordAdapter.RecordActionListener listener = new TimeRecordAdapter.RecordActionListener() {
			@Override
			public void onRecordClicked(ITimeRecord record) {
				Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
				intent.putExtra("TRIP_ID", record.getPrimeKey());
				getActivity().startActivity(intent);
			}

			@Override
			public void onRecordLongClicked(ITimeRecord record) {
			}
		};
		adapter = new TimeRecordAdapter(getActivity(), R.layout.time_list_item, records, listener, false, true);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the key written by newInstance; a fragment made without it gets 0 from getLong.
		tripId = getArguments().getLong("id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context contextThemeWrapper = getActivity();
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = (LinearLayout) localInflater.inflate(R.layout.timelist_fragment, null);

		listView = (ListView) view.findViewById(R.id.lvData);
		loadRecords();
		return view;
	}

}
