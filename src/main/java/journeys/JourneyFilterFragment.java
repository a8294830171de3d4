package journeys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import app.route.AppSettings;

/**
 * Filter pane of the journeys tab: the sort order of the list. A change is saved to the
 * preferences and the journey list of the main screen is reloaded.
 */
public class JourneyFilterFragment extends Fragment {

    private Spinner sortSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.cloneInContext(getActivity()).inflate(R.layout.journey_filter_fragment, container, false);
        sortSpinner = (Spinner) view.findViewById(R.id.sp_sort);

        // Position 0 is ascending (oldest first), position 1 descending.
        sortSpinner.setSelection(AppSettings.isJourneySortAscending(getActivity()) ? 0 : 1, false);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean ascending = position == 0;
                if (ascending != AppSettings.isJourneySortAscending(getActivity())) {
                    AppSettings.setJourneySortAscending(getActivity(), ascending);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshJourneys();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }
}
