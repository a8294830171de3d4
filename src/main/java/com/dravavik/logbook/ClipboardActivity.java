package com.dravavik.logbook;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dravavik.freelogbook.R;

import app.logbook.ui.ClipboardDialog;
import app.trip.BaseTripActivity;

/**
 * The clipboard (trips that wait to be completed) as a screen of its own: it shows the clipboard
 * list over its toolbar and closes with it. Used from the main screen's templates action instead
 * of the dialog when AppPreferences.isClipboardActivity is set; the list's trip menu needs the
 * BaseTripActivity host this screen gives it.
 */
public class ClipboardActivity extends BaseTripActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_clipboard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_clipboard);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                // Closing the list closes the screen; a configuration change recreates both.
                if (fragment instanceof ClipboardDialog && !isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            ClipboardDialog.newInstance().show(getSupportFragmentManager(), "ClipboardDialogFragment");
        }
    }
}
