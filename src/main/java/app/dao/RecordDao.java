package app.dao;

import java.util.List;

import schedule.Identified;
import app.data2.Schedule;

/**
 * Persistence for Schedule. TaskRecycleFragment casts the findDeleted result to List<Schedule>.
 */
public interface RecordDao extends Identified {
    List   findAllOrdered();
    Schedule findById(long id);
    List findDeleted();
    boolean isEmpty();
    Schedule getCurrent();
    Schedule save(Schedule trip);
    void remove(Schedule item);
    Schedule findByRemoteId(Long remoteId);
}
