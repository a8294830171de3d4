package app.trips2;

/**
 * One trip of a frequent-route group: its start and destination address and the key of the group
 * (the normalized start and destination) that it belongs to.
 */
public class TripEntry
{
    public String startAddress;
    public String destinationAddress;
    public String key;

    public TripEntry(String startAddress, String destinationAddress, String key)
    {
        this.startAddress = startAddress;
        this.destinationAddress = destinationAddress;
        this.key = key;
    }
}
