/*
 * Shows a dialog listing the trip types from a string array resource and reports the tapped row's
 * position to an optional listener, which the creator assigns to the public field after
 * newInstance. The close button dismisses without reporting anything, and a touch outside the
 * dialog doesn't close it.
 */
package app.export.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dravavik.freelogbook.R;

/**
 * Menu presented to the user offering them trip types when starting a trip.
 */
public class ChooseTripTypeFragment extends app.dialog.BaseFragment {

    /**
     * The position is the zero-based index into the trip type string array, in the order the array
     * lists them.
     */
    public interface TripTypeListener {
        public void onTripTypeSelected(int position);
    }

    /**
     * Assigned directly by the creator rather than passed in the arguments bundle.
     */
    public TripTypeListener listener;

    public static ChooseTripTypeFragment newInstance() {
        ChooseTripTypeFragment f = new ChooseTripTypeFragment();
        return f;
    }

    /**
     * Inflates the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choosetriptypefragment,container,false);

        ListView lv = (ListView) view.findViewById(R.id.lvData);
        // Each string of the array becomes one row, so row i matches array item i.
        ArrayAdapter adapter=new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.trip_type_array));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // With no listener, tapping an item neither reports the choice nor calls dismiss().
                if(listener != null){
                    listener.onTripTypeSelected(i);
                    dismiss();
                }
            }
        });

        Button closeButton = view.findViewById(R.id.btClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Touches outside the dialog don't close it; a list choice with a listener set, or the
        // close button, dismisses it.
        setupWindow();
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    /*
     * Called when DialogFragment is attached to its parent Activity
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
