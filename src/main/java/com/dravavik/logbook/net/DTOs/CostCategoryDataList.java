package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of CostCategoryData objects, adding no members of its own.
 */
public class CostCategoryDataList extends ArrayList<CostCategoryData> {
}
