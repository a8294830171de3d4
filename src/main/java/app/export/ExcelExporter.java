/*
 * Writes time records into an Excel workbook through the jxl library. export stores the allRecords
 * flag and calls writeFile, which opens a workbook, lets writeWorkbook fill it, then writes and
 * closes it. writeWorkbook calls createFormats first, because the header, record and total cells
 * use the format fields it sets. It then writes an overall sheet from the list and, when the map
 * holds more than one group, one sheet per group. Every sheet has headers in row 0, records from
 * row 1, and a totals row whose formulas sum the duration and distance columns.
 */
package app.export;

import android.content.Context;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;
import app.route.DistanceFormatter;

import car.Car2;
import car.CarSummary;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import jxl.format.UnderlineStyle;

import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import jxl.write.WritableCell;
import jxl.write.WriteException;
import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.DateFormat;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.Number;

/**
 * createFormats sets the format fields, and every sheet of an export reuses them. Each export call
 * overwrites allRecords.
 */
public class ExcelExporter {
	private WritableCellFormat textFormat;
	private WritableCellFormat headerFormat;
	/**
	 * createFormats replaces both formats with an "[h]:mm:ss" format before any sheet is written.
	 */
	private WritableCellFormat timeFormat = new WritableCellFormat(DateFormats.FORMAT8);
	private WritableCellFormat dateFormat;
	private WritableCellFormat durationFormat = new WritableCellFormat(DateFormats.FORMAT8);
	private WritableCellFormat totalFormat;
	private WritableCellFormat centerFormat;
	private WritableCellFormat overallFormat;
	private WritableCellFormat totalNumberFormat;
	private WritableCellFormat numberFormat;
	ExcelLabels labels;
	public boolean allRecords = true;
	
	public ExcelExporter(Context context) {
		labels = new ExcelLabels(context);
	} 
	
	/**
	 * The label is built with headerFormat, but setCellFormat then replaces that format. Header
	 * cells therefore show totalFormat: centred, with a thick bottom border.
	 */
	private void writeHeader(WritableSheet sheet, int c, int r, String buf) throws WriteException {
		WritableCell label = new Label(c, r, buf, headerFormat);
        label.setCellFormat(totalFormat);
        sheet.addCell(label);
	} 
	
	/**
	 * Each call creates a new centred format that replaces textFormat on the cell, so these cells
	 * do not wrap.
	 */
	private void writeLabel(WritableSheet sheet, int c, int r, String buf) throws WriteException {  
        WritableCellFormat lblFormat = new WritableCellFormat();        
        lblFormat.setAlignment(Alignment.CENTRE);        
        WritableCell label = new Label(c, r, buf, textFormat);
        label.setCellFormat(lblFormat);
        sheet.addCell(label);
	}
	
	/**
	 * Used in the totals row: an empty, right-aligned cell whose double top border separates the
	 * totals from the rows above.
	 */
	private void writeEmptyCell(WritableSheet sheet, int c, int r) throws WriteException {  
        WritableCellFormat lblFormat = new WritableCellFormat();        
        lblFormat.setAlignment(Alignment.RIGHT);  
        lblFormat.setBorder(Border.TOP, BorderLineStyle.DOUBLE);
        WritableCell label = new Label(c, r, "", this.headerFormat);
        label.setCellFormat(lblFormat);
        sheet.addCell(label);
	}
	
	/**
	 * A numeric cell, so that the totals formula can add it. numberFormat, a right-aligned float
	 * format, replaces textFormat.
	 */
	private void writeNumber(WritableSheet sheet, int c, int r, Float buf) throws WriteException {        
        WritableCell cell = new Number(c, r, buf.floatValue(), textFormat);
        cell.setCellFormat(numberFormat);
        sheet.addCell(cell);        
	}
	
	/**
	 * Text cells keep textFormat: Arial 10 with wrapping.
	 */
	private void writeText(WritableSheet sheet, int c, int r, String buf) throws WriteException {        
        WritableCell label = new Label(c, r, buf, textFormat);
        sheet.addCell(label);        
	}
	
	/**
	 * The column order must match writeRecord's column indexes and the F and M columns that
	 * writeTotals sums.
	 */
	private void writeHeaders(WritableSheet sheet) throws WriteException {
		writeHeader(sheet, 0, 0, labels.tripTypeTitle);            
        writeHeader(sheet, 1, 0, labels.driverTitle); 
        writeHeader(sheet, 2, 0, labels.carTitle);            
        writeHeader(sheet, 3, 0, labels.startTimeTitle);            
        writeHeader(sheet, 4, 0, labels.stopTimeTitle);            
        writeHeader(sheet, 5, 0, labels.durationTitle);            
        writeHeader(sheet, 6, 0, labels.descriptionTitle);            
        writeHeader(sheet, 7, 0, labels.startAddressTitle);
        writeHeader(sheet, 8, 0, labels.destinationTitle);
        writeHeader(sheet, 9, 0, labels.predefinedTarget);
        writeHeader(sheet, 10, 0, labels.mileageStart);
        writeHeader(sheet, 11, 0, labels.mileageEnd);
        writeHeader(sheet, 12, 0, labels.distanceTitle);            
	}
	
	/**
	 * Creates the sheet at position sheetInd and returns the next free position. Rows start at 1
	 * because row 0 holds the headers. Each record or notice row takes one row, and the totals go
	 * in the row after the last one.
	 */
	public int writeSheet(List list, WritableWorkbook workbook, int sheetInd, String sheetName) throws WriteException {
		int rwoInd = 1;
		
		WritableSheet sheet = workbook.createSheet(sheetName, sheetInd);    	             
        writeHeaders(sheet);            
        for (Object obj : list) {
        	ITimeRecord record = (ITimeRecord) obj;
            
            // without allRecords, rows past the fifth only get a notice row
            if(this.allRecords || rwoInd <= 5 ){
            	writeRecord(sheet,record, rwoInd);
            	rwoInd++;
            } else {
            	// A notice row takes the record's place, so eight records with allRecords off give
            	// five record rows and three notice rows.
            	writeFooter(sheet, rwoInd);
            	rwoInd++;
            }
        }
        writeTotals(sheet, rwoInd);        
		return sheetInd+1;
	} 
	
	/**
	 * Writes the totals at row rwoInd, the first row after the data. Columns 0–4 and 6–11 get
	 * bordered empty cells, and F and M get SUM formulas.
	 */
	private void writeTotals(WritableSheet sheet, int rwoInd) throws WriteException {        
        new CellView().setFormat(this.headerFormat);                
        writeEmptyCell(sheet, 0, rwoInd);        
        writeEmptyCell(sheet, 1, rwoInd);
        writeEmptyCell(sheet, 2, rwoInd);
        writeEmptyCell(sheet, 3, rwoInd);        
        writeEmptyCell(sheet, 4, rwoInd); 
        
        // jxl row indexes start at 0 but formula rows start at 1, so data rows 1 to rwoInd-1 are
        // F2 to F{rwoInd}. With three records rwoInd is 4, giving SUM(F2:F4). With no rows rwoInd
        // is 1, and an empty cell is written instead of a formula.
        if(rwoInd>1){
            String formula = "SUM(F2:F"+Integer.valueOf(rwoInd).toString()+")";
            WritableCell cl = new Formula(5,rwoInd,formula);  
            cl.setCellFormat(durationFormat);
            sheet.addCell(cl);
        }else{
        	writeEmptyCell(sheet, 5, rwoInd);
        }
        
        writeEmptyCell(sheet, 6, rwoInd);  
        writeEmptyCell(sheet, 7, rwoInd);
        writeEmptyCell(sheet, 8, rwoInd);
        writeEmptyCell(sheet, 9, rwoInd);
        writeEmptyCell(sheet, 10, rwoInd);
        writeEmptyCell(sheet, 11, rwoInd);
        
		// The distance column M follows the same range rule. writeRecord fills it only for records
		// that have a distance.
		if(rwoInd>1){
            String formula = "SUM(M2:M"+Integer.valueOf(rwoInd).toString()+")";
            WritableCell cl = new Formula(12,rwoInd,formula);  
            cl.setCellFormat(totalNumberFormat);
            sheet.addCell(cl);
        }else{
        	writeEmptyCell(sheet, 12, rwoInd);
        }
	}
	
	/**
	 * Excel stores a duration as a fraction of a day. Because dur is a double, the division by
	 * 86,400,000 is done in floating point: 90 minutes (5,400,000 ms) becomes 0.0625, which
	 * timeFormat shows as 1:30:00.
	 */
	private void writeDuration(WritableSheet sheet, int c, int r, long duration) throws WriteException {
        double dur = duration;
        // milliseconds to a fraction of a day
        dur = dur/(86400*1000);
        WritableCell cl = new Number(c,r,dur, timeFormat);
        sheet.addCell(cl);
	}

	/**
	 * Widths are in characters, as jxl's setColumnView takes them. The method runs after every
	 * record and notice row and sets the same values each time.
	 */
	private void writeColumnWidths(WritableSheet sheet){
        sheet.setColumnView( 0, 5);
        sheet.setColumnView( 1, 5);
        sheet.setColumnView( 2, 10);
        sheet.setColumnView( 3, 10);
        sheet.setColumnView( 4, 20);
        sheet.setColumnView( 5, 20);
        sheet.setColumnView( 6, 20);
        sheet.setColumnView( 7, 30);
        sheet.setColumnView( 8, 30);
        sheet.setColumnView( 9, 30);
        sheet.setColumnView( 10, 30);
        sheet.setColumnView( 11, 30);
        sheet.setColumnView( 12, 30);
        sheet.setColumnView( 13, 8);
	}
	
	/**
	 * Fills one row with a fixed notice and the store link instead of record data. Columns 11 and
	 * 12 stay empty, so the distance SUM gets nothing from this row.
	 */
	private void writeFooter(WritableSheet sheet, int rwoInd) throws WriteException {
		writeLabel(sheet, 0, rwoInd, "");        
        writeText(sheet, 1, rwoInd, "");
        writeText(sheet, 2, rwoInd, "");
        writeLabel(sheet, 3, rwoInd, "Please");        
        writeLabel(sheet, 4, rwoInd, "buy");
        writeLabel(sheet, 5, rwoInd, "Pro");
        writeLabel(sheet, 6, rwoInd, "Version");
        writeLabel(sheet, 7, rwoInd, labels.storeUrl);
        writeLabel(sheet, 8, rwoInd, "Version");
        writeLabel(sheet, 9, rwoInd, "Version");
        writeLabel(sheet, 10, rwoInd, "Version");    
        
        this.writeColumnWidths(sheet);
	}
		
	/**
	 * Writes the record into columns 0–12 of row rwoInd, matching writeHeaders. Unlike the CSV
	 * output, a missing mileage leaves its cell unwritten rather than writing an empty one.
	 */
	private void writeRecord(WritableSheet sheet, ITimeRecord record, int rwoInd) throws WriteException {        
        String recordTitle = "";
        // Each check overwrites the title only when the code matches, so a code that matches none
        // of the four RecordType codes leaves the type cell empty.
        if (record.getRecordType() != null && record.getRecordType() != null) {                
            recordTitle = record.getRecordType().getCode() == RecordType.Bussiness.getCode() ? labels.businessShort : "";
            recordTitle = record.getRecordType().getCode() == RecordType.Private.getCode() ? labels.privateShort : recordTitle;
            recordTitle = record.getRecordType().getCode() == RecordType.ToOffice.getCode() ? labels.toWorkShort : recordTitle;
            recordTitle = record.getRecordType().getCode() == RecordType.FromOffice.getCode() ? labels.fromWorkShort : recordTitle;
        }
        writeLabel(sheet, 0, rwoInd, recordTitle);
        CarSummary user = record.getUser();
        // A record with no user gets a temporary user with an empty name, so the driver cell is
        // blank.
        if(user==null){
            user = new AppUser();
            user.setPrimeKey(-1L);
            user.setName("");
        }
        writeText(sheet, 1, rwoInd, user.getName());
        Car2 car = record.getCar();
        writeText(sheet, 2, rwoInd, car==null ? "" : car.toString());
        // The time is converted to a UTC java.util.Date and written with the GMT flag, so jxl adds
        // no time-zone shift of its own. dateFormat displays it using the pattern in
        // labels.unitLabel. Gap records (getIsGab() true) get an empty text cell instead.
        if(record.getStart() != null && !record.getIsGab()) {                
                DateTime cl = new DateTime(3, rwoInd, record.getStart().toDateTime(DateTimeZone.UTC).toDate(), dateFormat, DateTime.GMT);
                sheet.addCell(cl);
        } else {
            writeText(sheet, 3, rwoInd, "");
        }      
        if(record.getEnd() != null && !record.getIsGab()) {                
            DateTime cl = new DateTime(4, rwoInd, record.getEnd().toDateTime(DateTimeZone.UTC).toDate(), dateFormat, DateTime.GMT);
            sheet.addCell(cl);
        } else {
            writeText(sheet, 4, rwoInd, "");
        }
        // Durations are numeric cells so that the totals formula can add them. A missing duration
        // becomes an empty text cell.
        if(record.getDuration()!=null){
            long duration = record.getDuration().getMillis();
            writeDuration(sheet, 5, rwoInd, duration);
        }else{
            writeText(sheet, 5, rwoInd, "");
        }
        String start = record.getStartAdress() != null ? record.getStartAdress() : "";
        String end = record.getDestinationAdress() != null ? record.getDestinationAdress() : "";
        Float kmStart = record.getKmStart() != null ? labels.convertMileage(record.getKmStart()) : null;
        Float kmStop = record.getKmStop() != null ? labels.convertMileage(record.getKmStop()) : null;
        Float distance = record.getDistance() != null ? labels.convertMileage(record.getDistance()) : null;
        String desc = record.getDescription() != null ? record.getDescription() : "";
        writeText(sheet, 6, rwoInd, desc);
        writeText(sheet, 7, rwoInd, start);
        writeText(sheet, 8, rwoInd, end);
        String category = record.getCategory() != null ? record.getCategory().getTitle() : "";
        writeText(sheet, 9, rwoInd, category);
        if(kmStart!=null){
            this.writeNumber(sheet, 10, rwoInd, kmStart);                                        
        }
        if(kmStop!=null){
            this.writeNumber(sheet, 11, rwoInd, kmStop);
        }
        if(distance!=null){
            this.writeNumber(sheet, 12, rwoInd, distance);
        }
        this.writeColumnWidths(sheet);
    }
	
    /**
     * Must run before any cell is written. Apart from timeFormat and durationFormat, the format
     * fields start out null, and the write methods pass them straight to jxl.
     */
    public void createFormats() throws WriteException {
        WritableFont wf = new WritableFont(WritableFont.ARIAL, 10);                        
        textFormat = new WritableCellFormat(wf);
        textFormat.setWrap(true);
        wf = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.SINGLE);
        headerFormat = new WritableCellFormat(wf);
        // Date cells use the converter's date-time pattern, which is held in labels.unitLabel.
        dateFormat = new WritableCellFormat(new DateFormat(labels.unitLabel));
        // The bracketed hour keeps counting past 24, so a 30-hour total shows 30:00:00 instead of
        // wrapping to 6:00:00.
        DateFormat durFormat = new DateFormat("[h]:mm:ss");
        dateFormat.setAlignment(Alignment.CENTRE);
		timeFormat = new WritableCellFormat(durFormat);
        durationFormat = new WritableCellFormat(durFormat);
        timeFormat.setAlignment(Alignment.CENTRE);
        durationFormat.setAlignment(Alignment.CENTRE);        
        // Only the totals formula uses durationFormat, hence the double top border. Record
        // durations use timeFormat.
        durationFormat.setBorder(Border.TOP, BorderLineStyle.DOUBLE);        
        totalFormat = new WritableCellFormat();
        totalFormat.setAlignment(Alignment.CENTRE);
        totalFormat.setBorder(Border.BOTTOM, BorderLineStyle.THICK);
        centerFormat = new WritableCellFormat();
        centerFormat.setAlignment(Alignment.RIGHT);
        overallFormat = new WritableCellFormat();
        overallFormat.setBorder(Border.TOP, BorderLineStyle.DOUBLE);
        numberFormat = new WritableCellFormat(NumberFormats.FLOAT);
        numberFormat.setAlignment(Alignment.RIGHT);        
        totalNumberFormat = new WritableCellFormat(NumberFormats.FLOAT);
        totalNumberFormat.setAlignment(Alignment.RIGHT);
        totalNumberFormat.setBorder(Border.TOP, BorderLineStyle.DOUBLE);
    }   
    
    /**
     * allRecords stays set on the instance for later calls. Returns null if writing fails with WriteException
     * or IOException, so callers must check the result.
     */
    public File export(File file, List list, Map map, boolean allRecords) {
        this.allRecords = allRecords;        
        try {
            return writeFile(file, list, map);         
        } catch (WriteException e) {
            e.printStackTrace(); 
            return null;
        } catch (IOException e) {
            e.printStackTrace(); 
            return null;
        }
    }
    
   
    /**
     * The workbook settings use a fixed English locale. The finally block closes the workbook even
     * when writing fails, and the exception still reaches the caller.
     */
    public File writeFile(File file, List list, Map map) throws IOException, WriteException {                
            WorkbookSettings ws = new WorkbookSettings();
            ws.setLocale(new Locale("en", "EN"));
            WritableWorkbook workbook = Workbook.createWorkbook(file, ws);
            try {
                this.writeWorkbook(list, map, workbook);
                workbook.write();
            } finally {
                workbook.close();
            }
        return file;
    }
    
    /**
     * Returns the number of sheets created: 1 for the overall sheet plus one for each group sheet.
     */
    public int writeWorkbook(List list, Map map, WritableWorkbook workbook) throws WriteException{
    	createFormats();
        int sheetInd = 0;
        
        // The overall sheet comes first, at index 0, and holds every record in list.
        sheetInd = writeSheet(list, workbook, sheetInd, labels.overallTitle);
        // With zero or one group, only the overall sheet is written. Otherwise each group gets its
        // own sheet, in map iteration order.
        if (map.size() > 1) {             
            for (Map.Entry<Car2, List> entry : (Set<Map.Entry<Car2, List>>)map.entrySet()) {
            	WritableSheet sheet = null;
                List value = entry.getValue();
                // The group key's toString becomes the sheet name. The sheet goes at sheetInd,
                // after the overall sheet and the groups before it.
                sheet = workbook.createSheet(entry.getKey().toString(), sheetInd); 
                sheetInd++;
                writeHeaders(sheet);
                // Same row rules as writeSheet: records from row 1, notice rows after the fifth
                // when allRecords is off, then the totals row.
                int rwoInd = 1;
                for (Object obj : value) {
                	ITimeRecord record = (ITimeRecord) obj;
                    if(this.allRecords || rwoInd <= 5 ){
                    	writeRecord(sheet,record, rwoInd);
                    	rwoInd++;
                    } else {
                    	writeFooter(sheet, rwoInd);
                    	rwoInd++;
                    }
                }
                writeTotals(sheet, rwoInd);                
            }                
        } 
        return sheetInd;    
    }
        
    /**
     * Holds the localized titles and the mileage converter, read once from the Context. The
     * exporter reads these fields directly.
     */
    class ExcelLabels {            
        Context context;
        public Duration totalDuration = new Duration(0);
        public Float defaultMileage = 0f;
        public DistanceFormatter converter;
        public String storeUrl = "https://play.google.com/store/apps/details?id=YOUR_APP_ID";
        public String tripTypeTitle;
        public String idTitle;
        public String driverTitle;
        public String carTitle;
        public String startTimeTitle;
        public String stopTimeTitle;
        public String durationTitle;
        public String descriptionTitle;
        public String startAddressTitle;
        public String destinationTitle;
        public String distanceTitle;
        public String privateShort;
        public String businessShort;
        public String toWorkShort;
        public String fromWorkShort;
        public String invalidShort;
        private String mileageStart;
        private String mileageEnd;
        public String predefinedTarget;
                
        public String overallTitle;
        public String unitLabel;
        
        public ExcelLabels(Context context) {
            this.context = context;
            this.converter = new DistanceFormatter(AppPreferences.getActiveUnit(context));
            // createFormats uses this pattern for the start and end time cells.
            this.unitLabel = converter.getDateTimePattern();
            this.tripTypeTitle = context.getString(R.string.pdf_TripTypeTitle);
            this.idTitle = "Id";
            this.driverTitle = context.getString(R.string.Driver);
            this.carTitle = context.getString(R.string.Car);
            this.startTimeTitle = context.getString(R.string.pdf_o_StartTimeTitle);
            this.stopTimeTitle = context.getString(R.string.pdf_o_StopTimeTitle);
            this.durationTitle = context.getString(R.string.pdf_TripDuration);
            this.descriptionTitle = context.getString(R.string.pdf_TripDescription);
            this.startAddressTitle = context.getString(R.string.pdf_o_StartAdressTitle);
            this.destinationTitle = context.getString(R.string.pdf_o_DestinationAdressTitle);
            this.distanceTitle = context.getString(R.string.pdf_TripDistance);
            
            this.privateShort = context.getResources().getString(R.string.private_short);
            this.businessShort = context.getResources().getString(R.string.bussiness_short);
            this.toWorkShort = context.getResources().getString(R.string.to_work_short);
            this.fromWorkShort = context.getResources().getString(R.string.from_work_short);
            this.invalidShort = context.getResources().getString(R.string.invalid_short);
            this.mileageStart = context.getResources().getString(R.string.mileage_trip_start);
            this.mileageEnd = context.getResources().getString(R.string.mileage_trip_end);
            this.predefinedTarget = context.getResources().getString(R.string.perdefinedtarget);
            this.overallTitle = context.getString(R.string.Overall);
        }
       
        /**
         * Converts a stored integer mileage into the active unit by passing it and the saved
         * Context to DistanceFormatter.convertToUnit.
         */
        public Float convertMileage(Integer mileage) {
            return converter.convertToUnit(mileage, context);
        }   
    }
}
