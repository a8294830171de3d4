package app.dashboard;

import android.os.Bundle;

import app.export.dialogs.BaseFragment;
import app.route.AppPreferences;
import app.route.DistanceFormatter;

/**
 * Shared base for dashboard fragments: unit settings, screen density and the resumed flag.
 */
public abstract class ObdFragment extends BaseFragment {

    protected DistanceFormatter settings;
    protected float density;
    protected boolean  resumed = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.density = getResources().getDisplayMetrics().density;
        this.settings = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));

    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause and set only after super.onResume returns, so it is never
        // true during either call.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
    }
}
