package com.dravavik.logbook;

import app.backup.ThemeChooserActivity;

/**
 * The theme chooser screen of the full version (TripApplication.createShareIntent opens it for
 * premium users).
 */
public class ColorSetupActivity extends ThemeChooserActivity {
}
