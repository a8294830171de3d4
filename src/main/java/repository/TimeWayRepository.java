package repository;

import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Saves ways, deletes those up to a given time, and lists the ways of one record.
 */
public interface TimeWayRepository {
    void saveTimeWay(TimeWay way);

    int deleteWaysUntil(DateTime lastWeek);

    List findWays(ITimeRecord recordId);
}
