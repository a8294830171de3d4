package app.ui;

import com.dravavik.logbook.MainActivity;

import app.route.AppSettings;

import app.base.BaseActivityFragment;

public class MainFragment extends BaseActivityFragment {

    /**
     * Reads the same stored setting that setDrawerEnabled writes, so both methods always see one
     * value.
     */
    @Override
    protected boolean isDrawerEnabled() {
        return AppSettings.isTreeSortAscending(i());
    }

    @Override
    protected void openMainMenu() {
        ((MainActivity) i()).refreshCategories();
    }

    @Override
    protected void setDrawerEnabled(boolean enabled) {
        AppSettings.setTreeSortAscending(i(), enabled);

    }
}
