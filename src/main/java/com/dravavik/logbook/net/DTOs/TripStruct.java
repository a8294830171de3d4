/*
 * Pairs one trip with a list of related trips; References starts empty, while Trip stays null
 * until set.
 */
package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;
import java.util.List;

public class TripStruct {
    public TripData Trip;

    public List<TripData> References;

    public TripStruct() {
        References = new ArrayList<TripData>();
    }
}
