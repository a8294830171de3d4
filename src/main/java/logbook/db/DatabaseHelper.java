/*
 * Opens the app's SQLite database once through ORMLite's OpenHelperManager and serves the
 * DataAccess repositories built on it. Each repository is built on first call and the same
 * instance is returned afterwards. The getters call one another to wire dependencies, so asking
 * for the time record DAO or the stopwatch controller first builds the repositories it needs. A
 * few queries (paged trips, trip images) run directly on the helper's own DAOs. Everything shares
 * the one helper field, which the constructor opens and release gives back, so release comes after
 * all use.
 */
package logbook.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeImage;

import java.sql.SQLException;
import java.util.List;

import app.dao.ItemDao;
import app.dao.NoteDao;
import app.dao.PageBuilder;
import app.dao.RecordDao;
import app.dao.TimeDao;
import app.data.AppUserRepository;
import app.data.CarDao;
import app.data.CarSummaryProvider;
import app.data.CategoryDao;
import app.data.ExpenseDao;
import app.data.FileHashDao;
import app.data.JourneyDao;
import app.data.OdbLogDao;
import app.data.RefuelRepository;
import app.data.TimeRecordDao;
import app.data.TimeWayRepository;
import app.data.TripCategoryRepository;
import app.data.TripPauseDao;
import app.data3.DataSession;
import app.data3.ItemSession;
import app.images.ImageRepository;
import repository.DataAccess;
import repository.FileHashRepository;
import repository.JobRepository;
import repository.OdbLogRepository;
import repository.PauseRepository;
import repository.Selection;
import stopwatch.StopwatchController;

/**
 * The application's database session: one open LogbookDatabaseHelper and the repositories built on
 * it, each created on first use.
 */
public class DatabaseHelper implements DataAccess {
    /** Rows on one page of findPagedRecords. */
    public static final int PAGE_SIZE = 50;

    private final Context context;
    /**
     * Not final because release sets it to null, so a second release call does nothing.
     */
    private LogbookDatabaseHelper helper;
    private CarDao carDao;
    private AppUserRepository userRepository;
    private CategoryDao categoryDao;
    private ExpenseDao expenseDao;
    private RefuelRepository refuelRepository;
    private JourneyDao journeyDao;
    private CarSummaryProvider pageBuilder;
    private FileHashDao fileHashDao;
    private OdbLogDao odbLogDao;
    private TripPauseDao pauseDao;
    private TimeWayRepository timeWayRepository;
    private TripCategoryRepository jobRepository;
    private TimeRecordDao timeRecordDao;
    private StopwatchController stopwatchController;
    /**
     * One Selection for the whole session, created with it and never replaced, so each screen that
     * reads it sees the id the previous screen stored.
     */
    private final Selection selection = new Selection();

    public DatabaseHelper(Context context) {
        // The application context is kept when there is one, so repositories given it do not hold
        // an activity; the passed context is used only when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // OpenHelperManager counts the helpers it hands out; the releaseHelper call in release
        // lowers that count, and ORMLite closes the database when it reaches zero.
        helper = OpenHelperManager.getHelper(this.context, LogbookDatabaseHelper.class);
    }

    /** Closes the database; the session is not used afterwards. */
    public void release() {
        // Only the first call gives the helper back to OpenHelperManager; later calls find null
        // and do nothing.
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    @Override
    public LogbookDatabaseHelper getWarningRepository() {
        return helper;
    }

    @Override
    public DataSession getSettings() {
        if (carDao == null)
            carDao = new CarDao(helper);
        return carDao;
    }

    @Override
    public ItemSession getSettingsRepository() {
        if (userRepository == null)
            userRepository = new AppUserRepository(helper);
        return userRepository;
    }

    @Override
    public NoteDao getNoteDao() {
        if (categoryDao == null)
            categoryDao = new CategoryDao(helper, context);
        return categoryDao;
    }

    @Override
    public ItemDao getItemDao() {
        // The expense DAO is built on the settings and note repositories obtained through their
        // getters, so it shares their single instances.
        if (expenseDao == null)
            expenseDao = new ExpenseDao(helper, getSettings(), getNoteDao());
        return expenseDao;
    }

    @Override
    public TimeDao getTimeDao() {
        if (refuelRepository == null)
            refuelRepository = new RefuelRepository(helper, getSettings(), getNoteDao(), context);
        return refuelRepository;
    }

    @Override
    public RecordDao getTripDao() {
        if (journeyDao == null)
            journeyDao = new JourneyDao(helper);
        return journeyDao;
    }

    @Override
    public PageBuilder getPageBuilder() {
        // The page builder takes four repositories, and getTimeRecordDao in turn builds seven
        // more, so its first call can create many of the session's other repositories.
        if (pageBuilder == null)
            pageBuilder = new CarSummaryProvider(helper, getSettings(), getTimeDao(), getItemDao(), getTimeRecordDao());
        return pageBuilder;
    }

    @Override
    public FileHashRepository getSummaryRepository() {
        if (fileHashDao == null)
            fileHashDao = new FileHashDao(helper);
        return fileHashDao;
    }

    @Override
    public OdbLogDao getOdbLogRepository() {
        if (odbLogDao == null)
            odbLogDao = new OdbLogDao(helper);
        return odbLogDao;
    }

    @Override
    public PauseRepository getPauseRepository() {
        if (pauseDao == null)
            pauseDao = new TripPauseDao(helper);
        return pauseDao;
    }

    @Override
    public TimeWayRepository getTimeWayRepository() {
        if (timeWayRepository == null)
            timeWayRepository = new TimeWayRepository(helper);
        return timeWayRepository;
    }

    @Override
    public JobRepository getJobRepository() {
        if (jobRepository == null)
            jobRepository = new TripCategoryRepository(helper);
        return jobRepository;
    }

    @Override
    public TimeRecordDao getTimeRecordDao() {
        // All seven repositories come through their own getters, so they are the same instances
        // the rest of the session gets.
        if (timeRecordDao == null)
            timeRecordDao = new TimeRecordDao(helper, context, getJobRepository(), getSettings(),
                    getSettingsRepository(), getTimeWayRepository(), getOdbLogRepository(), getTripDao(),
                    getPauseRepository());
        return timeRecordDao;
    }

    @Override
    public ImageRepository getImageRepository() {
        // The image repository is a StopwatchController built on the time record DAO and four
        // other repositories, created once like the rest.
        if (stopwatchController == null)
            stopwatchController = new StopwatchController(context, getTimeRecordDao(), getOdbLogRepository(),
                    getTimeWayRepository(), getJobRepository(), getSettings());
        return stopwatchController;
    }

    @Override
    public Selection getSelection() {
        return selection;
    }

    /** The active trips of one car, newest first, PAGE_SIZE to a page; page 0 is the first. */
    @Override
    public List findPagedRecords(Long carId, int currentPage) {
        try {
            // Worked numbers: page 2 skips 2 * 50 = 100 rows and returns at most the next 50 (rows
            // 101 to 150 of the sorted list). The page is widened to long before multiplying, so a
            // large page number cannot overflow int. Only rows of this car with _isActive true are
            // counted.
            return helper.getTimeRecordDao().queryBuilder().orderBy("_start", false)
                    .offset((long) currentPage * PAGE_SIZE).limit((long) PAGE_SIZE)
                    .where().eq("_carId", carId).and().eq("_isActive", true).query();
        } catch (SQLException e) {
            // ORMLite's checked SQLException is rethrown unchecked with the cause attached.
            throw new RuntimeException(e);
        }
    }

    /** Every trip category. */
    @Override
    public List findAllItems() {
        return getJobRepository().findAllJobs();
    }

    @Override
    public ITimeImage saveImage(ITimeImage image) {
        // The cast accepts only TimeImage instances; createOrUpdate inserts a new row or updates
        // the row with the same id.
        helper.getTimeImageDao().createOrUpdate((TimeImage) image);
        return image;
    }

    @Override
    public List findAllImages() {
        return helper.getTimeImageDao().queryForAll();
    }

    /** The image that the server knows under the given id, or null. */
    @Override
    public ITimeImage findImageById(long remoteId) {
        List<TimeImage> images = helper.getTimeImageDao().queryForEq("_remoteId", remoteId);
        // When several rows carry the same remote id, the first one the query returns is used.
        return images.isEmpty() ? null : images.get(0);
    }

    /** Deletes the images whose GPS time lies between the two times (milliseconds, inclusive). */
    @Override
    public void deleteImagesBetween(long timeFrom, long timeTo) {
        RuntimeExceptionDao<TimeImage, Long> dao = helper.getTimeImageDao();
        try {
            DeleteBuilder<TimeImage, Long> builder = dao.deleteBuilder();
            // SQL BETWEEN includes both ends and matches nothing when timeFrom is greater than
            // timeTo.
            builder.where().between("_gpsTime", timeFrom, timeTo);
            builder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
