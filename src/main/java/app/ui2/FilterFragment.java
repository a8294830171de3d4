/*
 * Shows a three-tab dialog that edits the DateFilter loaded from FilterPreferences: a date range,
 * a checklist of categories and a checklist of cars. onCreate loads the filter and onCreateView
 * builds lists that start from its includedDays and excludedDays sets. Apply changes that same
 * filter object in place, hands it to the optional listener and closes. None of the shown code
 * writes the filter back to preferences.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.dravavik.commons.controls.DateRangeControlTwo;

import app.adapter.CategoryAdapter;
import app.data2.ListItem;
import app.lists.CarCheckAdapter;
import app.model.FilterPreferences;
import app.route.DateFilter;
import app.theme.AppTheme;
import car.Car2;

import java.util.List;

import org.joda.time.LocalDateTime;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Refuel;

public class FilterFragment extends RepositoryFragment {
    private ListView accountListView;
    /**
     * Loaded in onCreate and changed in place by the apply handler; the adapters receive its key
     * sets.
     */
    private DateFilter filter;
    private ListView itemListView;
    /**
     * Public and set by the caller; when null, apply still changes the filter but nobody is told.
     */
    public OnFilterChangedListener listener;
    private LocalDateTime dateStart;
    private TabHost tabHost;
    private String title = null;

    public interface OnFilterChangedListener {
        void onFilterChanged(DateFilter dateFilter);
    }

    class ApplyClickListener implements View.OnClickListener {
        private final DateRangeControlTwo dateRange;

        ApplyClickListener(DateRangeControlTwo dateRange) {
            this.dateRange = dateRange;
        }

        @Override
        public void onClick(View view) {
            // The filter loaded in onCreate is changed in place. Keys of category rows not read in
            // this pass keep the state their boxes were left in; the adapter writes each toggle.
            // Keys of unchecked category rows go into includedDays. Only row views attached to the
            // list are read, each tagged with its ListItem.
            for (int i = 0; i < FilterFragment.this.itemListView.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) FilterFragment.this.itemListView.getChildAt(i);
                if (!((CheckBox) linearLayout.findViewById(R.id.check_box)).isChecked()) {
                    FilterFragment.this.filter.includedDays.add(((ListItem) linearLayout.getTag()).getPrimeKey());
                } else {
                    FilterFragment.this.filter.includedDays.remove(((ListItem) linearLayout.getTag()).getPrimeKey());
                }
            }

            // Car rows follow the same rule against excludedDays: an unchecked box adds the car's
            // key, a checked one removes it. Each row's tag must be its Car2.
            for (int i2 = 0; i2 < FilterFragment.this.accountListView.getChildCount(); i2++) {
                LinearLayout linearLayout2 = (LinearLayout) FilterFragment.this.accountListView.getChildAt(i2);
                if (!((CheckBox) linearLayout2.findViewById(R.id.check_box)).isChecked()) {
                    FilterFragment.this.filter.excludedDays.add(((Car2) linearLayout2.getTag()).getPrimeKey());
                } else {
                    FilterFragment.this.filter.excludedDays.remove(((Car2) linearLayout2.getTag()).getPrimeKey());
                }
            }
            // Start and end are replaced outright by whatever the range control holds now.
            FilterFragment.this.filter.startDate = this.dateRange.getStartDate();
            FilterFragment.this.filter.endDate = this.dateRange.getEndDate();
            if (FilterFragment.this.listener != null) {
                FilterFragment.this.listener.onFilterChanged(FilterFragment.this.filter);
            }
            // The dialog closes whether or not a listener was told.
            FilterFragment.this.dismiss();
        }
    }

    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        @Override
        public void onClick(View view) {
            FilterFragment.this.dismiss();
        }
    }

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reloaded every time onCreate runs, so edits that an earlier instance never applied are not
        // kept.
        this.filter = FilterPreferences.loadFilter(getActivity());
        // Set to today at midnight, with all time fields zeroed, only if this instance has no
        // value yet.
        if (this.dateStart == null) {
            this.dateStart = new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = (LinearLayout) layoutInflater.cloneInContext(getActivity()).inflate(R.layout.filter_dialog, null);
        // The title argument is optional; without it the field stays null.
        if (getArguments() != null && getArguments().containsKey("title")) {
            this.title = getArguments().getString("title");
        }
        this.tabHost = (TabHost) view.findViewById(R.id.tabHost);
        this.tabHost.setup();
        TabHost.TabSpec newTabSpec = this.tabHost.newTabSpec(getResources().getString(R.string.firstFilterTabTitle));
        newTabSpec.setIndicator(getResources().getString(R.string.firstFilterTabTitle));
        newTabSpec.setContent(R.id.firstFilterTab);
        TabHost.TabSpec newTabSpec2 = this.tabHost.newTabSpec(getResources().getString(R.string.secondFilterTabTitle));
        newTabSpec2.setIndicator(getResources().getString(R.string.secondFilterTabTitle));
        newTabSpec2.setContent(R.id.secondFilterTab);
        TabHost.TabSpec newTabSpec3 = this.tabHost.newTabSpec(getResources().getString(R.string.thirdFilterTabTitle));
        newTabSpec3.setIndicator(getResources().getString(R.string.thirdFilterTabTitle));
        newTabSpec3.setContent(R.id.thirdFilterTab);
        this.tabHost.addTab(newTabSpec);
        this.tabHost.addTab(newTabSpec2);
        this.tabHost.addTab(newTabSpec3);
        getResources().getColor(AppTheme.getInstance(getContext()).getBackgroundColor().intValue());
        Integer statusBarColor = AppTheme.getInstance(getContext()).getStatusBarColor();
        if (statusBarColor.intValue() != -1) {
            ViewGroup tabWidget = this.tabHost.getTabWidget();
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(statusBarColor.intValue()));
            }
        }
        final DateRangeControlTwo dateRangeControlTwo = (DateRangeControlTwo) view.findViewById(R.id.dateRange);
        // The range control starts from the dates stored in the loaded filter.
        dateRangeControlTwo.setRange(this.filter.startDate, this.filter.endDate);
        ((Button) view.findViewById(R.id.okButton)).setOnClickListener(new ApplyClickListener(dateRangeControlTwo));
        ((Button) view.findViewById(R.id.backButton)).setOnClickListener(new BackClickListener());
        // The list from findAll is changed by add(0, ...) below, so it must accept insertion.
        List categories = getRepository().getNoteDao().findAll();
        // the built-in refuel category is listed first
        ListItem fixedItem = getRepository().getNoteDao().findByKey(Refuel.FACKE_CATEGORY_ID);
        categories.add(0, fixedItem);
        this.itemListView = (ListView) view.findViewById(R.id.categoryList);
        // Passes the filter's own includedDays set object, the same one the apply handler changes.
        this.itemListView.setAdapter(new CategoryAdapter(getActivity(), R.layout.category_row, categories, this.filter.includedDays));
        this.accountListView = (ListView) view.findViewById(R.id.carList);
        // Cars come from the settings session's listAll and are checked against the filter's
        // excludedDays set.
        this.accountListView.setAdapter(new CarCheckAdapter(getActivity(), R.layout.car_row, getRepository().getSettings().listAll(), null, this.filter.excludedDays));
        setupWindow();
        return view;
    }
}
