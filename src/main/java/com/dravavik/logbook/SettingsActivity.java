/*
 * Shows the main preferences and routes two entries to their own screens. Data management always
 * opens DataManagementActivity. Colour setup opens the full or the free colour screen depending on
 * the static proVersion flag. Back returns to a new MainActivity instead of the previous screen.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.dravavik.freelogbook.R;

import app.theme.AppTheme;

import app.trip.TripApplication;

public class SettingsActivity extends PreferenceActivity  {

    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor()));
        }
    }

    /**
     * Reads a static application flag on each call, so a change is seen the next time a preference
     * is tapped.
     */
    protected boolean isFullVersion() {
        return app.LogbookApplication.proVersion;
    }

    /**
     * Starting MainActivity and finishing means Back always lands on the main screen, whatever
     * started settings.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate for the preference list to be inflated
        // with it.
        AppTheme.applyTheme(this);
        super.onCreate(savedInstanceState);
        applyStatusBarColor();
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null if the key is missing from R.xml.preferences, and the setter
        // call would then throw.
        Preference dmSetting = (Preference)findPreference("dmSetting");
        dmSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i;
                if(isFullVersion()) {
                    i = new Intent(SettingsActivity.this,
                            DataManagementActivity.class);
                }  else {
                    i = new Intent(SettingsActivity.this,
                            DataManagementActivity.class);
                }
                startActivity(i);
                return true;
            }
        });

        // Same rule as dmSetting: the colorPref key must exist in the preferences XML.
        Preference colorSetting = (Preference)findPreference("colorPref");
        colorSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i;
                // Pro builds open ColorSetupActivity; all others open FreeColorSetupActivity.
                if(isFullVersion()) {
                    i = new Intent(SettingsActivity.this,
                            ColorSetupActivity.class);
                }  else {
                    i = new Intent(SettingsActivity.this,
                            FreeColorSetupActivity.class);
                }
                // Both colour screens get the app name as their TITLE extra.
                i.putExtra("TITLE", getString(R.string.app_name));
                startActivity(i);
                return true;
            }
        });
    }
}
