/*
 * Shows the server preferences screen from R.xml.server_preferences with the app theme and, on API
 * 21 and later, an accent-coloured status bar.
 */
package com.dravavik.logbook;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.dravavik.freelogbook.R;

import app.theme.AppTheme;

public class ServerSettingsActivity extends PreferenceActivity {

    /**
     * setStatusBarColor was added in API 21, hence the version guard.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applying the theme before super.onCreate lets the window pick it up when it is created.
        AppTheme.applyTheme(this);
        super.onCreate(savedInstanceState);
        AppTheme.applyTheme(this);
        applyStatusBarColor();
        addPreferencesFromResource(R.xml.server_preferences);
    }
}
