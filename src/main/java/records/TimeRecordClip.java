package records;

import com.dravavik.logbook.entities.TimeRecord;

import java.util.List;

/**
 * A time record with the ids of the TimeWay rows that belong to it, gathered before the ways are
 * pointed at the record's reference id.
 */
public class TimeRecordClip {
    public final TimeRecord record;
    public final List<Long> timeWayIds;

    public TimeRecordClip(TimeRecord record, List<Long> timeWayIds) {
        this.record = record;
        this.timeWayIds = timeWayIds;
    }
}
