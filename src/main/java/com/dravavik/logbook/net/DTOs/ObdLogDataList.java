package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of ObdLogData objects, adding no members of its own.
 */
public class ObdLogDataList extends ArrayList<ObdLogData> {
}
