/*
 * A typed ArrayList of WayPointData with only a no-argument constructor and no behaviour of its
 * own.
 */
package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

public class WayPointDataList extends ArrayList<WayPointData> {
    public WayPointDataList() {}

}
