/*
 * Stores log entries and deletes those up to a given time. It finds the records related to, or
 * children of, a time record, and builds a trip summary for a record under a calculation mode.
 */
package repository;

import app.route.AppPreferences;

import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;

import org.joda.time.DateTime;

public interface OdbLogRepository {

    void saveOdbLog(OdbLog log);


    List findRelatedRecords(ITimeRecord record);

    public int deleteRecordsUntil(DateTime lastWeek);


    /**
     * Public fields hold the summary's counts and distance, and the setters only assign them. The
     * fields are boxed, so the trip count and distance can be null.
     */
    public class TripSummary {
        public void setPauseCount(int pauses) {
            this.pauseCount = pauses;
        }

        public void setTripCount(Integer count) {
            this.tripCount = count;
        }

        public void setDistance(Integer odoDiff) {
            this.distance = odoDiff;
        }

        public Integer pauseCount;
        public Integer distance;
        public Integer tripCount;
    }

    public TripSummary createTripSummary(ITimeRecord findRecordById, AppPreferences.CalculationMode odb);

    List findChildRecords(ITimeRecord recordId);
}
