/*
 * Shows every schedule from the trip DAO's ordered query in a dialog list. Tapping a row reports
 * the schedule to the public listener field and dismisses the dialog, and the close button only
 * dismisses it. The list is built once in onCreateView, after the empty-view and list references
 * are found, so it is not refreshed while the dialog stays open.
 */
package app.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.VehicleAdapter;
import app.data2.Schedule;
import app.dialog.BaseFragment;

import java.util.List;
import com.dravavik.freelogbook.R;

public class EventListFragment
    extends BaseFragment {

  private TextView emptyView;
  private ListView listView;

  /**
   * Assigned by the caller after newInstance; when it is left null, a tap only dismisses the
   * dialog.
   */
  public EventSelectionListener listener;

  public static interface EventSelectionListener {
    public void onEventSelected(Schedule event);
  }

  public static EventListFragment newInstance() {
    EventListFragment fragment = new EventListFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private void populateList() {
    List<Schedule> eventList = getDataAccess().getTripDao().findAllOrdered();

    VehicleAdapter.OnVehicleClickListener clickListener = new VehicleAdapter.OnVehicleClickListener() {

      @Override
      public void onItemClick(Schedule vehicle) {
        if (listener != null) {
          listener.onEventSelected(vehicle);
        }
        // Dismissal comes after the callback, so the listener is called before the dialog is
        // dismissed.
        EventListFragment.this.dismiss();
      }
    };

    VehicleAdapter adapter = new VehicleAdapter(getActivity(), R.layout.event_list_item,
        eventList, clickListener);

    adapter.selectable = true;

    listView.setAdapter(adapter);

    // An empty list still gets its adapter, but the empty-view text is shown beside it.
    if (eventList.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater li = inflater
      .cloneInContext(getActivity());

    LinearLayout ret = (LinearLayout) li.inflate(R.layout.event_list, null);
    emptyView = (TextView) ret.findViewById(R.id.eventEmptyView);
    listView = (ListView) ret.findViewById(R.id.eventListView);

    ((Button) ret.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        dismiss();
      }
    });

    // Must come after the two findViewById calls, since populateList uses both views.
    populateList();

    setupWindow();
    return ret;
  }
}
