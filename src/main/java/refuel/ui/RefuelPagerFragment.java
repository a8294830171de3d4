/*
 * Drives a ViewPager of expense pages, one per period, and keeps the main toolbar in step with the
 * visible page. RecordsTabsAdapter is created from the stored filter's range and maps page indices
 * to dates; updateTitle finds the attached RefuelListFragment for the current index, writes its
 * summaryText through setMainTitle and a week, month or year label through setMainSubtitle. Titles
 * are refreshed on each scroll-state change, once after the first layout following onResume, and
 * whenever refreshPages or changePeriod reloads the filter from preferences.
 */
package refuel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.PeriodPagerAdapter;
import app.adapter.Period2;
import app.dialog.InfoDialogFragment;
import app.export.dialogs.BaseFragment;
import app.list.RecordsTabsAdapter;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.route.LogbookFilter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.freelogbook.R;
import com.dravavik.fueltracker.RefuelDetailActivity;
import com.dravavik.logbook.MainActivity;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Hosts a pager of RefuelListFragment pages. As the logbook pager does, it shows the period as the
 * main activity's title and the current page's summary as its subtitle.
 */
public class RefuelPagerFragment extends BaseFragment {

    protected String documentsPath;
    private ViewPager viewPager;
    private DistanceFormatter unitSettings;
    private String calendarWeekLabel;
    private PeriodPagerAdapter periodNavigator;
    private InfoDialogFragment preferenceHelper;
    private boolean resumed = false;
    /**
     * Reloaded from AppPreferences in onCreate, refreshPages and changePeriod; its range selects
     * the period.
     */
    LogbookFilter filter;
    private View rootView;

    /**
     * Starts the detail activity with no primary-key extra, unlike the list's edit paths; the
     * result is always false.
     */
    private boolean openRefuelDetail() {
        Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
        startActivity(intent);
        return false;
    }

    /**
     * Despite the name, writes to the toolbar's subtitle; updateTitle passes the page total here.
     */
    private void setMainTitle(String title) {
        ((MainActivity) getActivity()).setToolbarSubtitle(title);
    }

    /**
     * Writes to the toolbar's title, which updateTitle fills with the period label.
     */
    private void setMainSubtitle(String title) {
        ((MainActivity) getActivity()).setToolbarTitle(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentsPath = "FuelTracker" + "/" + "Documents";
        preferenceHelper = InfoDialogFragment.newInstance();
        unitSettings = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
        filter = AppPreferences.getRefuelListFilter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflate2, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = inflate2.cloneInContext(getActivity());
        rootView = inflater.inflate(R.layout.activity_refuel, null);

        calendarWeekLabel = getResources().getString(R.string.calendarweek);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // ViewPager raises limits below 1 to 1, so neighbouring pages are still created.
        viewPager.setOffscreenPageLimit(0);
        // The stored spinner position is shifted by one before Period2.fromIndex, so an unset
        // range of -1 becomes index 0 and position 0 becomes 1.
        periodNavigator = new RecordsTabsAdapter(getChildFragmentManager(), Period2.fromIndex(filter.range +1), getContext());
        viewPager.setAdapter((RecordsTabsAdapter) periodNavigator);
        // Pages are addressed by index and the pager opens on index 500; each index's date comes
        // from dateForPage.
        viewPager.setCurrentItem(500);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            @Override
            public void onPageSelected(int i) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
                // updateTitle runs on every scroll state change, including the final idle one,
                // rather than in onPageSelected.
                updateTitle();
            }
        });

        FloatingActionButton addBtn = (FloatingActionButton)rootView.findViewById(R.id.myFab);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRefuelDetail();
            }
        });

        return  rootView;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        // The listener waits for the next layout pass, when child pages are attached and
        // getCurrentPage can find one, then removes itself so the title is set once per resume.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateTitle();
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public RefuelListFragment getCurrentPage() {

        // Compared with each page's position after unboxing; a page not yet attached gives null,
        // and updateTitle then changes nothing.
        Integer position = viewPager.getCurrentItem();

        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        if(allFragments != null) {
            for (Fragment each : allFragments) {
                if(each instanceof RefuelListFragment) {
                    RefuelListFragment listFragment = (RefuelListFragment)each;
                    if(listFragment.getPosition() == position) {
                        return listFragment;
                    }
                }
            }
        }
        return null;
    }

    public LocalDateTime getPageDate(int position) {
        return periodNavigator.dateForPage(position);
    }


    public void refreshPages() {
        filter = AppPreferences.getRefuelListFilter(getActivity());
        // Only pages the child fragment manager currently holds are refreshed; others reload in
        // their own onResume.
        for(Fragment f : getChildFragmentManager().getFragments()) {
            if(f instanceof RefuelListFragment) {
                RefuelListFragment fragment = (RefuelListFragment)f;
                fragment.refresh();
            }
        }
        updateTitle();
    }

    public void changePeriod() {
        filter = AppPreferences.getRefuelListFilter(getActivity());
        // Applies the new range to the adapter before the pages reload and the title is
        // recomputed.
        periodNavigator.setPeriod(Period2.fromIndex(filter.range +1));
        refreshPages();
        updateTitle();
    }

    public void updateTitle() {
        RefuelListFragment currentPage = getCurrentPage();
        // Computed even when no page is found, but used only inside the page check.
        LocalDateTime date = periodNavigator.dateForPage(viewPager.getCurrentItem());

        if(currentPage != null) {
            String title = currentPage.summaryText;
            if(title!= null) {
                setMainTitle(title);
            }
            // Week
            if(periodNavigator.getPeriod().equals(Period2.Week)) {
                // The calendarweek string is followed directly by the week-of-weekyear number,
                // e.g. week 7 appends "7".
                int cw = date.toLocalDate().getWeekOfWeekyear();
                String subtitle = getResources().getString(R.string.calendarweek) + cw;
                setMainSubtitle(subtitle);
            }
            // Month
            if(periodNavigator.getPeriod().equals(Period2.Month)) {
                // Month name from Joda, in the default locale.
                String subtitle = date.monthOfYear().getAsText();
                setMainSubtitle(subtitle);
            }
            // Year
            if(periodNavigator.getPeriod().equals(Period2.Year)) {
                String subtitle = Integer.valueOf(date.getYear()).toString();
                setMainSubtitle(subtitle);
            }
        }
    }
}
