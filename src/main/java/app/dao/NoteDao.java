package app.dao;

import app.data2.ListItem;

import java.util.List;
import java.util.Map;

/**
 * Persistence for ListItem. findByRemoteId takes the server id, and findByKey the local key.
 */
public interface NoteDao {
    void delete(ListItem mainItem);
    ListItem merge(ListItem mainItem);
    List findAll();
    ListItem findByRemoteId(Long remoteId);
    ListItem createNew();
    Map toMap();
    ListItem findByKey(long primeKey);
}
