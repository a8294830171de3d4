/*
 * Opens the app's SQLite database through OrmLite, hands out one cached RuntimeExceptionDao per
 * entity, and brings older databases up to schema version 69. On a fresh install onCreate builds
 * every table. On an older install onUpgrade first runs ALTER TABLE and create-table steps guarded
 * by oldVersion thresholds, then calls migrateData, which rewrites existing rows through the same
 * DAO getters. Every step compares only against oldVersion, so an upgrade from any earlier version
 * runs each later step, in the order the steps appear in the code. close drops the cached DAOs,
 * and the getters rebuild them on next use.
 */
package logbook.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dravavik.commons.db.MyDatePersister;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Category;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.FileHash;
import com.dravavik.logbook.entities.ImageBaseObject;
import com.dravavik.logbook.entities.Journey;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.Refuel;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TimeRecordHistory;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.enums.CategoryDirection;

import app.route.CrashHandler;
import app.route.AppPreferences;

import records.TimeRecordClip;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Because it extends OrmLiteSqliteOpenHelper, Android's open-helper lifecycle calls onCreate when
 * the database file has no version yet, and onUpgrade when the stored version is lower than the
 * one passed to the constructor.
 */
public class LogbookDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Each DAO field starts null and is filled lazily by its getter on first use. close sets all
	 * fourteen back to null, so a getter called after close asks OrmLite for a DAO again instead
	 * of reusing the old one.
	 */
	private RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = null;
	private RuntimeExceptionDao<TimeRecordHistory, Long> timeRecordHistoryDao = null;
	private RuntimeExceptionDao<TimeWay, Long> timeWayDao = null;
	private RuntimeExceptionDao<Car, Long> carDao = null;
	private RuntimeExceptionDao<FileHash, Long> fileHashDao = null;
	private RuntimeExceptionDao<Refuel, Long> refuelDao = null;
	private RuntimeExceptionDao<Category, Long> categoryDao = null;
	private RuntimeExceptionDao<Expenses, Long> expensesDao = null;
	private RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = null;
	private RuntimeExceptionDao<AppUser, Long> appUserDao = null;
	private RuntimeExceptionDao<OdbLog, Long> odbLogDao = null;
	private RuntimeExceptionDao<TripPause, Long> tripPauseDao = null;

	/**
	 * These two fields have no initialiser, but as object fields they still start null, so their
	 * getters' null checks behave the same as the others.
	 */
	private RuntimeExceptionDao<Journey, Long> journeyDao;
	private RuntimeExceptionDao<TimeImage, Long> timeImageDao;

	/**
	 * Kept so that migrateData can write preferences during an upgrade, and returned by
	 * getContext.
	 */
	private Context context;

	public LogbookDatabaseHelper(Context context) {
		// The database file name comes from AppPreferences. Version 69 is the number stored after
		// onCreate or onUpgrade finishes, and it is handed back to onUpgrade as oldVersion on a
		// later open. The last guarded block in onUpgrade checks oldVersion < 69, so it targets
		// databases below this number.
		super(context, AppPreferences.getDatabaseName(context), null, 69, R.raw.ormlite_config);
		// The custom date persister is registered in the constructor, before any getter builds a
		// DAO, so field mappings resolved afterwards can pick it up.
		DataPersisterManager.registerDataPersisters(MyDatePersister.getSingleton());
		this.context = context;
	}
	/**
	 * For each non-deleted car, creates an AppUser named after the car's driver text. It then
	 * stamps that user's primary key onto every TimeRecord of the car, and onto every
	 * TimeRecordHistory row of those records. It runs from migrateData only when oldVersion < 16,
	 * after onUpgrade has added the _userId columns and the AppUser table.
	 */
	private void migrateCarDriversToUsers(){
		RuntimeExceptionDao<Car, Long> carDao = getCarDao();
		RuntimeExceptionDao<AppUser, Long> appUserDao = getAppUserDao();
		RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
		RuntimeExceptionDao<TimeRecordHistory, Long> timeRecordHistoryDao = getTimeRecordHistoryDao();

		// Cars whose _isDeleted column is not false are skipped, so their records keep whatever
		// _userId they already hold.
		List<Car> cars = carDao.queryForEq("_isDeleted",false);
		for (Car car : cars) {
			// The try sits inside the loop, so a failure on one car is printed and the next car is
			// still processed. Updates already written for the failing car remain in the database.
			try {
				AppUser appUser = new AppUser();
				String driver = car.getDriver();
				// A null driver becomes an empty name, so every car still yields a user.
				if(driver == null) driver = "";
				appUser.setName(driver);
				// The object returned here supplies the primary key that is written into the car's
				// records and history rows below.
				AppUser migrated = appUserDao.createIfNotExists(appUser );

				QueryBuilder<TimeRecord, Long> timeRecordQueryBuilder = timeRecordDao.queryBuilder();
				// Records are matched on _carId against the car's primary key, not against any
				// user column.
				timeRecordQueryBuilder.where().eq("_carId", car.getPrimeKey());
				List<TimeRecord> timeRecords = timeRecordQueryBuilder.query();
				for (TimeRecord timeRecord : timeRecords) {
					timeRecord.setUserId(migrated.getPrimeKey());
					timeRecordDao.update(timeRecord);


					QueryBuilder<TimeRecordHistory, Long> timeRecordHistoryQueryBuilder = timeRecordHistoryDao.queryBuilder();
					// History rows are linked through _timeId to the time record's primary key.
					// Each history row gets the same user as its parent record.
					timeRecordHistoryQueryBuilder.where().eq("_timeId", timeRecord.getPrimeKey());
					List<TimeRecordHistory> timeRecordHistories = timeRecordHistoryQueryBuilder.query();
					for (TimeRecordHistory timeRecordHistory : timeRecordHistories) {
						timeRecordHistory.setUserId(migrated.getPrimeKey());
						timeRecordHistoryDao.update(timeRecordHistory);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Prints the stack trace and also writes it through CrashHandler. Blocks that call plain
	 * printStackTrace leave no CrashHandler entry.
	 */
	private void logError(Exception e) {
		e.printStackTrace();
		CrashHandler.write(CrashHandler.stackTraceToString(e));
	}

	/**
	 * Turns the separate history table into versions inside TimeRecord itself. Each non-template
	 * record gets id equal to its own primary key and is marked active. Each history row pointing
	 * at such a record is copied into TimeRecord as an inactive row carrying the same id. Example:
	 * record 7 with two history rows ends as row 7 (id 7, active) plus two new rows (id 7,
	 * inactive).
	 */
	private void migrateRecordIds(){
		try {
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			Map<Long, TimeRecord> timeRecordMap = new HashMap<Long, TimeRecord>();


			List<TimeRecord> allRecords = timeRecordDao.queryForAll();
			// If any row already has a non-null id, the whole method returns before writing
			// anything. Running it again on an upgraded table therefore does not duplicate the
			// history rows.
			boolean alreadyUpgraded = false;
			for (TimeRecord timeRecord : allRecords) {
				if(timeRecord.getId() != null){
					alreadyUpgraded = true;
					break;
				}
			}
			if(alreadyUpgraded) return;
			for (TimeRecord timeRecord : allRecords) {
				// A null _isTemplate counts as a non-template. Templates get no id, are not marked
				// active, and are left out of the map, so their history rows are not converted.
				if(timeRecord._isTemplate == null || !timeRecord._isTemplate){
					// The map is keyed by primary key, because history rows refer to their record
					// through getTimeId, which holds that key.
					timeRecordMap.put(timeRecord.getPrimeKey(),timeRecord);
					timeRecord.setId(timeRecord.getPrimeKey());
					timeRecord.setIsActive(true);
					timeRecordDao.update(timeRecord);
				}
			}


			RuntimeExceptionDao<TimeRecordHistory, Long> timeRecordHistoryDao = getTimeRecordHistoryDao();

			List<TimeRecordHistory> allHists = timeRecordHistoryDao.queryForAll();
			for (TimeRecordHistory timeRecordHistory : allHists) {
				// History rows with a null timeId, or whose record was a template or missing, are
				// skipped.
				if(timeRecordHistory.getTimeId() != null && timeRecordMap.containsKey(timeRecordHistory.getTimeId())){
					TimeRecord original = timeRecordMap.get(timeRecordHistory.getTimeId());
					// The float-to-int conversion runs before the copy, so the new TimeRecord row
					// receives the integer distance and mileage values.
					timeRecordHistory.convertDistanceAndMileageFloatsToInts();
					TimeRecord converted = TimeRecordHistory.fromTimeRecord(timeRecordHistory);
					converted.setId(original.getId());
					// Copies are inserted with create, so each gets a new primary key. They share
					// only the id of the active record they came from.
					converted.setIsActive(false);
					timeRecordDao.create(converted);

				}
			}
		} catch (Exception ex){
			logError(ex);
		}


	}

	/**
	 * Points TimeWay rows at their time record's referenceId. It works in three passes. First it
	 * collects way ids for templates, then for active non-template records, and only then runs the
	 * UPDATE statements, so all lookups see the _timeRecordId values as they were before any
	 * change. It is static and takes the helper as a parameter, and it works through raw SQL on
	 * the writable database rather than through the DAOs.
	 */
	public static void migrateTimeWayReferences(LogbookDatabaseHelper helper){

		// The raw queries and updates below go straight to this SQLiteDatabase handle.
		SQLiteDatabase database = helper.getWritableDatabase();

		try {
			List<TimeRecord> records = helper.getTimeRecordDao().queryForAll();

			helper.getTimeWayDao();

			List<TimeRecordClip> clips = new ArrayList<TimeRecordClip>();

			for(TimeRecord record:records){

				// Only templates are looked up in this first pass. Active records follow in the
				// second loop.
				if(record.isTemplate()){

					// For templates, TimeWay stores the record's primary key negated. A template
					// with primary key 12 is looked up with the string "-12".
					Cursor cursor = database.rawQuery("Select _primKey from TimeWay where _timeRecordId=?", new String[]{Long.valueOf(record.getPrimeKey() * -1).toString()});
					// Only records with at least one matching way produce a clip. An empty cursor
					// is closed and the record is skipped.
					if(cursor.moveToFirst()){
						List<Long> wayIds = new ArrayList<Long>();
						do{
							wayIds.add(cursor.getLong(0));
						} while(cursor.moveToNext());
						clips.add(new TimeRecordClip(record, wayIds));
					}
					cursor.close();

				}
			}

			CrashHandler.log("looped all clipboard:" + DateTime.now().toString());
			// The second pass skips templates and inactive versions, so each active record
			// contributes its way ids once.
			for(TimeRecord record: records){
				if (record.isTemplate()) continue;
				if(!record.getIsActive()) continue;
				if(record.getPrimeKey().equals(1235l)){
					String i = "";
				}
				// Non-template records are matched on getId rather than the primary key. This is
				// the shared id that migrateRecordIds gives to every version of a record.
				Cursor cursor = database.rawQuery("Select _primKey from TimeWay where _timeRecordId=?", new String[]{record.getId().toString()});
				if(cursor.moveToFirst()){
					List<Long> wayIds = new ArrayList<Long>();
					do{
						wayIds.add(cursor.getLong(0));
					} while(cursor.moveToNext());
					clips.add(new TimeRecordClip(record, wayIds));
				}
				cursor.close();
			}
			CrashHandler.log("looped all timerecords:" + DateTime.now().toString());

			for(TimeRecordClip clip : clips){

				if(clip.record.getPrimeKey().equals(1235l)){
					String i = "";
				}
				// Every clip built above already has a non-null list, so this check only matters
				// for clips created elsewhere.
				if(clip.timeWayIds == null ){
					continue;
				}

				// at most 999 ids per update statement
				List<StringBuilder> updateStatements = new ArrayList<StringBuilder>();

				StringBuilder currentStatement = new StringBuilder();
				updateStatements.add(currentStatement);
				// The counter starts at 1 and a new statement begins when it passes 999, so each
				// WHERE clause holds at most 999 ids. Example: 2500 way ids become three
				// statements with 999, 999 and 502 ids.
				int count = 1;
				for(Long wayId: clip.timeWayIds){

					if(count > 999){
						currentStatement = new StringBuilder();
						updateStatements.add(currentStatement);
						count = 1;

					}

					// The first id in a builder starts the clause, and later ids are joined with
					// OR. Ids 3 and 8 give "_primKey =3 OR _primKey =8".
					currentStatement.append(currentStatement.length() == 0 ? "_primKey =" + wayId : " OR _primKey =" + wayId);
					count++;

				}

				for(StringBuilder where : updateStatements){
					ContentValues values = new ContentValues();
					// Every chunk of the same clip writes the same value, the record's
					// referenceId, into _timeRecordId. Templates and active records are treated
					// alike here.
					values.put("_timeRecordId", clip.record.getReferenceId());

					// The where text is passed with no selection arguments. It holds only the
					// numeric ids read back from the _primKey column.
					database.update("TimeWay", values, where.toString(), null);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("Taaag", e);
		}

	}



	/**
	 * Rewrites existing rows after onUpgrade has changed the schema. Each block runs when the
	 * stored version is below its threshold, and the blocks run in ascending order. That order
	 * matters: the < 31 step relies on ids and isActive set by migrateRecordIds at < 20, and the <
	 * 67 step groups records by the referenceId filled at < 31 and < 36.
	 */
	private void migrateData(Context context ,int oldVersion){


		// Runs only after the < 16 schema block has created AppUser and added the _userId columns,
		// because onUpgrade calls migrateData last.
		if(oldVersion < 16 ){

			migrateCarDriversToUsers();

		}
		// Car thumbnails are processed once, for databases older than version 18.
		if(oldVersion < 18 ){
			rotateCarThumbnails();
		}
		if(oldVersion < 20 ){

			// Must run before the < 31 block, which reads getId and getIsActive values that this
			// step sets.
			migrateRecordIds();

		}
		// Converts the float distance and mileage values to the integer columns added in the < 25
		// schema block, for time records, refuels and expenses. Time records also get their hash
		// regenerated. This block has no outer try, so an exception thrown by a DAO call ends
		// migrateData here.
		if(oldVersion < 25 ){
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			List<TimeRecord> allRecords = timeRecordDao.queryForAll();

			for (TimeRecord timeRecord : allRecords) {
				timeRecord.convertDistanceAndMileageFloatsToInts();
				try {
					// A hashing failure is logged, and the record is still updated with its
					// converted values.
					timeRecord.generateHash();
				} catch (Exception e) {
					logError(e);
				}
				timeRecordDao.update(timeRecord);
			}

			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			List<Refuel> refuels = refuelDao.queryForAll();
			for (Refuel refuel : refuels) {
				refuel.convertDistanceAndMileageFloatsToInts();
				refuelDao.update(refuel);
			}

			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			List<Expenses> expenses = expensesDao.queryForAll();
			for (Expenses expenseItem : expenses) {
				expenseItem.convertDistanceAndMileageFloatsToInts();
				expensesDao.update(expenseItem);
			}


		}

		// Sets referenceId to each record's own primary key. Templates and active records are
		// saved directly. For each active record, its inactive versions with the same _timeId and
		// _carId are loaded and given the active record's primary key as their referenceId, so all
		// versions of one record share a referenceId.
		if(oldVersion < 31 ){

			try {
				RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
				List<TimeRecord> timeRecords = timeRecordDao.queryForAll();
				for (TimeRecord timeRecord : timeRecords) {
					// The value is set in memory on every record. Only templates and active
					// records are written here. Inactive rows are saved only when the history
					// query below matches them, and otherwise wait for the < 36 step.
					timeRecord.setReferenceId(timeRecord.getPrimeKey());
					if(timeRecord.isTemplate()){
						timeRecordDao.update(timeRecord);
					}
					else if (timeRecord.getIsActive()) {
						timeRecordDao.update(timeRecord);
						QueryBuilder<TimeRecord, Long> queryBuilder = timeRecordDao.queryBuilder();
						Where<TimeRecord, Long> where = queryBuilder.where();
						// This inner try belongs to one active record, so a failing history query
						// skips only that record's history. The loop continues with the next
						// record.
						try {
							where.and(where.eq("_isActive", false),where.eq("_timeId", timeRecord.getId()),where.eq("_carId", timeRecord.getCarId()));
							List<TimeRecord> history = queryBuilder.query();
							for (TimeRecord timeRecordHist : history) {
								timeRecordHist.setReferenceId(timeRecord.getPrimeKey());
								timeRecordDao.update(timeRecordHist);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// The flag is set only if the whole loop finishes without leaving through the
				// outer catch.
				AppPreferences.setMegaUpdate(this.context, true);

			} catch (Exception e) {
				e.printStackTrace();
				Log.w("Taaaag", e);
			}
		}

		// Gives every record that still has a null referenceId its own primary key. Inactive rows
		// not matched by the < 31 step end up in a group of their own this way.
		if(oldVersion < 36 ){

			try {
				RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
				List<TimeRecord> timeRecords =timeRecordDao.queryForAll();
				for (TimeRecord timeRecord : timeRecords) {
					if(timeRecord.getReferenceId() == null){
						timeRecord.setReferenceId(timeRecord.getPrimeKey());
						timeRecordDao.update(timeRecord);

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// afterUpgrade runs once, inside the < 36 block, after the referenceId fill.
			afterUpgrade(this.context);
		}
		// For each TripCategory with Departure direction and a non-empty address, moves the
		// address and coordinates into the departure fields added by the < 57 schema block, then
		// clears the originals. Every category, moved or not, gets its _version raised by one: a
		// null version becomes 0 and then 1.
		if(oldVersion < 57){
			try {

				RuntimeExceptionDao<TripCategory, Long> categoryRuntimeExceptionDao = getTripCategoryDao();
				List<TripCategory> categories = categoryRuntimeExceptionDao.queryForAll();

				for(TripCategory cat : categories){
					// getDirection is called before any null check. If it throws, the outer catch
					// ends the step for the remaining categories.
					if(cat.getDirection().equals(CategoryDirection.Departure) && cat.getAdress() != null  && !cat.getAdress().isEmpty()){
						cat.setDepartureAdress(cat.getAdress());
						// Coordinates are copied only when present. The cleared fields are set to
						// null whether or not they held a value.
						if (cat.getLatitude() != null) cat.setDepartureLatitude(cat.getLatitude());
						if (cat.getLongitude() != null) cat.setDepartureLongitude(cat.getLongitude());
						cat.setAdress(null);
						cat.setLatitude(null);
						cat.setLongitude(null);
					}
					if(cat._version  == null){
						cat._version = 0l;
					}
					cat._version++;
					categoryRuntimeExceptionDao.update(cat);
				}

			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		// Stamps a first-create date onto every version of a record. Rows are grouped by
		// referenceId. In each group the row whose primary key equals the referenceId counts as
		// the original and receives its own createDate. Every other row in the group receives the
		// original's createDate. Example: rows 5, 9 and 14 with referenceId 5 all end with row 5's
		// createDate.
		if(oldVersion <  67) {
			try {
				CrashHandler.log(LocalDateTime.now().toString());
				RuntimeExceptionDao<TimeRecord, Long>  timeRecordDao    = getTimeRecordDao();
				List<TimeRecord>                         records          = timeRecordDao.queryForAll();
				// HashMap accepts a null key, so records with a null referenceId fall into one
				// shared group. No row in that group can equal null, so it gets no original.
				Map<Long, List<TimeRecord>>               recordTreeMap    = new HashMap<Long, List<TimeRecord>>();
				for (TimeRecord record : records) {

					if (recordTreeMap.containsKey(record.getReferenceId())) {
						recordTreeMap.get(record.getReferenceId()).add(record);
					} else {
						List<TimeRecord> allVersions = new ArrayList<TimeRecord>();
						allVersions.add(record);
						recordTreeMap.put(record.getReferenceId(), allVersions);
					}
				}

				for (Map.Entry<Long, List<TimeRecord>> pair : recordTreeMap.entrySet()) {
					TimeRecord originalRecord = null;

					for (TimeRecord recordFromPair : pair.getValue()) {
						// The break stops at the first match, so at most one row per group is
						// treated as the original.
						if (recordFromPair.getPrimeKey().equals(recordFromPair.getReferenceId())) {
							originalRecord = recordFromPair;
							originalRecord.setFirstCreateDate(recordFromPair.getCreateDate());
							timeRecordDao.update(recordFromPair);
							break;
						}
					}
					// A group with no original, such as one whose original row was deleted, is
					// left untouched.
					if (originalRecord != null) {
						for (TimeRecord recordFromPair : pair.getValue()) {
							if (!recordFromPair.getPrimeKey().equals(recordFromPair.getReferenceId())) {
								recordFromPair.setFirstCreateDate(originalRecord.getCreateDate());
								timeRecordDao.update(recordFromPair);
							}
						}
					}
				}
				CrashHandler.log(LocalDateTime.now().toString());

			} catch ( Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void afterUpgrade(Context context){
	}

	/**
	 * Calls ImageBaseObject.rotateThumbnail for each car that has a thumbnail URL. A single try
	 * covers the whole loop, so an exception on one car skips the cars after it.
	 */
	private void rotateCarThumbnails(){
		try {
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			List<Car> cars =carDao.queryForAll();
			for (Car car : cars) {
				if(car.getThumbUrl() != null)
					ImageBaseObject.rotateThumbnail(car.getThumbUrl());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each getter below follows the same pattern. It asks OrmLite for the DAO once and returns the
	 * cached instance until close clears the field. The getters do not synchronise, so two threads
	 * calling one for the first time may each fetch a DAO.
	 */
	public RuntimeExceptionDao<Car, Long> getCarDao() {
		if (carDao == null) {
			carDao = getRuntimeExceptionDao(Car.class);
		}
		return carDao;
	}

	public RuntimeExceptionDao<Category, Long> getCategoryDao() {
		if (categoryDao == null) {
			categoryDao = getRuntimeExceptionDao(Category.class);
		}
		return categoryDao;
	}

	/**
	 * super.close runs first, and then the cached DAOs are dropped, so none of them outlives the
	 * closed connection inside this helper.
	 */
	@Override
	public void close() {
		super.close();
		timeRecordDao = null;
		timeRecordHistoryDao = null;
		timeWayDao = null;
		expensesDao = null;
		carDao = null;
		fileHashDao = null;
		categoryDao = null;
		tripCategoryDao = null;
		odbLogDao = null;
		appUserDao = null;
		refuelDao = null;
		tripPauseDao = null;
		journeyDao = null;
		timeImageDao = null;
	}

	/**
	 * Returns the context given to the constructor.
	 */
	public Context getContext() {
		return context;
	}

	public RuntimeExceptionDao<Expenses, Long> getExpensesDao() {
		if (expensesDao == null) {
			expensesDao = getRuntimeExceptionDao(Expenses.class);
		}
		return expensesDao;
	}

	public RuntimeExceptionDao<FileHash, Long> getFileHashDao() {
		if (fileHashDao == null) {
			fileHashDao = getRuntimeExceptionDao(FileHash.class);
		}
		return fileHashDao;
	}

	public RuntimeExceptionDao<TripCategory, Long> getTripCategoryDao() {
		if (tripCategoryDao == null) {
			tripCategoryDao = getRuntimeExceptionDao(TripCategory.class);
		}
		return tripCategoryDao;
	}

	/**
	 * Used by the version 40 upgrade path only indirectly: that block creates the Journey table
	 * with TableUtils, not through this DAO.
	 */
	public RuntimeExceptionDao<Journey, Long> getJourneyDao(){
		if(journeyDao == null){
			journeyDao = getRuntimeExceptionDao(Journey.class);
		}
		return journeyDao;

	}

	public RuntimeExceptionDao<OdbLog, Long> getOdbLogDao() {
		if (odbLogDao == null) {
			odbLogDao = getRuntimeExceptionDao(OdbLog.class);
		}
		return odbLogDao;
	}

	public RuntimeExceptionDao<TripPause, Long> getTripPauseDao() {
		if (tripPauseDao == null) {
			tripPauseDao = getRuntimeExceptionDao(TripPause.class);
		}
		return tripPauseDao;
	}

	public RuntimeExceptionDao<Refuel, Long> getRefuelDao() {
		if (refuelDao == null) {
			refuelDao = getRuntimeExceptionDao(Refuel.class);
		}
		return refuelDao;
	}

	public RuntimeExceptionDao<TimeRecord, Long> getTimeRecordDao() {
		if (timeRecordDao == null) {
			timeRecordDao = getRuntimeExceptionDao(TimeRecord.class);
		}
		return timeRecordDao;
	}

	public RuntimeExceptionDao<TimeRecordHistory, Long> getTimeRecordHistoryDao() {
		if (timeRecordHistoryDao == null) {
			timeRecordHistoryDao = getRuntimeExceptionDao(TimeRecordHistory.class);
		}
		return timeRecordHistoryDao;
	}

	public RuntimeExceptionDao<AppUser, Long> getAppUserDao() {
		if (appUserDao == null) {
			appUserDao = getRuntimeExceptionDao(AppUser.class);
		}
		return appUserDao;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource source) {
		try {
			Log.i(LogbookDatabaseHelper.class.getName(), "onCreate");
			// createTableIfNotExists leaves an existing table alone, so calling it for a table
			// that is already present does not fail.
			TableUtils.createTableIfNotExists(connectionSource, TimeRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, TimeWay.class);
			TableUtils.createTableIfNotExists(connectionSource, Car.class);
			TableUtils.createTableIfNotExists(connectionSource, FileHash.class);
			TableUtils.createTableIfNotExists(connectionSource, Refuel.class);
			TableUtils.createTableIfNotExists(connectionSource, Expenses.class);
			TableUtils.createTableIfNotExists(connectionSource, Category.class);
			TableUtils.createTableIfNotExists(connectionSource, TimeRecordHistory.class);
			TableUtils.createTableIfNotExists(connectionSource, TripCategory.class);
			TableUtils.createTableIfNotExists(connectionSource, AppUser.class);
			TableUtils.createTableIfNotExists(connectionSource, OdbLog.class);
			TableUtils.createTableIfNotExists(connectionSource, TripPause.class);
			TableUtils.createTableIfNotExists(connectionSource, Journey.class);
			TableUtils.createTableIfNotExists(connectionSource, TimeImage.class);




		} catch (SQLException e) {
			Log.e(LogbookDatabaseHelper.class.getName(), "Can't create database", e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			Log.e(LogbookDatabaseHelper.class.getName(), "Can't create database", e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
		Log.i(LogbookDatabaseHelper.class.getName(), "onUpgrade");


		// The Refuel table appeared in version 6. Later blocks alter it, so creating it here comes
		// before them.
		if (oldVersion < 6){
			try {
				TableUtils.createTableIfNotExists(connectionSource, Refuel.class);
			} catch (java.sql.SQLException e) {
				logError(e);		
			}
		}
		// Each column is added in a separate try. If one statement fails, the others in the block
		// still run.
		if (oldVersion < 7) {
			
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				// executeRaw runs the SQL text as written. The table named in the statement is the
				// one altered, whichever DAO issues it.
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _btInfo STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _btAdress STRING;");
			} catch (Exception e) {
				logError(e);
			}
			
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {

				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _isTemplate BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _isValid BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _originalStopDate LONG ;");
			} catch (Exception e) {
				logError(e);
			}
		}
		// Expenses and Category tables, with separate tries so one failing create does not skip
		// the other.
		if(oldVersion < 8) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, Expenses.class);
			} catch (java.sql.SQLException e) {
				logError(e);
			}
			try {
			
				TableUtils.createTableIfNotExists(connectionSource, Category.class);
			} catch (java.sql.SQLException e) {
				logError(e);		
			}
		}
		
		if(oldVersion < 9) {
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _imageUrl STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _color INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _darkerColor INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _highContrastColor INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}
		// The history table is created here. migrateRecordIds later copies its rows into
		// TimeRecord.
		if(oldVersion < 10) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, TimeRecordHistory.class);
			} catch (java.sql.SQLException e) {
				logError(e);
			}
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _changes STRING ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _changeDescirption STRING ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _manuallyCreated BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}

		}
		if(oldVersion < 11) {
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _completeRefuel BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _mileage FLOAT;");
			} catch (Exception e) {
				logError(e);
			}

			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _mileage FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
		}
		
		if(oldVersion < 12) {
			try {
				RuntimeExceptionDao<Car, Long> carDao = getCarDao();
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _registerMileage FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
		}
		// TripCategory gets its table here, and both TimeRecord and TimeRecordHistory get _gab and
		// _categoryId, so the two tables keep matching columns.
		if(oldVersion < 15) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, TripCategory.class);
			} catch (java.sql.SQLException e) {
				logError(e);
			}
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _gab BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _categoryId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<TimeRecordHistory, Long> recordHistoryDao = getTimeRecordHistoryDao();
			try {
				recordHistoryDao.executeRaw("ALTER TABLE TimeRecordHistory ADD COLUMN _gab BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				recordHistoryDao.executeRaw("ALTER TABLE TimeRecordHistory ADD COLUMN _categoryId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
		}
		
		// Creates AppUser and adds _userId to four tables. migrateCarDriversToUsers then fills the
		// TimeRecord and TimeRecordHistory columns in migrateData.
		if(oldVersion < 16) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, AppUser.class);
			} catch (java.sql.SQLException e) {
				logError(e);
			}
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _userId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<TimeRecordHistory, Long> recordHistoryDao = getTimeRecordHistoryDao();
			try {
				recordHistoryDao.executeRaw("ALTER TABLE TimeRecordHistory ADD COLUMN _userId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _userId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _userId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
		}
		if(oldVersion < 17) {
			RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = getTripCategoryDao();
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _parentId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
		}
		// Adds _timeId and _isActive, the columns that migrateRecordIds writes through setId and
		// setIsActive.
		if(oldVersion < 20) {
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _timeId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _isActive BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				TableUtils.createTableIfNotExists(connectionSource, OdbLog.class);
			} catch (Exception e) {
				logError(e);
			}
			
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _referenceMileage INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _mileageSinceCodesCleared INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}
		if(oldVersion < 21) {
			RuntimeExceptionDao<OdbLog, Long> odbLogDao = getOdbLogDao();
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN _time LONG;");
			} catch (Exception e) {
				logError(e);
			}
		}
		
		if(oldVersion < 23) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, TripPause.class);
			} catch (java.sql.SQLException e) {
				logError(e);
			}
		}
		if(oldVersion < 24) {
			try {
				RuntimeExceptionDao<Car, Long> carDao = getCarDao();
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _deviceType INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}
		
		// Adds the integer mileage and distance columns that the < 25 step of migrateData fills
		// from the float values. Failures on the TimeRecord columns are only printed; the others
		// also go to CrashHandler.
		if(oldVersion < 25) {
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _mileageStart INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _mileageStop INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _distanceTraveled INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _iMileage INTEGER ;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _iMileage INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _iRegisterMileage INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}
		// _iRegisterMileage is added again here. On a database that already went through the < 25
		// block this statement fails, and the failure is logged, leaving the column as it was.
		if(oldVersion < 27){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _iRegisterMileage INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _obdiiInfo STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _obdiiAdress STRING;");
			}catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _triggerByOdbiiDevice BOOLEAN;");
			}catch (Exception e) {
				logError(e);
			}
		}
		
		if(oldVersion < 28) {
			RuntimeExceptionDao<TimeRecord,Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _createdAutomatically INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Adds _referenceId, which the < 31, < 36 and < 67 steps of migrateData write and read.
		if(oldVersion < 31) {
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _referenceId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Adds _remoteId, _version and _dataVersionSinceLastSync to seven tables: TimeRecord,
		// Refuel, Expenses, TripCategory, Category, TripPause and AppUser.
		if(oldVersion < 32) {
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = getTripCategoryDao();
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			RuntimeExceptionDao<Category, Long> categoryDao = getCategoryDao();
			try {
				categoryDao.executeRaw("ALTER TABLE Category ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				categoryDao.executeRaw("ALTER TABLE Category ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				categoryDao.executeRaw("ALTER TABLE Category ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}


			RuntimeExceptionDao<TripPause, Long> tripPauseDao = getTripPauseDao();
			try {
				tripPauseDao.executeRaw("ALTER TABLE TripPause ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				tripPauseDao.executeRaw("ALTER TABLE TripPause ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				tripPauseDao.executeRaw("ALTER TABLE TripPause ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			RuntimeExceptionDao<AppUser, Long> appUserDao = getAppUserDao();
			try {
				appUserDao.executeRaw("ALTER TABLE AppUser ADD COLUMN _remoteId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				appUserDao.executeRaw("ALTER TABLE AppUser ADD COLUMN _version LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				appUserDao.executeRaw("ALTER TABLE AppUser ADD COLUMN _dataVersionSinceLastSync LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(oldVersion < 37){
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _completeDeleted BOOLEAN ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(oldVersion < 38){
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _avgConsumption FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(oldVersion < 39){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _remoteImageUrl STRING;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<AppUser, Long> appUserDao = getAppUserDao();
			try {
				appUserDao.executeRaw("ALTER TABLE AppUser ADD COLUMN _remoteImageUrl STRING;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _remoteImageUrl STRING;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _remoteImageUrl STRING;");
			} catch (Exception e) {
				logError(e);
			}
		}
		// The Journey table is created before _journeyId is added to the three tables that refer
		// to it.
		if(oldVersion < 40){
			try {
				TableUtils.createTableIfNotExists(connectionSource, Journey.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _journeyId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _journeyId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _journeyId LONG ;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 41){
			RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = getTripCategoryDao();
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _direction INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _recordType INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// OdbLog sensor columns, each in its own try so one failing column does not block the
		// rest.
		if(oldVersion < 42){
			RuntimeExceptionDao<OdbLog, Long> odbLogDao = getOdbLogDao();
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelPressure INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelConsumptionRate FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelLevel FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN EngineRuntime INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN MassAirFlow DOUBLE ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN EngineLoad FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN TimingAdvance FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN ThrottlePosition FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN BarometricPressure INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN IntakeManifoldPressure INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN TroubleCodes STRING ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN AirIntakeTemperature FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN AmbientAirTemperature FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN EngineCoolantTemperature FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelTrimShortBank1 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelTrimLongBank1 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelTrimShortBank2 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelTrimLongBank2 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN OilTemp FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(oldVersion < 44){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _availableCommands STRING ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _desiredCommands STRING ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			RuntimeExceptionDao<OdbLog, Long> odbLogDao = getOdbLogDao();
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN AbsoluteLoad FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN WidebandAirFuelRatio DOUBLE ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN CatalystTemperatureBank1Sensor1 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN CatalystTemperatureBank1Sensor2 FLOAT;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN CatalystTemperatureBank2Sensor1 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN CatalystTemperatureBank2Sensor2 FLOAT ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(oldVersion < 45){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _vin STRING ;");
			} catch (Exception e) {
				e.printStackTrace();
			}

			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _completedDate LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(oldVersion < 46){
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _previousVersionId LONG ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(oldVersion < 47){
			RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = getTripCategoryDao();
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _threshold INTEGER ;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Blocks run in the order written, not by threshold. This < 49 block runs before < 51, and
		// the < 51 block runs before the < 50 block below it.
		if(oldVersion < 49){
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _fuelType INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 51){
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _address STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _altitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _latitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _longitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _address STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _altitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _latitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _longitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
		}


		// Both statements issued through refuelDao name the Expenses table. Together with the
		// statements that follow, each Expenses column appears twice in this block, and the second
		// attempt fails and is logged.
		if(oldVersion < 50){
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _placeId STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _placeName STRING;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _placeId STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _placeName STRING;");
			} catch (Exception e) {
				logError(e);
			}
		}

		// These statements repeat the Expenses columns from the < 50 block. On databases that
		// already received them, the repeats fail and are only logged.
		if(oldVersion < 52){
			RuntimeExceptionDao<Refuel, Long> refuelDao = getRefuelDao();
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _placeId STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				refuelDao.executeRaw("ALTER TABLE Refuel ADD COLUMN _placeName STRING;");
			} catch (Exception e) {
				logError(e);
			}
			RuntimeExceptionDao<Expenses, Long> expensesDao = getExpensesDao();
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _placeId STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				expensesDao.executeRaw("ALTER TABLE Expenses ADD COLUMN _placeName STRING;");
			} catch (Exception e) {
				logError(e);
			}
		}

		// Adds the departure columns that the < 57 step of migrateData fills from each category's
		// address and coordinates.
		if(oldVersion < 57){
			RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = getTripCategoryDao();
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _departureAdress STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _departureLatitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				tripCategoryDao.executeRaw("ALTER TABLE TripCategory ADD COLUMN _departureLongitude FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 58){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _fuelType INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}

		// TimeImage gets its table in version 59, and its first added column follows at < 60
		// through the lazily built DAO.
		if(oldVersion < 59){
			try {
				TableUtils.createTableIfNotExists(connectionSource, TimeImage.class);
			} catch (java.sql.SQLException e) {
				logError(e);
			}
		}

		if(oldVersion < 60){
			RuntimeExceptionDao<TimeImage, Long> timeImageDao = getTimeImageDao();
			try {
				timeImageDao.executeRaw("ALTER TABLE TimeImage ADD COLUMN _imageType INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}

		// Column names are used exactly as they stand in the statements.
		if(oldVersion < 61){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _0100 STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _0120 STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _0140 STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _0160 STRING;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _0180 STRING;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 62){
			RuntimeExceptionDao<OdbLog, Long> odbLogDao = getOdbLogDao();
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN FuelRailPressure FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				// SQLite accepts ADD without the COLUMN keyword, so this statement adds the column
				// like the others.
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD AirFuelRatio FLOAT;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 63){
			RuntimeExceptionDao<Car, Long> carDao = getCarDao();
			try {
				carDao.executeRaw("ALTER TABLE Car ADD COLUMN _fuelTypeReadFromObdii INTEGER;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 64){
			RuntimeExceptionDao<OdbLog, Long> odbLogDao = getOdbLogDao();
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD COLUMN ModuleVoltage DOUBLE;");
			} catch (Exception e) {
				logError(e);
			}
			try {
				odbLogDao.executeRaw("ALTER TABLE OdbLog ADD EquivalentRatio  DOUBLE;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 65){
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _missingData BOOLEAN ;");
			} catch (Exception e) {
				logError(e);
			}
		}

		if(oldVersion < 66){
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _createdDate LONG ;");
			} catch (Exception e) {
				logError(e);
			}
		}

		// The highest threshold, just below the version 69 passed to the constructor.
		if(oldVersion < 69){
			RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = getTimeRecordDao();
			try {
				timeRecordDao.executeRaw("ALTER TABLE TimeRecord ADD COLUMN _reviewedByUser  BOOLEAN;");
			} catch (Exception e) {
				logError(e);
			}
		}

		// Row migration runs last, after every schema step. It receives the same oldVersion, so it
		// applies only the data fixes the stored database has not yet had.
		migrateData(context, oldVersion);
	}

	/**
	 * Also used by the static migrateTimeWayReferences, which calls it through the helper it is
	 * given.
	 */
	public RuntimeExceptionDao<TimeWay, Long> getTimeWayDao() {
		if (timeWayDao == null) {
			timeWayDao = getRuntimeExceptionDao(TimeWay.class);
		}
		return timeWayDao;
	}

	/**
	 * Built lazily like the other DAOs. In onUpgrade it is first requested by the < 60 block,
	 * after the < 59 block has created the table.
	 */
	public RuntimeExceptionDao<TimeImage, Long> getTimeImageDao() {
		if (timeImageDao == null) {
			timeImageDao = getRuntimeExceptionDao(TimeImage.class);
		}
		return timeImageDao;
	}

}
