/*
 * Stores GPS way points. New points are appended to a track file for each time record. Reads
 * prefer that file and fall back to TimeWay rows in the database, and bulk deletion by time works
 * on the database rows.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.CrashHandler;
import app.tracking.GpsTrackFile;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

public class TimeWayRepository extends DbRepository implements repository.TimeWayRepository {

	public TimeWayRepository(LogbookDatabaseHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public void saveTimeWay(TimeWay t) {
		// Without a time record id there is no file to append to, so the point is logged and
		// dropped.
		if(t.getTimeRecordId() == null) {
			CrashHandler.log("createOrUpdateOdbLog PrimeKey is null!!");
			return;
		}
		
		(new GpsTrackFile(t.getTimeRecordId(), dbHelper.getContext())).appendWayPoint(t);
	}

	// Deletes all way points up to the given time and returns how many were removed
	@Override
	public int deleteWaysUntil(DateTime lastShow) {
		RuntimeExceptionDao<TimeWay, Long> dao = dbHelper.getTimeWayDao();
		DeleteBuilder<TimeWay, Long> builder = dao.deleteBuilder();
		Where<TimeWay, Long> where = builder.where();
		// _time is compared with epoch milliseconds, and le keeps the bound inclusive.
		try {
			where.le("_time", lastShow.getMillis());
			return builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	

	
	@Override
	public List<TimeWay> findWays(ITimeRecord parent) {
		List<TimeWay> fromFile = (new GpsTrackFile(parent.getReferenceId(), dbHelper.getContext())).readWayPoints();
		
		// A null from the file reader triggers the database query; any non-null list is returned
		// as it is.
		if(fromFile != null) {
			return fromFile;
		}
		
		// The fallback reads rows by the same reference id, oldest first.
		QueryBuilder<TimeWay, Long> builder = dbHelper.getTimeWayDao().queryBuilder();
		Where<TimeWay, Long> where = builder.where();
		try
		{
			where.eq("_timeRecordId", parent.getReferenceId());
			builder.orderBy("_time", true);
			return builder.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
