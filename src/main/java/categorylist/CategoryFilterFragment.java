package categorylist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import app.tree.TreePreferences;

/**
 * Filter pane of the categories tab: the sort order of the category tree. It is the same stored
 * flag that the category list screen's sort buttons switch; a change reloads the tree of the
 * main screen.
 */
public class CategoryFilterFragment extends Fragment {

    private Spinner sortSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.cloneInContext(getActivity()).inflate(R.layout.category_filter_fragment, container, false);
        sortSpinner = (Spinner) view.findViewById(R.id.sp_sort);

        // Position 0 is A to Z, position 1 Z to A (the stored flag set).
        sortSpinner.setSelection(TreePreferences.isTreeEnabled(getActivity()) ? 1 : 0, false);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean descending = position == 1;
                if (descending != TreePreferences.isTreeEnabled(getActivity())) {
                    TreePreferences.setTreeEnabled(getActivity(), descending);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshCategoryList();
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
