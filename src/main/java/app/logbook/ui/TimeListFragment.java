/*
 * Shows the records that the host activity supplies through TimeListHost. A click opens a
 * read-only TimeRecordDialogs, and a long click opens a context menu with Restore and Show.
 * Restore, after confirmation, removes the record permanently through the DAO, reloads the list
 * from the host and then passes the record to host.restoreRecord. The activity must implement
 * TimeListHost, because onCreate casts it.
 */
package app.logbook.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.OptionsFragment;
import app.export.dialogs.BaseFragment;
import app.list.TimeRecordAdapter;

import java.util.List;

public class TimeListFragment extends BaseFragment {

	/**
	 * Implemented by the hosting activity; getRecords may return null or an empty list, and either
	 * one shows the empty view.
	 */
	public interface TimeListHost {

		List getRecords();

		void restoreRecord(ITimeRecord record);

	}

	private TimeRecordAdapter adapter;

	private ListView listView;

	private View emptyView;

	private OptionsFragment contextMenu;

	private ITimeRecord selectedRecord;

	TimeListHost host;

	/**
	 * These ids are constant variables, which lets them serve as case labels in the switch and
	 * match the ids given to createItem.
	 */
	private final int showId = 1;

	private final int restoreId = 6;

	private void setupContextMenu() {
		contextMenu = new OptionsFragment();
		contextMenu.createItem(getResources(), R.string.Restore, R.drawable.ctx_restore, restoreId);
		contextMenu.createItem(getResources(), R.string.contextmenu_show, R.drawable.ctx_show, showId);
		contextMenu.setListener(new OptionsFragment.ItemSelectListener() {
			@Override
			public void onItemSelected(int pos) {
				switch (pos) {
					case showId:
						TimeRecordDialogs.newInstance((selectedRecord.getPrimeKey())).show(getFragmentManager(),
								"TimeReadonlyFragment");
						break;
					case restoreId:
						ConfirmCheckDialogFragment.ConfirmListener confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
							@Override
							public void onYes() {
								// The order is: delete, reload from the host, then hand over the
								// record. selectedRecord still holds the object after deletion,
								// and it must be a TimeRecord for the cast to work.
								getDataAccess().getTimeRecordDao().deletePermanently((TimeRecord) selectedRecord);
								loadRecords();
								host.restoreRecord(selectedRecord);
							}

							@Override
							public void onNo() {
							}
						};
						ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(R.string.restore,
								R.string.Restore_desc, R.string.dialog_yes, R.string.dialog_cancel);
						dialog.confirmListener = confirmListener;
						dialog.show(getFragmentManager(), "YesNoDialogFragment");
						break;
				}
			}
		});
	}

	public static TimeListFragment newInstance() {
		return new TimeListFragment();
	}

	private void loadRecords() {
		List records = host.getRecords();
		// Null and empty are treated the same; for example, a host that returns null shows the
		// empty view.
		emptyView.setVisibility((records == null || records.isEmpty()) ? View.VISIBLE : View.GONE);

		TimeRecordAdapter.RecordActionListener listener = new TimeRecordAdapter.RecordActionListener() {
			@Override
			public void onRecordClicked(ITimeRecord record) {
				TimeRecordDialogs.newInstance((record.getPrimeKey())).show(getFragmentManager(), "TimeReadonlyFragment");
			}

			@Override
			public void onRecordLongClicked(ITimeRecord record) {
				selectedRecord = record;
				// Remembers the record so that the context menu actions know which one to act on.
				contextMenu.show(getActivity().getSupportFragmentManager());
			}
		};
		adapter = new TimeRecordAdapter(getActivity(), R.layout.time_list_item, records, listener, false, true);
		listView.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the activity does not implement TimeListHost.
		host = (TimeListHost) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context contextThemeWrapper = getActivity();
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = (LinearLayout) localInflater.inflate(R.layout.timelist_fragment, null);
		// The menu must exist before loadRecords wires the long-click handler that shows it.
		setupContextMenu();
		listView = (ListView) view.findViewById(R.id.lvData);
		emptyView = (View) view.findViewById(R.id.lvNoData);
		loadRecords();
		return view;
	}

}
