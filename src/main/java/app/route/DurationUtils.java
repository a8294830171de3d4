/*
 * Measures the time between two LocalDateTime values by reading both as UTC, so daylight-saving
 * shifts cannot alter the difference.
 */
package app.route;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public abstract class DurationUtils {
    
    public static Duration durationBetween(LocalDateTime start, LocalDateTime end)
    {
        return new Duration(start.toDateTime(DateTimeZone.UTC), end.toDateTime(DateTimeZone.UTC));
    }
}
