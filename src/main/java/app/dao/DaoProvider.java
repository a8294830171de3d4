/*
 * Supplies the page builder, the settings session and the record DAOs.
 */
package app.dao;

import app.data3.DataSession;

public interface DaoProvider {
    PageBuilder getPageBuilder();
    DataSession getSettings();
    TimeDao getTimeDao();
    RecordDao getTripDao();
    ItemDao getItemDao();
    NoteDao getNoteDao();
}
