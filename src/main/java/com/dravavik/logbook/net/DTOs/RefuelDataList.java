package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of RefuelData objects, adding no members of its own.
 */
public class RefuelDataList extends ArrayList<RefuelData> {
}
