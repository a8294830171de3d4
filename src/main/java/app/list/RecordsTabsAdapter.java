/*
 * Makes PeriodPagerAdapter create a RefuelListFragment whenever it calls createFragment, and
 * passes the fragment manager, period and context straight to the superclass.
 */
package app.list;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.Period2;
import app.adapter.PeriodPagerAdapter;

import refuel.ui.RefuelListFragment;

public class RecordsTabsAdapter extends PeriodPagerAdapter {

    public RecordsTabsAdapter(FragmentManager fm, Period2 period,  Context cxt) {
        super(fm, period,cxt);
    }

    @Override
    protected Fragment createFragment() {
        return new RefuelListFragment();
    }

}
