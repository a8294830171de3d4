package app.dao;

import app.data2.ListItem;

import java.util.List;
import java.util.Map;

/**
 * Persistence for ListItem. findById takes a boxed Long, and findByKey takes a primitive long.
 */
public interface NoteDao {
    void delete(ListItem mainItem);
    ListItem merge(ListItem mainItem);
    List findAll();
    ListItem findById(Long l);
    ListItem createNew();
    Map toMap();
    ListItem findByKey(long primeKey);
}
