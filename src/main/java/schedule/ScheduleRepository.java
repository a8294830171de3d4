/*
 * Declares one lookup that returns a raw List for a date and a weekday number.
 */
package schedule;

import java.util.List;

import org.joda.time.LocalDateTime;

public interface ScheduleRepository {

    List findByDate(LocalDateTime date, int dayOfWeek);

}
