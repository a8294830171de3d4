/*
 * Reads and writes Category rows through the helper's ORMLite DAO and exposes them as ListItem.
 * Deletion is soft: the row is flagged and its version bumped through the same update path that
 * merge uses for existing items. findByKey also answers one special id, the refuel category, with
 * an in-memory category built from Android resources, so that id needs no stored row.
 */
package app.data;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Category;
import com.dravavik.logbook.entities.Refuel;

import app.dao.NoteDao;
import app.data2.ListItem;
import app.model.IdIndexMap;
import logbook.db.LogbookDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryDao implements NoteDao {

    private LogbookDatabaseHelper databaseHelper;
    private final Context context;

    public CategoryDao(LogbookDatabaseHelper databaseHelper, Context context){
        this.databaseHelper = databaseHelper;
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Expects an already stored item; it bumps the version, counting null as 0 so the first bump
     * gives 1, flags it deleted and updates the row, which stays in the table.
     */
    @Override
    public void delete(ListItem item) {
        RuntimeExceptionDao<Category, Long> categoryDao = databaseHelper.getCategoryDao();
        if(item.getVersion() == null)
            item.setVersion(1l);
        else
            item.setVersion((item.getVersion() + 1));
        item.setIsDeleted(true);
        categoryDao.update((Category)item);
    }

    @Override
    public ListItem merge(ListItem item) {
        RuntimeExceptionDao<Category, Long> categoryDao = databaseHelper.getCategoryDao();
        if( item.getPrimeKey() == null || item.getPrimeKey().equals(0l)) {
            item = categoryDao.createIfNotExists((Category) item);
        }
        else{
            if(item.getVersion() == null)
                item.setVersion(1l);
            else
                item.setVersion((item.getVersion() + 1));
            categoryDao.update((Category) item);
        }
        return item;
    }

    @Override
    public List findAll() {
        List< Category> list = databaseHelper.getCategoryDao().queryForEq("_isDeleted", false);
        List<ListItem> result = new ArrayList<>();
        for(ListItem item : list) {
            result.add(item);
        }
        return result;
    }

    @Override
    public ListItem findByRemoteId(Long id){
        RuntimeExceptionDao<Category, Long> categoryDao = databaseHelper.getCategoryDao();
        try {
            QueryBuilder<Category, Long> builder = categoryDao.queryBuilder();
            Where< Category, Long > where = builder.where();
            where.eq("_remoteId", id);
            return builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ListItem createNew(){
        return new Category();
    }

    @Override
    public Map toMap(){
        Map< Long, ListItem> map = new HashMap<>();
        List<ListItem> list = findAll();
        for(ListItem item : list)
            map.put(item.getPrimeKey(), item);
        return map;
    }

    @Override
    public ListItem findByKey(long key){
        if( key == Refuel.FACKE_CATEGORY_ID){
            ListItem category = createNew();
            category.setPrimeKey(Refuel.FACKE_CATEGORY_ID);
            category.setColor(getContext().getResources().getColor(R.color.blue));
            category.setTitle(getContext().getString(R.string.refuel));
            category.setIcon((Integer) IdIndexMap.idByIndex.get(20));
            return category;
        }
        else {
            return databaseHelper.getCategoryDao().queryForId(key);
        }
    }
}
