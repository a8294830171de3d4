/*
 * Writes trip records to an XML file: a root element holding an ExportInfo element with the
 * current time, then one Fahrt element per record. Each Fahrt carries plate, driver, trip type,
 * purpose, addresses, times, odometer readings and business partner. The document is built in a
 * StringWriter through an XmlSerializer, and its bytes reach the file only after the root is
 * closed. A failure inside one record is contained so the loop moves on to the next record. Any
 * other failure is logged, and the stream is closed in every case.
 */
package app.export;

import android.util.Xml;

import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.CrashHandler;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlSerializer;

public class XmlExporter {
	File file;
	DistanceFormatter settings;
	
	public XmlExporter(File file, DistanceFormatter settings) {
		this.file = file;
		this.settings = settings;
	}
	
	/**
	 * Null stays null. Otherwise the lowercase umlauts ö, ü and ä become oe, ue and ae, and angle
	 * brackets become entities.
	 */
	private String escapeXml(String input) {
		
		if (input == null)
			return null;
		
        return input.replace("\u00f6", "oe")
                    .replace("\u00fc", "ue")
                    .replace("\u00e4", "ae")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "\\");
	}
	
	public void writeXml(List records) {
		FileOutputStream fout = null;
		try {
			if (!file.exists())
				file.createNewFile();
			
			// Opening the stream here truncates any existing content before any XML is produced.
			fout = new FileOutputStream(file);
			
			// serialize into a string first, then write its bytes to the file
			XmlSerializer xmlData = Xml.newSerializer();
			StringWriter xmlText = new StringWriter();
			xmlData.setOutput(xmlText);
			
			xmlData.startDocument("UTF-8", true);
			xmlData.startTag(null, "root");
			
			// Write date of export
			xmlData.startTag(null, "ExportInfo");			
			xmlData.text(DateTime.now().toString());
			xmlData.endTag(null, "ExportInfo");
			
			for (Object object : records)
			{
				ITimeRecord x = (ITimeRecord)object;
				
				// Depth before this record's Fahrt tag. The catch below closes tags until this
				// depth is reached again, so a record that fails halfway leaves a closed partial
				// element and the later records still nest correctly.
				int depth = xmlData.getDepth();
				try {
					xmlData.startTag(null, "Fahrt");
					
					// Car
					xmlData.startTag(null, "kennzeichen");
					xmlData.text(x.getCar().getLicencePlate());
					xmlData.endTag(null, "kennzeichen");
					
					// User
					xmlData.startTag(null, "fahrer");
					xmlData.text(x.getUser().getName());
					xmlData.endTag(null, "fahrer");
					
					// Type of trip
					String typeOfTrip = "";
					
					// A null or unmatched type gives an empty fahrtart element.
					if(x.getRecordType() != null)
					{
						if(x.getRecordType().equals(RecordType.Bussiness))
							typeOfTrip = "Dienstfahrt";
						
						if(x.getRecordType().equals(RecordType.Private))
							typeOfTrip = "Privatfahrt";
						
						if(x.getRecordType().equals(RecordType.FromOffice))
							typeOfTrip = "Fahrt von der Arbeit";
						
						if(x.getRecordType().equals(RecordType.ToOffice))
							typeOfTrip = "Fahrt zur Arbeit";
					}
					
					xmlData.startTag(null, "fahrtart");
					xmlData.text(typeOfTrip);
					xmlData.endTag(null, "fahrtart");
					
					// The purpose falls back in order to the non-blank description, then the
					// category title, then the fixed text Dienstfahrt. A whitespace-only
					// description counts as missing.
					String dieser = x.getDescription();
					
					if (dieser != null && dieser.trim().isEmpty())
						dieser = null;
					
					if (dieser == null) {
						if (x.getCategory() != null)
							dieser = x.getCategory().getTitle();
					}
					
					if (dieser == null)
						dieser = "Dienstfahrt";
					
					xmlData.startTag(null, "zweck");
					xmlData.text(escapeXml(dieser));
					xmlData.endTag(null, "zweck");
					
					// Start
					xmlData.startTag(null, "abfahrtort");
					
					if(x.getStartAdress() != null)
						xmlData.text(escapeXml((x.getStartAdress())));
					
					xmlData.endTag(null, "abfahrtort");
					
					// Destination
					xmlData.startTag(null, "zielort");
					
					if(x.getDestinationAdress() != null)
						xmlData.text(escapeXml(x.getDestinationAdress()));
					
					xmlData.endTag(null, "zielort");
					
					// Start time
					xmlData.startTag(null, "abfahrt_zeitpunkt");
					xmlData.attribute(null, "format", "dd.mm.yyyy hh:MM:ss");
					xmlData.text(DateFormats.formatDateTimeWithSeconds(x.getStart()));
					xmlData.endTag(null, "abfahrt_zeitpunkt");
					
					
					// Stop time
					xmlData.startTag(null, "ankunft_zeitpunkt");
					xmlData.attribute(null, "format", "dd.mm.yyyy hh:MM:ss");
					xmlData.text(DateFormats.formatDateTimeWithSeconds(x.getEnd()));
					xmlData.endTag(null, "ankunft_zeitpunkt");
					
							
					String kmDepStr = "";
					// Meters are divided by meters per unit and truncated, so 12345 with 1000
					// gives 12. A null reading leaves the element empty, and the end reading below
					// works the same way.
					if(x.getKmStart() != null)
					{
						Integer intKmDep = Integer.valueOf((int)(x.getKmStart().intValue() / settings.getMetersPerUnit()));		
						kmDepStr = intKmDep.toString();
					}
					
					// Start km
					xmlData.startTag(null, "abfahrt_kmstand");
					xmlData.text(kmDepStr);
					xmlData.endTag(null, "abfahrt_kmstand");
					
					String kmDestStr = "";
					if(x.getKmStop() != null)
					{
						Integer intKmDest = Integer.valueOf((int)(x.getKmStop().intValue() / settings.getMetersPerUnit()));
						kmDestStr = intKmDest.toString();
					}
						
					// Stop km
					xmlData.startTag(null, "ankunft_kmstand");
					xmlData.text(kmDestStr);
					xmlData.endTag(null, "ankunft_kmstand");
					
					// Business partner
					String dieser1 = null;
					
					// The order is reversed from the purpose: category title first, then the
					// description, then the text 0. Unlike for the purpose, a blank description is
					// kept here.
					if (x.getCategory() != null)
						dieser1 = x.getCategory().getTitle();
					
					if (dieser1 == null)
						dieser1 = escapeXml(x.getDescription());
					
					if (dieser1 == null)
						dieser1 = "0";
					
					xmlData.startTag(null, "geschaeftspartner");
					xmlData.text(escapeXml(dieser1));
					xmlData.endTag(null, "geschaeftspartner");
					
					xmlData.endTag(null, "Fahrt");
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					// Each pass closes the innermost open element, using the serializer's current
					// namespace and name.
					while (xmlData.getDepth() > depth)
						xmlData.endTag(xmlData.getNamespace(), xmlData.getName());
				}
			}
			
			// Write end element of dataset document.
			xmlData.endTag(null, "root");
			xmlData.endDocument();
			xmlData.flush();
			// getBytes encodes the serialized text with the platform default charset.
			fout.write(xmlText.toString().getBytes());
			fout.close();
		} catch (Exception e) {
			// A failure outside a single record ends the export. Because the stream truncated the
			// file on opening, a failure before the write leaves it empty.
			CrashHandler.logException(e);
		    e.printStackTrace();
		} finally {
			// Runs on both paths so the stream is closed even after an exception. Errors while
			// closing are ignored.
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
