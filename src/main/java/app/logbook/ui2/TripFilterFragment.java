/*
 * Lets the user pick the logbook filter (car, driver, period range and sort order), saves it
 * through AppSettings and asks MainActivity to reload the logbook. onCreateView fills the car and
 * driver spinners from the data session, adding an "All" entry keyed -1 when there is more than
 * one choice. It restores the saved selection before attaching the selection listeners, and from
 * then on every change saves the filter and refreshes. Choosing categories opens a multi-choice
 * dialog: the chosen job titles appear one per line in the edit box, and the id set is kept as its
 * tag. onPause saves the selection as well, and two buttons hand PDF export and the document list
 * to MainActivity.
 */
package app.logbook.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.interfaces.IJob;

import app.route.AppSettings;
import app.route.LogbookFilter;
import app.backup.AppConfig;
import app.category.MultiCategoryChooserFragment;
import car.Car2;
import car.CarSummary;
import app.lists.CarListAdapter;
import app.lists.UserListAdapter;
import repository.DataAccess;

import java.util.List;
import java.util.Set;

public class TripFilterFragment extends Fragment {


    /**
     * Filled by restoreFilterSelection; saving writes a new LogbookFilter and does not update this
     * field.
     */
    public LogbookFilter filterSettings;

    public Spinner carSpinner;
    public Spinner driverSpinner;
    public Spinner sortSpinner;
    public Spinner swipeTypeSpinner;
    public EditText categoryEdit;
    private ImageButton removeTargetButton;
    private boolean resumed;
    private View rootView;

    public TripFilterFragment() {
    }

    /**
     * Saves first, so the logbook reload reads the new filter.
     */
    private void applyFilter() {
        saveFilterSelection();

        ((MainActivity) getActivity()).refreshLogbook();
    }

    private DataAccess getAppComponent() {
        // The application's session object is used as the DataAccess for cars, drivers and jobs.
        return (DataAccess) ((AppConfig) getActivity().getApplication()).getSession();
    }

    private void setupCarSpinner() {
        List<Car2> cars = getAppComponent().getSettings().listAll();

        // The "All" entry is added only for two or more cars; e.g. 3 cars give 4 entries with
        // "All" at index 0. Its key of -1 matches the "no car" value that restoreFilterSelection
        // checks.
        if (cars.size() > 1) {
            Car2 dummy = getAppComponent().getSettings().createNew();
            dummy.setLicencePlate(getString(R.string.All));
            dummy.setPrimeKey(-1L);
            cars.add(0, dummy);

        }

        CarListAdapter cla = new CarListAdapter(getActivity(), R.layout.car_list_item, cars, null);
        carSpinner.setAdapter(cla);
    }

    private void setupDriverSpinner() {
        List<CarSummary> users = getAppComponent().getSettingsRepository().getAll();

        // Same rule as for cars: an "All" driver keyed -1 is added at index 0 only when there are
        // two or more drivers.
        if (users.size() > 1) {
            CarSummary dummy = getAppComponent().getSettingsRepository().createNew();
            dummy.setName(getString(R.string.All));
            dummy.setPrimeKey(-1L);
            users.add(0, dummy);
        }

        UserListAdapter ula = new UserListAdapter(getActivity(), R.layout.user_list_item, users, null);
        // Sets the adapter's spinner mode before it is attached to the spinner.
        ula.spinnerMode = true;
        driverSpinner.setAdapter(ula);
    }

    private void restoreFilterSelection() {
        filterSettings = AppSettings.getLogbookListFilter(getActivity());

        // -1 marks an unset value; selecting with animate false moves the spinner without
        // animation.
        if (filterSettings.sort != -1) {
            sortSpinner.setSelection(filterSettings.sort, false);
        }

        if (filterSettings.range != -1) {
            swipeTypeSpinner.setSelection(filterSettings.range, false);
        }

        // Searches the entries by key; if none matches, for example because the car is gone, the
        // loop ends and the spinner keeps its current selection.
        if (filterSettings.carId != -1) {
            for (int i = 0; i < carSpinner.getAdapter().getCount(); i++) {
                Car2 item = (Car2) ((CarListAdapter) carSpinner.getAdapter()).getItems().get(i);
                if (item.getPrimeKey().equals(filterSettings.carId)) {
                    carSpinner.setSelection(i, false);
                    break;
                }
            }

        } else {
            // With no car filter the first entry is chosen, which is "All" whenever more than one
            // car exists.
            if (carSpinner.getAdapter().getCount() > 0){
                carSpinner.setSelection(0, false);
            }
        }

        if (filterSettings.userId != -1) {
            for (int i = 0; i < driverSpinner.getAdapter().getCount(); i++) {
                CarSummary item = (CarSummary) ((UserListAdapter) driverSpinner.getAdapter()).getItems().get(i);
                if (item.getPrimeKey().equals(filterSettings.userId)) {
                    driverSpinner.setSelection(i, false);
                    break;
                }
            }
        } else {
            if (driverSpinner.getAdapter().getCount() > 0){
                driverSpinner.setSelection(0, false);
            }
        }
    }

    private void saveFilterSelection() {
        // A fresh filter, so any field left unset here keeps LogbookFilter's default, e.g. carId
        // when no car is selected.
        LogbookFilter newSettings = new LogbookFilter();

        Car2 c = (Car2) carSpinner.getSelectedItem();
        CarSummary u = (CarSummary) driverSpinner.getSelectedItem();

        if (c != null) {
            newSettings.carId = c.getPrimeKey();
        }
        if (u != null) {
            newSettings.userId = u.getPrimeKey();
        }
        // Range and sort are stored as spinner positions; the pager adds one to the range to pick
        // its period.
        newSettings.range = swipeTypeSpinner.getSelectedItemPosition();
        newSettings.sort = sortSpinner.getSelectedItemPosition();

        // The category selection held in the edit box's tag is not part of what is written here.
        AppSettings.setLogbookListFilter(getActivity(), newSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle savedState) {
        LayoutInflater lInflater = inflater.cloneInContext(getActivity());
        rootView = lInflater.inflate(R.layout.trip_list_filter_fragment, null);

        carSpinner = (Spinner) rootView.findViewById(R.id.sp_car);
        driverSpinner = (Spinner) rootView.findViewById(R.id.sp_driver);
        sortSpinner = (Spinner) rootView.findViewById(R.id.sp_sort);
        swipeTypeSpinner = (Spinner) rootView.findViewById(R.id.sp_swipeType);
        categoryEdit = (EditText) rootView.findViewById(R.id.et_Category);
        removeTargetButton = (ImageButton) rootView.findViewById(R.id.ibtRemoveKnownTarget);
        setupCarSpinner();
        setupDriverSpinner();

        final Button bt_create = (Button) rootView.findViewById(R.id.btCreateDocument);
        Button bt_show = (Button) rootView.findViewById(R.id.btShowDocuments);


        bt_create.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                MainActivity ma = (MainActivity) getActivity();
                ma.exportLogbookPdf();
            }
        });

        bt_show.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                MainActivity ma = (MainActivity) getActivity();
                ma.showDocuments();
            }
        });


        // Runs before the listeners below are attached, so restoring the saved choice does not
        // itself trigger applyFilter.
        restoreFilterSelection();

        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Does the same as applyFilter, inline: save, then refresh the logbook.
        swipeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFilterSelection();
                ((MainActivity) getActivity()).refreshLogbook();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        categoryEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only to the finger lifting, so each tap opens one dialog; returning false
                // lets the edit box still handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MultiCategoryChooserFragment dialog = MultiCategoryChooserFragment.newInstance();

                    dialog.selectionListener = new MultiCategoryChooserFragment.MultiSelectionListener() {
                        @Override
                        public void onSelectionConfirmed(Set selectedJobIds) {
                            setSelectedJobs(selectedJobIds);
                        }
                    };
                    dialog.show(getFragmentManager(),"tag");
                }
                return false;
            }
        });

        removeTargetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the shown titles and the stored id set before refiltering.
                categoryEdit.setTag(null);
                categoryEdit.setText("");
                removeTargetButton.setVisibility(View.GONE);
                applyFilter();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        resumed = false;
        // Saves on every pause, so the current spinner state is stored even if no selection
        // callback has fired.
        saveFilterSelection();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Expects a set of Long job ids. Ids with no matching job are left out of the text but kept in
     * the tag; e.g. two found ids give two titles on two lines. An empty set hides the remove
     * button and clears the tag but leaves the text as it was. Both cases end with applyFilter.
     */
    public void setSelectedJobs(Set selectedJobs) {
        if (!selectedJobs.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Long jobId : (Set<Long>) selectedJobs) {
                IJob job = getAppComponent().getJobRepository().findJobById(jobId);
                if (job != null) {
                    // Puts a newline only between titles, so the text neither starts nor ends with
                    // one.
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(job.getTitle());
                }
            }

            categoryEdit.setText(builder.toString());
            removeTargetButton.setVisibility(View.VISIBLE);
            categoryEdit.setTag(selectedJobs);
        } else {
            removeTargetButton.setVisibility(View.GONE);
            categoryEdit.setTag(null);
        }
        applyFilter();
    }
}
