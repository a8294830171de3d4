/*
 * Lets the user pick the car, period range and sort order for the refuel list, plus a set of
 * categories, and pushes each change to the host. onCreateView fills the car spinner, restores the
 * stored LogbookFilter into the spinners, then attaches listeners; each later selection calls
 * applyFilter, which writes a fresh filter to AppPreferences and asks MainActivity to refresh its
 * refuel pages. Categories chosen in ItemPickerFragment live in the category field's tag and text,
 * not in the stored filter. The filter is saved again on pause.
 */
package refuel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.backup.AppConfig;
import app.data2.ListItem;
import app.route.AppPreferences;
import app.route.LogbookFilter;
import app.ui2.ItemPickerFragment;

import car.Car2;

import app.lists.CarListAdapter;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import repository.DataAccess;

import java.util.List;
import java.util.Set;

public class FilterFragment extends Fragment{
    public Spinner sortSpinner;
    public Spinner carSpinner;
    public Spinner swipeSpinner;
    public EditText categoryEdit;
    private View rootView;
    /**
     * Holds the filter last read from preferences in restoreFilter; saveFilter builds its own
     * local instance rather than updating this one.
     */
    private LogbookFilter filter;
    private ImageButton removeButton;

    /**
     * Reaches data access through the application object cast to AppConfig, whose session is cast
     * to DataAccess; the fragment must be attached to an activity.
     */
    private DataAccess getAppComponent() {
        return (DataAccess) ((AppConfig)getActivity().getApplication()).getSession();
    }

    private void loadCars() {

        List<Car2> carList = getAppComponent().getSettings().listAll();

        // The "All" entry is added only with at least two cars; it is a new car object carrying
        // key -1, the value restoreFilter treats as no car chosen. With zero or one car the
        // spinner shows the plain list.
        if (carList.size() > 1) {
            Car2 car = getAppComponent().getSettings().createNew();
            car.setLicencePlate(getString(R.string.All));
            car.setPrimeKey(-1L);
            // Inserted at index 0 so restoreFilter's fallback selection of position 0 lands on it.
            carList.add(0, car);
        }
        CarListAdapter adapter = new CarListAdapter(getActivity(), R.layout.car_list_item,
                carList, null);
        carSpinner.setAdapter(adapter);
    }

    private void applyFilter() {
        // The filter is persisted before the refresh is requested, so the stored preferences
        // already match the spinners when MainActivity reacts.
        saveFilter();
        ((MainActivity)getActivity()).refreshRefuels();
    }

    private void restoreFilter() {
        filter = AppPreferences.getRefuelListFilter(getActivity());
        // A stored -1 means nothing was saved and the spinner keeps its default; other values are
        // used directly as spinner positions, so they must lie within the adapter's range.
        if(filter.sort != -1) {
            sortSpinner.setSelection((int) filter.sort, false);
        }
        if(filter.range != -1) {
            swipeSpinner.setSelection((int) filter.range, false);
        }
        if(filter.carId != -1) {
            //select car:
            for(int i=0; i< carSpinner.getAdapter().getCount(); i++) {
                // Matches by primary key rather than position, so a reordered car list still finds
                // the saved car; if no key matches, the spinner's selection is left as it was.
                Car2 c = (Car2) ((CarListAdapter) carSpinner.getAdapter()).getItems().get(i);
                if(c.getPrimeKey().equals(filter.carId)) {
                    carSpinner.setSelection(i, false);
                    break;
                }
            }
        } else {
            // With carId -1, position 0 is chosen: the "All" entry when several cars exist,
            // otherwise the single car.
            if(carSpinner.getAdapter().getCount() > 0) {
                carSpinner.setSelection(0, false);
            }
        }
    }

    private void saveFilter() {
        // When no car is selected, carId is not assigned on the new LogbookFilter.
        LogbookFilter filter = new LogbookFilter();
        // The selection may be the synthetic "All" entry, whose key -1 is then stored as carId.
        Car2 car = (Car2)carSpinner.getSelectedItem();
        if(car != null) {
            filter.carId = car.getPrimeKey();
        }
        // Spinner positions are stored as range and sort; with nothing selected the position is
        // AdapterView.INVALID_POSITION (-1), which restoreFilter reads back as unset.
        filter.range = (int)swipeSpinner.getSelectedItemPosition();
        filter.sort = (int)sortSpinner.getSelectedItemPosition();
        AppPreferences.setRefuelListFilter(getActivity(), filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflatere, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the activity's context.
        LayoutInflater inflater = inflatere.cloneInContext(getActivity());
        rootView = inflater.inflate(R.layout.refuel_filter_fragment, null);

        carSpinner = (Spinner) rootView.findViewById(R.id.sp_car);
        sortSpinner = (Spinner) rootView.findViewById(R.id.sp_sort);
        swipeSpinner = (Spinner) rootView.findViewById(R.id.sp_swipeType);
        categoryEdit = (EditText)rootView.findViewById(R.id.et_Category);
        removeButton = (ImageButton)rootView.findViewById(R.id.ibtRemoveKnownTarget);

        // loadCars must run before restoreFilter, which looks up the saved car in the spinner's
        // adapter; the selection listeners are attached only after both.
        loadCars();
        restoreFilter();
        categoryEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The picker opens when the finger is lifted; returning false in both branches
                // lets the EditText handle the touch as well.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ItemPickerFragment dialog = ItemPickerFragment.newInstance();
                    dialog.listener = new ItemPickerFragment.OnSelectionListener() {
                        @Override
                        public void onSelected(Set selectedItems) {
                            updateCategoryFilter(selectedItems);
                        }
                    };
                    dialog.show(getChildFragmentManager(), "tag");

                    return false;
                }
                return false;
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the tag drops the stored category ids; applyFilter then saves and
                // refreshes with the spinners unchanged.
                categoryEdit.setTag(null);
                categoryEdit.setText("");
                removeButton.setVisibility(View.GONE);
                applyFilter();
            }
        });
        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyFilter();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        swipeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyFilter();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyFilter();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        // Persists the current spinner choices before the fragment leaves the foreground.
        saveFilter();
        super.onPause();
    }

    public void updateCategoryFilter(Set<Long> selectedItemIds) {
        // Titles of ids that resolve to a ListItem are joined with newlines, e.g. ids 3 and 7
        // titled Oil and Tyres give "Oil\nTyres"; unknown ids are skipped. The id set goes into
        // the field's tag, and an empty set clears the tag and hides the remove button.
        if(!selectedItemIds.isEmpty()){
            StringBuilder categoryStr = new StringBuilder();

            for(Long each : selectedItemIds) {
                ListItem item = getAppComponent().getNoteDao().findByKey(each);
                if(item != null) {
                    if(categoryStr.length() > 0) {
                        categoryStr.append("\n");
                    }
                    categoryStr.append(item.getTitle());
                }
            }
            categoryEdit.setText(categoryStr.toString());
            removeButton.setVisibility(View.VISIBLE);
            categoryEdit.setTag(selectedItemIds);
        } else {
            removeButton.setVisibility(View.GONE);
            categoryEdit.setTag(null);
        }
        // Runs for empty and non-empty selections alike.
        applyFilter();
    }
}
