/*
 * Lets the user edit a DateFilter for the diagrams on five tabs: date range, cars, drivers,
 * categories and CSV delimiter. newInstance flattens a filter into a Bundle, and onCreate rebuilds
 * a new DateFilter from it. onCreateView hands that filter's sets to the car list, the driver list
 * and the category tree. The OK handler writes the widget state back into the same filter object,
 * passes it to the listener, saves the CSV settings in AppPreferences and dismisses. matches is a
 * static test that applies such a filter to a single record.
 */
package app.export.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import com.dravavik.commons.controls.DateRangeControlTwo;
import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.lists.CarCheckAdapter;
import app.lists.UserCheckAdapter;

import app.route.DateFilter;
import app.route.ThemeAttrs;
import app.theme.AppTheme;
import app.tree.TreeNode;
import app.route.AppPreferences;
import app.trips.JobTreeBuilder;

import car.Car2;
import car.CarSummary;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Dialog, um die Filterung für die Diagramme zu ermöglichen.
 * 
 * 
 */
public class DiagramFilterDialog extends app.dialog.BaseFragment
{
    /**
     * Das vorbereitete Filterobjekt, das vom Dialog bearbeitet wird.
     */
    private DateFilter filter;
    /**
     * Die vorbereitete Liste, über die der Anwender seine Autoauswahl
     * modifizieren kann
     */
    private ListView carList;
    /**
     * Die vorbereitete Liste, über die der Anwender seine Fahrerauswahl
     * modifizieren kann
     */
    private ListView driverList;

    /**
     * Initialised from filter.enabled; its checked state is written back to filter.enabled on OK.
     */
    private CheckBox checkNoCategory;

    /**
     * Gets filter.includedDays as its cancelled set; on OK, get_lstCancelled() replaces
     * includedDays.
     */
    private TreeView categoryTree;

    /**
     * Prefilled from AppPreferences; on OK an empty entry falls back to ";".
     */
    EditText delimiterEdit;
    /**
     * Prefilled from AppPreferences; on OK an empty entry falls back to "###".
     */
    EditText replacerEdit;

    private TabHost tabHost;

    /**
     * Screen density read in onCreate and handed to JobTreeBuilder when the category tree is
     * built.
     */
    private float density;

    /**
     * Packs the filter into fragment arguments so it survives re-creation. A null filter gives a
     * dialog without arguments, and onCreate then starts from empty sets.
     */
    public static DiagramFilterDialog newInstance(DateFilter filter)
    {
        DiagramFilterDialog dlg = new DiagramFilterDialog();
        if(filter != null)
        {
            Bundle args = new Bundle();

            // Each date is stored as the epoch millis of its local midnight in the default zone.
            // onCreate converts back with the same zone, so the same calendar day returns while
            // the zone is unchanged.
            if(filter.startDate != null)
            {
                args.putLong(
                        "start",
                        filter.startDate.toDateTime(
                                LocalTime.MIDNIGHT)
                                        .getMillis());
            }
            if(filter.endDate != null)
            {
                args.putLong(
                        "end",
                        filter.endDate.toDateTime(
                                LocalTime.MIDNIGHT)
                                        .getMillis());
            }

            // The car ids from excludedDays go under "cars". Each element is cast and unboxed from
            // Long, so the set must hold only non-null Long values.
            if(filter.excludedDays != null)
            {
                long[] arr = new long[filter.excludedDays.size()];
                int i = 0;
                for(Object l : filter.excludedDays)
                {
                    arr[i] = (Long) l;
                    i++;
                }
                args.putLongArray("cars",
                                  arr);
            }

            // The user ids from holidays go under "drivers", copied the same way.
            if(filter.holidays != null)
            {
                long[] arr = new long[filter.holidays.size()];
                int i = 0;
                for(Object l : filter.holidays)
                {
                    arr[i] = (Long) l;
                    i++;
                }
                args.putLongArray("drivers",
                                  arr);
            }

            // The category ids from includedDays go under "categories", copied the same way.
            if(filter.includedDays != null)
            {
                long[] arr = new long[filter.includedDays.size()];
                int i = 0;
                for(Object l : filter.includedDays)
                {
                    arr[i] = (Long) l;
                    i++;
                }
                args.putLongArray("categories",
                                  arr);
            }

            // Written whenever a filter is given, so onCreate always finds this key in that case.
            args.putBoolean("hasNoCategory",
                            filter.enabled);

            dlg.setArguments(args);
        }

        return dlg;
    }

    /**
     * Prüft, ob der übergebene Datensatz durch den Filter passiert.
     * 
     * @param r
     *            Gewählter Datensatz innerhalb der Liste
     * @param filter
     *            Vorgeneriertes Filter-Objekt
     * @return True, wenn das Element zumindest einem Element in der
     *         Auswahlliste entspricht
     */
    public static boolean matches(ITimeRecord r, DateFilter filter)
    {
        // A null filter lets nothing through. Otherwise the first test that hits returns true: car
        // id in excludedDays, user id in holidays, category id in includedDays, or no category
        // while enabled is false. Example: a record with car id 7 and excludedDays = {7} returns
        // true before the other sets are looked at.
        if(filter != null)
        {
            if(filter.excludedDays != null &&
                    filter.excludedDays.contains(r.getCarId()))
            {
                return true;
            }
            if(filter.holidays != null &&
                    filter.holidays.contains(r.getUserId()))
            {
                return true;
            }
            if(filter.includedDays != null &&
                    filter.includedDays.contains(r.getCategoryId()))
            {
                return true;
            }

            // Reached only after the three set lookups miss. With enabled true, an uncategorised
            // record can still match through its car or user id.
            if(r.getCategoryId() == null &&
                    filter.enabled == false)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed before onCreateView, which passes it to JobTreeBuilder.
        density = getResources().getDisplayMetrics().density;

        // The sets start empty even without arguments, so the OK handler can add() to and remove()
        // from them and the adapters receive non-null sets.
        filter = new DateFilter();
        filter.excludedDays = new HashSet<Long>();
        filter.holidays = new HashSet<Long>();
        filter.includedDays = new HashSet<Long>();

        // Each key that is present replaces the matching empty set. Missing keys keep the empty
        // sets, and the dates and enabled keep what the DateFilter constructor set.
        if(getArguments() != null)
        {
            if(getArguments().containsKey("start"))
            {
                // Turns the stored millis back into the local date in the default zone, matching
                // how newInstance wrote them.
                filter.startDate = (new DateTime(getArguments().getLong("start"),
                                                 DateTimeZone.getDefault())).toLocalDate();
            }
            if(getArguments().containsKey("end"))
            {
                filter.endDate = (new DateTime(getArguments().getLong("end"),
                                               DateTimeZone.getDefault())).toLocalDate();
            }

            if(getArguments().containsKey("cars"))
            {
                filter.excludedDays = new HashSet<Long>();

                for(long l : getArguments().getLongArray("cars"))
                {
                    filter.excludedDays.add(l);
                }

            }

            if(getArguments().containsKey("drivers"))
            {
                filter.holidays = new HashSet<Long>();
                for(long l : getArguments().getLongArray("drivers"))
                {
                    filter.holidays.add(l);
                }
            }

            if(getArguments().containsKey("categories"))
            {
                filter.includedDays = new HashSet<Long>();
                for(long l : getArguments().getLongArray("categories"))
                {
                    filter.includedDays.add(l);
                }
            }

            // Absent only when the dialog was created without a filter.
            if(getArguments().containsKey("hasNoCategory"))
            {
                filter.enabled = getArguments().getBoolean("hasNoCategory");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated against the activity's context so the theme attributes resolved below come from
        // the activity.
        LinearLayout layout = (LinearLayout) inflater.cloneInContext(
                getActivity())
                                                     .inflate(
                                                             R.layout.diagramfilter_dialogfragment,
                                                             null);

        tabHost = (TabHost) layout.findViewById(R.id.tabHost1);
        // A TabHost found with findViewById needs setup() before addTab, or adding tabs fails.
        tabHost.setup();

        // All five tabs use an empty tag and show only an icon; ThemeAttrs maps each attribute to
        // a resource id for the current theme.
        TabHost.TabSpec spec = tabHost.newTabSpec("");
        spec.setIndicator(
            "",
            getResources().getDrawable(
                ThemeAttrs.getThemeResourceId(
                    getContext(), R.attr.title_time)));
        spec.setContent(R.id.m_llDate);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("");
        spec2.setIndicator(
            "",
            getResources().getDrawable(
                ThemeAttrs.getThemeResourceId(
                    getContext(), R.attr.title_car)));
        spec2.setContent(R.id.m_llCars);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("");
        spec3.setIndicator(
            "",
            getResources().getDrawable(
                ThemeAttrs.getThemeResourceId(
                    getContext(), R.attr.title_drivers)));
        spec3.setContent(R.id.m_llDrivers);

        TabHost.TabSpec spec4 = tabHost.newTabSpec("");
        spec4.setIndicator(
            "",
            getResources().getDrawable(
                ThemeAttrs.getThemeResourceId(
                    getContext(), R.attr.title_categorylist)));
        spec4.setContent(R.id.m_svCategories);

        TabHost.TabSpec spec5 = tabHost.newTabSpec("");
        spec5.setIndicator(
            "",
            getResources().getDrawable(
                ThemeAttrs.getThemeResourceId(
                    getContext(), R.attr.csv)));
        spec5.setContent(R.id.m_llCsv);

        // The order of addTab sets the tab order: date, cars, drivers, categories, CSV.
        tabHost.addTab(spec);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.addTab(spec4);
        tabHost.addTab(spec5);

        // tabs stylen
		/* iterate over all the tabs */
        Integer res = AppTheme.getInstance(getContext())
                .getStatusBarColor();

        // -1 means the theme gives no value. Any other value is used as a drawable resource for
        // the background of every tab indicator.
        if(res != -1)
        {
            final TabWidget tw = tabHost.getTabWidget();
            for(int i = 0; i < tw.getChildCount(); i++)
            {
                tw.getChildAt(i).setBackgroundDrawable(
                        getResources().getDrawable(res));
            }
        }

        delimiterEdit = (EditText) layout.findViewById(R.id
                                                               .et_delimitter);
        replacerEdit = (EditText) layout.findViewById(R.id
                                                              .et_delimitter_replacer);

        delimiterEdit.setText(
              AppPreferences.getCsvDelimiter(getActivity()));
        
        replacerEdit.setText(
              AppPreferences.getCsvDelimiterReplace(getActivity()));

        final DateRangeControlTwo dateRange = (DateRangeControlTwo) layout.findViewById(R.id.drcDateRange);
        // The control starts from the filter's dates and is read back only when OK is pressed.
        dateRange.setRange(filter.startDate,
                           filter.endDate);

        // Load category-selection
        categoryTree = (TreeView) layout.findViewById(
                R.id.tvMain);

        categoryTree.set_lstCancelled(filter.includedDays);

        final JobTreeBuilder builder = new JobTreeBuilder(density,
                                                          getDataAccess().getJobRepository(), getActivity());
        // build() fills builder.roots and builder.complete, so it must run before setNodes reads
        // them.
        builder.build();
        categoryTree.setNodes(builder.roots,
                                  builder.complete);

        checkNoCategory = (CheckBox) layout.findViewById(
                R.id.cbIncludeNoCategoires);
        checkNoCategory.setChecked(filter.enabled);

        ToggleButton tb = (ToggleButton) layout.findViewById(
                R.id.tbToogle);
        // Off empties the tree's cancelled set. On fills it only with the ids of the top-level
        // nodes in builder.roots; child node ids are not added here.
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean b)
            {
                if(!b)
                {
                    categoryTree.set_lstCancelled(new HashSet<Long>());
                }
                else
                {
                    Set<Long> set = new HashSet<Long>();
                    for(TreeNode n : builder
                            .roots)
                    {
                        set.add(n.getId());
                    }
                    categoryTree.set_lstCancelled(set);
                }

            }
        });

        ((Button) layout.findViewById(R.id.m_btOk)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // Copied first; the set updates below do not touch enabled.
                filter.enabled = checkNoCategory.isChecked();

                // The sets are updated from the shown rows, so a car or driver checked again
                // since opening drops out.
                for(int i = 0; i < carList.getChildCount(); i++)
                {
                    // Each row's tag is the Car2 it shows, and its primary key is added to or
                    // removed from excludedDays. Ids of rows that have no child view at this
                    // moment keep their previous state in the set.
                    LinearLayout current = (LinearLayout) carList.getChildAt(i);
                    CheckBox useCheck = (CheckBox) current.findViewById(R.id.cbUseThis);
                    if(!useCheck.isChecked())
                    {
                        // not checked -> was disabled
                        Car2 car = (Car2) current.getTag();
                        filter.excludedDays.add(car.getPrimeKey());
                    }
                    else
                    {
                        filter.excludedDays.remove(((Car2) current.getTag()).getPrimeKey());
                    }
                }

                for(int i = 0; i < driverList.getChildCount(); i++)
                {
                    // Same handling for drivers: the CarSummary tag's primary key goes into or out
                    // of holidays.
                    LinearLayout current = (LinearLayout) driverList.getChildAt(i);
                    CheckBox useCheck = (CheckBox) current.findViewById(R.id.cbUseThis);
                    if(!useCheck.isChecked())
                    {
                        // not checked -> was disabled
                        CarSummary summary = (CarSummary) current.getTag();

                        filter.holidays.add(summary.getPrimeKey());
                    }
                    else
                    {
                        filter.holidays.remove(((CarSummary) current.getTag()).getPrimeKey());
                    }
                }
                
                // Taken from the control as it stands now, replacing what the filter held before.
                filter.startDate = dateRange.getStartDate();
                filter.endDate = dateRange.getEndDate();
                
                // Replaces includedDays outright instead of merging with the earlier set.
                filter.includedDays = categoryTree.get_lstCancelled();

                // The delimiter reaches the listener in filter.title; empty input becomes ";".
                String sDelimitter = delimiterEdit.getText().toString();
                if(sDelimitter.length() == 0)
                    sDelimitter = ";";
                filter.title = sDelimitter;
                
                // The replacement string reaches the listener in filter.description; empty input
                // becomes "###".
                String sDelimitterReplacer = replacerEdit.getText().toString();
                if(sDelimitterReplacer.length() == 0)
                    sDelimitterReplacer = "###";
                filter.description = sDelimitterReplacer;
                
                // The listener gets the filter before the CSV values are saved. Without a listener
                // the values are still saved and the dialog still closes.
                if(listener != null)
                    listener.onFilter(filter);
                
                AppPreferences.setCsvDelimiter(sDelimitter, getActivity());
                AppPreferences.setCsvDelimiterReplace(sDelimitterReplacer, getActivity());
                
                dismiss();
            }
        });

        ((Button) layout.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                dismiss();
            }
        });

        // carList and driverList are assigned after the OK handler is attached. The handler reads
        // them only on a click, after onCreateView has returned.
        carList = (ListView) layout.findViewById(R.id.m_lvCars);
        List<Car2> cars = getDataAccess().getSettings()
                .listAll();
        // Receives filter.excludedDays, the same set the OK handler later updates.
        CarCheckAdapter a2 = new CarCheckAdapter(getActivity(),
                                                 R.layout.car_list_checkitem,
                                                 cars, null,
                                                 filter.excludedDays);
        carList.setAdapter(a2);

        driverList = (ListView) layout.findViewById(R.id.m_lvDrivers);
        List<CarSummary> users = getDataAccess().getSettingsRepository().getAll();
        // Receives filter.holidays, which the OK handler likewise updates.
        UserCheckAdapter a4 = new UserCheckAdapter(getActivity(),
                                                 R.layout.user_list_check_item,
                                                 users, filter.holidays, null);
        // The driver list is bound to filter.holidays through its adapter in the same way.
        driverList.setAdapter(a4);

        setupWindow();
        return layout;
    }

    /**
     * Called only from OK with the edited filter; Close dismisses without calling it.
     */
    public interface DiagramFilterListener
    {
        void onFilter(DateFilter filter);
    }

    /**
     * Not part of the arguments. When it is null the OK handler skips the callback.
     */
    public DiagramFilterListener listener;

}
