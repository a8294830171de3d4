package app.dashboard;

import android.os.Bundle;

import app.export.dialogs.BaseFragment2;
import app.route.AppPreferences;
import app.route.DistanceFormatter;

/**
 * Shared base for dashboard fragments: unit settings, screen density and the resumed flag.
 */
public abstract class ObdFragment extends BaseFragment2 {

    protected DistanceFormatter settings;
    protected float density;
    protected boolean  resumed = false;


    @Override
    public void G0(Bundle savedInstanceState) {
        super.G0(savedInstanceState);

        this.density = getResources().getDisplayMetrics().density;
        this.settings = new DistanceFormatter(AppPreferences.getActiveUnit(i()));

    }

    @Override
    public void W0() {
        // The flag is cleared before super.W0 and set only after super.d1 returns, so it is never
        // true during either call.
        resumed = false;
        super.W0();
    }

    @Override
    public void d1() {
        super.d1();
        resumed=true;
    }
}
