package common;

import android.content.Context;

import com.dravavik.logbook.entities.TimeRecord;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

import java.sql.SQLException;

import app.route.CrashHandler;
import app.trip.TripApplication;

/**
 * The trial of the free version. It runs for TRIAL_DAYS days from the first trip that was ever
 * stored (trips in the recycle bin count as well), so it is decided from the trips the app keeps:
 * before the first trip the trial has not started and is active.
 */
public abstract class TrialCheck {

    /** Length of the trial, counted from the creation of the first trip. */
    static final int TRIAL_DAYS = 30;

    public static boolean isActive(Context context) {
        LocalDateTime firstUse = findFirstTrip(context);
        if (firstUse == null) {
            return true;
        }
        return Days.daysBetween(firstUse, LocalDateTime.now()).getDays() < TRIAL_DAYS;
    }

    /**
     * The earliest creation date of a stored trip; records without one (from old versions) are
     * taken by their start. Null when no trip is stored.
     */
    static LocalDateTime findFirstTrip(Context context) {
        RuntimeExceptionDao<TimeRecord, Long> dao = ((TripApplication) context.getApplicationContext())
                .getSession().getWarningRepository().getTimeRecordDao();
        try {
            QueryBuilder<TimeRecord, Long> created = dao.queryBuilder();
            created.where().isNotNull("_createdDate");
            created.orderBy("_createdDate", true);
            TimeRecord first = created.queryForFirst();

            QueryBuilder<TimeRecord, Long> started = dao.queryBuilder();
            started.where().isNull("_createdDate").and().isNotNull("_start");
            started.orderBy("_start", true);
            TimeRecord firstOld = started.queryForFirst();

            LocalDateTime result = first != null ? first.getFirstCreateDate() : null;
            if (firstOld != null && (result == null || firstOld.getStart().isBefore(result))) {
                result = firstOld.getStart();
            }
            return result;
        } catch (SQLException e) {
            CrashHandler.logException(e);
            // The stored trips cannot be read: the trial is not granted on an error.
            return LocalDateTime.now().minusDays(TRIAL_DAYS);
        }
    }
}
