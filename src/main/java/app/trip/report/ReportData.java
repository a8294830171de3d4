/*
 * Plain holder of everything the report writer reads: the logo, signature and PDF output streams,
 * the text labels with their English defaults, the trip entries, and the summaries with their
 * totals. Callers fill the public fields directly, and the writer closes all three streams when
 * generation ends.
 */
package app.trip.report;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReportData {

    public InputStream logoStream;
    public String carName;
    public String lastNameLabel;
    /**
     * Raw list of TripRecord objects, one table section each; it starts empty rather than null so
     * the writer can always iterate it.
     */
    public List entries;
    public String startTimeLabel;
    public String endDateLabel;
    public String endTimeLabel;
    public String summaryText;
    public String descriptionText;
    public String subtitle;
    public String pageLabel = "Page ";
    public String timeLabel = "Time";
    public String distanceLabel = "Distance";
    public String driverLabel = "Driver";
    public String carLabel = "Car";
    public String plateLabel = "Licence Plate";

    public String startLabel = "Start";
    public String destinationLabel = "Destination";
    public String startDateLabel = "StartDate";
    public String startAddressLabel = "StartAdress";
    public String durationLabel = "Duration";
    public String distanceHeaderLabel = "Distance";
    public String descriptionLabel = "Description";

    public boolean includeHeader = false;
    public boolean simpleLayout = true;
    public String notesLabel;
    public String emptyText = "";

    public InputStream signatureStream;
    public String firstName;
    public String lastName;
    public String driverAddress;
    public String driverPhone;
    public String vehicleNotes;
    public FileOutputStream outputStream;
    public String footerText;
    /**
     * Skipped by the writer when null; otherwise only its first four SummaryRow entries appear,
     * followed by a totals row.
     */
    public List summaries;
    public String totalTime;
    public String totalDistance;


    public ReportData() {
        entries = new ArrayList();
    }
}
