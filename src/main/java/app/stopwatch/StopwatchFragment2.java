/*
 * Shows one StopwatchFragment page per car in a swipeable tab pager and keeps the toolbar and
 * those pages in step with the current time record. onCreate builds the distance formatter and
 * onCreateView builds the pager, so both exist before onResume calls refreshTabs. refreshTabs
 * locks or unlocks paging and tab clicks and selects the tab of the relevant car. A single
 * TickRunnable, posted on handler about once a second between onResume and onPause, writes the
 * elapsed time and speed into the toolbar subtitle and pushes the elapsed duration into the
 * matching stopwatch page.
 */
package app.stopwatch;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.dravavik.commons.controls.CustomViewPager;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DateFormats;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.route.DurationUtils;
import app.export.dialogs.BaseFragment;
import app.list.SectionsPagerAdapter;
import car.Car2;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class StopwatchFragment2 extends BaseFragment {

    private CustomViewPager viewPager;
    private TabLayout tabLayout;

    private DistanceFormatter settings;

    View rootView;

    private void setupViews(View view) {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = view.findViewById(R.id.viewpager);
        // A limit of 300 pages on each side keeps pages for every car attached, so the tick loop
        // can find even off-screen stopwatches among the fragment manager's fragments.
        viewPager.setOffscreenPageLimit(300);

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Pages are added in list order, and each carries its car's primary key so that
        // findPositionById can map a car back to a tab position later.
        List<Car2> carList = getRepositories().getSettings().listAll();

        // The adapter is given getFragmentManager(), the same manager the tick loop searches for
        // StopwatchFragment instances.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getFragmentManager());
        for (Car2 car : carList) {
            StopwatchFragment stopwatch = StopwatchFragment.newInstance(car.getPrimeKey());
            stopwatch.title = car.getName();
            adapter.addItem(stopwatch);
        }
        viewPager.setAdapter(adapter);
    }

    private void showTitle(String title) {
        ((MainActivity) getActivity()).setToolbarTitle(title);
    }

    private void showSubtitle(String subtitle) {
        ((MainActivity) getActivity()).setToolbarSubtitle(subtitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The formatter is built only here, so a change to the active unit takes effect when the
        // fragment is created again.
        settings = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
    }

    /**
     * One shared TickRunnable instance lets removeCallbacks in onPause cancel exactly the pending
     * tick, and it keeps blinkOn between ticks.
     */
    Handler handler = new Handler();
    Runnable tickRunnable = new TickRunnable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local view is also stored in the rootView field before it is returned.
        View rootView = inflater.cloneInContext(getActivity()).inflate(R.layout.stopwatches_fragment, null);
        setupViews(rootView);
        this.rootView = rootView;
        return rootView;
    }

    /**
     * Cleared in onPause so that a tick which still runs returns early without posting itself
     * again, which ends the loop.
     */
    boolean running = false;

    @Override
    public void onPause() {
        running = false;
        handler.removeCallbacks(tickRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // running must be true before the first tick is posted, or that tick returns at once and
        // the loop never starts.
        running = true;
        refreshTabs();
        // A delay of 0 runs the first tick right after onResume returns, so the subtitle is filled
        // before the first whole second.
        handler.postDelayed(tickRunnable, 0);
    }

    public void refreshTabs() {
        final ITimeRecord timeRecord = getRepositories().getImageRepository().getCurrentRecord();
        int selectedItemId;

        // While a record is running, swiping is turned off so the pager stays on that car's
        // stopwatch.
        if(timeRecord == null)
            this.viewPager.setPagingEnabled(true);
        else this.viewPager.setPagingEnabled(false);

        // Child 0 of the TabLayout is cast to the LinearLayout strip that holds one view per tab,
        // and those tab views are made unclickable while a record runs.
        final ViewGroup tabs = (LinearLayout)this.tabLayout.getChildAt(0);
        for (int i = 0 ; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setClickable(timeRecord == null);
        }

        // Tabs are hidden in landscape (Configuration.ORIENTATION_LANDSCAPE is 2) and when there
        // is only one car page.
        if(this.getResources().getConfiguration().orientation == 2 || this.viewPager.getAdapter().getCount() == 1) {
            this.tabLayout.setVisibility(View.GONE);
        } else {
            this.tabLayout.setVisibility(View.VISIBLE);
        }

        // With no running record, the pager moves to the car of the latest record; if there is
        // none, or it has no car id, the method returns and leaves the current tab as it is.
        if(timeRecord == null) {
            final ITimeRecord previous = getRepositories().getTimeRecordDao().findLatest();
            if (previous != null && previous.getCarId() != null) {
                final Car2 car = getRepositories().getSettings().loadById(previous.getCarId());

                selectedItemId = ((SectionsPagerAdapter)this.viewPager.getAdapter()).findPositionById(car.getPrimeKey());
            } else{
                return;
            }
        }
        else {
            // With a running record, its car's tab is selected even though paging was just locked
            // above.
            final Car2 car = getRepositories().getSettings().loadById(timeRecord.getCarId());
            selectedItemId = ((SectionsPagerAdapter) this.viewPager.getAdapter()).findPositionById(car.getPrimeKey());
        }
        this.viewPager.setCurrentItem(selectedItemId);
    }


    class TickRunnable implements Runnable {

        private boolean blinkOn = true;

        @Override
        public void run() {
            // Returning before postDelayed ends the tick chain after onPause.
            if (!running)
                return;
            ITimeRecord timeRecord = getRepositories().getImageRepository().getCurrentRecord();
            if (timeRecord != null) {
                Duration duration = DurationUtils.durationBetween(timeRecord.getStart(), new LocalDateTime());
                // Toggles when the elapsed whole seconds are positive and a multiple of 5; for
                // example, 10,000 to 10,999 ms gives 10 % 5 == 0.
                if(duration.getMillis() > 0 &&  duration.getMillis()/1000 % 5 == 0) {
                    blinkOn = !blinkOn;
                }
                String durationText = DateFormats.getDurationFormatter().print(duration.toPeriod());
                String unitText = MainActivity.getCurrentSpeedText(settings, getContext());

                StringBuilder subtitle = new StringBuilder();
                subtitle.append(durationText);
                // The subtitle is the duration text followed by " - " and the speed text, or the
                // duration text alone when the speed text is empty.
                if(unitText.length() > 0)
                    subtitle.append(" - ");
                subtitle.append(unitText);

                showSubtitle(subtitle.toString());

                // Only the page whose carId equals the record's car id gets the elapsed duration,
                // whether or not it is resumed.
                for(Fragment fragment : getFragmentManager().getFragments()) {
                    if(fragment instanceof StopwatchFragment) {
                        StopwatchFragment stopwatchFragment = (StopwatchFragment)fragment;
                        if (stopwatchFragment.carId.equals(timeRecord.getCarId()))
                            stopwatchFragment.updateElapsed(duration);
                    }
                }
            } else {
                // With no running record, the title falls back to the app name, the subtitle is
                // cleared and every resumed stopwatch page is reset to zero.
                showTitle(getString(R.string.app_name));
                showSubtitle(null);

                List<Fragment> fragments = getFragmentManager().getFragments();
                for(Fragment fragment : fragments) {
                    if(fragment instanceof StopwatchFragment) {
                        StopwatchFragment stopwatchFragment = (StopwatchFragment)fragment;
                        if(stopwatchFragment.isResumed) stopwatchFragment.updateElapsed(new Duration(0));
                    }
                }
            }
            // next tick at the start of the next full second
            DateTime dateTime = new DateTime();
            // Aligns ticks to whole seconds: at 250 ms past a second the delay is 750, so the next
            // tick falls on the next whole second; at exactly 0 ms it waits the full 1000.
            int delay = 1000 - dateTime.getMillisOfSecond();
            handler.postDelayed(this, delay);
        }
    }
}
