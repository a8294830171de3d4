/*
 * Base for the trip drawer activities. It reaches the TripApplication for the premium check, the
 * data session and the launch intent, and it answers the selection callbacks of the primary and
 * secondary list fragments by opening the user or car screen. Each of the getApplication() casts
 * requires the application class to extend TripApplication.
 */
package app.trip;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.base.BaseDrawerActivity;
import car.Car2;
import car.CarSummary;
import com.dravavik.logbook.CarActivity;
import com.dravavik.logbook.UserActivity;
import app.refresh.Refreshable;
import repository.DataAccess;
import app.selection.PrimaryListFragment;
import app.selection.SecondaryListFragment;

import java.util.List;

public abstract class BaseTripActivity extends BaseDrawerActivity
        implements Refreshable
        , PrimaryListFragment.PrimaryListListener
        , SecondaryListFragment.SecondaryListListener

{

    @Override
    protected boolean checkAppState() {
        return ((TripApplication) getApplication()).isPremium();
    }

    public DataAccess getComponent() {
        // getSession creates the DatabaseHelper lazily, so repeated calls return the same instance
        // until the application resets it.
        return ((TripApplication) getApplication()).getSession();
    }

    @Override
    protected Intent createLaunchIntent() {
        return ((TripApplication) getApplication()).createShareIntent();
    }

    @Override
    public void refreshChildFragments() {
        // Forwards the refresh to each fragment attached to this activity's support fragment
        // manager that implements Refreshable; other fragments are skipped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof Refreshable)
                ((Refreshable)fragment).refreshChildFragments();
        }
    }

    @Override
    public List getItems() {
        // Supplies the primary list with every entry from the settings repository.
        return getComponent().getSettingsRepository().getAll();
    }

    @Override
    public void onItemSelected2(CarSummary carSummary) {
        Intent intent = new Intent(this, UserActivity.class);
        // Opens UserActivity with the selected summary's key under "primeKey"; onAddUserClicked
        // starts the same activity without this extra.
        intent.putExtra("primeKey", carSummary.getPrimeKey());
        startActivity(intent);

    }

    @Override
    public void onAddUserClicked() {
        startActivity(new Intent(this, UserActivity.class));
    }

    @Override
    public List getItems2() {
        // Items for the secondary list come from the settings object's listAll.
        return getComponent().getSettings().listAll();
    }

    protected void showDialog() {
        // Shows the primary list as a dialog under the tag "tag".
        PrimaryListFragment newFragment = PrimaryListFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "tag");
    }

    @Override
    public void onItemSelected3(Car2 car) {
        Intent intent = new Intent(this, CarActivity.class);
        // Opens CarActivity with the car's key under "primeKey"; onAddClicked starts it without
        // the key.
        intent.putExtra("primeKey", car.getPrimeKey());
        startActivity(intent);
    }

    @Override
    public void onAddClicked() {
        startActivity(new Intent(this, CarActivity.class));
    }
}
