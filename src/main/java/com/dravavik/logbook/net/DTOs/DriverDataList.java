package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of DriverData objects, adding no members of its own.
 */
public class DriverDataList extends ArrayList<DriverData> {
}
