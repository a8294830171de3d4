/*
 * Exports a list of trip records as a comma-separated file: a quoted header row, then one row per
 * record, all built in a StringBuilder and written in a single pass as UTF-16LE. The constructor
 * reads the business label from string resources, so a Context is needed only at construction.
 * writeCsv first maps each record to an array of eleven strings whose indexes match columnNames. A
 * second loop then turns those arrays into text, quoting the text columns and leaving times and
 * numbers unquoted.
 */
package app.export;

import android.content.Context;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.CrashHandler;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CsvExporter2 {

	File file;
	DistanceFormatter settings;
	
	/**
	 * Header texts whose count also sizes each row's value array. A new column needs an entry
	 * here, a value assignment in the record loop and a matching append in the output loop.
	 */
	String[] columnNames = new String[] {
		"Fahrttyp",
		"Abfahrtszeit",
		"Startort",
		"Zielort",
		"Kommentar",
		"Ankunftszeit",
		"Kilometerstand (Start)",
		"Kilometerstand (Ende)",
		"Entfernung",
		"Fahrzeug",
		"Fahrer"
	};
	
	/**
	 * Default business label, which the constructor always replaces with the localized resource
	 * string.
	 */
	String businessLabel = "geschaeftlich";
	
	public CsvExporter2(File file, DistanceFormatter settings, Context context) {
		this.file = file;
		this.settings = settings;
		
		businessLabel = context.getString(R.string.intext_business);
	}
	
	/**
	 * Each element is cast to ITimeRecord. Any exception, including a failed cast, is logged and
	 * swallowed, so the caller gets no signal. A failure before the final write leaves the file's
	 * old content in place.
	 */
	public void writeCsv(List records)
	{
		try
		{
			if (!file.exists())
				file.createNewFile();
			
			StringBuilder sb = new StringBuilder();
			
			// Write first line with the colum names
			for(int i = 0; i < columnNames.length; i++)
			{
				String columnName = columnNames[i];
				
				sb.append("\"" + columnName + "\"");
				
				if(i != columnNames.length -1)
					sb.append(",");
			}
			sb.append("\n");
			
			// Build the data lines
			List<String[]> lines = new ArrayList<String[]>();
			
			for (Object object : records)
			{
				ITimeRecord x = (ITimeRecord)object;
				String[] values = new String[columnNames.length];
				
				// A null or unmatched record type leaves the first column empty. Both office
				// directions share the same label.
				String typeOfTrip = "";
				
				if(x.getRecordType() != null)
				{
					if(x.getRecordType().equals(RecordType.Bussiness))
						typeOfTrip = businessLabel;
					
					if(x.getRecordType().equals(RecordType.Private))
						typeOfTrip = "privat";
				
					if(x.getRecordType().equals(RecordType.FromOffice))
						typeOfTrip = "Arbeitsweg";
				
					if(x.getRecordType().equals(RecordType.ToOffice))
						typeOfTrip = "Arbeitsweg";
				}
				
				values[0] = typeOfTrip;
				values[1] = DateFormats.formatDashedDateTime(x.getStart());
				
				// Newlines become ", " so that a multi-line address stays within one CSV row.
				if(x.getStartAdress() != null)
					values[2] = x.getStartAdress().replace("\n", ", ");
				
				// Replace a missing or empty address with a blank
				if (values[2] == null || values[2].isEmpty())
					values[2] = " ";
								
				if(x.getDestinationAdress() != null)
					values[3] = x.getDestinationAdress().replace("\n", ", ");
				
				// Replace a missing or empty address with a blank
				if (values[3] == null || values[3].isEmpty())
					values[3] = " ";
				
				if(x.getDescription() != null)
					values[4] = x.getDescription().replace("\n", ", ");
				
				// Replace a missing or empty description with a blank
				if (values[4] == null || values[4].isEmpty())
					values[4] = " ";
		
				values[5] = DateFormats.formatDashedDateTime(x.getEnd());

				values[6] = "";
				// Stored readings are divided by the unit size and truncated, so 12345 with 1000
				// meters per unit gives 12. A null reading leaves the cell empty.
				if(x.getKmStart() != null)
					values[6] = Integer.valueOf((int)(x.getKmStart().intValue() / settings.getMetersPerUnit())).toString();

				values[7] = "";
				if(x.getKmStop() != null)
					values[7] = Integer.valueOf((int)(x.getKmStop().intValue() / settings.getMetersPerUnit())).toString();

				values[8] = "";				
				if(x.getDistance() != null)
					values[8] = Integer.valueOf((int)(x.getDistance().intValue() / settings.getMetersPerUnit())).toString();
								
				values[9] = x.getCar().getLicencePlate();
				values[10] = x.getUser().getName();
				
				lines.add(values);
			}
			
			// Write the data lines into the file
			for (String[] strings : lines)
			{
				sb.append("\"" + strings[0] + "\"");
				sb.append(",");
				sb.append(strings[1]);
				sb.append(",");
				sb.append("\"" + strings[2] + "\"");
				sb.append(",");
				sb.append("\"" + strings[3] + "\"");
				sb.append(",");
				sb.append("\"" + strings[4] + "\"");
				sb.append(",");
				sb.append(strings[5]);
				sb.append(",");
				sb.append(strings[6]);
				sb.append(",");
				sb.append(strings[7]);
				sb.append(",");
				sb.append(strings[8]);
				sb.append(",");
				sb.append("\"" + strings[9] + "\"");
				sb.append(",");
				sb.append("\"" + strings[10] + "\"");
				
				sb.append("\n");
			}
			
			// FileOutputStream replaces any previous content. The UTF-16LE charset writes no
			// byte-order mark.
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-16LE");
			writer.write(sb.toString());
			writer.close();
		}
		catch (Exception e)
		{
			CrashHandler.logException(e);
		}
	}
	
	
}
