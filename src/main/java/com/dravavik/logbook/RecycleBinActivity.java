/*
 * Shows deleted items in a tabbed pager, with one tab per data type from MainPagerAdapter. Tab
 * icons are resolved from theme attributes. refreshChildFragments asks every attached
 * RecycleBinFragment to reload.
 */
package com.dravavik.logbook;

import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravavik.freelogbook.R;

import app.trip.BaseTripActivity;

import app.ui.recyclebin.RecycleBinFragment;

import app.main.MainPagerAdapter;

public class RecycleBinActivity extends BaseTripActivity {


    /**
     * Only fragments that are currently attached to the support FragmentManager are refreshed.
     * Pages the pager has not created yet load fresh when they are created.
     */
    @Override
    public void refreshChildFragments() {
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if(fragment instanceof RecycleBinFragment) {

                ((RecycleBinFragment)fragment).refresh();

            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recycle_bin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class's onCreate must have set the layout from getLayoutResId first, or the
        // findViewById calls below return null.
        MainPagerAdapter adapter = new MainPagerAdapter(this, getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so the adapter must supply at least
        // seven pages for getTabAt(0) to getTabAt(6) to be non-null.
        tabs.setupWithViewPager(pager);

        // Tab order follows the adapter's page order; each attribute below names the icon for that
        // position.
        tabs.getTabAt(0).setIcon(recycleBinTabIconResId(R.attr.icon_book));
        tabs.getTabAt(1).setIcon(recycleBinTabIconResId(R.attr.title_car));
        tabs.getTabAt(2).setIcon(recycleBinTabIconResId(R.attr.title_drivers));
        tabs.getTabAt(3).setIcon(recycleBinTabIconResId(R.attr.bt_refuel));
        tabs.getTabAt(4).setIcon(recycleBinTabIconResId(R.attr.bt_expenses));
        tabs.getTabAt(5).setIcon(recycleBinTabIconResId(R.attr.title_journey));
        tabs.getTabAt(6).setIcon(recycleBinTabIconResId(R.attr.title_categorylist));

    }

    /**
     * Resolves a theme attribute to a drawable resource id, always from R.style.AppTheme whatever
     * theme is applied at runtime.
     */
    private int recycleBinTabIconResId(int attr) {
        TypedArray a = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {attr});
        // Gives 0 when the attribute is not defined in that style, and setIcon(0) then shows no
        // icon.
        int resId = a.getResourceId(0, 0);
        // The TypedArray is pooled by the framework, so it must be recycled after the id has been
        // read.
        a.recycle();
        return resId;
    }
}
