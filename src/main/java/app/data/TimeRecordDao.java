/*
 * Stores and queries time records through ORMLite, keeping each record as a chain of versions that
 * share one reference id. Saving marks the stored row inactive and inserts the edited record as a
 * new active row that points back to the old key. Most finders build a where-clause on the active
 * and deleted flags, then attach cars, users and categories from id maps supplied by the injected
 * repositories. Several finders leave out the record whose key equals the recording id held in the
 * preferences. deleteRecord, updateRecord, removeRecord and saveLocal then start a sync service,
 * but only for premium installs with auto sync enabled and stored credentials. Separate passes
 * over one car's trips, ordered by odometer readings, flag mileage mismatches and overlaps or
 * build unsaved gap records.
 */
package app.data;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.ChangeType;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.AutoSyncService;

import app.backup.AppConfig;
import app.dao.RecordDao;
import app.data3.DataSession;
import app.data3.ItemSession;
import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.DistanceFormatter;
import app.route.SyncCredentials;
import app.tracking.TripWarnings;
import app.route.AppPreferences;
import car.Car2;
import car.CarSummary;
import logbook.db.LogbookDatabaseHelper;

import repository.JobRepository;
import repository.OdbLogRepository;
import repository.PauseRepository;
import repository.TimeWayRepository;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * dbHelper comes from DbRepository and hands out the ORMLite DAO that nearly every method here
 * queries or updates.
 */
public class TimeRecordDao extends DbRepository implements repository.TimeRecordDao {

    /**
     * Supplies categories, either as the id map from findJobsGrouped or one at a time through
     * findJobById in loadReferences.
     */
    private final JobRepository jobRepository;
    /**
     * Supplies Car2 objects, either as the id map from getAllMapped or singly through loadById.
     */
    private final DataSession carRepository;
    /**
     * Supplies CarSummary objects attached as a record's user, either as the map from getMapped or
     * singly through findByKey.
     */
    private final ItemSession userRepository;
    private final TimeWayRepository locationRepository;
    private final OdbLogRepository settingsRepository;
    /**
     * Read only by loadReferences, which attaches the journey by its id.
     */
    private final RecordDao journeyRepository;
    /**
     * Read only by findRecordById, which attaches the record's pauses.
     */
    private final PauseRepository pauseRepository;
    final String startColumn = "_start";
    final String endColumn = "_end";
    /**
     * Used to read preferences and string resources; startAutoSync instead takes its context from
     * dbHelper.
     */
    private final Context context;

    public TimeRecordDao(LogbookDatabaseHelper dbHelper, Context context,
                                JobRepository jobRepos, DataSession carRepos, ItemSession userRepos,
                                TimeWayRepository locationRepos, OdbLogRepository settingsRepos,
                                RecordDao journeyRepository, PauseRepository pauseRepository) {
        // Hands the helper to DbRepository, so queries run against the same database the helper
        // owns.
        super(dbHelper);

        this.context = context;
        this.jobRepository = jobRepos;
        carRepository = carRepos;
        userRepository = userRepos;
        locationRepository = locationRepos;
        settingsRepository = settingsRepos;
        this.journeyRepository = journeyRepository;
        this.pauseRepository = pauseRepository;

    }

    @Override
    public ITimeRecord findByStart(org.joda.time.LocalDateTime start) {
        // Builds an unsaved, manually created record without touching the database.
        ITimeRecord toReturn = new TimeRecord();
        toReturn.setStart(start);
        // The end is derived from the start just set, so for a start of 08:00 the end is 09:00; a
        // null start throws at this call.
        toReturn.setEnd(toReturn.getStart().plusHours(1));
        toReturn.setManuallyCreated(true);
        // Both the create date and the first create date are now, because this record has no
        // earlier version.
        toReturn.setCreateDate(LocalDateTime.now());
        toReturn.setFirstCreateDate(LocalDateTime.now());
        return toReturn;
    }

    @Override
    public List findBetweenDates(org.joda.time.LocalDateTime start, org.joda.time.LocalDateTime end, Long carId) {
        // Goes through findFiltered with no user or gap filter, descending end order and deleted
        // rows hidden, so only active versions come back and the running record is left out.
        return findFiltered(start, end, carId, null, null, null, false);
    }

    @Override
    public ITimeRecord findByPrimeKey(Long primKey) {
        try {
            // Treats the argument as a car id, since the where-clause compares it with _carId.
            QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao().queryBuilder();
            // Only active, non-deleted rows that already have both an end time and a stop mileage
            // qualify.
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_carId", primKey),
                    where.eq("_isActive", true),
                    where.eq("_isDeleted", false),
                    where.isNotNull("_end"),
                    where.isNotNull("_mileageStop"));

            // Descending end order makes queryForFirst return the qualifying row that ended last;
            // null comes back when none match or the query fails.
            queryBuilder.orderBy("_end", false);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List findByDriverAndCar(Long userId, Long carId) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            // Read before the query so that the record being recorded can be dropped from the
            // result below.
            Long currentTime = AppPreferences.getRecordingTimerecordId(context);

            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            // The first argument acts as an exclusive lower bound on the key; with 40, only keys
            // 41 and up of the given car are returned, oldest key first.
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_isDeleted", false),
                    where.gt("_primKey", userId),
                    where.eq("_carId", carId),
                    where.eq("_isActive", true));

            queryBuilder.orderBy("_primKey", true);

            List<TimeRecord> chrons = queryBuilder.query();

            List<ITimeRecord> toReturn = new ArrayList<>();
            // One map fetched up front serves every row, so cars cost no query per record.
            Map<Long, Car2> allCars = carRepository.getAllMapped();
            for (TimeRecord course : chrons) {
                // The running record is left out of the list, yet its car is still attached, since
                // the car step below runs for every row.
                if (!course.getPrimeKey().equals(currentTime))
                    toReturn.add(course);
                if (course.getCarId() != null) {
                    if (allCars.containsKey(course.getCarId())) {
                        course.setCar(allCars.get(course.getCarId()));
                    }
                }
            }

            return toReturn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List findAllActive() {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            // Keeps active rows with _isDeleted true but _completeDeleted not true; deleteRecord
            // sets both flags, so its rows are not returned, and in SQL a NULL _completeDeleted
            // also fails the inequality.
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.ne("_completeDeleted", true),
                    where.eq("_isDeleted", true),
                    where.eq("_isActive", true));
            List<TimeRecord> chrons = queryBuilder.query();

            Map<Long, Car2> allCount = carRepository.getAllMapped();

            List<ITimeRecord> liste = new ArrayList<ITimeRecord>();
            for (TimeRecord course : chrons) {
                if (course.getCarId() != null) {
                    if (allCount.containsKey(course.getCarId())) {
                        course.setCar(allCount.get(course.getCarId()));
                    }
                }
                liste.add(course);
            }

            return liste;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null signals a failed query; an empty list means nothing matched.
        return null;
    }

    @Override
    public List findByDeleted(boolean onlyUnchecked) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            // The running record found through this id is skipped when the list is built.
            Long currentTime = AppPreferences.getRecordingTimerecordId(context);
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            Where<TimeRecord, Long> where = queryBuilder.where();
            // Both branches keep automatically created, non-gap, active rows created within the
            // last 24 hours, so a row created 25 hours ago is never returned; onlyUnchecked
            // further requires that the user has not reviewed the row.
            if (onlyUnchecked) {
                where.and(where.eq("_isDeleted", false),
                        where.eq("_manuallyCreated", false),
                        where.eq("_gab", false),
                        where.eq("_reviewedByUser", false),
                        where.ge("_createdDate", LocalDateTime.now().minusHours(24)),
                        where.eq("_isActive", true));
            } else {
                where.and(where.eq("_isDeleted", false),
                        where.eq("_manuallyCreated", false),
                        where.eq("_gab", false),
                        where.ge("_createdDate", LocalDateTime.now().minusHours(24)),
                        where.eq("_isActive", true));
            }

            queryBuilder.orderBy("_primKey", true);

            List<TimeRecord> chrons = queryBuilder.query();

            List<ITimeRecord> childRecords = new ArrayList<>();
            Map<Long, Car2> allCar = carRepository.getAllMapped();
            for (TimeRecord course : chrons) {
                if (!course.getPrimeKey().equals(currentTime))
                    childRecords.add(course);
                // A car is attached only when the row is its own reference, the first version of a
                // chain; later versions come back without their car.
                if (course.getPrimeKey().equals(course.getReferenceId()))
                    if (course.getCarId() != null) {
                        if (allCar.containsKey(course.getCarId())) {
                            course.setCar(allCar.get(course.getCarId()));
                        }
                    }
            }

            return childRecords;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List findByCarAndOdometer(Long carId, Float allowance) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        List<TimeRecord> recordsForCar = null;
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_isDeleted", false),
                    where.isNotNull("_mileageStop"),
                    where.isNotNull("_mileageStart"),
                    where.eq("_carId", carId),
                    where.eq("_isActive", true));
            recordsForCar = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null on a failed query, while an empty list means no record raised a
            // warning.
            return null;
        }

        List<TripWarnings> toReturn = new ArrayList<>();

        for (TimeRecord record : recordsForCar) {
            // Each record gets one warning holder, which is returned only if it ends up with a
            // warning.
            TripWarnings record2 = new TripWarnings();
            record2.trip = record;
            if (record.getKmStart() == null) {
                record2.missingStartMileage = true;
            }
            if (record.getKmStop() == null) {
                record2.missingEndMileage = true;
            }

            // Only records with both readings are checked further, and only those can be returned.
            if (record.getKmStart() != null && record.getKmStop() != null) {

                // Difference between the mileage readings and the logged distance
                float realDistance = Math.abs(record.getKmStop() - record.getKmStart());
                float loggedDistance = record.getDistance();
                // Worked example: start 1000, stop 1150 and logged distance 140 give a real
                // distance of 150 and a difference of 10, so a delta is stored with an allowance
                // of 5 but not with 15; a positive delta means the readings exceed the logged
                // distance.
                float allDifference = realDistance - loggedDistance;
                if (Math.abs(allDifference) > allowance) {
                    record2.mileageDelta = allDifference;
                }
                // Uses the signed stop-minus-start difference, so only forward readings more than
                // 1,000,000 apart count as a long trip.
                if (record.getKmStop() - record.getKmStart() > 1000000f) {
                    record2.longTrip = true;
                }

                // The record is also compared with itself, which adds nothing because every test
                // in markOverlaps needs a strict inequality between different readings.
                for (ITimeRecord chrom2 : recordsForCar) {
                    markOverlaps(record2, record, chrom2, allowance);
                }

                // hasWarnings decides inclusion, so records whose checks found nothing are
                // dropped.
                if (record2.hasWarnings()) {
                    toReturn.add(record2);
                }
            }
        }

        return toReturn;
    }

    /**
     * Flags how trip a overlaps trip b by odometer ranges; allowance is unboxed, so it must not be
     * null. Example with allowance 10: a running 100 to 200 against b running 50 to 150 is a start
     * hit, since 100 lies above 50 and below 150 minus 10.
     */
    private static void markOverlaps(TripWarnings warning, ITimeRecord a, ITimeRecord b, Float allowance) {
        // Either trip lacking a reading is skipped, as its range is unknown.
        if (b.getKmStart() == null || b.getKmStop() == null)
            return;

        if (a.getKmStart() == null || a.getKmStop() == null)
            return;

        // The allowance pulls b's stop down, so a trip starting just before b ends is tolerated: a
        // start of 145 against b's stop of 150 is no hit with an allowance of 10.
        if (a.getKmStart() < b.getKmStop() - allowance && a.getKmStart() > b.getKmStart()) {
            warning.mileageStartHits.add(b);
        }
        // Mirrors the start test: a's stop must lie inside b's range, past b's start by more than
        // the allowance.
        if (a.getKmStop() > b.getKmStart() + allowance && a.getKmStop() < b.getKmStop()) {
            warning.mileageEndHits.add(b);
        }
        // Full containment uses no allowance: a from 40 to 160 swallows b from 50 to 150.
        if (a.getKmStart() < b.getKmStart() && a.getKmStop() > b.getKmStop()) {
            warning.tripSwallows.add(b);
        }
    }

    @Override
    public List findAllUnsynced() {
        try {
            RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
            // Returns every row, whether inactive, deleted or completely deleted, as the query has
            // no filter.
            List<TimeRecord> chrons = dao.queryForAll();
            List<ITimeRecord> liste = new ArrayList<ITimeRecord>();
            for (TimeRecord course : chrons) {
                liste.add(course);
            }
            return liste;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception gives null instead of a partial list.
            return null;
        }
    }

    @Override
    public void deleteRecord(ITimeRecord recordToDelete) {

        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        // Both deleted flags are set before saving, so they belong to the new version that
        // saveRecord inserts, and the old row stays unchanged except for being deactivated.
        recordToDelete.setIsDeleted(true);
        recordToDelete.setCompleteDeleted(true);
        // The argument must be a TimeRecord, because of the cast, and its key must name a stored
        // row.
        saveRecord((TimeRecord) recordToDelete);
        // Runs after the save, so the sync is handed the same object that saveRecord stored as the
        // new version.
        startAutoSync((TimeRecord) recordToDelete);
    }

    private void startAutoSync(TimeRecord tmpRecord) {

        // The helper's context is cast to AppConfig, so it must be that application object or the
        // cast throws.
        AppConfig appConfig = (AppConfig) dbHelper.getContext();
        // Nothing is started unless the install is premium, auto sync is enabled and credentials
        // are stored; any failing check silently skips the sync.
        if (appConfig.isPremium()) {
            if (AppPreferences.isAutoSyncEnabled(dbHelper.getContext())){
                SyncCredentials credentials = AppPreferences.getSyncCredentials(dbHelper.getContext());
                if (credentials != null) {
                    Intent serviceIntent = new Intent(dbHelper.getContext(), AutoSyncService.class);
                    // The record's current key is passed to the service under TRIP_ID.
                    serviceIntent.putExtra("TRIP_ID", tmpRecord.getPrimeKey());
                    // The e-mail and the password are taken from the stored credentials.
                    // The URL falls back to the server URL resource.
                    serviceIntent.putExtra("EMAIL", credentials.getEmail());
                    serviceIntent.putExtra("SERVER_URL", AppPreferences.getSyncUrl(dbHelper.getContext(), dbHelper.getContext().getString(R.string.server_url)));
                    serviceIntent.putExtra("PASSWORD", credentials.getPassword());
                    // Only starts the service; the sync itself runs later in AutoSyncService.
                    dbHelper.getContext().startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public ITimeRecord findPreviousVersion(ITimeRecord inputRecord) {
        ITimeRecord tmpRecord;
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        // Inserts the record unless a row with its key exists, and continues with whatever
        // createIfNotExists returns.
        tmpRecord = dao.createIfNotExists((TimeRecord) inputRecord);
        // A record without a reference id becomes the root of its own chain: the reference id is
        // set to its own key and written back, so a new record ends with reference id equal to
        // key.
        if (tmpRecord.getReferenceId() == null) {
            tmpRecord.setReferenceId(inputRecord.getPrimeKey());
            dao.update((TimeRecord) tmpRecord);
        }
        return tmpRecord;
    }

    /**
     * Returns only the active, non-deleted version of each gap record. The highest stop mileage
     * comes first, and equal stop mileage is ordered by the latest end.
     */
    @Override
    public List findAllSorted() {
        List<ITimeRecord> toReturn = new ArrayList<>();
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.eq("_isDeleted", false).and().eq("_gab", true).and().eq("_isActive", true);
            // Rows with equal stop mileage fall through to the second ordering on end time.
            queryBuilder.orderBy("_mileageStop", false);
            queryBuilder.orderBy("_end", false);
            List<TimeRecord> combination = queryBuilder.query();
            for (TimeRecord course : combination) {
                toReturn.add(course);
            }
            return toReturn;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null signals a failed query; no gap rows gives an empty list.
        return null;
    }

    @Override
    public ITimeRecord findRecordById(long currentTime) {
        // The id must name an existing row: queryForId returns null otherwise and the calls below
        // would throw.
        ITimeRecord toReturn = dbHelper.getTimeRecordDao().queryForId(currentTime);
        // References are loaded before the history, and findHistory loads its own for each former
        // version.
        loadReferences((TimeRecord) toReturn);
        ((TimeRecord) toReturn).setHistory(findHistory(toReturn));
        ((TimeRecord) toReturn).setPauses(pauseRepository.findPauses((TimeRecord) toReturn));
        return toReturn;
    }

    @Override
    public void deletePermanently(TimeRecord record) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            // Finds every active row sharing the given record's reference id, the given record
            // itself included.
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_referenceId", record.getReferenceId()),
                    where.eq("_isActive", true));
            List<TimeRecord> chrons = queryBuilder.query();

            for (TimeRecord course : chrons) {
                // The given record is skipped here so it is not deactivated with the others.
                if (course.getPrimeKey().equals(record.getPrimeKey())) {
                    continue;
                }
                course.setIsActive(false);
                // Each other version is deactivated through saveLocal, which marks it dirty,
                // updates it and may start a sync for it.
                saveLocal(course);
            }

            // The given record is then made the only active version of its chain and updated
            // directly, without starting a sync.
            record.setDirty();
            record.setIsActive(true);
            dao.update(record);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the given id against _journeyId. The active version of each non-deleted trip is
     * returned, oldest key first.
     */
    @Override
    public List findByUser(Long userId) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_journeyId", userId),
                    where.eq("_isDeleted", false),
                    where.eq("_isActive", true));

            queryBuilder.orderBy("_primKey", true);

            List<TimeRecord> chrons = queryBuilder.query();

            List<ITimeRecord> toReturn = new ArrayList<>();
            // One car map serves every row, so no car lookup runs per record.
            Map<Long, Car2> allCar = carRepository.getAllMapped();
            for (TimeRecord course : chrons) {
                if (course.getCarId() != null) {
                    if (allCar.containsKey(course.getCarId())) {
                        course.setCar(allCar.get(course.getCarId()));
                    }
                }
                toReturn.add(course);
            }

            return toReturn;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception gives null rather than an empty list.
            return null;
        }
    }

    @Override
    public ITimeRecord saveRecord(TimeRecord tmpRecord) {

        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        // tmpRecord's key must name a stored row; queryForId returns null otherwise and the next
        // line throws.
        TimeRecord entryToDelete = dao.queryForId((tmpRecord).getPrimeKey());

        // The stored row is deactivated and marked dirty before the new version is created, so the
        // chain never has two active rows from this save.
        entryToDelete.setIsActive(false);

        entryToDelete.setDirty();
        dao.update(entryToDelete);
        // Change types against the stored row are merged into any list the record already carries
        // rather than replacing it.
        List<ChangeType> changeList = tmpRecord.getChangeList(entryToDelete);
        if (tmpRecord.getChangeList() != null)
            tmpRecord.getChangeList().addAll(changeList);
        else
            tmpRecord.setChangeList(changeList);
        // The new version points back to the row it replaces, which linkPreviousVersions later
        // follows.
        tmpRecord.setPresiousVersionId(entryToDelete.getPrimeKey());

        StringBuilder str = new StringBuilder();
        // Codes are joined with a trailing comma, so codes 3 and 7 become "3,7,", and an empty
        // list gives the empty string.
        for (ChangeType changeEntry : tmpRecord.getChangeList()) {
            str.append(changeEntry.getCode());
            str.append(",");
        }
        tmpRecord._changes = str.toString();


        // Store the changed record as a new active version of the same reference
        tmpRecord.setPrimeKey(null);
        // The create and change dates are new, while the first create date is copied from the
        // stored row so the whole chain keeps its original creation time.
        tmpRecord.setCreateDate(LocalDateTime.now());
        tmpRecord.setChangeDate(LocalDateTime.now());
        tmpRecord.setFirstCreateDate(entryToDelete.getFirstCreateDate());
        // The reference id comes from the stored row, not from tmpRecord, so every version joins
        // the same chain.
        tmpRecord.setReferenceId((entryToDelete).getReferenceId());
        tmpRecord.setIsActive(true);

        // The new version starts without a remote id.
        tmpRecord.setRemoteId(null);
        try {
            // The hash is built after every field above is set; a failure is only logged and the
            // save goes on.
            tmpRecord.generateHash();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // With the key cleared, this call inserts a new row; if the stored row had no reference
        // id, the new version becomes its own root.
        return this.findPreviousVersion(tmpRecord);
    }

    @Override
    public List findByCategory(Long carId) {
        DistanceFormatter formater = new DistanceFormatter(AppPreferences.getActiveUnit(context));
        List<ITimeRecord> timeList = new ArrayList<>();
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        List<TimeRecord> recordsForCar = null;
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_isDeleted", false),
                    where.isNotNull("_mileageStop"),
                    where.isNotNull("_mileageStart"),
                    where.eq("_carId", carId),
                    where.eq("_isActive", true));
            // Ordering by start mileage, then end time, lets each trip be compared with the one
            // before it on the odometer.
            queryBuilder.orderBy("_mileageStart", true);
            queryBuilder.orderBy("_end", true);
            recordsForCar = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        // Builds gap records where the mileage between consecutive trips jumps by more than 100
        ITimeRecord lastRecord = null;
        // Fetched once to attach the car to every gap record built below.
        Map<Long, Car2> allCount = carRepository.getAllMapped();
        for (TimeRecord currentRecord : recordsForCar) {
            if (lastRecord != null) {
                // An overlap resets the chain, and continue also skips the assignment at the loop
                // end. Example: trips 0–50, 40–90 and 200–250 give no gap, since 40–90 is dropped
                // and 200–250 then has no predecessor.
                if (currentRecord.getKmStart() < lastRecord.getKmStop()) {
                    lastRecord = null;
                    continue;
                }
                // Only jumps above 100 count: a last stop of 500 and a next start of 650 give a
                // gap from 500 to 650 with distance 150, while a jump of exactly 100 gives none.
                if (currentRecord.getKmStart() - lastRecord.getKmStop() > 100) {
                    TimeRecord newGab = new TimeRecord();
                    newGab.setkmStart(lastRecord.getKmStop());
                    newGab.setKmStop(currentRecord.getKmStart());
                    newGab.setDistance((newGab.getKmStop() - newGab.getKmStart()));
                    newGab.setChanges(((Integer) ChangeType.AutomaticFilledGab.getCode()).toString());
                    newGab.setChangeDescription(context.getString(R.string.gab_filled_automatically));
                    // As at the overlap check, continue keeps lastRecord on the earlier trip, so
                    // the next trip is compared with it.
                    if (lastRecord.getEnd() == null)
                        continue;
                    if (currentRecord.getStart() == null)
                        continue;
                    // The gap is set one minute inside both trips: a last end of 10:00 and a next
                    // start of 14:00 give 10:01 to 13:59.
                    newGab.setStart(lastRecord.getEnd().plusMinutes(1));
                    newGab.setEnd(currentRecord.getStart().minusMinutes(1));
                    newGab.setIsGab(true);
                    newGab.setCreateDate(LocalDateTime.now());
                    newGab.setFirstCreateDate(LocalDateTime.now());
                    // Gap records are always typed Private.
                    newGab.setRecordType(RecordType.Private);
                    newGab.setCarId(carId);
                    if (newGab.getCarId() != null) {
                        if (allCount.containsKey(newGab.getCarId())) {
                            // Both ids equal carId here, because the query filters on it.
                            newGab.setCar(allCount.get(currentRecord.getCarId()));
                        }
                    }
                    // Gap records are only returned, never saved.
                    timeList.add(newGab);
                }
            }
            lastRecord = currentRecord;
        }
        return timeList;
    }

    @Override
    public List findFiltered(org.joda.time.LocalDateTime startDate, org.joda.time.LocalDateTime endDate, Long carId,
                                    Long userId, Boolean showOnlyGabs, Boolean order, boolean showDeleted) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            if (startDate != null && endDate != null) {
                // A record matches when it spans the whole range, lies inside it, starts inside it
                // or ends inside it; with a range of the 1st to the 31st, a record from the 25th
                // to the 5th of the next month matches by its start.
                Where<TimeRecord, Long> where = queryBuilder.where();
                where.or(where.and(where.le("_start", startDate),
                                where.ge("_end", endDate)),
                        where.and(where.ge("_start", startDate),
                                where.le("_end", endDate)),
                        where.and(where.ge("_start", startDate),
                                where.le("_start", endDate)),
                        where.and(where.ge("_end", startDate),
                                where.le("_end", endDate)));
            }

            // A null order means descending end, with the key descending as the tiebreak.
            queryBuilder.orderBy("_end", order == null ? false : order).orderBy("_primKey",
                    false);

            // Inactive rows are fetched on purpose, as they feed the history below; without dates
            // the query returns every row in the table.
            List<TimeRecord> combination = queryBuilder.query();

            Long currentTime = AppPreferences.getRecordingTimerecordId(context);

            List<ITimeRecord> toReturn = new ArrayList<>();
            // The three maps are loaded once and shared by resolveReferences for every returned
            // record and every history entry.
            Map<Long, IJob> allJobs = jobRepository.findJobsGrouped();
            Map<Long, Car2> allCount = carRepository.getAllMapped();
            Map<Long, CarSummary> allUser = userRepository.getMapped();

            // Inactive records are former versions of an active record
            List<ITimeRecord> formerVersions = new ArrayList<>();
            for (TimeRecord course : combination) {
                // Only former versions whose dates fall in the queried range can appear in a
                // history.
                if (course.getCreateDate() == null || course.getReferenceId() == null) {
                    continue;
                }
                if (course.getIsActive())
                    continue;
                formerVersions.add(course);
            }

            for (TimeRecord course : combination) {
                if (!course.getIsActive())
                    continue;
                // Records with no car pass any car filter: carId 5 keeps cars 5 and null but drops
                // car 6; the user filter below works the same way.
                if (carId != null && course.getCarId() != null && !course.getCarId().equals(carId))
                    continue;
                if (userId != null && course.getUserId() != null && !course.getUserId().equals(userId))
                    continue;
                // Leaves out the record being recorded right now.
                if (course.getPrimeKey().equals(currentTime))
                    continue;
                // A null deleted flag counts as not deleted.
                if (!showDeleted && course.getIsDeleted() != null && course.getIsDeleted()) {
                    continue;
                }
                // true keeps only gap records, false only other records, and null keeps both.
                if (showOnlyGabs != null) {
                    if (!course.getIsGab().equals(showOnlyGabs))
                        continue;
                }
                toReturn.add(course);

                // A non-zero previous version id means the chain is followed key by key; otherwise
                // every former version with the same reference id created earlier joins the
                // history, in query order.
                if (course.getPreviousVersionId() != null && !course.getPreviousVersionId().equals(0L)) {
                    linkPreviousVersions(allJobs, allCount, allUser, formerVersions, course, course);
                } else {
                    if (course.getCreateDate() != null && course.getReferenceId() != null) {
                        for (ITimeRecord course2 : formerVersions) {
                            if (course.getReferenceId().equals(course2.getReferenceId())) {
                                if (course2.getCreateDate().isBefore(course.getCreateDate())) {
                                    course.getHistory().add(course2);
                                    resolveReferences(allJobs, allCount, allUser, course2);
                                }
                            }
                        }
                    }
                }
                // The record's own car, user and category are set after its history is built.
                resolveReferences(allJobs, allCount, allUser, course);
            }

            return toReturn;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks the chain back from course2, adding each found version to rootRecord's history.
     * Example: active key 9 with previous id 7 adds row 7, then repeats the search from 7 for its
     * own previous id.
     */
    private void linkPreviousVersions(Map<Long, IJob> allJobs, Map<Long, Car2> allCount, Map<Long, CarSummary> allUser,
                                             List<ITimeRecord> formerVersions, ITimeRecord course2, ITimeRecord rootRecord) {
        for (ITimeRecord course : formerVersions) {
            // The candidate must carry a previous version id of its own; this also makes sure the
            // recursive call gets a record whose previous id is non-null, which the equals call
            // relies on.
            if (course.getPreviousVersionId() != null && course2.getPreviousVersionId().equals(course.getPrimeKey())) {
                rootRecord.getHistory().add(course);
                course2.setPresiousVersion(course);
                resolveReferences(allJobs, allCount, allUser, course);
                linkPreviousVersions(allJobs, allCount, allUser, formerVersions, course, rootRecord);
            }
        }
    }

    private void resolveReferences(Map<Long, IJob> allJobs, Map<Long, Car2> allCount, Map<Long, CarSummary> allUser,
                                      ITimeRecord course) {
        // Each reference is set only when its id is present and found in the map, otherwise the
        // field is left as it was.
        if (course.getCarId() != null) {
            if (allCount.containsKey(course.getCarId())) {
                course.setCar(allCount.get(course.getCarId()));
            }
        }
        if (course.getUserId() != null) {
            if (allUser.containsKey(course.getUserId())) {
                course.setUser(allUser.get(course.getUserId()));
            }
        }
        if (course.getCategoryId() != null) {
            if (allJobs.containsKey(course.getCategoryId())) {
                course.setCategory(allJobs.get(course.getCategoryId()));
            }
        }
    }

    @Override
    public void updateRecord(ITimeRecord recordToUpdate) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        ((TimeRecord) recordToUpdate).setIsDeleted(true);
        saveRecord((TimeRecord) recordToUpdate);
        startAutoSync((TimeRecord) recordToUpdate);
    }

    @Override
    public List findByJourney(Long journeyId) {
        QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao().queryBuilder();
        try {
            // Compares the argument with the _userId column and returns every non-deleted row,
            // inactive versions included, in database order.
            queryBuilder.where().eq("_userId", journeyId).and().eq("_isDeleted", false);
            List<ITimeRecord> toReturn = new ArrayList<>();
            for (TimeRecord user : queryBuilder.query()) {
                toReturn.add(user);
            }
            return toReturn;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Map findGroupedByCategory(org.joda.time.LocalDateTime start, org.joda.time.LocalDateTime end,
                                          Long CourseCategoryId) {
        try {
        QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao().queryBuilder();
        // The category id argument plays no part in the query or the grouping.
        Where<TimeRecord, Long> where = queryBuilder.where();
        if (start != null && end != null) {
            where.or(where.and(where.le("_start", start),
                            where.ge("_end", end)),
                    where.and(where.ge("_start", start),
                            where.le("_end", end)),
                    where.and(where.ge("_start", start),
                            where.le("_start", end)),
                    where.and(where.ge("_end", start),
                            where.le("_end", end)));
        }

        // Inactive and deleted rows are included, since grouping needs every version.
        List<TimeRecord> list = queryBuilder.query();
        Map<TimeRecord, List<TimeRecord>> sortedByTimeId = new HashMap<>();

        // Maps each original record to the other versions sharing its reference id
        for (TimeRecord fromProperty : list) {
            // Each row's references are loaded with separate lookups, so a large range costs many
            // queries.
            loadReferences(fromProperty);
            // Roots are rows whose key equals their reference id; each other row with the same
            // reference id goes into that root's list.
            if (fromProperty._primKey.equals(fromProperty._referenceId)) {
                List<TimeRecord> courseList = new ArrayList<>();
                for (TimeRecord updatedRecord : list) {
                    // Example: rows 4, 6 and 9 all with reference id 4 give the entry 4 → [6, 9];
                    // a version whose root lies outside the range appears in no list.
                    if (updatedRecord.getPrimeKey().equals(fromProperty.getPrimeKey())) continue;
                    if (updatedRecord._referenceId.equals(fromProperty._referenceId)) {
                        loadReferences(updatedRecord);
                        courseList.add(updatedRecord);
                    }
                }
                sortedByTimeId.put(fromProperty, courseList);
            }
        }
        return sortedByTimeId;
        } catch (SQLException e) {
            // Unlike most finders, which log and return null, a failed query here is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeRecord(ITimeRecord recordToUpdate) {

        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        // Clears both deleted flags, then stores the record as a new version and syncs it, like
        // deleteRecord.
        recordToUpdate.setIsDeleted(false);
        recordToUpdate.setCompleteDeleted(false);
        saveRecord((TimeRecord) recordToUpdate);
        startAutoSync((TimeRecord) recordToUpdate);
    }

    @Override
    public List findAllDirty() {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        try {
            Long currentTime = AppPreferences.getRecordingTimerecordId(context);
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            // Returns active, non-deleted rows with no _timeId, oldest key first.
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_isDeleted", false), where.isNull("_timeId"), where
                            .eq("_isActive", true));
            queryBuilder.orderBy("_primKey", true);

            List<TimeRecord> chrons = queryBuilder.query();

            List<ITimeRecord> childRecords = new ArrayList<>();
            Map<Long, Car2> allCount = carRepository.getAllMapped();
            for (TimeRecord course : chrons) {
                // The running record is left out but still gets its car attached, since the car
                // step runs for every row.
                if (!course.getPrimeKey().equals(currentTime))
                    childRecords.add(course);
                if (course.getCarId() != null) {
                    if (allCount.containsKey(course.getCarId())) {
                        course.setCar(allCount.get(course.getCarId()));
                    }
                }
            }

            return childRecords;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Provides the distinct descriptions of the most recent records, newest first.
     *
     * @return A list of distinct descriptions.
     */
    @Override
    public List findAllPending() {
        List<String> toReturn = new ArrayList<>();
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
        try {
            // Rows need a non-empty description and must not be deleted; inactive versions count
            // too, so several versions of one record collapse into one description.
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.isNotNull("_descirption"), where.ne("_descirption", ""),
                    where.eq("_isDeleted", false));
        } catch (SQLException e1) {
            // A failure while building the filter is only logged, and the query still runs.
            e1.printStackTrace();
        }
        // Only the 25 newest rows are read, so there are at most 25 descriptions before trimming.
        queryBuilder.limit((long) 25);
        queryBuilder.orderBy("_primKey", false);
        try {
            PreparedQuery<TimeRecord> listResults = queryBuilder.prepare();
            for (TimeRecord course : dao.query(listResults)) {
                String description = course.getDescription();
                if (description == null)
                    continue;
                // Duplicates are dropped while keeping first-seen order, so the newest occurrence
                // decides the position.
                if (!toReturn.contains(description))
                    toReturn.add(description);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On a failed query, whatever was collected so far is returned.
            return toReturn;
        }
        try {
            // Example: 25 rows with 12 distinct descriptions give the 10 newest; subList returns a
            // view of the list, not a copy.
            if (toReturn.size() > 10)
                toReturn = toReturn.subList(0, 10);
        } catch (Exception e) {
            try {
                CrashHandler.logException(e);
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * Find all TimeRecords matching the label and/or address.
     *
     * @param label   Label of TimeRecord
     * @param address Address of start/destination
     * @return List of matching TimeRecords
     */
    @Override
    public List findByLabels(String label, String address) {
        List<ITimeRecord> toReturn = new ArrayList<>();
        // Empty strings are treated as absent, and with both absent an empty list comes back
        // without a query.
        if (label != null) {
            label = label.isEmpty() ? null : label;
        }
        if (address != null) {
            address = address.isEmpty() ? null : address;
        }
        if (label == null && address == null) {
            return toReturn;
        }
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            Where<TimeRecord, Long> where = queryBuilder.where();

            // With both terms, one hit is enough: the label on the description or the address on
            // either address.
            if (label != null && address != null) {
                // Wrapping in % makes a substring match, so "Main" matches any text containing it;
                // % or _ in the input also act as wildcards.
                label = "%" + label + "%";
                address = "%" + address + "%";

                where.and(where.or(where.like("_descirption", label),
                                where.like("_startAdress", address),
                                where.like("_destinationAdress", address)),
                        where.eq("_isDeleted", false),
                        where.eq("_isActive", true));
            }

            if (label != null && address == null) {
                label = "%" + label + "%";

                where.and(where.like("_descirption", label),
                        where.eq("_isDeleted", false),
                        where.eq("_isActive", true));
            }

            if (label == null && address != null) {
                address = "%" + address + "%";

                where.and(
                        where.or(where.like("_startAdress", address),
                                where.like("_destinationAdress", address)), where
                                .eq("_isDeleted", false), where.eq("_isActive", true));
            }
            // Newest end first.
            queryBuilder.orderBy("_end", false);
            List<TimeRecord> chrons = queryBuilder.query();
            Map<Long, IJob> allJobs = jobRepository.findJobsGrouped();
            Map<Long, Car2> allCount = carRepository.getAllMapped();
            Map<Long, CarSummary> allUser = userRepository.getMapped();
            for (TimeRecord course : chrons) {
                // Gap records are dropped after the query, since the where-clause does not filter
                // them.
                if (course.getIsGab().equals(true))
                    continue;
                toReturn.add(course);

                if (course.getCategoryId() != null) {
                    if (allJobs.containsKey(course.getCategoryId())) {
                        course.setCategory(allJobs.get(course.getCategoryId()));
                    }
                }
                if (course.getCarId() != null) {
                    if (allCount.containsKey(course.getCarId())) {
                        course.setCar(allCount.get(course.getCarId()));
                    }
                }
                if (course.getUserId() != null) {
                    if (allUser.containsKey(course.getUserId())) {
                        course.setUser(allUser.get(course.getUserId()));
                    }
                }
            }
            return toReturn;
        } catch (SQLException e1) {
            e1.printStackTrace();
            // Null signals a failed query; an empty list means no match or no search terms.
            return null;
        }
    }

    @Override
    public void markRecordSynced(ITimeRecord recordToCheck) {
        // The change string is rebuilt only when a change list exists; otherwise the stored value
        // stays.
        if (recordToCheck.getChangeList() != null) {
            StringBuilder str = new StringBuilder();
            for (ChangeType changeEntry : recordToCheck.getChangeList()) {
                str.append(changeEntry.getCode());
                str.append(",");
            }
            recordToCheck.setChanges(str.toString());
        }
        // No key means the record is inserted and becomes its own root; otherwise the row is
        // updated in place, without a new version.
        if (recordToCheck.getPrimeKey() == null) {
            findPreviousVersion(recordToCheck);
        } else {
            if (recordToCheck.getReferenceId() == null) {
                // Makes an existing row without a reference id the root of its own chain before
                // the update.
                recordToCheck.setReferenceId(recordToCheck.getPrimeKey());
            }
            saveLocal(recordToCheck);
        }
    }

    @Override
    public ITimeRecord findLatestBefore(org.joda.time.LocalDateTime date, Long carId) {
        ITimeRecord lastRecord = null;

        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao().queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();
            // Filters apply only when both a date and a car id are given.
            if (date != null && carId != null) {
                where.and(where.le("_end", date),
                        where.eq("_carId", carId),
                        where.eq("_isActive", true),
                        where.eq("_isDeleted", false),
                        where.isNotNull("_mileageStop"));
            }

            // Descending end makes queryForFirst return the car's last completed record ending at
            // or before the date.
            queryBuilder.orderBy("_end", false);
            lastRecord = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return lastRecord;
    }

    @Override
    public ITimeRecord findByRemoteId(Long remoteId) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            // Checks only the remote id, so inactive or deleted versions can match; new versions
            // from saveRecord start without one.
            queryBuilder.where().eq("_remoteId", remoteId);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List findActiveBetween(org.joda.time.LocalDateTime start, org.joda.time.LocalDateTime end) {
        // Delegates with no car filter, so only the date range and the standard findFiltered rules
        // apply.
        return findBetweenDates(start, end, null);
    }

    @Override
    public List findByReferenceId(Long referenceId) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
            // Compares the argument with _carId; inactive rows are dropped below while deleted
            // ones stay.
            queryBuilder.where().eq("_carId", referenceId);
            List<TimeRecord> timeList = queryBuilder.query();
            List<ITimeRecord> toReturnList = new ArrayList<>();
            for (TimeRecord currentRecord : timeList) {
                if (!currentRecord.getIsActive())
                    continue;
                toReturnList.add(currentRecord);
            }
            return toReturnList;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks the record as dirty, stores it and starts the auto sync.
     *
     * @param oldRecord TimeRecord to store.
     */
    @Override
    public void saveLocal(ITimeRecord oldRecord) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        ((TimeRecord) oldRecord).setDirty();
        dao.update((TimeRecord) oldRecord);
        this.startAutoSync((TimeRecord) oldRecord);
    }

    public List findHistory(ITimeRecord tmpRecord) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();

            // History is every inactive row sharing the record's reference id, newest original
            // stop date first.
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where
                            .eq("_referenceId", tmpRecord.getReferenceId()),
                    where.eq("_isActive", false));

            queryBuilder.orderBy("_originalStopDate", false);
            List<TimeRecord> recordHistory = queryBuilder.query();
            List<ITimeRecord> toReturn = new ArrayList<>();
            for (TimeRecord currentHistoryRecord : recordHistory) {
                toReturn.add(currentHistoryRecord);
                // Each former version gets its category, journey, car and user loaded by separate
                // lookups.
                loadReferences(currentHistoryRecord);
            }

            return toReturn;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null signals a failed query; a record with no former versions gives an empty list.
        return null;
    }

    public void loadReferences(TimeRecord currentHistoryRecord) {
        // Each reference is looked up only when its id is set; a missing id leaves that field
        // untouched.
        if (currentHistoryRecord.getCategoryId() != null) {
            currentHistoryRecord.setCategory(jobRepository.findJobById(currentHistoryRecord.getCategoryId()));
        }
        if (currentHistoryRecord.getJourneyId() != null) {
            currentHistoryRecord.setJourney(journeyRepository.findById(currentHistoryRecord.getJourneyId()));
        }
        if (currentHistoryRecord.getCarId() != null) {
            currentHistoryRecord.setCar( carRepository.loadById(currentHistoryRecord.getCarId()));
        }
        if (currentHistoryRecord.getUserId() != null) {
            currentHistoryRecord.setUser(userRepository.findByKey(currentHistoryRecord.getUserId()));
        }
    }

    @Override
    public List findByIdsAndCar(List idsToIgnore, Long currentCarId) {
        // Starts from the automatic, non-gap rows created in the last 24 hours, reviewed or not,
        // with the running record already removed.
        List<ITimeRecord> unsyncedZeiten = findByDeleted(false);
        List<ITimeRecord> unsyncedZeitenFinal = new ArrayList<ITimeRecord>();
        Map<Long, Car2> allCount = carRepository.getAllMapped();
        for (ITimeRecord zeit : unsyncedZeiten) {
            // contains uses equals, so the list must hold Long values: an Integer 3 does not match
            // key 3L.
            if (idsToIgnore.contains(zeit.getPrimeKey())) {
                continue;
            }
            // Records with no car pass; with current car 5, a record on car 6 is dropped and one
            // with no car is kept.
            if (zeit.getCarId() != null) {
                if (!zeit.getCarId().equals(currentCarId)) {
                    continue;
                }
                if (allCount.containsKey(zeit.getCarId())) {
                    zeit.setCar(allCount.get(zeit.getCarId()));
                }
            }
            unsyncedZeitenFinal.add(zeit);
        }
        return unsyncedZeitenFinal;
    }

    @Override
    public Long getLatestVersion() {
        ITimeRecord lastCreated = null;
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao()
                    .queryBuilder();
            // Highest key across all rows, whatever their flags; 0 comes back for an empty table
            // or a failed query.
            queryBuilder.orderBy("_primKey", false);
            lastCreated = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (lastCreated != null)
            return lastCreated.getPrimeKey();
        return 0L;
    }

    @Override
    public ITimeRecord findByReference(Long referenceId) {
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();

        try {
            QueryBuilder<TimeRecord, Long> qb = dao.queryBuilder();
            Where<TimeRecord, Long> where = qb.where();

            where.and(where.eq("_referenceId", referenceId), where.eq("_primKey", referenceId));
            ITimeRecord firstResult = qb.queryForFirst();
            return firstResult;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ITimeRecord findLatest() {
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao()
                    .queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();


            where.and(where.eq("_isActive", true),
                    where.eq("_isDeleted", false),
                    where.isNotNull("_end"));

            queryBuilder.orderBy("_end", false);
            ITimeRecord lastCreated = queryBuilder.queryForFirst();
            return lastCreated;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ITimeRecord findByPreviousVersionId(Long id) {
        // Plain lookup by key, with no flag checks; null when absent.
        return dbHelper.getTimeRecordDao().queryForId(id);
    }

    @Override
    public List findAllRecords() {
        List<String> toReturn = new ArrayList<>();
        RuntimeExceptionDao<TimeRecord, Long> dao = dbHelper.getTimeRecordDao();
        QueryBuilder<TimeRecord, Long> queryBuilder = dao.queryBuilder();
        Where<TimeRecord, Long> where = queryBuilder.where();
        try {
            where.and(where.eq("_isDeleted", false), where
                    .or(where.and(where.isNotNull("_startAdress"), where.ne("_startAdress",
                                            "")),
                            where.and(where.isNotNull("_destinationAdress"),
                                    where.ne("_destinationAdress", ""))));
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // Reads only the 25 newest rows, newest first.
        queryBuilder.limit(25l);
        queryBuilder.orderBy("_primKey", false);
        try {
            PreparedQuery<TimeRecord> listResults = queryBuilder.prepare();
            for (TimeRecord course : dao.query(listResults)) {
                if (course.getIsDeleted())
                    continue;
                String startAdress = course.getStartAdress();
                // Start, then destination, are added per row; only null is skipped, so an empty
                // address from a row that passed on the other one can be added. Example: A→B then
                // B→C gives [A, B, C].
                if (startAdress != null && !toReturn.contains(startAdress))
                    toReturn.add(startAdress);
                startAdress = course.getDestinationAdress();
                if (startAdress != null && !toReturn.contains(startAdress))
                    toReturn.add(startAdress);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return toReturn;
        }
        try {
            // At most 10 distinct addresses are kept, newest first; subList returns a view of the
            // list, not a copy.
            if (toReturn.size() > 10)
                toReturn = toReturn.subList(0, 10);
        } catch (Exception e) {
            try {
                CrashHandler.logException(e);
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            }
        }
        return toReturn;
    }

    /**
     * The recording id kept in the preferences is resolved to the record's current version, as
     * the stopwatch does; an id that no longer resolves counts as none.
     */
    @Override
    public Long getRunningRecordId() {
        Long recordingId = AppPreferences.getRecordingTimerecordId(context);
        // -1 in the preferences means no recording is running, which is reported as 0.
        if (recordingId.equals(-1L))
            return 0L;
        ITimeRecord running = findByPreviousVersionId(recordingId);
        // If the stored id now points to an inactive version, the active one in the same chain is
        // used: a stored 12 later saved again as 15 yields 15.
        if (running != null && !running.getIsActive() && running.getReferenceId() != null)
            running = findActiveVersion(running.getReferenceId());
        // 0 stands for no running record, whether the id never resolved or the chain has no active
        // row.
        return running != null ? running.getPrimeKey() : 0L;
    }

    private ITimeRecord findActiveVersion(Long referenceId) {
        try {
            QueryBuilder<TimeRecord, Long> queryBuilder = dbHelper.getTimeRecordDao().queryBuilder();
            Where<TimeRecord, Long> where = queryBuilder.where();
            where.and(where.eq("_referenceId", referenceId), where.eq("_isActive", true));
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null on a failed query as well as when no active version exists.
        return null;
    }
}
