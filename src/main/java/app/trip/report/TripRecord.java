/*
 * Holds one trip's rows, its driver map and its running duration and distance, and turns those
 * totals into a table row. The constructor replaces null addresses with empty strings.
 */
package app.trip.report;

import app.route.DateFormats;
import app.route.DistanceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;

public class TripRecord {

    public List rows;
    public Duration duration;
    public Float distance;
    public Map drivers;
    public String startAddress;
    public String destination;
    private DistanceFormatter distanceFormatter;
    public Long date;

	public TripRecord(Long dato, String end, String start, DistanceFormatter distFormat) {
        rows = new ArrayList();
        duration = new Duration(0);
        distance = 0f;
        drivers = new HashMap();
        startAddress = start;
        destination = end;

        if (start == null) { startAddress = ""; }
        if (end == null) { destination = ""; }

        distanceFormatter = distFormat;
        date = dato;
	}

	/**
	 * Only the duration and distance cells are filled and every other cell is empty, so the row
	 * reads as a totals line under the trip's rows.
	 */
	public TripRow toRow() {

        String dist = distanceFormatter.formatFloat(distance);
        String dur = "";

        if (duration != null) {
            dur = DateFormats.getDurationFormatterHms().print(duration.toPeriod());
        }

        return new TripRow("", "", "", "", dur, dist, "", "", "", "", "");
    }

    /**
     * Zero or one driver entry counts as a single driver.
     */
    public boolean hasMultipleDrivers() {
        if (drivers.size() <= 1) {
            return false;
        }
        return true;
    }
}
