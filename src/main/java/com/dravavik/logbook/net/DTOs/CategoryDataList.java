package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of CategoryData objects, adding no members of its own.
 */
public class CategoryDataList extends ArrayList<CategoryData> {
}
