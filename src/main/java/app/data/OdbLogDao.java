/*
 * Stores OBD log entries in per-record log files and in a database table, and turns a time
 * record's logs into a TripSummary. Writes go only to the file. Reads try the file first and query
 * the table only when the file reader returns null. createTripSummary picks a car and a
 * calculation mode, loads either distance logs or speed logs, and passes the first and last
 * entries to one of two private calculators. deleteRecordsUntil prunes only the table.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import repository.OdbLogRepository;
import repository.OdbLogRepository.TripSummary;
import app.route.CrashHandler;
import app.route.AppPreferences.CalculationMode;
import app.tracking.ObdLogFile;
import car.Car2;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public class OdbLogDao extends DbRepository implements OdbLogRepository {

    public OdbLogDao(LogbookDatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns data unchanged when either end log lacks a distance; otherwise it builds a fresh
     * summary and ignores data. pauseCount gets the distance difference times 1000, so 12 and 15
     * give 3000. distance and tripCount get the car's calculateReal of each end value times 1000,
     * each set only when non-null.
     */
    private TripSummary calculateDistanceData(TripSummary data, OdbLog firstLog, OdbLog secondLog, Car2 obdCar) {
        if (firstLog.getDistance() == null || secondLog.getDistance() == null) return data;

        data = new TripSummary();
        data.setPauseCount((secondLog.getDistance() - firstLog.getDistance())*1000);

        Integer dis1 = obdCar.calculateReal(firstLog.getDistance()*1000);
        Integer dis2 = obdCar.calculateReal(secondLog.getDistance()*1000);
        if (dis1 != null) data.setDistance(dis1);
        if (dis2 != null) data.setTripCount(dis2);
        return data;
    }

    private TripSummary calculateSpeedData(ITimeRecord data, List<OdbLog> lstOdb, OdbLog firstLog, OdbLog secondLog) {
        float average = 0;
        for (OdbLog log : lstOdb) {
            if (log.getSpeed() != null ) average += log.getSpeed();

        }
        // Logs with a null speed add nothing but still count in the divisor, so speeds 40, 60 and
        // null average to 33.33. Callers pass at least two logs, so the divisor is never zero.
        average = average / lstOdb.size();

        int dEnd = 0;
        LocalDateTime start = firstLog._time;
        LocalDateTime end = secondLog._time;
        Duration totalDuration = new Period(start, end).toStandardDuration();
        long diff = totalDuration.getMillis();      // get diff in milli seconds
        float diffSecond =  ( diff /1000f );     // get diffrence in seconds
        float diffHour = diffSecond / 60 / 60 ;

        // Hours between the first and last log times, times the mean, times 1000: 30 minutes at
        // 33.33 gives 0.5 × 33.33 × 1000, truncated to 16666.
        dEnd = (int)(diffHour * average * 1000);
        TripSummary result = new TripSummary();

        result.setPauseCount(dEnd);
        // Changes the caller's record: kmStop becomes kmStart plus the computed value, and is left
        // alone when kmStart is null.
        if (data.getKmStart() != null) data.setKmStop(data.getKmStart() + result.pauseCount);
        return result;


    }

    @Override
    public void saveOdbLog(OdbLog odbLog) {
        // Without a time record id there is no file to append to, so the entry is logged and
        // dropped, and nothing is written to the table.
        if (odbLog.getTimeRecordId() == null) {
            CrashHandler.log("createOrUpdateOdbLog PrimeKey is null!!");
            return;
        }
        new ObdLogFile(odbLog.getTimeRecordId(), dbHelper.getContext()).appendLog(odbLog);
    }

    @Override
    public List<OdbLog> findRelatedRecords(ITimeRecord parentRecord) {
        List<OdbLog> list;
        // The file read takes precedence. The table is queried only when the file returns null,
        // and those rows come with no column filter or ordering.
        list = new ObdLogFile(parentRecord.getReferenceId(),dbHelper.getContext()).readLogs(false);
        if (list != null) return list;
        list = dbHelper.getOdbLogDao().queryForEq("_timeRecordId", parentRecord.getReferenceId());
        return list;
    }

    @Override
    public int deleteRecordsUntil(DateTime lastDateTime) {

        RuntimeExceptionDao<OdbLog,Long> odbLogDao = dbHelper.getOdbLogDao();

        DeleteBuilder<OdbLog, Long> deleteBuilder = odbLogDao.deleteBuilder();
        Where<OdbLog, Long> where = deleteBuilder.where();

        try {

            where.le("_time", lastDateTime.toLocalDateTime());
            return deleteBuilder.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads file logs with readLogs(true) first. The table fallback returns the record's rows that
     * have a distance, oldest first, so the first and last entries are the trip's ends.
     */
    @Override
    public List<OdbLog> findChildRecords(ITimeRecord timeRecord) {
        List<OdbLog> list;
        list = new ObdLogFile(timeRecord.getReferenceId(),dbHelper.getContext()).readLogs(true);
        if (list != null) return list;

        RuntimeExceptionDao<OdbLog,Long> odbLogDao = dbHelper.getOdbLogDao();

        try {
            QueryBuilder<OdbLog,Long> queryBuilder = odbLogDao.queryBuilder();
            Where<OdbLog, Long> where = queryBuilder.where();
            where.and(
                    where.eq("_timeRecordId", timeRecord.getReferenceId()),
                    where.isNotNull("_distance")
            );
            queryBuilder.orderBy("_time", true);
            List<OdbLog> results = queryBuilder.query();
            return  results;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public TripSummary createTripSummary(ITimeRecord data, CalculationMode calculationType) {

        Car2 obdCar = data.getCar();
        // A car already on the record is used as is; otherwise it is loaded by id. With neither,
        // the method returns null below.
        if (obdCar == null && data.getCarId() != null) {
            obdCar = dbHelper.getCarDao().queryForId(data.getCarId());
        }

        List<OdbLog> lstLog = null;
        TripSummary result = null;

        if (obdCar == null)                                 return null;

        if (calculationType.equals(CalculationMode.Auto)) {
            // Auto needs the car's supported commands to be known; it then uses distance logs when
            // dtcSupported is true and speed logs otherwise.
            if (!obdCar.supportedCommandsAlreadyRead())     return null;
            if (obdCar.dtcSupported()) {
                lstLog = findChildRecords(data);
            } else {
                lstLog = getSpeedLogs(data);
            }
        }

        if (calculationType.equals(CalculationMode.DTC)) {
            lstLog = findChildRecords(data);
        }

        if (calculationType.equals(CalculationMode.Speed)) {
            lstLog = getSpeedLogs(data);
        }

        // Also reached when calculationType matches none of the three modes.
        if (lstLog == null)                                     return null;

        CrashHandler.log("caluclateDataFromOdb calculationType: " + calculationType.toString() + " lstLog.size: " + lstLog.size());

        // With one log or none, result stays null.
        if (lstLog.size() > 1) {
            OdbLog firstLog = lstLog.get(0);
            OdbLog secondLog = lstLog.get(lstLog.size() - 1);

            if (calculationType.equals(CalculationMode.Auto)) {
                if (obdCar.dtcSupported()) {
                    result = calculateDistanceData(null, firstLog, secondLog, obdCar);
                } else {
                    result = calculateSpeedData(data, lstLog, firstLog, secondLog);
                }
            }

            if (calculationType.equals(CalculationMode.DTC)) {
                // result is still null here, so missing distances make the method return null.
                result = calculateDistanceData(result, firstLog, secondLog, obdCar);
            }

            if (calculationType.equals(CalculationMode.Speed)) {
                result = calculateSpeedData(data, lstLog, firstLog, secondLog);
            }

        }

        return result;
    }

    /**
     * Same file-then-table order as findChildRecords, but the fallback keeps rows with a non-null
     * _speed, oldest first.
     */
    public List<OdbLog> getSpeedLogs(ITimeRecord timeRecord) {

        List<OdbLog> list;
        list = new ObdLogFile(timeRecord.getReferenceId(),dbHelper.getContext()).readLogsWithSpeed();
        if (list != null) return list;

        RuntimeExceptionDao<OdbLog,Long> odbLogDao = dbHelper.getOdbLogDao();

        try {
            QueryBuilder<OdbLog,Long> queryBuilder = odbLogDao.queryBuilder();
            Where<OdbLog, Long> where = queryBuilder.where();
            where.and(
                    where.eq("_timeRecordId", timeRecord.getReferenceId()),
                    where.isNotNull("_speed")
            );
            queryBuilder.orderBy("_time", true);
            List<OdbLog> results = queryBuilder.query();
            return  results;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
