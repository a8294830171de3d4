/*
 * Declares two callbacks: a start at a scheduled LocalDateTime, and a cancel.
 */
package schedule;

import org.joda.time.LocalDateTime;

public interface ScheduleListener {
    void onStart(LocalDateTime scheduledStart);
    void onCancel();
}
