/*
 * Turns time records into delimited text and writes it to a file in one step. export stores the
 * allRecords flag and calls writeFile, which has buildContent fill a StringBuilder with a header
 * line and then each group's records before the whole text goes to the file. Each cell passes
 * through escape and is followed by the separator, so every line, the header included, ends with
 * the separator. Column titles, short trip-type names and mileage conversion come from CsvLabels,
 * which the constructor builds once from the Context.
 */
package app.export;

import android.content.Context;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import car.Car2;
import car.CarSummary;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;

/**
 * One instance holds the separator, replacement and label state. Each export call overwrites
 * allRecords, and buildContent reads it.
 */
public class CsvExporter {
	CsvLabels labels;
	public boolean allRecords = true;
	/**
	 * The constructor replaces these defaults. separator is both the cell delimiter and the text
	 * that escape searches for.
	 */
	String separator = ";";
	String replacement = "***";
	/**
	 * Appended between lines. The header gets no newline of its own; the first group's leading
	 * newline ends it.
	 */
	String newline = "\n";
	public CsvExporter(Context context, String separator, String replacement) {
		// Titles and the mileage unit are read here once, so a later locale or unit change takes
		// effect only for a new exporter.
		this.labels = new CsvLabels(context);		
		this.separator = separator;
		this.replacement = replacement;
	}
	
	/**
	 * Null text gives an empty cell that still keeps its column position. Any other text is
	 * escaped, as in appendText.
	 */
	private void appendOptionalText(StringBuilder builder,
            int c,
            int r,
            String buf) {
		if(buf!=null)builder.append(escape(buf));
		builder.append(separator);	
	}
	
	private void appendText(StringBuilder builder,
            int c,
            int r,
            String buf) {		
		builder.append(escape(buf));
		builder.append(separator);	
	}
	/**
	 * Writes the Float.toString form, so 12.5f becomes "12.5". The value is still escaped, which
	 * only changes it if the separator occurs in that form.
	 */
	private void appendFloat(StringBuilder builder,
			int c,
			int r,
			Float buf) {	
		builder.append(escape(buf.toString()));
		builder.append(separator);	
	}

	private void appendValue(StringBuilder builder,
							   int c,
							   int r,
							   String buf) {
		builder.append(escape(buf));
		builder.append(separator);
	}
	
	/**
	 * Writes thirteen titles in the same order that appendRecord fills its cells. Changing one
	 * order without the other shifts every value under the wrong title. A null title becomes an
	 * empty cell.
	 */
	private void appendHeader(StringBuilder builder){
    	int col = 0;
    	appendOptionalText(builder, col++, 0, labels.tripTypeTitle);
    	appendOptionalText(builder,col++, 0, labels.driverTitle);
    	appendOptionalText(builder,col++, 0, labels.carTitle);
    	appendOptionalText(builder,col++, 0, labels.startTimeTitle);
    	appendOptionalText(builder,col++, 0, labels.stopTimeTitle);
    	appendOptionalText(builder,col++, 0, labels.durationTitle);
    	appendOptionalText(builder,col++, 0, labels.descriptionTitle);
    	appendOptionalText(builder,col++, 0, labels.startAddressTitle);
    	appendOptionalText(builder,col++, 0, labels.destinationTitle);
    	appendOptionalText(builder, col++, 0, labels.predefinedTarget);
    	appendOptionalText(builder, col++, 0, labels.mileageStart);
    	appendOptionalText(builder, col++, 0, labels.mileageEnd);
    	appendOptionalText(builder, col++, 0, labels.distanceTitle);
    }
	
	/**
	 * Replaces every occurrence of the separator so that a value cannot split into extra cells.
	 * With ";" and "***", "a;b" becomes "a***b". No other character is changed.
	 */
	private String escape(String data){
		return data.replace(separator, replacement);
	}
	
	/**
	 * Writes one record as thirteen cells in header order. A missing value becomes an empty cell
	 * instead of being skipped, so the following values stay in their columns.
	 */
	private void appendRecord(StringBuilder builder, ITimeRecord record, int rwoInd){
    	int col = 0;
    	String recordTitle = "";
        // The type code is checked against four RecordType codes. Each check overwrites the title
        // only on a match, so a code that matches none of them leaves the title empty.
        if (record.getRecordType() != null && record.getRecordType() != null) {                
            recordTitle = record.getRecordType().getCode() == RecordType.Bussiness.getCode() ? labels.businessShort : "";
            recordTitle = record.getRecordType().getCode() == RecordType.Private.getCode() ? labels.privateShort : recordTitle;
            recordTitle = record.getRecordType().getCode() == RecordType.ToOffice.getCode() ? labels.toWorkShort : recordTitle;
            recordTitle = record.getRecordType().getCode() == RecordType.FromOffice.getCode() ? labels.fromWorkShort : recordTitle;
        }
        appendText(builder, col++, rwoInd, recordTitle);
        CarSummary user = record.getUser();
        // A record with no user gets a temporary user with an empty name, so the driver cell is
        // empty.
        if(user==null){
            user = new AppUser();
            user.setPrimeKey(-1L);
            user.setName("");
        }
        appendValue(builder, col++, rwoInd, user.getName());
        Car2 car = record.getCar();
        appendValue(builder, col++, rwoInd, car==null ? "" : car.toString());
        // A time is written only when it is present and getIsGab() returns false. Otherwise the
        // cell is left empty.
        if(record.getStart() != null && !record.getIsGab()) {
            appendValue(builder, 0, 0, record.getStart().toString());                
        } else {
            appendValue(builder, col++, rwoInd, "");
        }      
        if(record.getEnd() != null && !record.getIsGab()) {
            appendValue(builder, 0, 0, record.getEnd().toString());
        } else {
            appendValue(builder, col++, rwoInd, "");
        }
        // The Duration is turned into a Period and printed by the shared duration formatter from
        // DateFormats.
        if(record.getDuration()!=null){
            appendValue(builder, col++, rwoInd, DateFormats.getDurationFormatter().print(record.getDuration().toPeriod()));
        }else{
            appendValue(builder, col++, rwoInd, "");
        }
        String start = record.getStartAdress() != null ? record.getStartAdress() : "";
        String end = record.getDestinationAdress() != null ? record.getDestinationAdress() : "";
        // Mileage values are converted to the active unit. A missing one stays null, and its cell
        // is then left empty below, so the distance stays in its own column.
        Float kmStart = record.getKmStart() != null ? labels.convertMileage(record.getKmStart()) : null;
        Float kmStop = record.getKmStop() != null ? labels.convertMileage(record.getKmStop()) : null;
        Float distance = record.getDistance() != null ? labels.convertMileage(record.getDistance()) : null;
        String desc = record.getDescription() != null ? record.getDescription() : "";
        appendValue(builder, col++, rwoInd, desc);
        appendValue(builder, col++, rwoInd, start);
        appendValue(builder, col++, rwoInd, end);
        String category = record.getCategory() != null ? record.getCategory().getTitle() : "";
        appendValue(builder, col++, rwoInd, category);
        // A present mileage is written with appendFloat and a missing one with
        // appendOptionalText(null). Both add a separator, so every record line has the same number
        // of cells.
        if(kmStart!=null){
            appendFloat(builder, col++, rwoInd, kmStart);
            
        } else appendOptionalText(builder, col++, rwoInd, null);
        if(kmStop!=null){
            appendFloat(builder, col++, rwoInd, kmStop);
        } else appendOptionalText(builder, col++, rwoInd, null);
        if(distance!=null){
            appendFloat(builder, col++, rwoInd, distance);
        } else appendOptionalText(builder, col++, rwoInd, null);                
    }
	
    /**
     * allRecords stays set on the instance, so later direct calls to buildContent see it too. On
     * IOException the stack trace is printed and null is returned, so callers must check the
     * result.
     */
    public File export(File file, List list, Map groups, boolean allRecords) {
        this.allRecords = allRecords;        
        try {
        	return writeFile(file, list, groups);
        } catch (IOException e) {
            e.printStackTrace(); 
            return null;
        }
    }
    
   
    /**
     * The full text is built in memory first and then written at once. FileWriter replaces any
     * existing content and uses the platform default charset. The finally block closes the writer
     * even if write throws, and the exception still reaches the caller.
     */
    public File writeFile(File file, List list, Map map) throws IOException {                
    	StringBuilder builder = new StringBuilder();
    	this.buildContent(list,map,builder);

        BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(builder.toString());
		} finally {
			if (bw != null)
				bw.close();
		}
        return file;
    }
    
    /**
     * Records are written group by group; with no group, the output is the header line alone.
     * Each group opens with a newline, so every group after the first is
     * preceded by a blank line. With groups of 2 and 1 records the lines are: header, record,
     * record, blank, record.
     */
    public int buildContent(List list, Map map, StringBuilder builder) {                
        	this.appendHeader(builder);
            
            // Group keys are not written; only each group's record list is used, in the map's
            // iteration order.
            if (map.size() > 0) {    
                
                for (Map.Entry<Car2, List> entry : (Set<Map.Entry<Car2, List>>)map.entrySet()) {
                    List value = entry.getValue();
                	builder.append(newline);
                	
                    // recInd counts written records from 1 and grows only when a record is
                    // written. Without allRecords, records after the fifth in a group are not
                    // written, but the newline after each one is still appended.
                    int recInd = 1;
                	for (Object obj : value) {
                		ITimeRecord record = (ITimeRecord) obj;
                        if(allRecords || recInd <= 5 ){
                        	appendRecord(builder,record, recInd);
                        	recInd++;
                        }
                    	builder.append(newline);
                    }
                }
            }
            
        return 0;                
    }    
    
        
    /**
     * Holds the localized titles and the mileage converter, read once from the Context. The
     * exporter reads these fields directly.
     */
    class CsvLabels {            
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
        
        public CsvLabels(Context context) {
            this.context = context;
            // The unit active at construction decides every later mileage conversion for this
            // exporter.
            this.converter = new DistanceFormatter(AppPreferences.getActiveUnit(context));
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
