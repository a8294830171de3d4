/*
 * Gathers the app's data stores behind one provider. Callers fetch each repository or DAO from it,
 * such as the time record, job, pause, way, image and log stores, and a few image and record
 * queries sit directly on it. It extends a DAO provider interface and redeclares six of that
 * interface's getters.
 */
package repository;

import app.dao.DaoProvider;
import app.dao.ItemDao;
import app.dao.NoteDao;
import app.dao.PageBuilder;
import app.dao.RecordDao;
import app.dao.TimeDao;
import app.data3.DataSession;
import app.data3.ItemSession;
import app.images.ImageRepository;

import com.dravavik.logbook.entities.interfaces.ITimeImage;

import java.util.List;

import logbook.db.LogbookDatabaseHelper;

public interface DataAccess extends DaoProvider {

    @Override
    public PageBuilder getPageBuilder();

    @Override
    DataSession getSettings();

    @Override
    TimeDao getTimeDao();

    @Override
    RecordDao getTripDao();

    @Override
    ItemDao getItemDao();

    @Override
    NoteDao getNoteDao();

    ImageRepository getImageRepository();

    LogbookDatabaseHelper getWarningRepository();

    ItemSession getSettingsRepository();

    /**
     * Like the other list queries here, this returns a raw List, so callers cast its elements
     * themselves.
     */
    List findPagedRecords(Long imported, int currentPage);

    List findAllItems();

    FileHashRepository getSummaryRepository();

    ITimeImage saveImage(ITimeImage image);

    List findAllImages();

    TimeRecordDao getTimeRecordDao();

    ITimeImage findImageById(long imageId);

    OdbLogRepository getOdbLogRepository();

    void deleteImagesBetween(long timeFrom, long l);

    PauseRepository getPauseRepository();

    TimeWayRepository getTimeWayRepository();

    JobRepository getJobRepository();

    Selection getSelection();
}
