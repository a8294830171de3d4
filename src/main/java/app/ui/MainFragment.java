/*
 * Binds the base fragment's drawer hooks to the stored tree-sort-ascending setting, reading and
 * writing it directly; opening the main menu refreshes the activity's category list.
 */
package app.ui;

import com.dravavik.logbook.MainActivity;

import app.route.AppSettings;

import app.base.BaseActivityFragment;

public class MainFragment extends BaseActivityFragment {

    @Override
    protected boolean isDrawerEnabled() {
        return AppSettings.isTreeSortAscending(getActivity());
    }

    @Override
    protected void openMainMenu() {
        ((MainActivity) getActivity()).refreshCategoryList();
    }

    @Override
    protected void setDrawerEnabled(boolean enabled) {
        AppSettings.setTreeSortAscending(getActivity(), enabled);

    }
}
