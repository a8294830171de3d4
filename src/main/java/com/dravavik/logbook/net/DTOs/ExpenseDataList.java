package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList of ExpenseData objects, adding no members of its own.
 */
public class ExpenseDataList extends ArrayList<ExpenseData> {
}
