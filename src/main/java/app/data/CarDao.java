/*
 * Looks up, saves and soft-deletes Car rows through the helper's ORMLite DAO and hands them back
 * as Car2. Queries filter on string column names and mostly skip rows flagged _isDeleted. Each
 * query wraps its SQLException by printing it and returning null, so callers must handle null
 * results. Writes go through insert, which creates a row when there is no primary key and
 * otherwise bumps _version and updates. countOf reads the refuel, expense and time-record tables
 * to find the highest mileage recorded for one car.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Refuel;
import com.dravavik.logbook.entities.TimeRecord;

import app.data3.DataSession;
import car.Car2;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DataSession on top of LogbookDatabaseHelper; the helper is its only state, and every
 * method fetches a fresh DAO from it.
 */
public class CarDao implements DataSession{
	private LogbookDatabaseHelper databaseHelper;

	public CarDao(LogbookDatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}


    @Override
    public List loadAll() {
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        try {
            QueryBuilder<Car, Long> builder = carDao.queryBuilder();
            builder.where().eq("_isDeleted", true);
            List< Car > list = builder.query();
            List<Car2> result = new ArrayList<>();
            for(Car2 car : list) {
                result.add(car);
            }
            return result;
            }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
	public Car2 findByTag(String tag) {
        if(tag == null)
            return null;
		RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
		QueryBuilder<Car, Long> builder = carDao.queryBuilder();
		try {
            Where< Car, Long > where = builder.where();
            where.and(where.eq("_btAdress", tag), where.eq("_isDeleted", false));
			return carDao.queryForFirst(builder.prepare());
		}
		catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

    @Override
    public Car2 findByAddress(String address) {
        if(address == null)
            return null;
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        QueryBuilder<Car, Long> builder = carDao.queryBuilder();
        try {
            Where<Car, Long> where = builder.where();
            where.and(where.eq("_btInfo", new SelectArg(address)), where.eq("_isDeleted", false));
            return carDao.queryForFirst(builder.prepare());
        }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List listByTag(String tag){
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        QueryBuilder<Car, Long> queryBuilder = carDao.queryBuilder();
        try {
            Where<Car, Long> where = queryBuilder.where();
            where.and(where.eq("_btAdress", tag), where.eq("_isDeleted", false));

            PreparedQuery<Car> query = queryBuilder.prepare();
            List<Car2> result = new ArrayList<>();
            for(Car car : carDao.query(query))
            result.add(car);
            return result;
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isEmpty() {
        List<Car2> cars = listAll();
        for(Car2 car : cars){
            if(car.getObdDeviceInfo() != null)
                return true;
        }
        return false;
    }

    @Override
    public List listByName(String name) {
        RuntimeExceptionDao<Car, Long> queryBuilder = databaseHelper.getCarDao();
        QueryBuilder<Car, Long> builder = queryBuilder.queryBuilder();
        try {
            Where<Car, Long> where = builder.where();
            where.and(where.eq("_obdiiAdress", name), where.eq("_isDeleted", false));

            PreparedQuery<Car> query = builder.prepare();
            List<Car2> result = new ArrayList<>();
            for (Car car : queryBuilder.query(query))
                result.add(car);
            return result;
        }
        catch (java.sql.SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

	@Override
	public void delete(Car2 item) {
		RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
		item.setIsDeleted(true);
		insert(item);
	}


    @Override
    public Car2 findByName(String deviceName) {
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        QueryBuilder<Car, Long> builder = carDao.queryBuilder();
        try {
            Where<Car, Long> where = builder.where();
            where.and(where.eq("_obdiiAdress", deviceName), where.eq("_isDeleted", false));
            return carDao.queryForFirst(builder.prepare());
        }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Car2 findById(Long id) {
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        try {
            QueryBuilder<Car, Long> builder = carDao.queryBuilder();
            Where<Car, Long> where = builder.where();
            where.eq("_remoteId", id);
            return builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Car2 loadById(Long id){
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        return carDao.queryForId(id);
    }

    @Override
    public Car2 insert(Car2 car){
        RuntimeExceptionDao<Car, Long> carDao = databaseHelper.getCarDao();
        Car result = null;
        if(car.getPrimeKey() == null || car.getPrimeKey().equals(0l)) {
            result = carDao.createIfNotExists((Car) car);
        }
        else{
            result = (Car) car;
            if(result._version == null)
                result._version = 0l;
            result._version = result._version + 1;
            carDao.update(result);
        }
        return result;
    }
    @Override
    public Integer countOf(Car2 car) {
        Long carId = car.getPrimeKey();
        Integer maxMileage = null;
        RuntimeExceptionDao<Refuel, Long> carDao = databaseHelper.getRefuelDao();
        try {
            QueryBuilder<Refuel, Long> builder = carDao.queryBuilder();
            Where<Refuel, Long> where = builder.where();
            where.and(where.eq("_carId", carId),
                    where.eq("_isDeleted", false),
                    where.isNotNull("_iMileage"));
            // Descending sort, so the first element holds the largest mileage.
            builder.orderBy("_iMileage", false);
            List< Refuel> list = builder.query();
            if(!list.isEmpty())
                maxMileage = list.get(0).getMileage();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        RuntimeExceptionDao<Expenses, Long> expensesDao = databaseHelper.getExpensesDao();
        try {
            QueryBuilder<Expenses, Long> builder = expensesDao.queryBuilder();
            Where<Expenses, Long> where = builder.where();
            where.and(where.eq("_carId", carId), where.eq("_isDeleted", false), where.isNotNull("_iMileage"));
            builder.orderBy("_iMileage", false);
            List< Expenses > list = builder.query();
            if( !list.isEmpty() ){
                Integer max = list.get(0).getMileage();
                if(maxMileage == null || max > maxMileage){
                    maxMileage = max;
                }
            }
        } catch (SQLException e) {

            e.printStackTrace();
            return null;
        }

        RuntimeExceptionDao<TimeRecord, Long> timeRecordDao = databaseHelper.getTimeRecordDao();

        try{
            QueryBuilder<TimeRecord, Long> builder = timeRecordDao.queryBuilder();
            Where<TimeRecord, Long> where = builder.where();
            where.and( where.eq("_carId", carId), where.eq("_isActive", true),  where.eq("_isDeleted", false), where.isNotNull("_mileageStop") );
            // This table is sorted by _end rather than by mileage, so the value compared is the
            // stop mileage of the most recently ended active record, not necessarily its largest.
            builder.orderBy("_end", false);
            List< TimeRecord > list = builder.query();
            if( !list.isEmpty() ){
                Integer max = list.get(0).getKmStop();
                if(maxMileage == null || maxMileage < max){
                    maxMileage = max;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return maxMileage;
    }

    @Override
    public Map getAllMapped(){
        Map<Long, Car2> result = new HashMap<>();
        List<Car2> cars = getAllCars();
        for(Car2 car : cars){
            result.put(car.getPrimeKey(), car);
        }
        return result;
    }

    @Override
    public Car2 createNew() {
        return new Car();
    }

    @Override
    public List listAll() {
        List< Car> list = databaseHelper.getCarDao().queryForEq("_isDeleted", false);
        List<Car2> result = new ArrayList<>();
        for(Car2 car : list) {
            result.add(car);
        }
        return result;
    }

    /**
     * Returns every car row, deleted or not.
     */
    public List getAllCars(){
        List< Car> list = databaseHelper.getCarDao().queryForAll();
        List<Car2> result = new ArrayList<>();
        for(Car2 car : list) {
            result.add(car);
        }
        return result;
     }

}
