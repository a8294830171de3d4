package app.trip.report;

/**
 * Collects the records of a trip report into its ReportData: build() fills it, getData() hands it
 * to the ReportWriter that draws the PDF.
 */
public interface ReportSource {
    void build();

    ReportData getData();
}
