/*
 * Finds which car was used most recently and builds a summary page of one car's refuels and
 * expenses. getPage reads the newest time record, refuel and expense straight through the database
 * helper and loads the car behind whichever is latest. build pulls a car's refuels and expenses
 * from the injected DAOs. It totals costs, tracks the lowest and highest mileage and works out an
 * average fuel consumption from the refuels alone.
 */
package app.data;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Refuel;
import com.dravavik.logbook.entities.TimeRecord;

import app.route.CrashHandler;
import app.route.DistanceFormatter;
import app.dao.PageBuilder;
import app.dao.PageContent;
import app.dao.TimeDao;
import app.dao.ItemDao;
import app.data2.Expense;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data3.DataSession;
import car.Car2;
import logbook.db.LogbookDatabaseHelper;
import repository.TimeRecordDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The four injected DAOs and the raw database helper are only read, never reassigned after
 * construction. The settingsSource field is not used by the methods in this class.
 */
public class CarSummaryProvider implements PageBuilder {
	private ItemDao expenseDao;
	private TimeDao refuelDao;
	private DataSession carDao;
	private TimeRecordDao settingsSource;
	
	private LogbookDatabaseHelper databaseHelper;
	
	public CarSummaryProvider(LogbookDatabaseHelper databaseHelper, DataSession carDao,TimeDao refuelDao, ItemDao expenseDao, TimeRecordDao settingsSource){
		this.databaseHelper = databaseHelper;
		this.carDao = carDao;
		this.refuelDao = refuelDao;
		this.expenseDao = expenseDao;
		this.settingsSource = settingsSource;
	}

	/**
	 * Newest non-deleted expense that has both a time and a car id, or null if none exists or the
	 * query fails; the non-null _carId check lets getPage load its car.
	 */
	private Expenses findLastExpense() {
		try {
			QueryBuilder<Expenses, Long> queryBuilder = databaseHelper.getExpensesDao().queryBuilder();
			Where<Expenses, Long> where = queryBuilder.where();
			where.and(where.eq("_isDeleted", false),
					where.isNotNull("_time"),
					where.isNotNull("_carId"));
			queryBuilder.orderBy("_time", false);
			return queryBuilder.queryForFirst();
		} catch (java.sql.SQLException e){
			e.printStackTrace();
			return null;
		}
	}

	private Refuel findLastRefuel() {
		try {
			QueryBuilder<Refuel, Long> queryBuilder = databaseHelper.getRefuelDao().queryBuilder();
			Where<Refuel, Long> where = queryBuilder.where();
			where.and(where.eq("_isDeleted", false),
					where.isNotNull("_time"),
					where.isNotNull("_carId"));
			queryBuilder.orderBy("_time", false);
			return queryBuilder.queryForFirst();
		} catch (java.sql.SQLException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only active, non-deleted records with an end time and a car are considered; the newest by
	 * _end wins.
	 */
	private TimeRecord findLastTimeRecord(){
		try{
		QueryBuilder<TimeRecord, Long> queryBuilder = databaseHelper.getTimeRecordDao().queryBuilder();
		Where<TimeRecord,Long> where = queryBuilder.where();
		where.and(where.eq("_isActive", true),
				where.eq("_isDeleted", false),
				where.isNotNull("_end"),
				where.isNotNull("_carId"));
		queryBuilder.orderBy("_end", false);
		return queryBuilder.queryForFirst();
		} catch (java.sql.SQLException e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Car2 getPage() {
		try {
			TimeRecord lastTimeRecord = findLastTimeRecord();
			Refuel lastRefuel = findLastRefuel();
			Expenses lastExpenses = findLastExpense();

			Map<DateTime, Object> datetimes = new HashMap<DateTime, Object>();

			if (lastTimeRecord != null) {
				datetimes.put(lastTimeRecord.getEnd().toDateTime(DateTimeZone.UTC), lastTimeRecord);
			}

			if (lastRefuel != null) {
				datetimes.put(lastRefuel.getTime().toDateTime(DateTimeZone.UTC), lastRefuel);
			}

			if (lastExpenses != null) {
				datetimes.put(lastExpenses.getTime().toDateTime(DateTimeZone.UTC), lastExpenses);
			}

			Entry<DateTime, Object> maxEntry = null;

			// Linear scan for the largest millisecond value among at most three entries.
			for (Entry<DateTime, Object> entry : datetimes.entrySet()) {
				if (maxEntry == null || entry.getKey().getMillis() > maxEntry.getKey().getMillis()) {
					maxEntry = entry;
				}
			}

			if (maxEntry == null) {
				return null;
			}

			if (maxEntry.getValue() instanceof TimeRecord) {
				TimeRecord tr = (TimeRecord) maxEntry.getValue();
				return carDao.loadById(tr.getCarId());
			}

			if (maxEntry.getValue() instanceof Refuel) {
				Refuel rf = (Refuel) maxEntry.getValue();
				return carDao.loadById(rf.getCarId());
			}

			if (maxEntry.getValue() instanceof Expenses) {
				Expenses ex = (Expenses) maxEntry.getValue();
				return carDao.loadById(ex.getCarId());
			}

			return null;
		} catch (Exception e) {
			CrashHandler.logException(e);
			return null;
		}
	}

	@Override
	public PageContent build(Car2 car, DistanceFormatter df) {
		PageContent pt = new PageContent();
		List<FuelExpense> refuelList = refuelDao.findByParent(car.getPrimeKey());
		List<Expense> expenseList = expenseDao.findByParent(car.getPrimeKey());
		
		FuelExpense minEl = null;
		float sum = 0;
		int maxM = 0;
		int minM = -1;
		
		for (FuelExpense element : refuelList){
			if (element.getCost() != null)
				pt.offsetX += element.getCost();
			if (element.getMileage() != null){
				if (element.getMileage() < pt.selectedIndex || pt.selectedIndex == -1)
					pt.selectedIndex = element.getMileage();
				if (element.getMileage() > pt.count)
					pt.count = element.getMileage();
				// minM starts at -1 as an unset marker, and minEl remembers the refuel with the
				// lowest mileage for the consumption step.
				if (element.getMileage() < minM || minM == -1){
					minM = element.getMileage();
					minEl = element;
				}
				if(element.getMileage() > maxM)
					maxM = element.getMileage();
			}
			
			if (element.getLiter() != null)
				sum += element.getLiter();
				
			pt.getElements().add(element);
			pt.getAnnotations().add(element);
		}

        // The litres of the lowest-mileage refuel are removed because that fill happened before
        // the measured distance began. For refuels at 10000 (40 L), 10500 (35 L) and 11000 (30 L),
        // sum becomes 105 - 40 = 65.
        if(minEl != null) {
            if(minEl.getLiter ()!= null)
               sum -= minEl.getLiter();
        }

        // Consumption is litres per 100 distance units. Continuing the example with
        // getMetersPerUnit returning 1, it is 65 / (1000 / 1) * 100 = 6.5. The maxM > minM guard
        // skips cases with one mileage value or none, which would divide by zero.
        if (minEl != null && maxM > minM)
            pt.offsetY = sum/((maxM - minM)/df.getMetersPerUnit())*100f;
		
		// Expenses feed the cost total and the mileage bounds, but not the fuel consumption.
		for (Expense2 element : expenseList){
			if (element.getCost() != null)
				pt.offsetX += element.getCost();
			
			if (element.getMileage() != null){
				if(element.getMileage() < pt.selectedIndex || pt.selectedIndex == -1)
					pt.selectedIndex = element.getMileage();
				if (element.getMileage() > pt.count)
					pt.count = element.getMileage();
			}
				pt.getElements().add(element);
				pt.getMarkers().add(element);
		}
		
		// When no element had a mileage, selectedIndex is still -1 and is reported as 0 instead.
		if (pt.selectedIndex == -1)
			pt.selectedIndex = 0;
		
		return pt;
	}

}
