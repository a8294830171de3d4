/*
 * Plain holder pairing a list of items with a count and a Joda Period, all public and filled by
 * the constructor.
 */
package app.trips;

import java.util.List;

import org.joda.time.Period;

public class PeriodSummary {
    public List items;
    public int count;
    public Period period;

    public PeriodSummary(List items, int count, Period period) {
        this.items = items;
        this.count = count;
        this.period = period;
    }
}
