package com.dravavik.logbook.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dravavik.logbook.fragments.JourneyFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the logbook screen, one JourneyFragment per car in the order they are added; each tab
 * shows the page's title.
 */
public class CarPagerAdapter extends FragmentPagerAdapter {

    private final List<JourneyFragment> fragments = new ArrayList<JourneyFragment>();

    public CarPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(JourneyFragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    /**
     * The position of the page of the car with this key, or 0 when no page shows that car.
     */
    public int getPositionForCarId(Long carId) {
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).getCarId() != null && fragments.get(i).getCarId().equals(carId)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Pages are told apart by their car, so the page a car already has is kept when the screen
     * builds the adapter again on its return.
     */
    @Override
    public long getItemId(int position) {
        return fragments.get(position).getCarId();
    }

    /**
     * The pager may show a page kept from an earlier adapter: it takes this adapter's page's place,
     * so getItem answers the page on screen (the ticker and the refreshes feed that one).
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        JourneyFragment shown = (JourneyFragment) super.instantiateItem(container, position);
        shown.title = fragments.get(position).title;
        fragments.set(position, shown);
        return shown;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).title;
    }
}
