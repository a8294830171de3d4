package app.trip.report;

/**
 * One line of the per-type summary on the first page of the trip report: the trip type, its total
 * duration and distance, and its share of the distance in percent, all as display text.
 */
public class SummaryRow {
    public String label;
    public String duration;
    public String distance;
    public String percent;
}
