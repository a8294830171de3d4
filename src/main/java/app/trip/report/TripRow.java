/*
 * Carries the eleven text values and two style flags for one report table row; the constructor
 * stores each argument in its field.
 */
package app.trip.report;

/**
 * This represents an entity containing all information to print on a single table row.
 */
public class TripRow {

	public String rowTitle;
	public String rowTimeLabel;
	public String rowDate;
	public String rowStart;
    public String rowEnd;
    public String rowDestination;
    public String rowExtra;
	public String rowDuration;
	public String rowDistance;
	public String rowSubtitle;
	public String rowNotes;
	
	/**
	 * Set after construction; the writer gives shaded rows a background color and bold rows a bold
	 * font.
	 */
	public boolean shaded = false;
	public boolean bold = false;

	public TripRow(String date, String start, String end, String destination, String duration, String distance, String notes,
				   String title, String timeLabel, String extra, String subtitle) {
		rowDate = date;
		rowEnd = end;
        rowSubtitle = subtitle;
		rowDuration = duration;
		rowDistance = distance;
		rowNotes = notes;
		rowTitle = title;
		rowTimeLabel = timeLabel;
		rowExtra = extra;
		rowStart = start;
        rowDestination = destination;

        // Only start and destination are made non-null here; the other fields can stay null, and
        // the writer replaces some of them with empty strings.
        if (rowStart == null) { rowStart = ""; }
        if (rowDestination == null) { rowDestination = ""; }
    }
}
