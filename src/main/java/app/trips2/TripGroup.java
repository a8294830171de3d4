/*
 * Pairs a raw list of trip entries with a separate count; getFirstEntry needs a non-empty list.
 */
package app.trips2;

import java.util.List;

public class TripGroup
{
    public List entries;
    public Integer count;

    public TripGroup(List entries, Integer count)
    {
        this.entries = entries;
        this.count = count;
    }
    public TripEntry getFirstEntry()
    {
        return (TripEntry)entries.get(0);
    }
}
