/*
 * Accumulates a count total and a summed Duration for one entry, along with an index and a label;
 * the add methods skip null counts and null durations.
 */
package app.trips;

import org.joda.time.Duration;

public class TripStats {
    public Duration duration = new Duration(0L);
    public Integer total = 0;
    public int index;
    public String label = "";

    public void addCount(Integer count) {
        if (count != null) {
            // Unboxes both Integers and boxes the sum back into total.
            total += count;
        }
    }

    public void addDuration(Duration duration) {
        if (duration != null) {
            // Duration is immutable, so plus returns a new value that has to be reassigned.
            this.duration = this.duration.plus(duration);
        }
    }

    public void setIndex(int i) {
        this.index = i;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
