/*
 * Holds a raw list of entries with a separately supplied count.
 */
package app.trips2;

import java.util.List;

public class TripListGroup
{
    public List entries;
    public Integer count;

    public TripListGroup(List entries, Integer count)
    {
        this.entries = entries;
        this.count = count;
    }
}
