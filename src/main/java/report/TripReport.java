/*
 * Gathers everything TripReportWriter needs for one PDF: localized labels, a title, a date range
 * built from two dates, one ReportRow per listed expense and a formatted cost total. The
 * constructor does all the work, and it also opens the output file stream and the raw logo
 * resource, which the writer later reads and closes. When printMode is false, only the first four
 * expenses are listed and summed, and a footer note is added.
 */
package report;

import android.content.Context;

import app.route.DateFormats;
import app.route.DistanceFormatter;

import app.base.StyleIds;

import app.data2.Expense2;
import app.dao.ItemDao;
import app.dao.NoteDao;
import app.data3.DataSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.Format;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import com.dravavik.freelogbook.R;

public class TripReport {

	private String totalLine = "";
	private String totalCost;
	public String footerNote = "";
	public String subtitle = "";

	public Context context;

	public String title;
	public String dateRange;
	public File outputFile;
	public FileOutputStream outputStream;
	public List rows;
	Float initialCost;
	/**
	 * The chained assignment sets both to 0f, and costSum then accumulates the non-null costs of
	 * listed records only.
	 */
	Float costSum = initialCost = 0f;

	public String mileageLabel;
	public String dateLabel;
	public String descriptionLabel;
	public String costLabel;
	public String footerLabel;
	public String columnLabel;

	public BufferedInputStream logoStream;

	public TripReport(Context context, LocalDate fromDate, LocalDate toDate,
			File outputFile, List accessRecords, DistanceFormatter formatter,
			ItemDao itemLoader, DataSession session, NoteDao noteLoader,
			boolean printMode) {
		this.context = context;
		Format numberFormat = DistanceFormatter.twoDecimalFormat();
		DateTimeFormatter dateFormat = DateFormats.getLongDateFormatter();
		String startString = dateFormat.print(fromDate);
		String endString = dateFormat.print(toDate);
		title = context.getString(R.string.title);
		// The placeholders **start** and **end** in the resource string are replaced with the
		// long-format dates.
		dateRange = context.getString(R.string.dateRangeFormat)
				.replace("**start**", startString).replace("**end**", endString);

		this.outputFile = outputFile;
		this.rows = new ArrayList();
		// i starts at 1 and is incremented after the check, so the fifth record triggers the break
		// before it is summed or added.
		int i = 1;
		for (Iterator j = accessRecords.iterator(); j.hasNext();) {
			Expense2 record = (Expense2) j.next();
			// outside print mode only the first four records are listed
			if (!printMode && i == 5) {
				break;
			}
			i++;
			if (record.getCost() != null) {
				costSum += record.getCost();
			}

			ReportRow row = new ReportRow(record, itemLoader, session,
					noteLoader, formatter);
			rows.add(row);

		}
		this.totalLine = context.getString(R.string.totalLabel);

		this.totalCost = numberFormat.format(costSum);

		// Label, colon and formatted sum, e.g. "Total: 12.50".
		this.totalLine += ": " + this.totalCost;
		try {
			this.outputStream = new FileOutputStream(this.outputFile);
			this.logoStream = new BufferedInputStream(context.getResources()
					.openRawResource(R.raw.logo));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		this.columnLabel = context.getString(R.string.columnLabel);
		this.mileageLabel = context.getString(R.string.mileageLabel);
		this.dateLabel = context.getString(R.string.dateLabel);
		this.descriptionLabel = context.getString(R.string.descriptionLabel);
		this.costLabel = context.getString(R.string.costLabel);
		this.subtitle = context.getString(R.string.subtitle);
		this.footerLabel = context.getString(R.string.footerLabel);
		if (!printMode) {
			this.footerNote = context.getResources().getString(
					R.string.footerNote);
		}
	}

	public String getTotalLine() {
		return totalLine;
	}

	public ReportRow getTotalRow() {

		// Only the cost is filled, and the writer draws this as the last table line.
		return new ReportRow(totalCost);
	}
}
