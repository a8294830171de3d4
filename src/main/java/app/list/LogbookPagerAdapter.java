package app.list;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.Period2;
import app.adapter.PeriodPagerAdapter;
import app.logbook.ui2.LogbookListFragment;

/**
 * Pager adapter to hold logbook list pages in a pager.
 */
public class LogbookPagerAdapter extends PeriodPagerAdapter {

    /**
     * Constructor a adapter class.
     *
     * @param fm      Passed on to the base adapter.
     * @param period2 The period object for constructing the fragments up.
     * @param context The context.
     */
    public LogbookPagerAdapter(FragmentManager fm, Period2 period2, Context context) {
        // Everything is passed to PeriodPagerAdapter unchanged.
        super(fm, period2, context);
    }

    /**
     * Returns a new LogbookListFragment on every call; no instance is reused.
     */
    @Override
    protected Fragment createFragment() {
        return new LogbookListFragment();
    }


}
