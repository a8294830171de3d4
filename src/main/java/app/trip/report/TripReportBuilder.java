/*
 * Turns a list of time records into ReportData for a trip report. The constructor fills localized
 * labels, an output file stream and a period heading. build then groups records by car into rows,
 * adds non-deleted durations and distances to per-car and overall totals, and renders a
 * per-trip-type summary as a chart image. buildRow formats each record through the overridable
 * hooks categoryText, historyText and addRelated, which a subclass can change. initData creates
 * reportData, so it must run before anything else touches that object.
 */
package app.trip.report;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dravavik.commons.stats.PieChart;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.adapter.Period2;
import app.chart.ChartData;
import app.chart.ChartRow;
import app.chart.RowChartView;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.route.ExportOptions;
import app.route.AppPreferences;
import app.trips.TotalsAccumulator;
import app.trips.TripStats;

import car.Car2;
import car.CarSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.format.PeriodFormatter;

public class TripReportBuilder implements ReportSource
{

	protected Context context;
	protected DistanceFormatter distanceFormatter;
	protected ReportData reportData;
	/**
	 * Running totals filled by build; they start at zero, and build adds to them without resetting
	 * them.
	 */
	public Duration totalDuration=new Duration(0);
	public Float totalDistance=(float) 0;
	/**
	 * Taken from options.anonymous; when set, buildRow reduces private trips to dates and history.
	 */
	protected boolean hidePrivate=false;
	protected List<ITimeRecord> records;
	protected String categoryLabel;
	protected String historyLabel;
	
	/**
	 * Compresses the bitmap to PNG in memory and returns a stream over the resulting bytes, or
	 * null if compression throws. The chart is handed on as this stream, not as a file.
	 */
	public static InputStream bitmapToPng(Bitmap bmp)
	{
		ByteArrayOutputStream outputStream=null;
		try
		{
			outputStream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			InputStream bis = new ByteArrayInputStream(outputStream.toByteArray());
			return bis;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(outputStream!=null)
			{
				try
				{
					outputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		
		return null;
	}
	/**
	 * Period variant: the heading template's tokens are replaced per period, so for the seventh
	 * week the **week** token becomes 7 and **year** becomes the date's year. Periods other than
	 * Week, Month and Year leave lastNameLabel unset.
	 */
	public TripReportBuilder(DistanceFormatter distanceFormatter,Context context, File file, Period2 p, LocalDateTime dt, ExportOptions options, List<ITimeRecord> records)
	{
		hidePrivate=options.anonymous;
		this.records=records;
		categoryLabel=context.getString(R.string.known_target_customer);
		historyLabel=context.getString(R.string.History);
		this.distanceFormatter=distanceFormatter;
		this.context=context;
		
		// initData creates reportData, so it must come before the heading assignments below.
		initData(context,file);
		
		if(p.equals(Period2.Week))
		{
			reportData.lastNameLabel=getResources().getString(R.string.pdf_document_exportfor_week).replace("**week**", String.valueOf(dt.getWeekOfWeekyear())).replace("**year**", String.valueOf(dt.getYear()));
		}
		if(p.equals(Period2.Month))
		{
			// The month is inserted as its text name from the Joda property, not as a number.
			reportData.lastNameLabel=getResources().getString(R.string.pdf_document_exportfor_month).replace("**month**", String.valueOf(dt.monthOfYear().getAsText())).replace("**year**", String.valueOf(dt.getYear()));
		}
		if(p.equals(Period2.Year))
		{
			// For a year, the template goes through the same week and year replacements; only
			// tokens present in the string change.
			reportData.lastNameLabel=getResources().getString(R.string.pdf_document_exportfor_year).replace("**week**", String.valueOf(dt.getWeekOfWeekyear())).replace("**year**", String.valueOf(dt.getYear()));
		}
	}

	
	/**
	 * Range variant: the category block is labelled with the plain category string. The heading's
	 * **week** token is replaced by both dates in short format, joined by " - ".
	 */
	public TripReportBuilder(DistanceFormatter distanceFormatter,Context context, File file, LocalDateTime fromdate,LocalDateTime enddate, ExportOptions options, List<ITimeRecord> records)
	{
		hidePrivate=options.anonymous;
		this.records=records;
		categoryLabel=context.getString(R.string.category);
		historyLabel=context.getString(R.string.History);
		this.distanceFormatter=distanceFormatter;
		this.context=context;
		
		initData(context,file);
		
	
		 reportData.lastNameLabel=getResources().getString(R.string.pdf_document_exportfor_range).replace("**week**", DateFormats.getShortDateFormatter().print(fromdate)+" - "+DateFormats.getShortDateFormatter().print(enddate));
		
	}

	
	
	@Override
	public ReportData getData()
	{
		return reportData;
	}

	@Override
	public void build()
	{
		for(ITimeRecord d:records)
		{
			Car2 c=d.getCar();
			
			// Records without a car are skipped entirely: they get no row, no totals and no
			// related rows.
			if(c==null)
			{
				continue;
			}
			
			// Groups are found by linear search, so each car's group is created once, on its first
			// record, and keeps its first-seen position in entries.
			TripRecord car=findCarGroup(reportData.entries, c.getPrimeKey());
			
			if(car==null)
			{
				car=  new TripRecord(c.getPrimeKey(),c.getBrand(),c.getLicencePlate(),distanceFormatter);
				reportData.entries.add(car);
			}
			
			TripRow tr=buildRow(d);
			// Deleted records still get a row, shown bold, but the checks below keep them out of
			// every total.
			tr.bold=d.getIsDeleted();
			car.rows.add(tr);
			
			// Gap records are left out of the time totals but, unless deleted, still count toward
			// distance.
			if(d.getDuration()!=null && !d.getIsDeleted()  && !d.getIsGab())
			{
				car.duration=car.duration.plus(d.getDuration());
				// The overall total adds milliseconds, while the car total adds the Duration; both
				// come from the same value.
				totalDuration=totalDuration.plus(d.getDuration().getMillis());
			}
			if(!d.getIsDeleted() && d.getDistance()!=null)
			{
				car.distance+=d.getDistance();
				totalDistance+=d.getDistance();
			}
			
			CarSummary du=d.getUser();
			// A record without a user is listed under a placeholder driver with key -1 and an
			// empty name, so all such records share one entry.
			if(du==null){
				du=new AppUser();
				du.setPrimeKey((long)-1);
				du.setName("");
			}
			// Only the first CarSummary seen for a key is kept.
			if(!car.drivers.containsKey(du.getPrimeKey()))
			{
				car.drivers.put(du.getPrimeKey(), du);
			}
			addRelated(d, car);
		}
		
		// Totals are formatted once, after the loop; time is printed as hours, minutes and
		// seconds.
		reportData.totalTime=DateFormats.getDurationFormatterHms().print(totalDuration.toPeriod());
		reportData.totalDistance=distanceFormatter.formatFloat(totalDistance);
		
		ChartData chart = new ChartData();
		List<SummaryRow> summaries = new ArrayList<SummaryRow>();
		double percentage;

		PeriodFormatter periodFormatter = DateFormats.getDurationFormatter();

		TotalsAccumulator typeSummary = buildTypeSummary(records);
		for (TripStats tripStatsItem : (List<TripStats>) typeSummary.entries) {
			// Share of the summary total by distance. A type with total 30 against a totalValue of
			// 120 gives 30 / 120 × 100 = 25.0, shown as "25.0". The int is divided by a float, so
			// the fraction is not truncated.
			percentage = (double) tripStatsItem.total.intValue() / typeSummary.totalValue.floatValue() * 100.0;
			chart.rows.add(new ChartRow(percentage, tripStatsItem.index, tripStatsItem.label, distanceFormatter.formatIntDistance(tripStatsItem.total, context), periodFormatter.print(tripStatsItem.duration.toPeriod())));

			SummaryRow summaryRow = new SummaryRow();
			summaryRow.percent = String.format("%.1f", percentage);
			summaryRow.label = tripStatsItem.label;
			summaryRow.duration = periodFormatter.print(tripStatsItem.duration.toPeriod());
			summaryRow.distance = distanceFormatter.formatIntDistance(tripStatsItem.total, context);

			summaries.add(summaryRow);
		}

		if(reportData.simpleLayout)
		{
			// draw the type summary (pie chart and rows) into one bitmap
			int width=(int) (750/2.3f);
			Bitmap canvasBitmap = Bitmap.createBitmap(750, 380, Bitmap.Config.ARGB_8888);
			Canvas tempcanvas = new Canvas(canvasBitmap);
			// The pie gets the left 326 pixels (750 / 2.3 truncated) at full height.
			PieChart pieChart = new PieChart(context, width, 380);
			pieChart.setData(chart);
			pieChart.drawPie(tempcanvas);
			RowChartView rowChart = new RowChartView(context);
			rowChart.viewWidth = 375;
			int rowChartHeight = rowChart.computeHeight(chart.rows.size());
			// Moves the origin 10 pixels past the pie and centres the rows vertically: a row chart
			// 100 pixels tall gives a vertical offset of 190 − 50 = 140.
			tempcanvas.translate(width+10,380/2-rowChartHeight/2);
			rowChart.drawRows(tempcanvas, chart);
			// The chart image goes into signatureStream; the PDF branch below fills the same
			// field.
			reportData.signatureStream =bitmapToPng(canvasBitmap);
		}
		else
		{
			ChartPdfWriter pdfWriter = new ChartPdfWriter(context);
			try
			{
				// If rendering throws, the error is printed and this builder leaves
				// signatureStream unassigned.
				reportData.signatureStream =pdfWriter.render(chart);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		reportData.summaries = summaries;

	}

	/**
	 * Returns the first group whose date field equals the car key, compared with equals, or null
	 * so that build creates a new group.
	 */
	protected TripRecord findCarGroup(List<TripRecord> tripRecords,Long carid)
	{
		for(TripRecord r:tripRecords)
		{
			if(r.date.equals(carid))
				return r;
		}
		
		return null;
	}

	
	/**
	 * Converts one record into display strings. Missing values become empty strings, and a missing
	 * distance becomes 0 before formatting. Gap records get no times and no duration.
	 */
	protected TripRow buildRow(ITimeRecord d)
	{
		String recordtype="";
		
		// Maps the record type code to a short label kept in reportData by initData: subtitle
		// holds the private label, driverAddress business, firstName to-work and lastName
		// from-work. A type matching none of these leaves the column empty.
		if(d.getRecordType()!=null)
		{
			if(d.getRecordType().getCode()==RecordType.Bussiness.getCode())
			{
				recordtype=reportData.driverAddress;
			}
			if(d.getRecordType().getCode()==RecordType.Private.getCode())
			{
				recordtype=reportData.subtitle;
			}
			if(d.getRecordType().getCode()==RecordType.ToOffice.getCode())
			{
				recordtype=reportData.firstName;
			}
			
			if(d.getRecordType().getCode()==RecordType.FromOffice.getCode())
			{
				recordtype=reportData.lastName;
			}
		}
		
		String startadr="";
		String destadr="";
		String startTime="";
		String endTime="";
		Integer distance=0;
		String durationStr="";
		String meilage_start="";
		String meilage_stop="";
		StringBuilder descr=new StringBuilder();
	
		if(d.getStartAdress()!=null)
		{
			startadr=d.getStartAdress();
		}
		if(d.getDestinationAdress()!=null)
		{
			destadr=d.getDestinationAdress();
		}
		
		if(d.getDistance()!=null)
			distance=d.getDistance();
		
		String distancestr=distanceFormatter.formatInt(distance);

		if(d.getKmStart()!=null){
			meilage_start=distanceFormatter.formatInt(d.getKmStart());
			
		}
		if(d.getKmStop()!=null){
			meilage_stop=distanceFormatter.formatInt(d.getKmStop());
			
		}
		
		
		
		if(d.getDescription()!=null)
		{
			descr.append(d.getDescription());
		} 
		StringBuilder catsb = categoryText(d);
		
		
		// Sections are joined with a newline only when both sides are non-empty, so absent parts
		// leave no blank lines. With no description but a category, only the category block
		// remains.
		if(descr.length()>0 && catsb.length()>0)
			descr.append("\n");
		
		descr.append(catsb);
		
		
		StringBuilder historysb = historyText(d);
		
		
		if(descr.length()>0 && historysb.length()>0)
			descr.append("\n");
		
		descr.append(historysb);
		
		if(d.getStart()!=null && !d.getIsGab())
		{
			startTime=DateFormats.formatShortDateTime(d.getStart());
		}
		
		if(d.getEnd()!=null && !d.getIsGab())
		{
			endTime=DateFormats.formatShortDateTime(d.getEnd());
		}
		
		
		// Gap records get no duration string, even when the record has a duration.
		Duration duration=d.getIsGab() ? null : d.getDuration();
		
		{
			if(duration!=null)
				durationStr=DateFormats.getDurationFormatterHms().print(d.getDuration().toPeriod());
		}
			
		if(d.getRecordType()!=null)
		{
			// With anonymous export, a private trip shows only its history block as description
			// and no addresses. Its start and end are shown as dates without times. Distance,
			// mileage and duration stay.
			if(hidePrivate && d.getRecordType().getCode()==RecordType.Private.getCode()){
				
				
				descr=historyText(d);
				 startTime="";
				endTime="";
				destadr="";
				startadr="";
				
				if(d.getStart()!=null && !d.getIsGab())
				{
					startTime=DateFormats.getShortDateFormatter().print(d.getStart());
				}
				
				if(d.getEnd()!=null && !d.getIsGab())
				{
					endTime=DateFormats.getShortDateFormatter().print(d.getEnd());
				}
				
			}
		}
		
		String dname="";

		if(d.getUser()!=null)
		{
			dname=d.getUser().getName();
		}
		TripRow tr=new TripRow(startTime, startadr, endTime, destadr, durationStr, distancestr, descr.toString(), recordtype, meilage_start, meilage_stop,dname);
		return tr;
	}

	/**
	 * Empty hook called by build after each record's row; a subclass can append further rows to
	 * the car group.
	 */
	protected void addRelated(ITimeRecord d,TripRecord car)
	{

	}
	
	
	/**
	 * Builds a "----- label ----" header, then the category title and description on separate
	 * lines. Returns an empty builder when the record has no category.
	 */
	protected StringBuilder categoryText(ITimeRecord d)
	{
		StringBuilder sb = new StringBuilder();
		if(d.getCategory()!=null)
		{
			sb.append("----- ");
			sb.append(categoryLabel);
			sb.append(" ----");
			sb.append("\n");
			sb.append(d.getCategory().getTitle());
			sb.append("\n");
			sb.append(d.getCategory().getDescription());		
		}
		
		return sb;
	}

	/**
	 * Uses the same header style with the record's complete history. It stays empty when the
	 * history is null or empty, which lets buildRow skip the separator.
	 */
	protected StringBuilder historyText(ITimeRecord d)
	{
		StringBuilder sb = new StringBuilder();
		
		String historyText=d.getCompleteHistoryChangeString(context);
		if(historyText!=null && !historyText.isEmpty() )
		{
			sb.append("----- ");
			sb.append(historyLabel);
			sb.append(" ----");
			sb.append("\n");
			sb.append(historyText);		
		}
		
		return sb;
	}
	
	
	protected String getString2(int id)
	{
		return context.getString(id);
	}
	
	protected Resources getResources()
	{
		return context.getResources();
	}
	


	/**
	 * Totals duration and distance per trip type into four TripStats, each carrying its localized
	 * label and the color index from the preferences. The chart and summary rows in build are
	 * drawn from the result.
	 */
	public TotalsAccumulator buildTypeSummary(List<ITimeRecord> data) {
		TotalsAccumulator typeSummary = new TotalsAccumulator();
		TripStats privateTripStats = new TripStats();
		privateTripStats.setLabel(getString2(R.string.private_trip));
		privateTripStats.setIndex(
				AppPreferences.getPrivateColor(context)
		);

		TripStats businessTripStats = new TripStats();
		businessTripStats.setLabel(getString2(R.string.bussiness_trip));
		businessTripStats.setIndex(
				AppPreferences.getBusinessColor(context)
		);

		TripStats toOfficeTripStats = new TripStats();
		toOfficeTripStats.setLabel(getString2(R.string.to_office_trip));
		toOfficeTripStats.setIndex(
				AppPreferences.getToWorkColor(context)
		);

		TripStats fromOfficeTripStats = new TripStats();
		fromOfficeTripStats.setLabel(getString2(R.string.from_office_trip));
		fromOfficeTripStats.setIndex(
				AppPreferences.getFromWorkColor(context)
		);

		// Each type starts with a zero duration and a zero count before any record is added.
		privateTripStats.addDuration(new Duration(0));
		privateTripStats.addCount(0);

		businessTripStats.addDuration(new Duration(0));
		businessTripStats.addCount(0);

		fromOfficeTripStats.addDuration(new Duration(0));
		fromOfficeTripStats.addCount(0);

		toOfficeTripStats.addDuration(new Duration(0));
		toOfficeTripStats.addCount(0);

		RecordType type;
		// Every typed record counts here, including the deleted and gap records that build leaves
		// out of its totals; untyped records are skipped.
		for (ITimeRecord te : data) {
			type = te.getRecordType();
			if (type != null) {
				if (type.getCode() == RecordType.Private.getCode()) {
					privateTripStats.addDuration(te.getDuration());
					privateTripStats.addCount(te.getDistance());
				}
				if (type.getCode() == RecordType.Bussiness.getCode()) {
					businessTripStats.addDuration(te.getDuration());
					businessTripStats.addCount(te.getDistance());
				}
				if (type.getCode() == RecordType.FromOffice.getCode()) {
					fromOfficeTripStats.addDuration(te.getDuration());
					fromOfficeTripStats.addCount(te.getDistance());
				}
				if (type.getCode() == RecordType.ToOffice.getCode()) {
					toOfficeTripStats.addDuration(te.getDuration());
					toOfficeTripStats.addCount(te.getDistance());
				}
			}
		}

		// Stats are offered in the order private, business, from-office, to-office. addIfComplete
		// decides which are kept, and the kept entries set the order of the chart and summary
		// rows.
		typeSummary.addIfComplete(privateTripStats);
		typeSummary.addIfComplete(businessTripStats);
		typeSummary.addIfComplete(fromOfficeTripStats);
		typeSummary.addIfComplete(toOfficeTripStats);

		return typeSummary;
	}


	/**
	 * Creates reportData and fills its fixed labels, the output stream and the logo stream. Both
	 * constructors call it before setting the heading.
	 */
	protected void initData(Context context,File file)
	{

		reportData = new ReportData();
		reportData.carName =getResources().getString(R.string.pdf_title);

		try
		{
			// If the file can't be opened, the error is printed, outputStream is left unset and
			// construction carries on.
			reportData.outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		try
		{
			// The logo is read from the app assets; on failure the error is printed and the logo
			// stream is left unset.
			reportData.logoStream =  getResources().getAssets().open("pdf_icon.png");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		reportData.pageLabel= context.getString(R.string.pdf_page_number);
		reportData.timeLabel=context.getString(R.string.pdf_overall_time);
		reportData.distanceLabel=context.getString(R.string.pdf_overall_distance);
		reportData.driverLabel=context.getString(R.string.pdf_DriverTitle);
		reportData.carLabel = context.getString(R.string.pdf_CarTitle);
		reportData.plateLabel=context.getString(R.string.pdf_LicencePlate);
		reportData.startLabel=context.getString(R.string.pdf_TripStartTitle);
		reportData.destinationLabel=context.getString(R.string.pdf_TripStopTitle);
		reportData.startDateLabel=context.getString(R.string.pdf_StartTimeTitle);
		reportData.startTimeLabel=context.getString(R.string.pdf_MileageTitle);
		reportData.startAddressLabel=context.getString(R.string.pdf_StartAdressTitle);
		reportData.durationLabel=context.getString(R.string.pdf_TripDuration);
		reportData.distanceHeaderLabel=context.getString(R.string.pdf_TripDistance);
		reportData.descriptionLabel=context.getString(R.string.pdf_TripDescription);
		// Trip-type labels are kept in general ReportData fields. The short forms go in subtitle,
		// driverAddress, firstName, lastName and driverPhone, and the long forms in vehicleNotes,
		// summaryText, endTimeLabel, endDateLabel and descriptionText. buildRow and the footer
		// read them from these fields.
		reportData.subtitle=context.getResources().getString(R.string.private_short);
		reportData.driverAddress=context.getResources().getString(R.string.bussiness_short);
		reportData.firstName=context.getResources().getString(R.string.to_work_short);
		reportData.lastName=context.getResources().getString(R.string.from_work_short);
		reportData.driverPhone=context.getResources().getString(R.string.invalid_short);
		reportData.vehicleNotes=context.getResources().getString(R.string.private_trip);
		reportData.summaryText=context.getResources().getString(R.string.bussiness_trip);
		reportData.endTimeLabel=context.getResources().getString(R.string.to_office_trip);
		reportData.endDateLabel=context.getResources().getString(R.string.from_office_trip);
		reportData.descriptionText=context.getResources().getString(R.string.invalid_bussiness_trip);
		reportData.notesLabel=getString2(R.string.time_popup_trip_type);
		
		// Footer legend that pairs each of the four short type labels with its long name as "short
		// = long, ". The last pair also ends with a comma and a space.
		reportData.footerText=reportData.subtitle+" = "+reportData.vehicleNotes+", "+reportData.driverAddress+" = "+reportData.summaryText+", "+reportData.firstName+" = "+reportData.endTimeLabel+", "+reportData.lastName+" = "+reportData.endDateLabel+", ";
	}
}
