package app.export;

import static app.export.ExportFixture.MARCH_2;
import static app.export.ExportFixture.MARCH_5;
import static app.export.ExportFixture.MARCH_9;
import static app.export.ExportFixture.app;
import static app.export.ExportFixture.awaitFragment;
import static app.export.ExportFixture.pdfText;
import static app.export.ExportFixture.session;
import static app.export.ExportFixture.unzip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dravavik.commons.controls.DateRangeControlTwo;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import app.export.dialogs.DiagramFilterDialog;
import app.export.dialogs.ExportResultDialog;
import app.route.DateFormats;
import app.route.StorageDirs;
import app.trip.report.DocumentUploader;

/** The trip export of MainActivity's action_excel: every file of the chosen range, then the list of files. */
@RunWith(RobolectricTestRunner.class)
public class TripExportTest {

    /** Picks the range in the export filter dialog and presses OK; returns the listed files. */
    static List<File> exportTrips(MainActivity activity, LocalDate from, LocalDate to) {
        shadowOf(activity).clickMenuItem(R.id.action_excel);
        DiagramFilterDialog filter = awaitFragment(activity, "FilterDialogFragment");
        View view = filter.getView();
        ((DateRangeControlTwo) view.findViewById(R.id.drcDateRange)).setRange(from, to);
        view.findViewById(R.id.m_btOk).performClick();
        ExportResultDialog result = awaitFragment(activity, "tag");
        ListView list = result.getView().findViewById(R.id.m_lvTrips);
        List<File> files = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            files.add((File) list.getAdapter().getItem(i));
        }
        return files;
    }

    static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void excelActionWritesEveryFileOfTheRangeAndListsThemToOpen() throws Exception {
        ExportFixture.buyDocumentsPlugin();
        ExportFixture.saveThreeMarchTripsAndOneInApril();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        long t0 = System.currentTimeMillis();
        List<File> files = exportTrips(activity, new LocalDate(2026, 3, 1), new LocalDate(2026, 3, 31));
        System.out.println("PROBE export " + (System.currentTimeMillis() - t0));

        assertEquals(Arrays.asList("TripTrackerExport.xls", "TripTrackerExport.pdf", "TripTrackerExport.csv", "Kml.zip", "Obdii.zip"),
                names(files));
        File dir = StorageDirs.getStorageDir("Export", app());
        assertEquals(dir, files.get(0).getParentFile());
        assertFalse(new File(dir, "WISO_Fahrten.xml").exists());

        // Excel: the overall sheet holds the three March trips in order, then a sheet per car.
        Workbook workbook = Workbook.getWorkbook(files.get(0));
        assertEquals(3, workbook.getNumberOfSheets());
        Sheet overall = workbook.getSheet(0);
        assertEquals("Overall", overall.getName());
        assertEquals(5, overall.getRows());
        String[][] addresses = {{"Hauptstr. 1, Berlin", "Ringweg 7, Potsdam"}, {"Ringweg 7, Potsdam", "Lindenallee 3, Leipzig"},
                {"Marktplatz 5, Halle", "Domplatz 2, Magdeburg"}};
        double[] kilometres = {31, 152, 86};
        org.joda.time.LocalDateTime[] starts = {MARCH_2, MARCH_5, MARCH_9};
        List<String> rowStarts = new ArrayList<>();
        for (int row = 1; row <= 3; row++) {
            int i = Arrays.asList(starts).indexOf(new org.joda.time.LocalDateTime(((DateCell) overall.getCell(3, row)).getDate(), DateTimeZone.UTC));
            rowStarts.add(overall.getCell(7, row).getContents());
            assertEquals(addresses[i][0], overall.getCell(7, row).getContents());
            assertEquals(addresses[i][1], overall.getCell(8, row).getContents());
            assertEquals(kilometres[i], ((NumberCell) overall.getCell(12, row)).getValue(), 1e-6);
        }
        assertEquals(3, new java.util.HashSet<>(rowStarts).size());
        assertEquals("SUM(M2:M4)", ((FormulaCell) overall.getCell(12, 4)).getFormula());
        workbook.close();

        System.out.println("PROBE xls " + (System.currentTimeMillis() - t0));
        // CSV: a line per trip with its start and addresses.
        String csv = new String(Files.readAllBytes(files.get(2).toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("Hauptstr. 1, Berlin;Ringweg 7, Potsdam;"));
        assertTrue(csv, csv.contains(MARCH_9.toString()));
        assertFalse(csv, csv.contains("Aprilweg"));

        // PDF: the trips' dates, addresses and distances are drawn, and its hash is saved.
        String pdf = pdfText(files.get(1));
        for (int i = 0; i < 3; i++) {
            assertTrue(pdf, pdf.contains(DateFormats.getShortDateFormatter().print(starts[i])));
            assertTrue(pdf, pdf.contains(addresses[i][0]));
            assertTrue(pdf, pdf.contains(addresses[i][1]));
        }
        assertTrue(pdf, pdf.contains("31.0") && pdf.contains("152.0") && pdf.contains("86.0"));
        assertFalse(pdf, pdf.contains("Aprilweg"));
        assertArrayEquals(DocumentUploader.hashFile(files.get(1)),
                session().getSummaryRepository().findFileHash("TripTrackerExport.pdf").getHash());

        System.out.println("PROBE pdf " + (System.currentTimeMillis() - t0));
        // KML: one document per trip whose placemarks are the addresses at the recorded fixes.
        Map<String, byte[]> kml = unzip(files.get(3));
        assertEquals(3, kml.size());
        Document first = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(kml.get("02032026_0800.kml")));
        NodeList names = first.getElementsByTagName("name");
        assertEquals("Hauptstr. 1, Berlin", names.item(1).getTextContent());
        assertEquals("Ringweg 7, Potsdam", names.item(2).getTextContent());
        assertEquals("13.4,52.52,40.0", first.getElementsByTagName("coordinates").item(0).getTextContent());

        // OBD: one workbook per trip; the first trip's holds its two readings.
        Map<String, byte[]> obd = unzip(files.get(4));
        assertEquals(3, obd.size());
        Sheet readings = Workbook.getWorkbook(new ByteArrayInputStream(obd.get("02032026_0800.xls"))).getSheet(0);
        assertEquals(3, readings.getRows());
        assertEquals(60, ((NumberCell) readings.getCell(1, 2)).getValue(), 1e-6);

        // A tap on the PDF's row opens it in a viewer.
        ListView list = ((ExportResultDialog) activity.getSupportFragmentManager().findFragmentByTag("tag")).getView()
                .findViewById(R.id.m_lvTrips);
        list.getAdapter().getView(1, null, list).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void probeEmptyRange() throws Exception {
        ExportFixture.buyDocumentsPlugin();
        ExportFixture.saveThreeMarchTripsAndOneInApril();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long t0 = System.currentTimeMillis();
        List<File> files = exportTrips(activity, new LocalDate(2026, 1, 1), new LocalDate(2026, 1, 31));
        System.out.println("PROBE took " + (System.currentTimeMillis() - t0));
        System.out.println("PROBE files " + names(files));
        for (File f : files) System.out.println("PROBE " + f.getName() + " " + f.length());
        System.out.println("PROBE pdf:\n" + pdfText(files.get(1)));
        System.out.println("PROBE csv:\n" + new String(Files.readAllBytes(files.get(2).toPath())));
        Workbook workbook = Workbook.getWorkbook(files.get(0));
        System.out.println("PROBE xls rows " + workbook.getSheet(0).getRows());
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) System.out.println("PROBE fragment " + f.getTag() + " " + f.getClass());
    }
}
