/*
 * Base class that gives repository subclasses one shared, final database helper.
 */
package app.data;

import logbook.db.LogbookDatabaseHelper;

public abstract class DbRepository {

	public final LogbookDatabaseHelper dbHelper;

	public DbRepository(LogbookDatabaseHelper dbHelper1) {
		this.dbHelper = dbHelper1;
	}

}
