package app.export.dialogs;

import androidx.fragment.app.Fragment;

import app.trip.TripApplication;
import repository.DataAccess;

/**
 * Base of the content fragments that are embedded in a screen (list pages, pagers, detail and map
 * panes, the stopwatch and OBD pages): it hands them the application's data session.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The application's repository session, as held by TripApplication. The given fragment must be
     * attached to its activity.
     */
    public static DataAccess sessionOf(Fragment fragment) {
        return ((TripApplication) fragment.requireActivity().getApplication()).getSession();
    }

    /**
     * The application's repository session; the fragment must be attached.
     */
    public DataAccess getDataAccess() {
        return sessionOf(this);
    }

    /**
     * The session under the name the stopwatch pages use.
     */
    public DataAccess getRepositories() {
        return getDataAccess();
    }

    /**
     * The session under the name the trip detail pane uses.
     */
    public DataAccess getDataManager() {
        return getDataAccess();
    }

    /**
     * The session under the name the recycle bin pages use.
     */
    public DataAccess getDataProvider() {
        return getDataAccess();
    }
}
