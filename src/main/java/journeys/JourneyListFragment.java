package journeys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.freelogbook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.adapter.VehicleAdapter;
import app.data2.Schedule;
import app.export.dialogs.BaseFragment;
import app.route.AppSettings;

/**
 * The journeys tab: lists the stored journeys sorted by start in the order the filter pane chose.
 * A tap on a journey and the add button are handed to the host activity.
 */
public class JourneyListFragment extends BaseFragment {

    private ListView listView;
    private View emptyView;
    private Host host;

    /**
     * Implemented by the activity that shows this list.
     */
    public interface Host {
        void onJourneyClicked(Schedule journey);

        void onAddJourney();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof Host) {
            host = (Host) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.cloneInContext(getActivity()).inflate(R.layout.journey_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.lvData);
        emptyView = view.findViewById(R.id.tvNoData);

        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.myFab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    host.onAddJourney();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so journeys added, changed or deleted elsewhere are shown.
        refresh();
    }

    /**
     * Reloads the journeys that are not deleted and sorts them by start, oldest first when the
     * filter pane asks for ascending order.
     */
    public void refresh() {
        if (listView == null || getActivity() == null) {
            return;
        }
        List<Schedule> journeys = new ArrayList<Schedule>(getDataAccess().getTripDao().findAllOrdered());
        final boolean ascending = AppSettings.isJourneySortAscending(getActivity());
        Collections.sort(journeys, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule a, Schedule b) {
                if (a.getStart() == null || b.getStart() == null) {
                    return a.getStart() == null ? (b.getStart() == null ? 0 : 1) : -1;
                }
                return ascending ? a.getStart().compareTo(b.getStart()) : b.getStart().compareTo(a.getStart());
            }
        });

        emptyView.setVisibility(journeys.isEmpty() ? View.VISIBLE : View.GONE);

        VehicleAdapter adapter = new VehicleAdapter(getActivity(), R.layout.event_list_item, journeys,
                new VehicleAdapter.OnVehicleClickListener() {
                    @Override
                    public void onItemClick(Schedule journey) {
                        if (host != null) {
                            host.onJourneyClicked(journey);
                        }
                    }
                });
        listView.setAdapter(adapter);
    }
}
