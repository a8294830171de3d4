/*
 * Hosts a swipeable calendar of trips whose pages show one, three, five or seven days or a month,
 * and keeps the toolbar title and subtitle in step with the visible page. The activity serves as
 * repository, editor and listener for its CalendarFragments and forwards those calls to a
 * TimeListPresenter, which must exist before onCreate builds the pager adapter. View lengths are
 * read from and written to AppPreferences, and nextViewType steps through them. Menu actions
 * switch between week and month modes, jump to today, move to the next view length while keeping
 * the current date, or open related screens.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravavik.freelogbook.R;

import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import app.trip.TimeListPresenter;

import app.dialog.CalendarFragment;
import app.dialog.CalendarPagerAdapter;

import app.logbook.ui.ClipboardDialog;

import schedule.ScheduleEditor;
import schedule.ScheduleListener;
import schedule.ScheduleRepository;

import app.trip.BaseTripActivity;

import java.util.List;

import org.joda.time.LocalDateTime;

public class CalendarActivity extends BaseTripActivity implements ScheduleRepository, ScheduleEditor, ScheduleListener {
    private DistanceFormatter settings;
    // The pager widget, which handles animation and allows swiping horizontally between pages.
    private ViewPager weekPager;
    // The pager adapter, which provides the pages to the view pager widget.
    private CalendarPagerAdapter pagerAdapter;
    private TimeListPresenter eventHelper;
    /**
     * Set by onStart when it jumps to the single-day view; it makes the next nextViewType call
     * return the stored length instead of advancing the cycle.
     */
    private boolean pendingSingleDay = false;

    /**
     * Cycles 1 → 3 → 5 → 7 → 1 days and saves each new length so a later launch opens with it. For
     * input 9 the stored length is returned unchanged, and any other input yields 7 without
     * saving. Example: current 5 saves and returns 7.
     */
    private int nextViewType(int currentView) {
        if (pendingSingleDay) {
            // Cleared first so that only the one call after a single-day jump restores the stored
            // length.
            pendingSingleDay = false;
            int lastView = AppPreferences.getCalendarDayConfigChanged(this);
            return lastView;
        }
        if (currentView == 9) {
            return AppPreferences.getCalendarDayConfigChanged(this);
        }
        if (currentView == 1) {
            AppPreferences.setCalendarDayConfigChanged(this, 3);
            return 3;
        }
        if (currentView == 3) {
            AppPreferences.setCalendarDayConfigChanged(this, 5);
            return 5;
        }
        if (currentView == 5) {
            AppPreferences.setCalendarDayConfigChanged(this, 7);
            return 7;
        }
        if (currentView == 7) {
            AppPreferences.setCalendarDayConfigChanged(this, 1);
            return 1;
        }
        return 7;
    }

    private void scrollToDate(boolean keepCurrentDays) {
        // Joda numbers days Monday 1 to Sunday 7, so 6 and 7 mean the weekend. When
        // keepCurrentDays is set and the five-day view is active on a weekend, the view switches
        // to seven days so that today has a page.
        LocalDateTime calendarDate = LocalDateTime.now();
        // Switch weekend view
        if (keepCurrentDays && pagerAdapter.getMode().getDays2() == 5 && (calendarDate.getDayOfWeek() == 6 || calendarDate.getDayOfWeek() == 7)) {
            // Reset to default view
            pagerAdapter.setMode(CalendarPagerAdapter.ViewMode.SevenDay);
        }
        // The page index is computed after any mode change, so it matches the current day count.
        int position = pagerAdapter.getPositionFor(calendarDate, pagerAdapter.getMode().getDays2());
        weekPager.setCurrentItem(position);
    }

    /**
     * Finds the attached CalendarFragment whose position equals the current page; if none is
     * attached yet, the title and subtitle stay as they were.
     */
    private void updateTitle() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        CalendarFragment calendarFragment = null;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CalendarFragment) {
                    CalendarFragment df = (CalendarFragment) fragment;
                    if (df.position == weekPager.getCurrentItem()) {
                        calendarFragment = df;
                        break;
                    }
                }
            }
        }
        if (calendarFragment != null) {
            // Set subtitle
            String distanceFormatted = settings.formatIntDistanceCompact(calendarFragment.index, this);
            // The subtitle is the fragment's index formatted as a compact distance, followed by
            // its period in hours and minutes.
            toolbar.setSubtitle(distanceFormatted + " " + DateFormats.getDurationFormatterHm().print(calendarFragment.period));
            // Set title based on view mode
            if (pagerAdapter.getMode().equals(CalendarPagerAdapter.ViewMode.SingleDay)) {
                toolbar.setTitle(DateFormats.getLongDateFormatter().print(calendarFragment.startDate.toLocalDate()));
            }
            if (pagerAdapter.getMode().equals(CalendarPagerAdapter.ViewMode.ThreeDay)) {
                // Three-day titles span the start date and two days later; for example, a page
                // starting on the 4th covers the 4th to the 6th.
                toolbar.setTitle(DateFormats.formatDateRange(calendarFragment.startDate.toLocalDate(), calendarFragment.startDate.toLocalDate().plusDays(2)));
            }
            if (pagerAdapter.getMode().equals(CalendarPagerAdapter.ViewMode.FiveDay) || pagerAdapter.getMode().equals(CalendarPagerAdapter.ViewMode.SevenDay)) {
                // Five- and seven-day views show the resource string followed by the ISO week
                // number of the start date.
                toolbar.setTitle(getResources().getString(R.string.calendarweek) + calendarFragment.startDate.toLocalDate().getWeekOfWeekyear());
            }
            if (pagerAdapter.getMode().equals(CalendarPagerAdapter.ViewMode.Month)) {
                // The month name is produced by Joda in the default locale.
                toolbar.setTitle(calendarFragment.startDate.monthOfYear().getAsText());
            }
        }
    }

    @Override
    public List findByDate(LocalDateTime periodStart, int length) {
        // Repository, editor and listener calls all pass straight to the presenter.
        return eventHelper.findByDate(periodStart, length);
    }

    @Override
    public void onEdit(Long journeyId) {
        eventHelper.onEdit(journeyId);
    }

    @Override
    public void onDelete(Long journeyId) {
        eventHelper.onDelete(journeyId);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onSave() {
        eventHelper.onSave();
    }

    @Override
    public void onEditStart(LocalDateTime localDate) {
        eventHelper.onEditStart(localDate);
    }

    @Override
    public void onEditEnd(LocalDateTime localDate) {
        eventHelper.onEditEnd(localDate);
    }

    @Override
    public void refreshChildFragments() {
        refreshFragments();
    }


    @Override
    public void onStart(LocalDateTime localDate) {
        // The flag makes the next view switch return to the stored length; onStart itself does not
        // write the preference.
        pendingSingleDay = true;
        CalendarPagerAdapter.ViewMode newMode = CalendarPagerAdapter.ViewMode.SingleDay;
        // The position is computed for the single-day length before the adapter switches mode, and
        // then the pager jumps there.
        int pageIndexFor = pagerAdapter.getPositionFor(localDate, newMode.getDays2());

        pagerAdapter.setMode(newMode);

        weekPager.setCurrentItem(pageIndexFor);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_calendar;
    }

    /**
     * Reloads every attached CalendarFragment, not only the visible one, and then refreshes the
     * title.
     */
    public void refreshFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CalendarFragment) {
                    // Reload data
                    CalendarFragment df = (CalendarFragment) fragment;
                    df.reloadData();
                }
            }
        }
        updateTitle();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The formatter and presenter are created before the adapter, which receives this
        // activity, and its repository calls go through the presenter.
        settings = new DistanceFormatter(AppPreferences.getActiveUnit(this));
        eventHelper = new TimeListPresenter(this);

        boolean sundayWeekStart = AppPreferences.isSundayWeekStart(this);

        // The saved view length picks the starting mode through ViewMode.fromDays.
        int viewLength = AppPreferences.getCalendarDayConfigChanged(this);
        pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager(),
                CalendarPagerAdapter.ViewMode.fromDays(viewLength),
                sundayWeekStart,
                this);

        weekPager = (ViewPager) findViewById(R.id.weekPager);
        weekPager.setOffscreenPageLimit(0);
        weekPager.setAdapter(pagerAdapter);

        // Opens on today's page and moves a five-day view to seven days on weekends.
        scrollToDate(true);

        weekPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes the toolbar for the newly visible fragment.
                updateTitle();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_templates) {
            // While isDrawerEnabled() reports true, each menu action consumes the tap without
            // acting.
            if (isDrawerEnabled()) {
                return true;
            }
            ClipboardDialog dialog = ClipboardDialog.newInstance();
            dialog.show(getSupportFragmentManager(), "TableDialogFragment");
        }


        if (id == R.id.action_recyclebin) {
            if (isDrawerEnabled()) {
                return true;
            }
            startActivity(new Intent(this, RecycleBinActivity.class));
        }

        if (id == R.id.action_charts) {
            if (isDrawerEnabled()) {
                return true;
            }
            startActivity(new Intent(this, StatsActivity.class));
        }

        if (id == R.id.action_switch) {
            if (isDrawerEnabled()) {
                return true;
            }
            int viewLength;
            // Month mode goes back to a week view that nextViewType picks from the adapter's days
            // per page; any other mode switches to month.
            if (pagerAdapter.getMode().getDays2() == CalendarPagerAdapter.ViewMode.Month.getDays2()) {
                // Get last configured week view
                viewLength = nextViewType(pagerAdapter.getDaysPerPage());
                pagerAdapter.setMode(CalendarPagerAdapter.ViewMode.fromDays(viewLength));
            } else {
                // Switch to month mode
                pagerAdapter.setMode(CalendarPagerAdapter.ViewMode.Month);
            }
            // Jumps to today without the weekend switch, then updates the title.
            scrollToDate(false);
            updateTitle();
            return true;
        }

        if (id == R.id.action_today) {
            if (isDrawerEnabled()) {
                return true;
            }
            // Scroll to today, switching from the five-day to the seven-day view on weekends
            scrollToDate(true);
            return true;
        }
        if (id == R.id.action_cars) {
            if (isDrawerEnabled()) {
                return true;
            }
            app.selection.SecondaryListFragment.newInstance().show(getSupportFragmentManager(), "tag");
        }

        if (id == R.id.action_nextview) {
            if (isDrawerEnabled()) {
                return true;
            }
            if (pagerAdapter.getMode().getDays2() == CalendarPagerAdapter.ViewMode.Month.getDays2()) {
                Toast.makeText(this, R.string.cant_switch_when_month_is_active, Toast.LENGTH_LONG).show();
            } else {
                // The date is read under the old mode and re-mapped to the new length before
                // setMode runs, so the same date stays visible.
                LocalDateTime calendarDate = pagerAdapter.getDateAt(weekPager.getCurrentItem());
                // Switch to next view
                int newViewLength = nextViewType(pagerAdapter.getDaysPerPage());
                int pageIndexFor = pagerAdapter.getPositionFor(calendarDate, newViewLength);
                pagerAdapter.setMode(CalendarPagerAdapter.ViewMode.fromDays(newViewLength));

                weekPager.setCurrentItem(pageIndexFor);
            }
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Update the title once the pager has been laid out
     */
    @Override
    protected void onResume() {
        super.onResume();
        weekPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs once per resume, after layout has
                // attached the page fragments that updateTitle searches.
                weekPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateTitle();
            }
        });
    }


}
