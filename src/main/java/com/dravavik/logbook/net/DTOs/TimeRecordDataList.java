package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of TripData entries, used for a category's time records.
 */
public class TimeRecordDataList extends ArrayList<TripData> {
}
