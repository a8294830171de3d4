/*
 * Persists journeys through the helper's journey DAO and treats removal as a flag: remove sets
 * _isDeleted and saves, and the list and existence queries look only at rows where that flag is
 * false. save chooses between insert and versioned update by the primary key. Query failures print
 * the SQLException and give null or false.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.Journey;

import app.data2.Schedule;
import app.dao.RecordDao;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JourneyDao extends DbRepository implements RecordDao {

    public JourneyDao(LogbookDatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the non-deleted journeys copied into a new list, in the order the query yields them;
     * no sort is applied here.
     */
    @Override
    public List<Journey> findAllOrdered() {

        List<Journey> all = (List<Journey>) dbHelper.getJourneyDao().queryForEq("_isDeleted", false);

        List<Journey> result = new ArrayList<Journey>();

        for (Journey journey : all) {
            result.add(journey);
        }

        return result;

    }

    @Override
    public List<Journey> findDeleted() {

        RuntimeExceptionDao<Journey,Long> expensesDao = dbHelper.getJourneyDao();
        try {
            QueryBuilder<Journey,Long> journeyQueryBuilder = expensesDao.queryBuilder();
            journeyQueryBuilder.where()
                    .eq("_isDeleted", true);

            List<Journey> all = journeyQueryBuilder.query();

            List<Journey> result = new ArrayList<Journey>();
            for (Journey journey : all) {
                result.add(journey);
            }

            return result;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when at least one non-deleted journey exists, and false when none does or the
     * query fails, because it tests that the first match is not null.
     */
    @Override
    public boolean isEmpty() {
        QueryBuilder<Journey,Long> queryBuilder = dbHelper.getJourneyDao().queryBuilder();
        Where<Journey, Long> where = queryBuilder.where();
        Journey journey = null;
        try {
            where.eq("_isDeleted", false);
            journey = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return journey != null;
    }

    @Override
    public Schedule getCurrent() {
        return new Journey();
    }

    @Override
    public Long getPrimeKey() {
        return null;
    }

    @Override
    public Journey findById(long id) {
        return  dbHelper.getJourneyDao().queryForId(id);
    }

    /**
     * A null or zero key inserts. Otherwise _version is raised by one, counting from 0 when null,
     * so a first update stores 1. The cast throws if schedule is not a Journey.
     */
    @Override
    public Schedule save(Schedule schedule) {
        Journey journey = (Journey) schedule;

        RuntimeExceptionDao<Journey,Long> journeyDao = dbHelper.getJourneyDao();
        if (journey.getPrimeKey() == null || journey.getPrimeKey().equals(0L)) {
            journey = journeyDao.createIfNotExists(journey);
        } else {
            if (journey._version == null) journey._version = 0L;
            journey._version += 1;
            journeyDao.update(journey);
        }
        return journey;
    }

    /**
     * Removal goes through save, so an existing journey's version is also raised. A journey
     * without a key is inserted already flagged deleted.
     */
    @Override
    public void remove(Schedule schedule) {
        schedule.setIsDeleted(true);
        save(schedule);
    }

    @Override
    public Schedule findByRemoteId(Long remoteId) {

        // A null id returns null without a query. Flagged rows can still match, since _isDeleted
        // is not checked.
        if (remoteId == null) return null;

        RuntimeExceptionDao<Journey,Long> journeyDao = dbHelper.getJourneyDao();

        try {
            QueryBuilder<Journey,Long> journeyQueryBuilder = journeyDao.queryBuilder();
            journeyQueryBuilder.where().eq("_remoteId", remoteId);

            return journeyQueryBuilder.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
