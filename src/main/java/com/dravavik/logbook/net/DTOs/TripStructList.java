/*
 * A typed ArrayList of TripStruct with only a no-argument constructor and no behaviour of its own.
 */
package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

public class TripStructList extends ArrayList<TripStruct> {
    public TripStructList() {

    }
}
