/*
 * Manages TripCategory rows as IJob values through the helper's trip category DAO. Categories form
 * a tree through _parentId. Deleting one soft-deletes it and its whole subtree through saveJob,
 * one save per node. Lookups by id and by remote id ignore the deleted flag, findAllJobs and
 * findDeletedJobs split on it, and the two map views differ in whether deleted categories are
 * included.
 */
package app.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.entities.interfaces.IJob;

import logbook.db.LogbookDatabaseHelper;
import repository.JobRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TripCategoryRepository extends DbRepository implements JobRepository {
	
	public TripCategoryRepository(LogbookDatabaseHelper dbHelper) {
		super(dbHelper);
		
	}

	@Override
	public IJob findJobById(long id) {
		RuntimeExceptionDao<TripCategory, Long> dao = dbHelper.getTripCategoryDao();
		
		TripCategory tripCategory = dao.queryForId(id);
		return tripCategory;
	}
	
	// Marks the category and all of its descendants as deleted
	private void deleteCascade(IJob action) {
		
		// The parent is flagged and saved before its children are looked up, and each child then
		// recurses in the same order. Children that are already flagged are saved again, which
		// bumps their version.
		action.setIsDeleted(true);
		
		saveJob(action);
		
		List<TripCategory> children = findChildren(action.getPrimeKey());
		
		for (TripCategory category2 : children) {
			deleteCascade(category2);
		}
	}
	
	@Override
	public void deleteJob(IJob task) {
		deleteCascade(task);
	}
	
	@Override
	public Map<Long, IJob> findJobsGrouped() {
		List<TripCategory> categories = findAllSortedByTitle();
		Map<Long, IJob> times = new HashMap<Long, IJob>();
		// Keyed by primary key from findAllSortedByTitle, so deleted categories are included,
		// unlike in findJobsByCategory.
		for (IJob se : categories) {
			times.put(se.getPrimeKey(), se);
		}
		return times;
	}
	

	@Override
	public IJob saveJob(IJob t) {
		RuntimeExceptionDao<TripCategory, Long> tripCategoryDao = dbHelper.getTripCategoryDao();
		
		// A null or zero key creates the row. Otherwise _version goes up by one before the update,
		// with null counting as 0; for example, 2 becomes 3.
		if (t.getPrimeKey() == null || t.getPrimeKey().equals(0L) ) {
			 t = tripCategoryDao.createIfNotExists((TripCategory) t);
		} else {
			Long version = ((TripCategory) t)._version;
			
			if(version == null) { 
				version = 0L;
			}
			((TripCategory) t)._version = version + 1;
			tripCategoryDao.update((TripCategory) t);
		}
		
		return t;
	}

	@Override
	public IJob findCurrentJob() {
		// A new category that saveJob creates while its key is null or zero.
		return new TripCategory();
	}

	@Override
	public List<IJob> findAllJobs() {
		
		RuntimeExceptionDao<TripCategory, Long> dao = dbHelper.getTripCategoryDao();
		try
		{
			QueryBuilder<TripCategory, Long> queryBuilder = dao.queryBuilder();
			
			queryBuilder.where().eq("_isDeleted", false);
			// The false argument sorts titles in descending order.
			queryBuilder.orderBy("_title",false);
			List<TripCategory> results = queryBuilder.query();
			
			final List<IJob> categories = new ArrayList<IJob>();
			
			for (TripCategory category : results) {
				categories.add(category);
			}
			return categories;
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}	
	
	@Override
	public List<IJob> findDeletedJobs() {
		RuntimeExceptionDao<TripCategory, Long> dao = dbHelper.getTripCategoryDao();
		try
		{
			QueryBuilder<TripCategory, Long> queryBuilder = dao.queryBuilder();
			
			queryBuilder.where().eq("_isDeleted", true);
			List<TripCategory> results = queryBuilder.query();
			final List<IJob> categories = new ArrayList<IJob>();
			
			for (TripCategory category : results) {
				categories.add(category);
			}
			return categories;
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}	
	
	@Override
	public IJob findJobByRemoteId(Long key) {
		RuntimeExceptionDao<TripCategory, Long> dao = dbHelper.getTripCategoryDao();
		try
		{
			QueryBuilder<TripCategory, Long> queryBuilder = dao.queryBuilder();
			
			queryBuilder.where().eq("_remoteId", key);
			
			// First row with this _remoteId, deleted or not, or null when none matches.
			return queryBuilder.queryForFirst();
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	

	@Override
	public Map<Long, IJob> findJobsByCategory() {
		// Only non-deleted categories, keyed by primary key; the title order is lost in the
		// HashMap.
		List<IJob> actions = findAllJobs();
		Map<Long, IJob> times = new HashMap<Long, IJob>();
		for (IJob se : actions) {
			times.put(se.getPrimeKey(), se);
		}
		return times;
	}

	public List<TripCategory> findAllSortedByTitle() {
		RuntimeExceptionDao<TripCategory, Long> dao = dbHelper.getTripCategoryDao();
		try
		{
			QueryBuilder<TripCategory, Long> queryBuilder = dao.queryBuilder();

			// There is no deleted filter here, and titles come out in descending order.
			queryBuilder.orderBy("_title",false);
			List<TripCategory> results = queryBuilder.query();
			
			final List<TripCategory> categories = new ArrayList<TripCategory>();
			
			for (TripCategory category : results) {
				categories.add(category);
			}
			return categories;
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}


	public List<TripCategory> findChildren(Long parentId) {
		RuntimeExceptionDao<TripCategory, Long> dao = dbHelper.getTripCategoryDao();
		try
		{
			QueryBuilder<TripCategory, Long> builder = dao.queryBuilder();
			Where<TripCategory, Long> where = builder.where();
			where.eq("_parentId", parentId);
			
			 // All direct children of parentId, whatever their deleted flag; grandchildren need
			 // further calls, as deleteCascade makes.
			 return builder.query();
			
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}


}
