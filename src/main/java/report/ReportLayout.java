/*
 * Base class whose fixed column widths, margins, row count and row height are read by report
 * writer subclasses when laying out tables.
 */
package report;

public abstract class ReportLayout {

	final protected float dateColumnWidth = 85f;
	final protected float descriptionColumnWidth = 150f;
	final protected float mileageColumnWidth = 60f;
	final protected float costColumnWidth = 80f;
	final protected float leftMargin = 20f;
	final protected float topMargin = 20f;

	protected int rowsPerPage = 70;
	/**
	 * TripReportWriter passes this height to every WrappedCell it builds.
	 */
	protected int rowHeight = 30;

}
