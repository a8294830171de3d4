package app.ui2;

import app.dao.DaoProvider;
import app.dialog.BaseFragment;

public abstract class RepositoryFragment extends BaseFragment {
    /**
     * The application's data session, seen as its DAO provider.
     */
    public DaoProvider getRepository() {
        return getDataAccess();
    }
}
