/*
 * Supplies the pages of a view pager, one recycle-bin list fragment per position. The page count
 * comes from the length of TAB_TITLES, while getItem maps positions 0 to 6 to newly created
 * fragments, so the array and the if-chain must stay the same length.
 */
package app.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dravavik.freelogbook.R;

import app.ui.recyclebin.JobRecycleFragment;
import app.ui.recyclebin.ItemRecycleFragment;
import app.ui.recyclebin.EntryRecycleFragment;
import app.ui.recyclebin.RecordRecycleFragment;
import app.ui.recyclebin.TaskRecycleFragment;
import app.ui.recyclebin.TimeRecordRecycleFragment;
import app.ui.recyclebin.PageRecycleFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    /**
     * Only the length of this array is read here; getPageTitle returns an empty string, so these
     * strings never reach the pager as titles.
     */
    private static final int[] TAB_TITLES = new int[]{
            R.string.Trips,
            R.string.Cars,
            R.string.Drivers,
            R.string.Refuels,
            R.string.Expenses,
            R.string.Journeys,
            R.string.Categories,
    };

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length; // show total pages.
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public Fragment getItem(int position) {
       // Position 0 gives the time-record bin and 6 the job bin; any position outside 0 to 6 falls
       // through to null.
       if (position == 0) {
           return TimeRecordRecycleFragment.newInstance();
       }
       if (position == 1) {
           return PageRecycleFragment.newInstance();
       }
       if (position == 2) {
           return ItemRecycleFragment.newInstance();
       }
       if (position == 3) {
           return RecordRecycleFragment.newInstance();
       }
       if (position == 4) {
           return EntryRecycleFragment.newInstance();
       }
        if (position == 5) {
            return TaskRecycleFragment.newInstance();
        }
        if (position == 6) {
            return JobRecycleFragment.newInstance();
        }

        return null;
    }
}
