/*
 * Loads and stores Refuel rows through the helper's refuel DAO and returns them as FuelExpense
 * values. Every list query skips rows flagged _isDeleted except findDeleted. Several of them fill
 * in state before returning: each refuel gets its Car2 from the car session's map, keyed by car
 * id. One freshly built category item, with Refuel.FACKE_CATEGORY_ID, blue colour, the refuel
 * title and the tank icon, is attached to all refuels of a single call. Deletion is soft and goes
 * through an update that bumps the version, as save does for stored rows. Query failures are
 * printed and give a null result.
 */
package app.data;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Refuel;

import app.route.ThemeAttrs;
import app.dao.TimeDao;
import app.dao.NoteDao;
import app.data2.ListItem;
import app.data2.FuelExpense;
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

public class RefuelRepository implements TimeDao {
	
	private LogbookDatabaseHelper dbHelper;
	/**
	 * Supplies the car-id-to-Car2 map used to attach cars to loaded refuels.
	 */
	private final DataSession carRepository;
	/**
	 * Used only to create the category item that each list call attaches.
	 */
	private final NoteDao categoryFactory;
	/**
	 * Source of the colour and string resources for that category item.
	 */
	private final Context context;

	public RefuelRepository(LogbookDatabaseHelper helper, DataSession carService, NoteDao categoryFactory, Context context) {
		this.dbHelper = helper;
		this.carRepository = carService;
		this.categoryFactory = categoryFactory;
		this.context = context;
	}
	
	private Context getContext() {
		return context;
	}

	@Override
	public List findDeleted() {
		
		RuntimeExceptionDao<Refuel, Long> refuelDao = dbHelper.getRefuelDao();
		
		try
		{
			QueryBuilder<Refuel, Long> queryBuilder = refuelDao.queryBuilder();
			
			queryBuilder.where().eq("_isDeleted", true);
			
			List<Refuel> refuels = queryBuilder.query();
			
			final List<FuelExpense> results = new ArrayList<FuelExpense>();
			
			// Loaded once per call, so each refuel's car is found by a map lookup rather than a
			// query. Refuels whose car id is null or missing from the map get no car set here.
			Map<Long, Car2> cars = carRepository.getAllMapped(); 
			
			// Shared pseudo category attached to every refuel entry
			ListItem pair2 = categoryFactory.createNew();
			pair2.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
			pair2.setColor(getContext().getResources().getColor(R.color.blue) );
			pair2.setTitle(getContext().getString(R.string.refuel));
			pair2.setIcon(R.attr.cat_tank);

			
			for (Refuel refuel : refuels) {
				results.add(refuel);
				
				if((refuel.getCarId() != null) && cars.containsKey(refuel.getCarId()) ) {
					refuel.setCar(cars.get(refuel.getCarId()));
				}
				refuel.setCagegoryId(pair2);
			}
			
			return results;		
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		
		return null;
	}

	@Override
	public List<FuelExpense> findByOwner(Long entityId) {
		RuntimeExceptionDao<Refuel, Long> dao = dbHelper.getRefuelDao();
		try {
			QueryBuilder<Refuel, Long> queryBuilder = dao.queryBuilder();
			
			// Only non-deleted refuels whose _journeyId equals entityId are returned, each with
			// its car and the shared category attached.
			queryBuilder.where().eq("_journeyId", entityId).and().eq("_isDeleted", false);
			List<Refuel> refuels = queryBuilder.query();
			final List<FuelExpense> results = new ArrayList<FuelExpense>( refuels.size());
			
			Map<Long, Car2> cars = carRepository.getAllMapped(); 
			
			ListItem pair = categoryFactory.createNew();
			pair.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
			pair.setColor(getContext().getResources().getColor(R.color.blue) );
			pair.setTitle(getContext().getString(R.string.refuel));
			pair.setIcon(R.attr.cat_tank);
			
			for (Refuel refuel : refuels) {
				results.add(refuel);
				if((refuel.getCarId() != null) && cars.containsKey(refuel.getCarId()) ) {
					refuel.setCar(cars.get(refuel.getCarId()));
				}
				refuel.setCagegoryId(pair);
			}
			return results;		
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		
		return null;
	}
	

	@Override
	public FuelExpense getNew() {
		RuntimeExceptionDao<Refuel, Long> refuelDao = dbHelper.getRefuelDao();
		
		try
		{
			QueryBuilder<Refuel, Long> queryBuilder = refuelDao.queryBuilder();
			
			// Latest non-deleted refuel that has a time set
			Where e = queryBuilder.where();
			
			// With limit(1) and descending _time order, the query yields at most the single newest
			// row; an empty result gives null.
			e.and(e.isNotNull("_time"), e.eq("_isDeleted", false));
			queryBuilder.orderBy("_time",false);
			queryBuilder.limit(1);
			
			List<Refuel> refuels = queryBuilder.query();

			
			if(refuels.size()>0) {
				return refuels.get(0);
			} else {
				return null;
			}
				
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		
		return null;
	}

	@Override
	public FuelExpense getCurrent() {
		// Returns a new Refuel; save creates it as a row while its key is null or zero.
		return new Refuel();
	}
	
	@Override
	public List<FuelExpense> findByTypeAndOwner(Integer entityType, Long entityId) {
		// If either argument is null, the result is null rather than an empty list.
		if(entityId == null || entityType == null)  {
			return null;
		}
		
		RuntimeExceptionDao<Refuel, Long> dao = dbHelper.getRefuelDao();
		try
		{
			QueryBuilder<Refuel, Long> queryBuilder = dao.queryBuilder();
			Where<Refuel, Long> e = queryBuilder.where();
			
			// Keeps non-deleted rows of the car given by entityId whose _iMileage is below
			// entityType, ordered by _time with the newest first.
			e.and( e.lt("_iMileage", entityType), e.eq("_carId", entityId), e.eq("_isDeleted", false)); 
			queryBuilder.orderBy("_time", false);
			
			final List<FuelExpense> results = new ArrayList<FuelExpense>();
			
			
			List<Refuel> refuels = queryBuilder.query();
			
			// Newest first, up to and including the last complete refuel
			if(!refuels.isEmpty()) {
				// Example: if the rows come back as partial, partial, complete, partial, the first
				// three are returned; if none is complete, every row is returned.
				for (int i = 0; i < refuels.size(); i++) { 
					results.add(refuels.get(i));
					if(refuels.get(i).getCompleteRefuel()) {
						return results;
					}
				}
			}
			return results;		
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		
		return null;
	}

	@Override
	public List<FuelExpense> findByParent(Long parentId) {
		RuntimeExceptionDao<Refuel, Long> dao = dbHelper.getRefuelDao();
		try {
			QueryBuilder<Refuel, Long> queryBuilder = dao.queryBuilder();
			
			// Unlike the other list methods, this one attaches no car or category.
			queryBuilder.where().eq("_carId", parentId).and().eq("_isDeleted", false);
			List<Refuel> refuels = queryBuilder.query();
			final List<FuelExpense> results = new ArrayList<FuelExpense>( refuels.size());
			for (Refuel refuel : refuels) {
				results.add(refuel);
			}
			return results;		
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		
		return null;
	}

	@Override
	public FuelExpense findById(long id) {
		RuntimeExceptionDao<Refuel, Long> dao = dbHelper.getRefuelDao();
		
		// Looks up by primary key without checking the deleted flag.
		Refuel refuel 			= dao.queryForId(id);
		return refuel;
	}

	@Override
	public void delete(FuelExpense e) {
		RuntimeExceptionDao<Refuel, Long> refuelDao = dbHelper.getRefuelDao();
		
		// A null version becomes 1 and any other version goes up by one, the same result save
		// gives for stored rows; for example, 4 becomes 5.
		Long version = e.getVersion() == null ? Long.valueOf(1) : (e.getVersion() + 1);
								
		e.setVersion(version);
		
		e.setIsDeleted(Boolean.TRUE);

		// e must be a Refuel; the row stays in the table with its deleted flag set.
		refuelDao.update((Refuel) e);		
	}

	@Override
	public FuelExpense save(FuelExpense e) {
		RuntimeExceptionDao<Refuel, Long> refuelDao = dbHelper.getRefuelDao();
		
		// A null or zero key marks a refuel that was never stored; it is created, and the DAO's
		// returned object is what the caller gets back. Otherwise the version is bumped first,
		// with null counting as 0, so the update carries the new version.
		if (e.getPrimeKey() == null || e.getPrimeKey().equals(0L) ) {
			 e = refuelDao.createIfNotExists((Refuel) e);
		} else {
			
			Long version = e.getVersion();
			
			if(version == null) { 
				version = 0L;
			}
			e.setVersion(version+1);
			
			refuelDao.update((Refuel) e);
		}

		
		return e;
	}

	@Override
	public List<Refuel> findBetween(LocalDate dateFrom, LocalDate dateTo) {
		// Both bounds are midnights. A range from day D to day D runs from midnight of D up to,
		// but not including, midnight of the next day, so dateTo is included in full.
		final LocalDateTime dateTimeFrom = dateFrom.toLocalDateTime(LocalTime.MIDNIGHT);
		final LocalDateTime dateTimeUntil = dateTo.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1);
		

		RuntimeExceptionDao<Refuel, Long> refuelDao = dbHelper.getRefuelDao();
		
		try
		{
			QueryBuilder<Refuel, Long> queryBuilder = refuelDao.queryBuilder();
			
			Where e = queryBuilder.where();
			
			// ge is inclusive and lt is exclusive, so a refuel at exactly the following midnight
			// belongs to the next day only.
			e.and(e.ge("_time", dateTimeFrom), e.lt("_time", dateTimeUntil), e.eq("_isDeleted", false));
			
			List<Refuel> refuels = queryBuilder.query();
			
			final List<Refuel> results = new ArrayList<Refuel>( refuels.size());
			
			Map<Long, Car2> cars = carRepository.getAllMapped(); 
			
			ListItem pair2 = categoryFactory.createNew();
			pair2.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
			pair2.setColor(getContext().getResources().getColor(R.color.blue) );
			pair2.setTitle(getContext().getString(R.string.refuel));
			pair2.setIcon(R.attr.cat_tank);

			
			for (Refuel refuel : refuels) {
				results.add(refuel);
				
				if((refuel.getCarId() != null) && cars.containsKey(refuel.getCarId()) ) {
					refuel.setCar(cars.get(refuel.getCarId()));
				}
				refuel.setCagegoryId(pair2);
			}
			
			return results;		
			
		}
		catch (Exception ex)
		{
			// This catches any Exception, not only SQLException, so any failure while querying or
			// attaching cars and categories leads to the null return below.
			ex.printStackTrace();
		}					
		
		return null;
	}

	@Override
	public List<FuelExpense> findBetweenFor(LocalDate dateFrom, LocalDate dateTo, Long carId) {
		// A null dateFrom or dateTo throws here, before the try block, so it is not caught.
		final LocalDateTime dateTimeFrom = dateFrom.toLocalDateTime(LocalTime.MIDNIGHT);
		final LocalDateTime dateTimeUntil = dateTo.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1);
		

		RuntimeExceptionDao<Refuel, Long> refuelDao = dbHelper.getRefuelDao();
		
		try
		{
			QueryBuilder<Refuel, Long> queryBuilder = refuelDao.queryBuilder();
			
			Where e = queryBuilder.where();
			
			// Same day range as findBetween, narrowed to one car.
			e.and(e.ge("_time", dateTimeFrom), e.lt("_time", dateTimeUntil), e.eq("_isDeleted", false), e.eq("_carId", carId));
			
			List<Refuel> refuels = queryBuilder.query();
			
			final List<FuelExpense> results = new ArrayList<FuelExpense>( refuels.size());
			
			Map<Long, Car2> cars = carRepository.getAllMapped(); 
			
			ListItem pair2 = categoryFactory.createNew();
			pair2.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
			pair2.setColor(getContext().getResources().getColor(R.color.blue) );
			pair2.setTitle(getContext().getString(R.string.refuel));
			pair2.setIcon(R.attr.cat_tank);

			
			for (Refuel refuel : refuels) {
				results.add(refuel);
				
				if((refuel.getCarId() != null) && cars.containsKey(refuel.getCarId()) ) {
					refuel.setCar(cars.get(refuel.getCarId()));
				}
				refuel.setCagegoryId(pair2);
			}
			
			return results;		
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}					
		
		return null;
	}	

	@Override
	public FuelExpense findByRemoteId(Long key) {
		RuntimeExceptionDao<Refuel, Long> dao = dbHelper.getRefuelDao();
		try {
			QueryBuilder<Refuel, Long> queryBuilder = dao.queryBuilder();
			
			queryBuilder.where().eq("_remoteId", key);
			
			// Matches on _remoteId without excluding deleted rows; queryForFirst gives the first
			// match, or null when none matches.
			return queryBuilder.queryForFirst();		
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		
		return null;
	}
	
}
