/*
 * Reads and writes expense rows through the helper's expenses DAO, treating deletion as a flag on
 * the row rather than removing it. Most queries skip rows whose _isDeleted is true. The
 * deleted-row, owner and date-range queries then build the car map and the category map once per
 * call and attach the matching objects to each loaded row. Writes follow one rule: a null or zero
 * key inserts, and any other key raises the version and updates. Query methods print a failed
 * SQLException and return null instead of throwing.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.Expenses;

import app.dao.ItemDao;
import app.dao.NoteDao;
import app.data2.Expense;
import app.data2.ListItem;
import app.data3.DataSession;
import car.Car2;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ExpenseDao implements ItemDao {

    /**
     * Source of the category map: its toMap result, keyed by id, is what a row's category id is
     * resolved against.
     */
    private final NoteDao categoryCache;
    /**
     * Source of the car map: getAllMapped gives cars keyed by id, used to attach a car object to
     * each loaded row.
     */
    private final DataSession carCache;
    private LogbookDatabaseHelper dbHelper;

    public ExpenseDao(LogbookDatabaseHelper dbHelper, DataSession carCache, NoteDao categoryCache) {
        this.dbHelper = dbHelper;
        this.carCache = carCache;
        this.categoryCache = categoryCache;
    }

    /**
     * Returns only rows flagged deleted, the reverse of the other list queries here, with car and
     * category attached as in the other queries.
     */
    @Override
    public List<Expense> findDeleted() {
        RuntimeExceptionDao<Expenses,Long> expenseRuntimeExceptionDao = dbHelper.getExpensesDao();

        try {
            QueryBuilder<Expenses,Long> queryBuilder = expenseRuntimeExceptionDao.queryBuilder();
            queryBuilder.where().eq("_isDeleted",true);
            List<Expenses> allExpenses = queryBuilder.query();
            List<Expense> result = new ArrayList<Expense>();
            // Both maps are built once before the loop, so each row costs a map lookup rather than
            // a fetch; they are built even when the query returned no rows.
            Map<Long,Car2> carMap = getCarMap();
            Map<Long,ListItem> categoryMap = getCategoryMap();

            for (Expenses expense : allExpenses) {
                // The row is added before its car and category are set; this works because the
                // list holds the same object the setters change.
                result.add(expense);

                // A car is attached only when the row has a car id and the map holds it; with car
                // id 7 absent from the map, the row keeps whatever car it had. The category step
                // works the same way, passing the ListItem to setCagegoryId.
                if (expense.getCarId() != null)
                    if (carMap.containsKey(expense.getCarId())) expense.setCar(carMap.get(expense.getCarId()));
                if (expense.getCategoryId() != null)
                    if (categoryMap.containsKey(expense.getCategoryId())) expense.setCagegoryId(categoryMap.get(expense.getCategoryId()));

            }


            return result;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Reached only after an SQLException, so callers get null rather than an empty list.
        return null;
    }

    @Override
    public List<Expense> findByOwner(Long ownerId) { // ownerId means the journeyId

        RuntimeExceptionDao<Expenses,Long> expDao = dbHelper.getExpensesDao();
        try {

            QueryBuilder<Expenses,Long> query = expDao.queryBuilder();
            query.where()
                    .eq("_journeyId", ownerId)
                    .and().eq("_isDeleted", false);


            List<Expenses> dbExpenses = query.query();
            List<Expense> result = new ArrayList<Expense>(dbExpenses.size());

            Map<Long,Car2> carMap = getCarMap();
            Map<Long,ListItem> categoryMap = getCategoryMap();

            for (Expenses expense : dbExpenses) {
                result.add(expense);

                if (expense.getCarId() != null)
                    if (carMap.containsKey(expense.getCarId())) expense.setCar(carMap.get(expense.getCarId()));
                if (expense.getCategoryId() != null)
                    if (categoryMap.containsKey(expense.getCategoryId())) expense.setCagegoryId(categoryMap.get(expense.getCategoryId()));

            }


            return result;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Gives the most recent non-deleted expense that has a time: rows with a null _time are
     * excluded, the rest are sorted by _time descending and cut to one. An empty result gives
     * null.
     */
    @Override
    public Expense getNew() {
        RuntimeExceptionDao<Expenses,Long> expDao = dbHelper.getExpensesDao();
        try {

            QueryBuilder<Expenses, Long> qb = expDao.queryBuilder();
            Where<Expenses, Long> where = qb.where();
            where.and(
                    where.isNotNull("_time"),
                    where.eq("_isDeleted", false)
            );
            qb.orderBy("_time", false);
            qb.limit(1);

            List<Expenses> entries = qb.query();
            if (entries.size()>0) return entries.get(0);
            else return null;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new Expenses instance that has not been saved; it has no key until save inserts it.
     */
    @Override
    public Expense getCurrent() {
        return new Expenses();
    }

    /**
     * parentId is matched against _carId, so this returns one car's non-deleted expenses. Unlike
     * the other list queries, it attaches no car or category objects.
     */
    @Override
    public List<Expense> findByParent(Long parentId) {

        RuntimeExceptionDao<Expenses,Long> expDao = dbHelper.getExpensesDao();

        try {

            QueryBuilder<Expenses, Long> qb = expDao.queryBuilder();
            qb.where()
                    .eq("_carId", parentId)
                    .and().eq("_isDeleted",false);


            List<Expenses> dbExpenses = qb.query();

            List<Expense> result = new ArrayList<Expense>(dbExpenses.size());

            for (Expenses expense : dbExpenses) {
                result.add(expense);
            }

            return result;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void delete(Expense record) {

        RuntimeExceptionDao<Expenses,Long> expensesDao = dbHelper.getExpensesDao();
        // Soft delete: the row stays and is updated with _isDeleted true. The version goes from
        // null to 1, or from n to n+1. The record must be an Expenses instance or the cast throws
        // ClassCastException.
        record.setVersion(record.getVersion() == null?1L:record.getVersion()+1L);
        record.setIsDeleted(true);
        expensesDao.update((Expenses) record);

    }

    @Override
    public List<Expense> findBetween(LocalDate from, LocalDate to) {
        LocalTime localTime = LocalTime.MIDNIGHT;
        // The range is whole days. It starts at midnight of from and ends before midnight after
        // to, so a row stamped exactly at the following midnight belongs to the next day only.
        LocalDateTime fromTime = from.toLocalDateTime(localTime);
        LocalDateTime toTime = to.toLocalDateTime(localTime).plusDays(1);

        RuntimeExceptionDao<Expenses,Long> expDao = dbHelper.getExpensesDao();
        try {

            QueryBuilder<Expenses, Long> qb = expDao.queryBuilder();
            // The three conditions are joined with AND, so a row must fall inside the window and
            // also not be deleted.
            Where where = qb.where();
            where.and(
                    where.ge("_time",fromTime),
                    where.lt("_time",toTime)
                    ,
                    where.eq("_isDeleted",false)
            );

            List<Expenses> dbExpenses = qb.query();

            List<Expense> result = new ArrayList<Expense>(dbExpenses.size());
            Map<Long,Car2> carMap = getCarMap();
            Map<Long,ListItem> categoryMap = getCategoryMap();

            for (Expenses expense : dbExpenses) {
                result.add(expense);

                if (expense.getCarId() != null)
                    if (carMap.containsKey(expense.getCarId())) expense.setCar(carMap.get(expense.getCarId()));
                if (expense.getCategoryId() != null)
                    if (categoryMap.containsKey(expense.getCategoryId())) expense.setCagegoryId(categoryMap.get(expense.getCategoryId()));

            }

            return result;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Looks up by primary key through the runtime DAO, which reports SQL errors as unchecked
     * exceptions instead of catching them here.
     */
    @Override
    public Expense findById(long id) {
        return  dbHelper.getExpensesDao().queryForId(id);
    }

    /**
     * Matches _remoteId without checking _isDeleted, so a flagged row can be returned;
     * queryForFirst gives null when nothing matches.
     */
    @Override
    public Expense findByRemoteId(Long usageId) {


        RuntimeExceptionDao<Expenses,Long> expDao = dbHelper.getExpensesDao();

        try {

            QueryBuilder<Expenses, Long> qb = expDao.queryBuilder();
            qb.where()
                    .eq("_remoteId", usageId);


            return qb.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or 0 key inserts with createIfNotExists and returns the object that call gives back.
     * Otherwise a null version counts as 0 and is raised by one before update, so a first update
     * writes version 1.
     */
    @Override
    public Expense save(Expense expense) {
        RuntimeExceptionDao<Expenses,Long> expensesDao = dbHelper.getExpensesDao();
        if (expense.getPrimeKey() == null || expense.getPrimeKey().equals(0L)) {
            expense = expensesDao.createIfNotExists((Expenses) expense);
        } else {
            if (expense.getVersion() == null) expense.setVersion(0L);
            expense.setVersion(expense.getVersion() + 1);
            expensesDao.update((Expenses) expense);
        }
        return expense;
    }

    /**
     * Uses the same whole-day window as findBetween with one more AND on _carId; the car map is
     * still used to attach the car to each row.
     */
    @Override
    public List<Expense> findBetweenFor(LocalDate from, LocalDate to, Long carId) {
        LocalTime localTime = LocalTime.MIDNIGHT;
        LocalDateTime fromTime = from.toLocalDateTime(localTime);
        LocalDateTime toTime = to.toLocalDateTime(localTime).plusDays(1);

        RuntimeExceptionDao<Expenses,Long> expDao = dbHelper.getExpensesDao();
        try {

            QueryBuilder<Expenses, Long> qb = expDao.queryBuilder();
            Where where = qb.where();
            where.and(
                            where.ge("_time",fromTime),
                            where.lt("_time",toTime),
                            where.eq("_isDeleted",false),
                            where.eq("_carId", carId)
            );

            List<Expenses> dbExpenses = qb.query();
            List<Expense> result = new ArrayList<Expense>(dbExpenses.size());

            Map<Long,Car2> carMap = getCarMap();
            Map<Long,ListItem> categoryMap = getCategoryMap();

            for (Expenses expense : dbExpenses) {
                result.add(expense);

                if (expense.getCarId() != null)
                    if (carMap.containsKey(expense.getCarId())) expense.setCar(carMap.get(expense.getCarId()));
                if (expense.getCategoryId() != null)
                    if (categoryMap.containsKey(expense.getCategoryId())) expense.setCagegoryId(categoryMap.get(expense.getCategoryId()));

            }

            return result;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetched from the car cache on each call; each query method calls it once before its loop.
     */
    public Map<Long,Car2> getCarMap() {
        return carCache.getAllMapped();
    }

    public Map<Long,ListItem> getCategoryMap() {
        return categoryCache.toMap();
    }
}
