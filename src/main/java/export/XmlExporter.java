/*
 * Serializes a list of expenses into one XML document and writes it to a file. export builds the
 * whole document in memory with an XmlPullParser serializer over a StringWriter, with one
 * Fahrzeugkosten element per expense inside a root element, and then writes the text to the file
 * in a single call. The injected DistanceFormatter is used only to convert stored mileage into
 * whole display units. Any exception during creation, serialization or writing is printed and
 * gives a false result.
 */
package export;

import android.util.Xml;

import app.data2.Expense2;
import app.data2.FuelExpense;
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

    /**
     * Supplies getMetersPerUnit, which turns each expense's stored mileage into the km_stand
     * value.
     */
    private final DistanceFormatter settings;

    public XmlExporter(DistanceFormatter settings) {
        this.settings = settings;
    }

    /**
     * Returns false when the file could not be written completely.
     */
    public boolean export(List<Expense2> list, File xmlFile) {
        // Declared outside the try so the finally block can close it whichever step fails; it
        // stays null if the failure happens before the stream opens.
        FileOutputStream fposo = null;
        try {
            if (!xmlFile.exists())
                xmlFile.createNewFile();
            fposo = new FileOutputStream(xmlFile);
            XmlSerializer serializer = Xml.newSerializer();
            // Opening the FileOutputStream has already truncated the file, and the XML reaches it
            // only after every element is serialized, so a failure midway leaves the file empty
            // rather than holding partial XML.
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "root");
            serializer.startTag(null, "ExportInfo");
            // Records the moment of export as Joda's default DateTime string, an ISO-8601
            // timestamp with offset.
            String datenow = DateTime.now().toString();
            serializer.text(datenow);
            serializer.endTag(null, "ExportInfo");

            for (Expense2 expense : list) {
                serializer.startTag(null, "Fahrzeugkosten");

                serializer.startTag(null, "kennzeichen");
                serializer.text(expense.getCar().getLicencePlate());
                serializer.endTag(null, "kennzeichen");

                serializer.startTag(null, "beleg_datum");
                // The attribute value is a fixed literal written verbatim; the element text comes
                // from DateFormats and does not read this string.
                String attributeFormat = "dd.mm.yyyy hh:MM:ss";
                serializer.attribute(null, "format", attributeFormat);
                serializer.text(DateFormats.formatDateTimeWithSeconds(expense.getTime()));
                serializer.endTag(null, "beleg_datum");

                serializer.startTag(null, "beleg_text");
                serializer.text(expense.getDescription());
                serializer.endTag(null, "beleg_text");

                serializer.startTag(null, "belegart_kuerzel");
                // Fuel entries are tagged TREIBSTOFF whatever their category; other expenses use
                // their category title, and an expense without a category leaves the element
                // empty.
                String shortcut = "";
                if(expense instanceof FuelExpense) {
                    shortcut = "TREIBSTOFF";
                } else {
                    if(expense.getCategory() != null) {
                        shortcut = expense.getCategory().getTitle();
                    }
                }
                serializer.text(shortcut);
                serializer.endTag(null, "belegart_kuerzel");

                serializer.startTag(null, "waehrung_betrag");
                // A null cost yields an empty waehrung_betrag element instead of omitting it, so
                // every record keeps the same child sequence.
                if(expense.getCost() != null) {
                    serializer.text(DistanceFormatter.twoDecimalFormat().format(expense.getCost()));
                }
                serializer.endTag(null, "waehrung_betrag");

                serializer.startTag(null, "vorsteuer_kuerzel");
                serializer.text("VOLL");
                serializer.endTag(null, "vorsteuer_kuerzel");

                // Mileage is taken as an int, divided by meters per unit and cast back to int, so
                // fractions are dropped: 123456 with 1000 meters per unit gives 123. A null
                // mileage throws here and export returns false.
                Integer totalKilometers = (int) (expense.getMileage().intValue() / settings.getMetersPerUnit());

                serializer.startTag(null, "km_stand");
                serializer.text(totalKilometers.toString());
                serializer.endTag(null, "km_stand");

                // Non-fuel expenses start at 0 and are written with the two-decimal format; a fuel
                // entry whose getLiter returns null gets an empty liter element.
                Float liters = 0F;
                if(expense instanceof FuelExpense) {
                    liters = ((FuelExpense)expense).getLiter();
                }
                serializer.startTag(null, "liter");
                if(liters != null) {
                    serializer.text(DistanceFormatter.twoDecimalFormat().format(liters));
                }
                serializer.endTag(null, "liter");

                // Non-fuel expenses are written as false.
                Boolean isCompleteFueled = false;
                if(expense instanceof FuelExpense) {
                    isCompleteFueled = ((FuelExpense)expense).getCompleteRefuel();
                }
                serializer.startTag(null, "vollgetankt");
                serializer.text(isCompleteFueled.toString());
                serializer.endTag(null, "vollgetankt");

                serializer.startTag(null, "belegnummer");
                // Written as an empty element for every record.
                serializer.text("");
                serializer.endTag(null, "belegnummer");

                serializer.endTag(null, "Fahrzeugkosten");
            }

            serializer.endTag(null, "root");
            serializer.endDocument();

            serializer.flush();
            String dataWrite = writer.toString();
            fposo.write(dataWrite.getBytes());
            // Closed here on success; the finally block closes it again, and any IOException from
            // that second close is swallowed.
            fposo.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fposo != null) {
                try {
                    fposo.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
