package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of JourneyData objects, adding no members of its own.
 */
public class JourneyDataList extends ArrayList<JourneyData>{
}
