/*
 * Shows one page of trip records in a list, fetching a PeriodSummary for its page position from
 * the hosting activity, which must implement TripProvider. onCreate reads the position argument
 * and the host, and onCreateView inflates the list, the empty label and an accent-coloured bar.
 * onResume reloads the records and then re-applies the scroll state that onPause saved. A click on
 * a record opens the trip details screen with its key, and a long click opens a trip menu whose
 * change callback reloads this page.
 */
package app.logbook.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.theme.AppTheme;
import app.export.dialogs.BaseFragment;
import app.list.TimeRecordAdapter;
import app.trips.PeriodSummary;
import trip.TripMenuFragment;
import app.refresh.Refreshable;

public class LogbookListFragment extends BaseFragment implements Refreshable {

  /**
   * Taken from the activity in onCreate by a cast, so an activity that does not implement
   * TripProvider fails there with a ClassCastException.
   */
  public LogbookListFragment.TripProvider pagerHost;
  public PeriodSummary dayTrips;
  private int position;
  private TimeRecordAdapter tripAdapter;
  private ListView listView;
  private View emptyView;
  /**
   * Stays null until the first onPause, so the first onResume restores no scroll position.
   */
  private Parcelable listState = null;

  /***
   * loads the trips of this page from the host and fills the list
   */
  private void loadTrips() {
    // Passes false for the grouping flag, so trips are requested ungrouped.
    dayTrips = pagerHost.getTrips(this.position, false);

    // A null summary and an empty one both show the empty label.
    if (dayTrips == null || dayTrips.items.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }

    TimeRecordAdapter.RecordActionListener listener = new TimeRecordAdapter.RecordActionListener() {
      @Override
      public void onRecordClicked(ITimeRecord r) {
        Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
        intent.putExtra("TRIP_ID", r.getPrimeKey());
        getActivity().startActivity(intent);
      }

      @Override
      public void onRecordLongClicked(ITimeRecord r) {

        // The menu works on the record's DAO and on the record's change object taken without
        // history.
        TripMenuFragment menu = new TripMenuFragment(getActivity(), getDataAccess().getTimeRecordDao(), r.getChangeWithoutHistory());
        menu.listener = new TripMenuFragment.Listener() {
          @Override
          public void onChanged() {
            // Reloads the whole page, so an edited or deleted trip is shown with its new state.
            loadTrips();
          }
        };
        menu.setTimeRecord(r);

      }
    };

    // With a null summary the current adapter is kept, so the list still shows whatever it held
    // before.
    if (dayTrips != null) {
      this.tripAdapter = new TimeRecordAdapter(getActivity(), R.layout.time_list_item, dayTrips.items, listener);
      listView.setAdapter(tripAdapter);
    }
  }


  @Override
  public void refresh() {
    loadTrips();
  }

  public interface TripProvider {
    PeriodSummary getTrips(int position, boolean groupBolckTrips);
  }

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public LogbookListFragment() {
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Falls back to -1 when the argument is missing; the fragment must be created with an
    // arguments bundle.
    this.position = getArguments().getInt("ARG_POSITION", -1);
    this.pagerHost = (TripProvider) getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    LayoutInflater lInflater = inflater.cloneInContext(getActivity());
    LinearLayout v = (LinearLayout) lInflater.inflate(R.layout.logbook_fragment, null);


    listView = (ListView) v.findViewById(R.id.lvData);

    emptyView = (View) v.findViewById(R.id.tvNoData);

    View vColor = v.findViewById(R.id.vColor);
    vColor.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));

    return v;
  }


  @Override
  public void onPause() {
    // Saves the list's scroll state so onResume can re-apply it after installing a fresh adapter.
    listState = listView.onSaveInstanceState();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reloading installs a new adapter, so the scroll state saved in onPause is re-applied only after
    // that.
    loadTrips();

    if (listState != null) {
      listView.onRestoreInstanceState(listState);
    }

  }

  /**
   * Lets the pager match this fragment to its current page index.
   */
  public int getPosition() {
    return position;
  }
}
