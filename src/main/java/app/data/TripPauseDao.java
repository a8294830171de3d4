/*
 * Saves, finds and deletes trip pauses for a time record through the helper's pause DAO.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import repository.PauseRepository;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class TripPauseDao extends DbRepository implements PauseRepository {

    public TripPauseDao(LogbookDatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Deletes the row itself rather than setting a flag on it.
     */
    @Override
    public void deletePause(TripPause tripPause) {
        dbHelper.getTripPauseDao().delete(tripPause);
    }

    /**
     * A null or zero key inserts. Otherwise _version, counting from 0 when null, is raised by one
     * before update, so a first update stores 1.
     */
    @Override
    public TripPause savePause(TripPause tripPause) {
        RuntimeExceptionDao<TripPause,Long> pauseDao = dbHelper.getTripPauseDao();
        if (tripPause.getPrimeKey() == null || tripPause.getPrimeKey().equals(0L)) {
            tripPause = pauseDao.createIfNotExists(tripPause);
        } else {
            if (tripPause._version == null) tripPause._version = 0L;
            tripPause._version += 1;
            pauseDao.update(tripPause);
        }
        return tripPause;
    }

    /**
     * Matches pauses by the record's reference id, with no ordering applied. An SQLException gives
     * null rather than an empty list.
     */
    @Override
    public List<TripPause> findPauses(ITimeRecord timeRecord) {

        RuntimeExceptionDao<TripPause,Long> pauseDao = dbHelper.getTripPauseDao();
        try {
            QueryBuilder<TripPause,Long> pauseQueryBuilder = pauseDao.queryBuilder();
            pauseQueryBuilder.where()
                    .eq("_timeRecordId", timeRecord.getReferenceId());


            return pauseQueryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when no pause has this id.
     */
    @Override
    public TripPause findPauseById(long id) {
        RuntimeExceptionDao<TripPause,Long> pauseDao = dbHelper.getTripPauseDao();
        TripPause result = pauseDao.queryForId(id);
        return result;
    }


}
