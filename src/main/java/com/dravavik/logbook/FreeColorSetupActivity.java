package com.dravavik.logbook;

import app.backup.ThemeChooserActivity;

/**
 * The theme chooser screen of the free version (TripApplication.createShareIntent opens it when
 * online services are not bought).
 */
public class FreeColorSetupActivity extends ThemeChooserActivity {
}
