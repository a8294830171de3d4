/*
 * Pages through logbook periods with a ViewPager, choosing week, month or year from the saved
 * filter's range and starting at page 500. The toolbar shows the current page's trip count and
 * duration, plus the week number, month name or year. It is recomputed when a page is selected,
 * once after layout on each resume, and after refresh. refresh() re-reads the filter and reloads
 * every LogbookListFragment held by the fragment manager; reloadSettings() also switches the
 * adapter's period first. The current page's list is found by matching its position against the
 * pager's current item, and a floating button opens the trip details screen.
 */
package app.logbook.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.TripDetailsActivity;

import app.route.DateFormats;
import app.route.LogbookFilter;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import app.adapter.Period2;
import app.list.LogbookPagerAdapter;
import app.dialog.InfoDialogFragment;
import app.export.dialogs.BaseFragment;
import app.refresh.Refreshable;

import java.util.List;

import org.joda.time.LocalDateTime;


public class LogbookPagerFragment extends BaseFragment implements Refreshable {

    private boolean visible = false;

    private LogbookPagerAdapter pagerAdapter;
    private InfoDialogFragment tripService;
    private ViewPager pager;


    View rootView = null;
    LogbookFilter settings;
    /**
     * Built in onCreate with the active unit; it formats the trip count for the title.
     */
    private DistanceFormatter dateFormatter;

    private String weekLabel;

    /**
     * Starts the details screen without a TRIP_ID extra; the caller ignores the returned false.
     */
    private boolean openTripDetails() {
        Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
        getActivity().startActivity(intent);

        return false;
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }


    private void updateTitle() {

        // Null when no list fragment with the current position exists yet, in which case the title
        // is left unchanged.
        LogbookListFragment frm = getCurrentFragment();
        LocalDateTime currentDate = pagerAdapter.dateForPage(pager.getCurrentItem());

        if (frm != null && frm.dayTrips != null) {

            // The title is the count formatted by the distance formatter, a space, then the period
            // printed as hours and minutes.
            String mainTitle = dateFormatter.formatIntDistanceCompact(frm.dayTrips.count, getActivity())
                    + " " + DateFormats.getDurationFormatterHm().print(frm.dayTrips.period);

            setMainTitle(mainTitle);

            // Only the matching period sets a subtitle; for any other period the previous subtitle
            // stays. The week label and the week-of-weekyear number are joined with no space.
            if (pagerAdapter.getPeriod().equals(Period2.Week)) {
                setMainSubtitle(getResources().getString(R.string.calendarweek) + currentDate.toLocalDate().getWeekOfWeekyear());
            }
            if (pagerAdapter.getPeriod().equals(Period2.Month)) {
                setMainSubtitle(currentDate.monthOfYear().getAsText());
            }
            if (pagerAdapter.getPeriod().equals(Period2.Year)) {
                setMainSubtitle(Integer.valueOf(currentDate.getYear()).toString());
            }
        }
    }

    /**
     * The main title text goes into the toolbar's subtitle slot, and setMainSubtitle below writes
     * the toolbar title.
     */
    private void setMainTitle(String mainTitle) {
        ((MainActivity) getActivity()).setToolbarSubtitle(mainTitle);
    }

    private void setMainSubtitle(String subtitle) {
        ((MainActivity) getActivity()).setToolbarTitle(subtitle);
    }


    public LogbookPagerFragment() {
    }

    @Override
    public void refresh() {

        settings = AppSettings.getLogbookListFilter( getActivity());
        // The manager can hold other fragments too, so only the list pages are refreshed.
        List<Fragment> frmList = getFragmentManager().getFragments();

        for (Fragment f : frmList) {
            if (f instanceof LogbookListFragment) {
                ((LogbookListFragment) f).refresh();
            }
        }
        updateTitle();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormatter = new DistanceFormatter(AppSettings.getActiveUnit( getActivity()));
        settings = AppSettings.getLogbookListFilter( getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater lInflater = inflater.cloneInContext(getActivity());
        rootView = lInflater.inflate(R.layout.activity_logbook_list, null);

        tripService = InfoDialogFragment.newInstance();

        this.pager = ((ViewPager) findView(R.id.pager));

        // ViewPager raises limits below 1 to 1, so neighbouring pages stay created.
        this.pager.setOffscreenPageLimit(0);

        FloatingActionButton myFab = (FloatingActionButton) findView(R.id.myFab);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTripDetails();
            }
        });


        weekLabel = getResources().getString(R.string.calendarweek);
        this.pager.setOffscreenPageLimit(0);
        // The stored range is a spinner position shifted by one before the lookup, e.g. a range of
        // 0 becomes fromIndex(1).
        pagerAdapter = new LogbookPagerAdapter(getFragmentManager(),
            Period2.fromIndex(settings.range + 1)
            , getActivity());
        pager.setAdapter(pagerAdapter);
        // Starting at page 500 leaves pages on both sides to swipe to; dateForPage turns a page
        // index into the date shown in the subtitle.
        pager.setCurrentItem(500);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                updateTitle();
            }
        });

        return rootView;
    }


    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        // Waits for a layout pass so the current page's fragment exists before the title is read;
        // the listener removes itself, so it runs once per resume.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateTitle();
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    public LocalDateTime getCurrentDate() {
        return this.pagerAdapter.dateForPage(this.pager.getCurrentItem());
    }

    public LogbookListFragment getCurrentFragment() {
        // Boxed, but the comparison below unboxes it, so positions are compared as numbers.
        Integer pos = pager.getCurrentItem();
        List<Fragment> frmList = getFragmentManager().getFragments();
        if (frmList != null) {
            for (Fragment f : frmList) {
                if (f instanceof LogbookListFragment) {
                    LogbookListFragment currentFragment = (LogbookListFragment) f;
                    if (currentFragment.getPosition() == pos) {
                        return currentFragment;
                    }
                }
            }
        }
        return null;
    }

    public LocalDateTime getDateAt(int position) {
        return this.pagerAdapter.dateForPage(position);
    }

    /**
     * The pager adapter takes the new period first, so the refresh and title that follow use the
     * new range.
     */
    public void reloadSettings() {
        settings = AppSettings.getLogbookListFilter( getActivity());
        pagerAdapter.setPeriod(Period2.fromIndex(settings.range + 1));
        refresh();
        updateTitle();
    }

}
