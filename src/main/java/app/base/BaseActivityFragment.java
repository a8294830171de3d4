package app.base;

import androidx.fragment.app.Fragment;

/**
 * Base of fragments that work with their host activity's navigation: a subclass says whether the
 * drawer is enabled, switches it, and opens the host's main menu.
 */
public abstract class BaseActivityFragment extends Fragment {

    protected abstract boolean isDrawerEnabled();

    protected abstract void setDrawerEnabled(boolean enabled);

    protected abstract void openMainMenu();
}
