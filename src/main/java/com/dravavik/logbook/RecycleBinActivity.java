package com.dravavik.logbook;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dravavik.freelogbook.R;

import app.trip.BaseTripActivity;

import app.ui.recyclebin.RecycleBinFragment;

import app.main.MainPagerAdapter;

public class RecycleBinActivity extends BaseTripActivity {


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
        MainPagerAdapter adapter = new MainPagerAdapter(this, getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        tabs.getTabAt(0).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.icon_book}).getResourceId(0, 0));
        tabs.getTabAt(1).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.title_car}).getResourceId(0, 0));
        tabs.getTabAt(2).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.title_drivers}).getResourceId(0, 0));
        tabs.getTabAt(3).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.bt_refuel}).getResourceId(0, 0));
        tabs.getTabAt(4).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.bt_expenses}).getResourceId(0, 0));
        tabs.getTabAt(5).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.title_journey}).getResourceId(0, 0));
        tabs.getTabAt(6).setIcon(getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {R.attr.title_categorylist}).getResourceId(0, 0));

    }
}
