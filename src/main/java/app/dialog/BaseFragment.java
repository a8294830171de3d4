package app.dialog;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import app.theme.AppTheme;

/**
 * active is set only after super.b1() and cleared before super.W0(), so it is true only between
 * the two.
 */
public abstract class BaseFragment extends DialogFragment {
    private boolean active =false;

    @Override
    public void G0(Bundle savedInstanceState) {
        super.G0(savedInstanceState);
    }

    @Override
    public void W0() {
        active =false;
        super.W0();
    }

    @Override
    public void b1() {
        super.b1();
        active =true;
    }

    /**
     * Called from each subclass's onCreateView. The no-title feature has to be requested before
     * the dialog's content is set.
     */
    protected void setupWindow(){
        this.i2().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.i2().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.i2().getWindow().setBackgroundDrawable(this.X().getDrawable(AppTheme.getInstance(this.q()).getSecondaryTextColor()));
    }
}
