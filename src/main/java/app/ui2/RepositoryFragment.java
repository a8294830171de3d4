package app.ui2;

import app.backup.AppConfig;
import app.dao.DaoProvider;
import app.dialog.BaseFragment;

public abstract class RepositoryFragment extends BaseFragment {
    /**
     * Throws ClassCastException unless the application is an AppConfig whose session is a
     * DaoProvider.
     */
    public DaoProvider getRepository() {
        return (DaoProvider) ((AppConfig) i().getApplication()).getSession();
    }
}
