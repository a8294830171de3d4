/*
 * Named ArrayList of CarData objects, adding no members of its own.
 */
package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

public class CarDataList extends ArrayList<CarData> {
}
