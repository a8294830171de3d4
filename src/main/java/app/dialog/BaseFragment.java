package app.dialog;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import app.theme.AppTheme;
import repository.DataAccess;

/**
 * active is set only after super.onResume() and cleared before super.onPause(), so it is true only between
 * the two.
 */
public abstract class BaseFragment extends DialogFragment {
    private boolean active =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        active =false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        active =true;
    }

    /**
     * The application's repository session (see app.export.dialogs.BaseFragment.sessionOf); the
     * dialog must be attached.
     */
    public DataAccess getDataAccess() {
        return app.export.dialogs.BaseFragment.sessionOf(this);
    }

    /**
     * The session under the name the logbook dialogs use.
     */
    public DataAccess getDataManager() {
        return getDataAccess();
    }

    /**
     * The session under the name the clipboard and gap dialogs use.
     */
    public DataAccess getRepositories() {
        return getDataAccess();
    }

    /**
     * Called from each subclass's onCreateView. The no-title feature has to be requested before
     * the dialog's content is set.
     */
    protected void setupWindow(){
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getDialog().getWindow().setBackgroundDrawable(this.getResources().getDrawable(AppTheme.getInstance(this.getContext()).getSecondaryTextColor()));
    }
}
