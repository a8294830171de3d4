/*
 * Renders one trip record as a KML document in memory and can save it to a file. buildKml stores
 * the record in rec, and the name helpers and getWayPoints read from that field, so they only work
 * after buildKml has set it. The document holds start and destination placemarks taken from the
 * first and last waypoints, one red line through every waypoint, and an icon-less placemark for
 * each waypoint that has a speed. Each of those placemarks is labelled with the speed and the GPS
 * time. writeKmlFile wraps buildKml and writes the resulting text to disk.
 */
package app.export;

import android.graphics.Color;
import android.util.Xml;

import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DateFormats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xmlpull.v1.XmlSerializer;

public class KmlExporter {
	ITimeRecord rec;

	/**
	 * Writes a named point placemark. The coordinates must already be in KML's
	 * longitude,latitude[,altitude] order.
	 */
	private void addPlacemark(XmlSerializer serializer, String name, String coordinates) throws IOException {
		serializer.startTag("", "Placemark");

		serializer.startTag("", "name");
		serializer.text(name);
		serializer.endTag("", "name");

		// build a pseudo point
		serializer.startTag("", "Point");
		serializer.startTag("", "coordinates");
		serializer.text(coordinates);
		serializer.endTag("", "coordinates");
		serializer.endTag("", "Point");
		serializer.endTag("", "Placemark");
	}

	/**
	 * Falls back to a fixed label when the record has no address. The same applies to the start
	 * name and the description below.
	 */
	private String getDestinationName() {
		return rec.getDestinationAdress() == null ? "Destination" : rec.getDestinationAdress();
	}

	private String getStartName() {
		return rec.getStartAdress() == null ? "Start" : rec.getStartAdress();
	}

	public String getDescriptionOrDefault() {
		return rec.getDescription() == null ? "no desc" : rec.getDescription();
	}

	public List getWayPoints() {
		return rec.getWayPoints();
	}

	public StringWriter buildKml(ITimeRecord rec) {
		this.rec = rec;

	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
		    serializer.startDocument("UTF-8", null);
		    serializer.startTag("", "kml");
		    serializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");
		    serializer.startTag("", "Document");
		    serializer.startTag("", "name");
		    serializer.text(getDescriptionOrDefault());
		    serializer.endTag("", "name");
		    // style element for all points that - by default - do not show an icon
	        serializer.startTag("", "Style");
	        // The per-waypoint placemarks later refer to this id as #no_icon.
	        serializer.attribute("", "id", "no_icon");
	        serializer.startTag("", "IconStyle");
	        serializer.startTag("", "Icon");
	        serializer.endTag("", "Icon");
	        serializer.endTag("", "IconStyle");
	        serializer.endTag("", "Style");

	        // START label
	        if (getWayPoints().size() > 0) {
		        // A single waypoint produces only this start placemark, because the destination
		        // needs at least two.
		        String pointStart = ((TimeWay)getWayPoints().get(0)).getLongitude() + "," + ((TimeWay)getWayPoints().get(0)).getLatitude();
		        if (((TimeWay)getWayPoints().get(0)).getAltitute() != null) {
		        	pointStart += "," + ((TimeWay)getWayPoints().get(0)).getAltitute();
		        }
		        addPlacemark(serializer, getStartName(), pointStart);
	    	}

		    // DESTINATION label
	        if (getWayPoints().size() > 1) {
		        // The last waypoint marks the destination. As with the start point, altitude is
		        // appended only when present.
		        String pointDestination = ((TimeWay)getWayPoints().get(getWayPoints().size() - 1)).getLongitude() + "," + ((TimeWay)getWayPoints().get(getWayPoints().size() - 1)).getLatitude();
		        if (((TimeWay)getWayPoints().get(getWayPoints().size() - 1)).getAltitute() != null)
		        	pointDestination += "," + ((TimeWay)getWayPoints().get(getWayPoints().size() - 1)).getAltitute();
		        addPlacemark(serializer, getDestinationName(), pointDestination);
	        }

		    // single Placemark with the entire route
		    serializer.startTag("", "Placemark");

	        serializer.startTag("", "Style");
	        serializer.startTag("", "LineStyle");
	        serializer.startTag("", "color");
	        // KML reads the eight digits as alpha, blue, green, red, so opaque red is "ff0000ff".
	        serializer.text("ff0000ff");
	        serializer.endTag("", "color");
	        serializer.startTag("", "width");
	        serializer.text("4");
	        serializer.endTag("", "width");
	        serializer.endTag("", "LineStyle");
	        serializer.endTag("", "Style");

	        serializer.startTag("", "LineString");

        	serializer.startTag("", "coordinates");
        	// Each waypoint becomes one tuple on its own line, in list order, so the line follows
        	// the recorded sequence. With no waypoints the coordinates element stays empty.
        	for (TimeWay wayPoint : (List<TimeWay>)getWayPoints()) {
            	String coords = wayPoint.getLongitude() + "," + wayPoint.getLatitude();
            	if (wayPoint.getAltitute() != null) {
            		coords += "," + wayPoint.getAltitute();
            	}

            	serializer.text(coords);
	        	serializer.text("\n");
        	}
        	serializer.endTag("", "coordinates");

	        serializer.endTag("", "LineString");
	        serializer.endTag("", "Placemark");

        	// these pseudo points show the recorded speed and the GPS time
        	// at this position
        	for (TimeWay wayPoint : (List<TimeWay>)getWayPoints()) {
        		// A waypoint without a speed gets no label placemark but still appears on the line
        		// above.
        		if (wayPoint.getSpeed() == null) {
        			continue;
        		}

    			// Multiplying by 3.6 turns meters per second into km/h, and intValue truncates, so
    			// 13.9 gives 50km/h. The GPS time is printed in UTC.
    			String desc = Integer.valueOf(Float.valueOf(wayPoint.getSpeed().floatValue() * 3.6f).intValue()).toString() + "km/h ";
        		desc += DateFormats.getTimeFormatter(true).print(new DateTime(wayPoint.getTime(), DateTimeZone.UTC));

    			serializer.startTag("", "Placemark");

	        	serializer.startTag("", "styleUrl");
	        	serializer.text("#" + "no_icon");
	        	serializer.endTag("", "styleUrl");

	        	serializer.startTag("", "name");
	        	serializer.text(desc);
	        	serializer.endTag("", "name");

	        	serializer.startTag("", "Point");
	        	serializer.startTag("", "coordinates");
            	String coords = wayPoint.getLongitude() + "," + wayPoint.getLatitude();
            	if (wayPoint.getAltitute() != null) {
            		coords += "," + wayPoint.getAltitute();
            	}
	        	serializer.text(coords);
	        	serializer.endTag("", "coordinates");
	        	serializer.endTag("", "Point");

	        	serializer.endTag("", "Placemark");
        	}

	        serializer.endTag("", "Document");
	        serializer.endTag("", "kml");
		    serializer.endDocument();
	    } catch (Exception e) {
			// Any serializer failure is rethrown unchecked, so buildKml either returns a complete
			// document or throws.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	    return writer;
	}

	/**
	 * Returns the File it was given even when building or writing failed, because every exception
	 * is only printed. The return value therefore says nothing about success.
	 */
	public File writeKmlFile(File file, ITimeRecord rec) {
		try {
			StringWriter str = buildKml(rec);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// String.getBytes() encodes with the platform default charset.
				fos.write(str.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
}
