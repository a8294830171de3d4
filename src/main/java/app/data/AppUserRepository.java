/*
 * Reads and writes AppUser rows through the helper's AppUser DAO and returns them as CarSummary
 * values. Deletion is soft: delete sets the deleted flag and saves through insert. findDeleted and
 * getAll split rows on _isDeleted, while findAll and getMapped include both kinds. insert creates
 * a row or updates it with a bumped _version, depending on whether the primary key is set.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dravavik.logbook.entities.AppUser;

import app.data3.ItemSession;
import car.CarSummary;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUserRepository implements ItemSession {
	
	private LogbookDatabaseHelper dbHelper;

	public AppUserRepository(LogbookDatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	
	/**
	 * Returns null instead of a list if the query throws SQLException.
	 */
	@Override
	public List<CarSummary> findDeleted() {
		RuntimeExceptionDao<AppUser, Long> dao = dbHelper.getAppUserDao();
		
		try
		{
			QueryBuilder<AppUser, Long> queryBuilder = dao.queryBuilder();
			
			queryBuilder.where().eq("_isDeleted", true);
			
			List<AppUser> drivers = queryBuilder.query();
			
			final List<CarSummary> results = new ArrayList<CarSummary>();
			
			for (AppUser e : drivers) {
				results.add(e);
			}
			
			return results;		
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}					
		return null;
	}

	/**
	 * The row stays in the table; a user that was never stored is created already flagged as
	 * deleted.
	 */
	@Override
	public void delete(CarSummary u) {
		RuntimeExceptionDao<AppUser, Long> appUserDao = dbHelper.getAppUserDao();
		
		u.setIsDeleted(true);
		
		insert(u);		
	}

	@Override
	public CarSummary findByRemoteId(Long remoteId) {
		RuntimeExceptionDao<AppUser, Long> dao = dbHelper.getAppUserDao();
		try
		{
			QueryBuilder<AppUser, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("_remoteId", remoteId);
			
			return queryBuilder.queryForFirst();
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public CarSummary insert(CarSummary e) {
		RuntimeExceptionDao<AppUser, Long> appUserDao = dbHelper.getAppUserDao();
		
		// A null or zero key means the entity was never stored. An update raises _version by one,
		// with null counting as 0, so a stored null becomes 1 and 4 becomes 5.
		if (e.getPrimeKey() == null || e.getPrimeKey().equals(0L) ) {
			 // The DAO's returned object replaces e, so callers should use the returned value.
			 e = appUserDao.createIfNotExists((AppUser)e);
		} else {
			Long version = ((AppUser) e)._version;
			
			if(version == null) { 
				version = 0L;
			}
			((AppUser) e)._version = version+1;
			appUserDao.update((AppUser) e);			
		}
		
  		return e;
	}

	@Override
	public Map<Long, CarSummary> getMapped() {
		// Built from findAll, so deleted users are keyed too; a later entry with a duplicate key
		// overwrites an earlier one.
		List<CarSummary> items = findAll();
		Map<Long, CarSummary> times = new HashMap<Long, CarSummary>();
		for (CarSummary it : items) {
			times.put(it.getPrimeKey(), it);
		}
		return times;
	}

	@Override
	public List<CarSummary> getAll() {
		RuntimeExceptionDao<AppUser, Long> appUserDao = dbHelper.getAppUserDao();
		
		List<AppUser> users = appUserDao.queryForEq("_isDeleted", false);
		
		final List<CarSummary> results = new ArrayList<CarSummary>();
		
		for (AppUser user : users) {
			results.add(user);
		}
		
		return results;		
	}

	@Override
	public CarSummary findByKey(long primeKey) {
		RuntimeExceptionDao<AppUser, Long> appUserDao = dbHelper.getAppUserDao();
		
		AppUser user 				= appUserDao.queryForId(primeKey);

		return user;
	}

	@Override
	public CarSummary createNew() {
		return new AppUser ();
	}

	public List<CarSummary> findAll() {
		RuntimeExceptionDao<AppUser, Long> appUserDao = dbHelper.getAppUserDao();
		
		List<AppUser> users = appUserDao.queryForAll();
		
		final List<CarSummary> results = new ArrayList<CarSummary>();
		
		for (AppUser user : users) {
			results.add(user);
		}
		
		return results;	
	}	
}
