/*
 * Tests the trip export under Robolectric. Each test saves three March trips and one April trip
 * for two cars. The first two tests run the export through the menu and its filter dialog, then
 * read the written files back with jxl, PDFBox, DOM and a zip reader. The first checks the content
 * of all five files and opening the PDF. The second covers the purchase offer, an empty range, an
 * unticked car and a cancelled touch on the category tree. The third calls the XML and CSV
 * exporters directly. The result dialog always uses the tag "tag", so each dialog must be closed
 * before the next export waits for a new one.
 */
package app.export;

import static app.export.ExportFixture.MARCH_2;
import static app.export.ExportFixture.MARCH_5;
import static app.export.ExportFixture.MARCH_9;
import static app.export.ExportFixture.app;
import static app.export.ExportFixture.exportTrips;
import static app.export.ExportFixture.pdfText;
import static app.export.ExportFixture.session;
import static app.export.ExportFixture.unzip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dravavik.commons.controls.DateRangeControlTwo;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.DateCell;
import jxl.FormulaCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.export.dialogs.DiagramFilterDialog;
import app.tree.TreeNode;
import app.export.dialogs.ExportResultDialog;
import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.route.StorageDirs;
import app.trip.report.DocumentUploader;

/** MainActivity's trip export (action_excel): every file of the chosen range and filter, then the list of files. */
@RunWith(RobolectricTestRunner.class)
public class TripExportTest {

    @Before
    public void setUp() throws Exception {
        // Clears FileProvider's static root cache, so URIs built in this test use this app's files
        // folder rather than one from an earlier test.
        ExportFixture.forgetFileProviderRoots();
    }

    @Test
    public void excelActionWritesEveryFileOfTheRangeAndListsThemToOpen() throws Exception {
        ExportFixture.buyDocumentsPlugin();
        ExportFixture.saveThreeMarchTripsAndOneInApril();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // exportTrips returns only after the result dialog is shown. By then the background write
        // has finished and every file can be read.
        List<File> files = exportTrips(activity, new LocalDate(2026, 3, 1), new LocalDate(2026, 3, 31));

        File dir = StorageDirs.getStorageDir("Export", app());
        // The order is fixed: index 0 is the workbook, 1 the PDF, 2 the CSV, 3 the KML zip and 4
        // the OBD zip. The reads below use these indexes.
        assertEquals(Arrays.asList(new File(dir, "TripTrackerExport.xls"), new File(dir, "TripTrackerExport.pdf"),
                new File(dir, "TripTrackerExport.csv"), new File(dir, "Kml.zip"), new File(dir, "Obdii.zip")), files);
        // The tax program's XML is not written by this action under default settings.
        assertFalse(new File(dir, "WISO_Fahrten.xml").exists());
        LocalDateTime[] starts = {MARCH_2, MARCH_5, MARCH_9};
        String[][] addresses = {{"Hauptstr. 1, Berlin", "Ringweg 7, Potsdam"}, {"Ringweg 7, Potsdam", "Lindenallee 3, Leipzig"},
                {"Marktplatz 5, Halle", "Domplatz 2, Magdeburg"}};
        // Each trip's saved metres divided by 1000, since kilometres are the active unit: 31000 m
        // gives 31.
        double[] kilometres = {31, 152, 86};

        // Excel: the overall sheet holds the three March trips and their total, then a sheet per car.
        Workbook workbook = Workbook.getWorkbook(files.get(0));
        // The overall sheet plus one sheet per car with trips in the range, two here.
        assertEquals(3, workbook.getNumberOfSheets());
        Sheet overall = workbook.getSheet(0);
        assertEquals("Overall", overall.getName());
        // Row 0 is the header, rows 1 to 3 the trips and row 4 the total.
        assertEquals(5, overall.getRows());
        Map<LocalDateTime, Integer> rowOfStart = new HashMap<>();
        // This test doesn't fix the order of trips in the sheet. Each row is therefore found by
        // its start date in column 3, read as UTC so that it equals the saved local start.
        for (int row = 1; row <= 3; row++) {
            rowOfStart.put(new LocalDateTime(((DateCell) overall.getCell(3, row)).getDate(), DateTimeZone.UTC), row);
        }
        for (int i = 0; i < 3; i++) {
            int row = rowOfStart.get(starts[i]);
            assertEquals(addresses[i][0], overall.getCell(7, row).getContents());
            assertEquals(addresses[i][1], overall.getCell(8, row).getContents());
            assertEquals(kilometres[i], ((NumberCell) overall.getCell(12, row)).getValue(), 1e-6);
        }
        // Column 12 is M, and zero-based rows 1 to 3 are the sheet's rows 2 to 4. The total
        // therefore sums exactly the trip rows.
        assertEquals("SUM(M2:M4)", ((FormulaCell) overall.getCell(12, 4)).getFormula());
        workbook.close();

        // CSV: the trips of each car with their starts and addresses.
        String csv = new String(Files.readAllBytes(files.get(2).toPath()), StandardCharsets.UTF_8);
        // Starts appear as LocalDateTime's ISO text between semicolons. The April trip's street
        // must be absent.
        assertTrue(csv, csv.contains(";" + MARCH_9 + ";") && csv.contains(";Marktplatz 5, Halle;Domplatz 2, Magdeburg;"));
        assertFalse(csv, csv.contains("Aprilweg"));

        // PDF: the trips' dates, addresses and distances are drawn, and its hash is saved.
        String pdf = pdfText(files.get(1));
        for (int i = 0; i < 3; i++) {
            // Dates are drawn with the app's short date formatter, the same one the test prints
            // with.
            assertTrue(pdf, pdf.contains(DateFormats.getShortDateFormatter().print(starts[i])));
            assertTrue(pdf, pdf.contains(addresses[i][0]) && pdf.contains(addresses[i][1]));
        }
        assertTrue(pdf, pdf.contains("31.0") && pdf.contains("152.0") && pdf.contains("86.0"));
        assertFalse(pdf, pdf.contains("Aprilweg"));
        // The hash saved under the file name must equal a fresh hash of the written file. Document
        // verification compares against this record.
        assertArrayEquals(DocumentUploader.hashFile(files.get(1)),
                session().getSummaryRepository().findFileHash("TripTrackerExport.pdf").getHash());

        // KML: one document per trip, named by its start; the placemarks are the addresses at the fixes.
        Map<String, byte[]> kml = unzip(files.get(3));
        // One document per March trip, named by its start as day, month, year, underscore, hour
        // and minute. So 2 March 08:00 gives 02032026_0800.
        assertEquals(3, kml.size());
        Document first = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(kml.get("02032026_0800.kml")));
        NodeList names = first.getElementsByTagName("name");
        // The test skips the name at index 0; indexes 1 and 2 are the start and destination
        // placemarks.
        assertEquals("Hauptstr. 1, Berlin", names.item(1).getTextContent());
        assertEquals("Ringweg 7, Potsdam", names.item(2).getTextContent());
        // KML writes longitude, latitude and altitude. The first fix is at 52.52, 13.40, and its
        // 40.0 comes third.
        assertEquals("13.4,52.52,40.0", first.getElementsByTagName("coordinates").item(0).getTextContent());
        // The route line is red: KML reads the colour as alpha, blue, green, red.
        assertEquals("ff0000ff", first.getElementsByTagName("color").item(0).getTextContent());

        // OBD: one workbook per trip; the first trip's holds its two readings.
        Map<String, byte[]> obd = unzip(files.get(4));
        assertEquals(3, obd.size());
        Sheet readings = Workbook.getWorkbook(new ByteArrayInputStream(obd.get("02032026_0800.xls"))).getSheet(0);
        // A header row plus the two readings. Column 1 of row 2 is the second reading: 50 + 10 × 1
        // = 60.
        assertEquals(3, readings.getRows());
        assertEquals(60, ((NumberCell) readings.getCell(1, 2)).getValue(), 1e-6);

        // A tap on the PDF's row opens it in a viewer.
        ListView list = ((ExportResultDialog) activity.getSupportFragmentManager().findFragmentByTag("tag")).getView()
                .findViewById(R.id.m_lvTrips);
        // Row 1 is the PDF, matching the file order above.
        list.getAdapter().getView(1, null, list).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void exportLeavesOutTripsOutsideTheRangeAndOfUntickedCars() throws Exception {
        ExportFixture.saveThreeMarchTripsAndOneInApril();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without the documents plugin the action only offers it.
        shadowOf(activity).clickMenuItem(R.id.action_excel);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BuyPlugin");
        assertEquals(activity.getString(R.string.billing_export_upsell),
                ((TextView) offer.getView().findViewById(ResIds.textMessage)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment"));
        // The offer is closed before the flag is set, so the next click opens the filter dialog.
        offer.dismiss();
        ExportFixture.buyDocumentsPlugin();

        // A range without trips: the files hold no trip; the PDF names the range and zero totals.
        List<File> files = exportTrips(activity, new LocalDate(2026, 1, 1), new LocalDate(2026, 1, 31));
        assertEquals(5, files.size());
        Sheet overall = Workbook.getWorkbook(files.get(0)).getSheet(0);
        // Only the header and the total row remain. The total's distance cell stays empty because
        // there is nothing to sum.
        assertEquals(2, overall.getRows());
        assertEquals("", overall.getCell(12, 1).getContents());
        // Only the CSV header line remains, and both zips have no entries.
        assertEquals(1, Files.readAllLines(files.get(2).toPath()).size());
        assertTrue(unzip(files.get(3)).isEmpty());
        assertTrue(unzip(files.get(4)).isEmpty());
        String pdf = pdfText(files.get(1));
        String range = DateFormats.getShortDateFormatter().print(new LocalDate(2026, 1, 1)) + " - "
                + DateFormats.getShortDateFormatter().print(new LocalDate(2026, 1, 31));
        // The title string's **week** placeholder is replaced by the two short dates joined with "
        // - ".
        assertTrue(pdf, pdf.contains(activity.getString(R.string.pdf_document_exportfor_range).replace("**week**", range)));
        assertTrue(pdf, pdf.contains(activity.getString(R.string.pdf_overall_distance) + " 0.0"));
        assertFalse(pdf, pdf.contains("Berlin"));
        ExportResultDialog result = (ExportResultDialog) activity.getSupportFragmentManager().findFragmentByTag("tag");
        // Cancel closes the result dialog. Otherwise the next exportTrips would find the old
        // dialog under "tag" at once and return this export's files.
        result.getView().findViewById(R.id.m_btCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // March without the Polo: the two Golf trips only, in every file, the CSV of one car included.
        files = exportTrips(activity, new LocalDate(2026, 3, 1), new LocalDate(2026, 3, 31), "M-XY 7");
        Workbook workbook = Workbook.getWorkbook(files.get(0));
        // With one car the workbook has a single sheet: the header, two trips and the total make
        // four rows.
        assertEquals(1, workbook.getNumberOfSheets());
        assertEquals(4, workbook.getSheet(0).getRows());
        assertNull(workbook.getSheet(0).findCell("Marktplatz 5, Halle"));
        List<String> csv = Files.readAllLines(files.get(2).toPath());
        // The header plus two trips, with the newer trip of 5 March first.
        assertEquals(csv.toString(), 3, csv.size());
        // The 5 March line shows the 45-minute duration as 00:45:00 and 152000 m as 152.0.
        assertEquals("B;Anna;B-LB 42 - Golf;2026-03-05T17:10:00.000;2026-03-05T17:55:00.000;00:45:00;;"
                + "Ringweg 7, Potsdam;Lindenallee 3, Leipzig;;;;152.0;", csv.get(1));
        assertEquals("B;Anna;B-LB 42 - Golf;2026-03-02T08:00:00.000;2026-03-02T08:40:00.000;00:40:00;;"
                + "Hauptstr. 1, Berlin;Ringweg 7, Potsdam;;;;31.0;", csv.get(2));
        assertEquals(2, unzip(files.get(3)).size());
        assertFalse(pdfText(files.get(1)).contains("Halle"));
        ((ExportResultDialog) activity.getSupportFragmentManager().findFragmentByTag("tag")).getView().findViewById(R.id.m_btCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A flick on the category tab that starts on a category and turns into a scroll (the
        // scroll view then cancels the tree's touch) leaves that category's trips in the export.
        IJob customer = session().getJobRepository().findCurrentJob();
        customer.setTitle("Kunde A");
        customer = session().getJobRepository().saveJob(customer);
        for (ITimeRecord trip : (List<ITimeRecord>) session().getTimeRecordDao().findActiveBetween(null, null)) {
            if (trip.getStart().equals(MARCH_2)) {
                trip.setCategoryId(customer.getPrimeKey());
                session().getTimeRecordDao().saveLocal(trip);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.action_excel);
        View view = ExportFixture.<DiagramFilterDialog>awaitFragment(activity, "FilterDialogFragment").getView();
        ((DateRangeControlTwo) view.findViewById(R.id.drcDateRange)).setRange(MARCH_2.toLocalDate(), MARCH_2.toLocalDate());
        TreeView tree = view.findViewById(R.id.tvMain);
        TreeNode node = null;
        // Scans down the tree's centre in 2 px steps for the first node, up to 2000 px.
        for (int y = 0; node == null && y < 2000; y += 2)
            node = tree.findNodeAt(tree.getWidth() / 2f, y);
        long now = SystemClock.uptimeMillis();
        // A scroll view that takes over a touch sends the tree DOWN and then CANCEL. The cancelled
        // touch must leave the category as it was, so its trip stays in the export.
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, node.getBounds().centerX(), node.getBounds().centerY(), 0));
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, node.getBounds().centerX(), node.getBounds().centerY(), 0));
        view.findViewById(R.id.m_btOk).performClick();
        files = ExportFixture.listedFiles(ExportFixture.awaitFragment(activity, "tag"));
        // The header plus the 2 March trip: the category stayed selected in the filter.
        assertEquals(2, Files.readAllLines(files.get(2).toPath()).size());
    }

    /** The two WISO files, written as exportWiso writes them when only_german reads "true". */
    @Test
    public void wisoFilesListTheTripsForTheGermanTaxProgram() throws Exception {
        ExportFixture.saveThreeMarchTripsAndOneInApril();
        // withDayOfMonth turns the 2 March start into 1 and 31 March, the bounds of the three
        // March trips.
        List records = session().getTimeRecordDao().findActiveBetween(MARCH_2.withDayOfMonth(1), MARCH_2.withDayOfMonth(31));
        DistanceFormatter units = new DistanceFormatter(AppPreferences.getActiveUnit(app()));
        File dir = StorageDirs.getStorageDir("Export", app());

        // Both exporters are called directly and write straight to files in the export folder,
        // without the menu action.
        new XmlExporter(new File(dir, "WISO_Fahrten.xml"), units).writeXml(records);
        new CsvExporter2(new File(dir, "WISO-Fahrtenbuch_einfach.csv"), units, app()).writeCsv(records);

        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "WISO_Fahrten.xml"));
        NodeList trips = xml.getElementsByTagName("Fahrt");
        assertEquals(3, trips.getLength());
        Element trip = null;
        // Element order isn't relied on; the Berlin trip is picked by its departure address.
        for (int i = 0; i < 3; i++) {
            Element candidate = (Element) trips.item(i);
            if (candidate.getElementsByTagName("abfahrtort").item(0).getTextContent().equals("Hauptstr. 1, Berlin")) {
                trip = candidate;
            }
        }
        assertEquals("Ringweg 7, Potsdam", trip.getElementsByTagName("zielort").item(0).getTextContent());
        // Business trips are written as Dienstfahrt, and the start as day.month.year with seconds.
        assertEquals("Dienstfahrt", trip.getElementsByTagName("fahrtart").item(0).getTextContent());
        assertEquals("B-LB 42", trip.getElementsByTagName("kennzeichen").item(0).getTextContent());
        assertEquals("02.03.2026 08:00:00", trip.getElementsByTagName("abfahrt_zeitpunkt").item(0).getTextContent());
        // The CSV is read as UTF-16LE. Its four lines are the header and the three trips.
        List<String> csv = Files.readAllLines(new File(dir, "WISO-Fahrtenbuch_einfach.csv").toPath(), StandardCharsets.UTF_16LE);
        assertEquals(4, csv.size());
        // The 2 March line gives start and end 40 minutes apart in day-month-year form. The
        // distance 31 is a whole number of kilometres, followed by the plate and the driver's
        // name.
        assertTrue(csv.toString(), csv.contains("\"geschaeftlich\",02-03-2026 08:00,\"Hauptstr. 1, Berlin\",\"Ringweg 7, Potsdam\","
                + "\" \",02-03-2026 08:40,,,31,\"B-LB 42\",\"Anna\""));
    }
}
