/*
 * Lists the time records that are not marked deleted, ordered by end time from oldest to newest,
 * and lets the user pick a clipboard reminder value that is stored in AppPreferences. onCreate
 * loads the reminder strings, onCreateView binds the views and preselects the spinner, onResume
 * fills the list through reloadRecords, and onPause writes the chosen value back. A click on a
 * record opens TripDetailsActivity, and a long click opens a TripMenu whose change callback
 * reloads the list. refresh() lets a caller run the same reload.
 */
package app.logbook.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.BaseFragment;
import app.list.TimeRecordAdapter;
import app.refresh.Refreshable;
import app.route.AppPreferences;
import app.trip.BaseTripActivity;
import trip.TripMenu;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClipboardDialog extends BaseFragment implements Refreshable {

	private LinearLayout reminderLayout;

	private ListView listView;

	private ListAdapter adapter;

	private TextView noTripsText;

	/**
	 * Raw list of ITimeRecord, replaced on each reload; the long-click handler reads its size
	 * after the list is shown.
	 */
	List records;

	/**
	 * Both onCreateView and onPause use a spinner position as an index into this array, so the
	 * spinner's entries must be in the same order.
	 */
	String[] reminderValues;

	Spinner reminderSpinner;

	public static ClipboardDialog newInstance() {
		return new ClipboardDialog();
	}

	/**
	 * Needs the views bound in onCreateView, which is why it runs from onResume and not from
	 * onCreate.
	 */
	private void reloadRecords() {
		records = getRepositories().getTimeRecordDao().findByDeleted(false);
		if (records.size() == 0) {
			noTripsText.setVisibility(View.VISIBLE);
			reminderLayout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		} else {
			noTripsText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			reminderLayout.setVisibility(View.VISIBLE);
			// Ascending order is used here, so a record ending at 09:00 is listed before one
			// ending at 10:00.
			Collections.sort(records, new TimeRecordComparator(false));
		}
		TimeRecordAdapter.RecordActionListener listener = new TimeRecordAdapter.RecordActionListener() {

			@Override
			public void onRecordClicked(ITimeRecord record) {
				Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
				intent.putExtra("TRIP_ID", record.getPrimeKey());
				getActivity().startActivity(intent);
			}

			@Override
			public void onRecordLongClicked(ITimeRecord record) {
				// The second argument is true only when the list holds more than one record.
				TripMenu tripContextMenu = new TripMenu((BaseTripActivity) getActivity(), records.size() > 1);
				tripContextMenu.listener = new TripMenu.Listener() {

					@Override
					public void onChanged() {
						reloadRecords();
					}

				};
				tripContextMenu.setTimeRecord(record);
			}
		};
		// A new adapter is built on every reload instead of updating the old one, so the list
		// always shows the latest query result.
		adapter = new TimeRecordAdapter(getActivity(), R.layout.time_list_item, records, listener, false);
		listView.setAdapter(adapter);
	}

	@Override
	public void refresh() {
		reloadRecords();
	}

	/**
	 * Orders records by getEnd; when descending is set, the operands are swapped and newest comes
	 * first.
	 */
	class TimeRecordComparator implements Comparator {

		private boolean descending;

		public TimeRecordComparator(boolean descending) {
			this.descending = descending;
		}

		public int compareRecords(ITimeRecord a, ITimeRecord b) {
			if (descending) {
				return b.getEnd().compareTo(a.getEnd());
			}
			return a.getEnd().compareTo(b.getEnd());
		}

		public int compare(Object a, Object b) {
			return compareRecords((ITimeRecord) a, (ITimeRecord) b);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded here because onCreateView needs the array before the view exists.
		reminderValues = getResources().getStringArray(R.array.clipboard_reminder_values);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context contextThemeWrapper = getActivity();
		// clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = (LinearLayout) localInflater.inflate(R.layout.clipboard_dialogfragment, null);
		TextView titel = (TextView) view.findViewById(R.id.tv_title);
		titel.setText(R.string.action_clipboard);
		reminderSpinner = (Spinner) view.findViewById(R.id.spReminder);
		// The preference is stored as an int and the array holds strings, so it is turned into
		// text and then looked up by position; for example, a stored 5 becomes "5", and the
		// spinner selects the index of "5" in reminderValues.
		int reminderIndex = AppPreferences.getClipboardReminder(getActivity());
		String reminderValue = Integer.valueOf(reminderIndex).toString();
		int i = Arrays.asList(reminderValues).indexOf(reminderValue);
		reminderSpinner.setSelection(i);
		listView = (ListView) view.findViewById(R.id.lvData);
		noTripsText = (TextView) view.findViewById(R.id.tvNoEntries);
		reminderLayout = (LinearLayout) view.findViewById(R.id.llReminder);
		Button casbtn = (Button) view.findViewById(R.id.btClose);
		casbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
		setupWindow();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The chosen string is saved each time the dialog is paused, so the selection lasts
		// without a separate save button.
		String s = reminderValues[reminderSpinner.getSelectedItemPosition()];
		AppPreferences.setClipboardReminder(getActivity(), s);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume brings the list up to date after a return from
		// TripDetailsActivity.
		reloadRecords();
	}
}
