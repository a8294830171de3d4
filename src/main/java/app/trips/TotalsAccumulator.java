/*
 * Collects TripStats into a list while summing their durations and totals, with two admission
 * rules. addIfPositive keeps only totals above zero, while addIfComplete keeps any item whose
 * total and duration are both present.
 */
package app.trips;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

public class TotalsAccumulator {
    public List<TripStats> entries = new ArrayList<>();
    public Duration total = new Duration(0);
    public Float totalValue = 0f;
    public void addIfPositive(TripStats item) {
        if (item.total.intValue() > 0) {
            this.entries.add(item);
            this.total = this.total.plus(item.duration);
            this.totalValue += item.total.intValue();
        }
    }
    public void addIfComplete(TripStats item) {
        if (item.total != null && item.duration != null) {
            this.entries.add(item);
            this.total = this.total.plus(item.duration);
            this.totalValue += item.total.intValue();
        }
    }
}
