/*
 * Pages StopwatchFragments in a ViewPager, keeping each one in the FragmentManager under a tag
 * built from the container id and the fragment's car id. instantiateItem and destroyItem queue
 * attach, add and detach operations on one shared transaction, and finishUpdate commits it at
 * once, so these calls depend on the startUpdate and finishUpdate bracketing that ViewPager
 * applies. setPrimaryItem tracks the fragment on screen and turns its menu visibility and
 * user-visible hint on, and the previous fragment's off. No page state is saved or restored, so
 * after recreation fragments are found again only through tags the FragmentManager still holds.
 */
package app.list;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import app.stopwatch.StopwatchFragment;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * The transaction in progress, shared across one update pass; null between finishUpdate and
     * the next attach or detach.
     */
    private FragmentTransaction currentTransaction = null;
    private Fragment currentFragment = null;
    /**
     * Holds StopwatchFragments in page order; addItem appends, and getCount, getItem and getItemId
     * index into it.
     */
    private List items;

    public SectionsPagerAdapter(FragmentManager fm) {
        items = new ArrayList<StopwatchFragment>();
        fragmentManager = fm;
    }

    /**
     * For example, a container id of 5 and a car id of 42 give android:switcher:5:42.
     */
    private static String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Joins the pending transaction or starts one, so several page changes share a single
     * transaction until finishUpdate.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        currentTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Committed synchronously even after state has been saved; the field is then cleared so
        // the next pass begins a new transaction.
        if (currentTransaction != null) {
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((StopwatchFragment) items.get(position)).title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // The tag depends on the car id rather than the position, so a page keeps its tag when the
        // list order changes; pages with the same car id share a tag.
        long itemId = getItemId(position);
        String tag = makeFragmentTag(container.getId(), itemId);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // Reuse the fragment already known to the fragment manager
           currentTransaction.attach(fragment);
        } else {
            // Otherwise create it and register it under its tag
            fragment = getItem(position);
            currentTransaction.add(container.getId(), fragment,
                    makeFragmentTag(container.getId(), itemId));
        }

        // Any page other than the current one starts with false for both calls. setPrimaryItem switches them to
        // true once it becomes current.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches when the fragment's current root view is the given view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Swaps the visibility flags only when the primary page actually changes, and remembers
        // the new fragment for instantiateItem's check.
        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every fragment tag, so a container without an id is rejected
        // before any transaction starts.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    public void addItem(StopwatchFragment item) {
        items.add(item);
    }

    public Fragment getItem(int position) {
        return (Fragment) items.get(position);
    }

    public long getItemId(int position) {
        StopwatchFragment sf = (StopwatchFragment) items.get(position);
        // carId is an object that gets unboxed to long here, so a null carId throws
        // NullPointerException.
        return sf.carId;
    }

    /**
     * A linear scan that returns the index of the first fragment whose carId equals id, or -1 when
     * none does; a null id never matches.
     */
    public int findPositionById(Long id) {
        int pos = 0;
        for (StopwatchFragment f : ((List<StopwatchFragment>) items)) {
            if (f.carId.equals(id)) return pos;
            pos++;
        }
        return -1;
    }

}
