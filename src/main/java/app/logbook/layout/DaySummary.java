/*
 * Holds one day's data: its start time, an untyped item list that starts empty, and a total
 * duration that starts at zero.
 */
package app.logbook.layout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class DaySummary {
    public LocalDateTime date;
    public List items = new ArrayList();
    public Duration duration = new Duration(0);

    public DaySummary() {

    }

    public DaySummary(LocalDateTime start) {
        this.date = start;
    }
}
