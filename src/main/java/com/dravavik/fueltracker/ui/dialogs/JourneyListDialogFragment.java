/*
 * Loads every journey through the trip DAO's ordered query each time the view is built, so
 * reopening the dialog shows the current list, and shows the no-data text when it is empty. The
 * listener is taken from the hosting activity once in onCreate and used by the row and add-button
 * handlers; the close button only dismisses.
 */
package com.dravavik.fueltracker.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dravavik.freelogbook.R;

import java.util.List;

import app.adapter.VehicleAdapter;
import app.data2.Schedule;
import app.dialog.BaseFragment;

/**
 * Dialog listing the stored journeys. Picking one or pressing add is reported to the activity,
 * which must implement Listener, and closes the dialog.
 */
public class JourneyListDialogFragment extends BaseFragment {

    private Listener listener;

    public interface Listener {
        void onJourneySelected(Schedule journey);

        void onAddJourneyClicked();
    }

    public static JourneyListDialogFragment newInstance() {
        return new JourneyListDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host that does not implement Listener fails here with a ClassCastException, before any
        // view exists.
        listener = (Listener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.cloneInContext(getActivity()).inflate(R.layout.journey_list_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.lvData);
        View emptyView = view.findViewById(R.id.tvNoData);

        // The query runs on the calling thread, which here is the main thread.
        List journeys = getDataAccess().getTripDao().findAllOrdered();
        emptyView.setVisibility(journeys.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new VehicleAdapter(getActivity(), R.layout.event_list_item, journeys,
                new VehicleAdapter.OnVehicleClickListener() {
                    @Override
                    public void onItemClick(Schedule journey) {
                        // The host is told before dismiss, so it gets the journey while the dialog
                        // is still attached.
                        listener.onJourneySelected(journey);
                        dismiss();
                    }
                }));

        ((Button) view.findViewById(R.id.addButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host opens the new-journey flow; this dialog closes instead of waiting for
                // it.
                listener.onAddJourneyClicked();
                dismiss();
            }
        });
        ((Button) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setupWindow();
        return view;
    }
}
