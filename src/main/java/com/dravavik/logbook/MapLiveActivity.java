package com.dravavik.logbook;

import app.trip.AbstractLiveMapActivity;

/**
 * The live map of the trip being recorded: its route so far on the map and its current speed
 * below it, updated while GPS points and OBD logs arrive (see AbstractLiveMapActivity). Opened
 * from the stopwatch filter pane of the main screen.
 */
public class MapLiveActivity extends AbstractLiveMapActivity {

    public MapLiveActivity() {
        // The speed fragment shows the live (inverse) layout on this screen.
        live = true;
    }
}
