/*
 * Pages through calendar periods around the current one in a fragment pager. The adapter reports
 * 1000 pages, with page 500 standing for the current period. Subclasses supply the page fragment
 * through createFragment, and dateForPage turns a position into the start of its period. setPeriod
 * recomputes the start from the clock. Because getItemPosition asks for recreation, a data-set
 * change rebuilds every page.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.joda.time.LocalDateTime;

public abstract class PeriodPagerAdapter extends FragmentStatePagerAdapter
{
    private Period2 period = Period2.Month;
    private LocalDateTime periodStart = LocalDateTime.now().withTime(0,0,0,0);
    private Context context;
    private FragmentManager fragmentManager;

    public PeriodPagerAdapter(FragmentManager fragmentManager, Period2 period, Context context)
    {
        super(fragmentManager);

        this.context = context;
        this.fragmentManager = fragmentManager;

        setPeriod(period);
    }

    @Override
    public int getCount()
    {
        // This fixed range leaves 500 pages before the current page at 500 and 499 pages after it.
        return 1000;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE: pages are always recreated
        return -2;
    }

    /**
     * Each call builds a new fragment from createFragment and passes a bundle with its page under
     * "ARG_POSITION" to setArguments.
     */
    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment = createFragment();

        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", position);

        fragment.setArguments(args);

        return fragment;
    }

    public Period2 getPeriod()
    {
        return period;
    }

    public LocalDateTime getPeriodStart()
    {
        return periodStart;
    }

    public LocalDateTime dateForPage( int position )
    {
        // The offset is counted from page 500. For example, position 498 with code 2 gives the
        // first day of the month two months before the month of periodStart. Codes other than 1, 2
        // and 3 return periodStart unchanged for every position.
        Integer count = position - 500;
        LocalDateTime current = getPeriodStart();

        switch (period.getCode())
        {
            case 3:
                current = current.withDayOfYear(1).plusYears(count);
                break;
            case 2:
                current = current.withDayOfMonth( 1 ).plusMonths( count );
                break;
            case 1:
                current = current.withDayOfWeek( 1 ).plusWeeks( count );
                break;
        }

        return current;
    }

    public void setPeriod( Period2 period )
    {
        this.period = period;

        // Midnight today is kept for unknown codes. Codes 3, 2 and 1 move to the first day of the
        // year, the month or the ISO week (Monday), and reset the time to midnight.
        periodStart = LocalDateTime.now().withTime(0,0,0,0);
        switch (period.getCode())
        {
            case 3:
                periodStart = LocalDateTime.now().withDayOfYear(1);
                periodStart = periodStart.withTime( 0,0,0,0 );
                break;

            case 2:
                periodStart = LocalDateTime.now().withDayOfMonth( 1 );
                periodStart = periodStart.withTime( 0,0,0,0 );
                break;

            case 1:
                periodStart = LocalDateTime.now().withDayOfWeek( 1 );
                periodStart = periodStart.withTime( 0,0,0,0 );
                break;
        }
    }

    protected abstract Fragment createFragment();
}
