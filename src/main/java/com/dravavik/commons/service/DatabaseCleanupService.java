/*
 * Runs one of two jobs on the IntentService worker thread, chosen by whether the intent carries a
 * date extra. With a date, it records that date as the next cleanup and sets the old-data-deleted
 * preference, then broadcasts deletecompleted. Without one, it schedules a sync and broadcasts
 * completed. The static running flag is true while a request is being handled.
 */
package com.dravavik.commons.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.backup.AppConfig;
import app.route.AppPreferences;

import org.joda.time.DateTime;

public class DatabaseCleanupService extends IntentService {

	/**
	 * Set and cleared inside onHandleIntent; if a call there throws, it stays true.
	 */
	public static boolean running = false;
	
	public static void startCleanup(Context context) {
		Intent intent = new Intent(context, DatabaseCleanupService.class);
		context.startService(intent);
	}
	
	public static void startCleanupFrom(Context context, DateTime date) {
		Intent intent = new Intent(context, DatabaseCleanupService.class);
		// The date travels as epoch milliseconds under the same key that onHandleIntent checks.
		intent.putExtra("com.dravavik.logbook.service.extra.date", date.getMillis());
		context.startService(intent);		
	}
	
	public DatabaseCleanupService() {
		super("DatabaseCleanupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		running = true;
								
		Intent broadcast;
				
		if (intent.hasExtra("com.dravavik.logbook.service.extra.date")) {
			// The default of 0 never applies because hasExtra is checked first; the DateTime uses
			// the default zone.
			DateTime date = new DateTime (intent.getLongExtra("com.dravavik.logbook.service.extra.date", 0));
			
			// The application object must be an AppConfig, or this cast throws ClassCastException.
			AppConfig application = ((AppConfig)getApplication());
			application.setNextCleanup(date);
			
			AppPreferences.setOldDataDeleted(this, true);
				
			broadcast = new Intent();
			broadcast.setAction("com.dravavik.logbook.service.action.deletecompleted");				
			
		} else {
			AppConfig application = ((AppConfig)getApplication());
			application.scheduleSync();
						
			broadcast = new Intent();
			broadcast.setAction("com.dravavik.logbook.service.action.completed");				
		}
				
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);

		running = false;
	}

}
