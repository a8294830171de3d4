/*
 * Drives the refuel export end to end under Robolectric. It saves refuels and an expense for two
 * cars, then opens the export from the menu. In the filter dialog it narrows the range to March
 * and unticks one car, then waits on the main looper for the result dialog. It shares two of the
 * listed files and reads each written file back: the PDF text through PDFBox, the workbook through
 * jxl and the XML through DOM. Each check expects only the kept car's March entries. setUp must
 * run first so that share URIs resolve against this test's app.
 */
package app.export;

import static app.export.ExportFixture.app;
import static app.export.ExportFixture.awaitFragment;
import static app.export.ExportFixture.pdfText;
import static app.export.ExportFixture.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravavik.commons.controls.DateRangeControlTwo;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.Expenses;
import com.dravavik.logbook.entities.Refuel;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Sheet;
import jxl.Workbook;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import app.export.dialogs.ExportResultDialog;
import app.route.StorageDirs;
import app.ui2.FilterFragment;
import car.Car2;

/** The cost export of MainActivity's action_refuel_export: refuel and expense reports of the chosen range. */
@RunWith(RobolectricTestRunner.class)
public class CostExportTest {

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically, and a root left over from an earlier test's
        // app would build share URIs for the wrong files folder.
        ExportFixture.forgetFileProviderRoots();
    }

    /**
     * Saves one refuel for the car through the time DAO. The cost is derived as litres times
     * price, so 40 litres at 1.75 give 70.00, a figure the expense totals below build on.
     */
    static void saveRefuel(Long carId, LocalDateTime time, float liters, float price, int mileage, String description) {
        Refuel refuel = new Refuel();
        refuel.setCarId(carId);
        refuel.setTime(time);
        refuel.setLiter(liters);
        refuel.setCostPerLiter(price);
        refuel.setCost(liters * price);
        refuel.setMileage(mileage);
        refuel.setDescription(description);
        session().getTimeDao().save(refuel);
    }

    @Test
    public void refuelExportWritesTheCostReportsOfTheRangeAndListsThem() throws Exception {
        ExportFixture.buyDocumentsPlugin();
        ExportFixture.useKilometres();
        Long golf = ExportFixture.saveCar("Golf", "B-LB 42");
        // The first two refuels fall in March and are kept. The third, in April, lies outside the
        // chosen range and must be absent from every file.
        saveRefuel(golf, new LocalDateTime(2026, 3, 3, 18, 0), 40f, 1.75f, 120500000, "Tankstelle Nord");
        saveRefuel(golf, new LocalDateTime(2026, 3, 20, 7, 45), 30f, 1.80f, 121100000, "Autohof Sued");
        saveRefuel(golf, new LocalDateTime(2026, 4, 15, 12, 0), 20f, 1.70f, 121900000, "April Tankstelle");
        // A second car, plate M-XY 7, with a March refuel. It is unticked in the filter below, so
        // its costs must not appear anywhere.
        Long polo = ExportFixture.saveCar("Polo", "M-XY 7");
        saveRefuel(polo, new LocalDateTime(2026, 3, 10, 9, 0), 35f, 1.72f, 40200000, "Polo Tankstelle");
        // An expense for the first car in March. It belongs in the expense reports and the XML,
        // but never in the refuels PDF.
        Expenses wash = new Expenses();
        wash.setCarId(golf);
        wash.setTime(new LocalDateTime(2026, 3, 12, 10, 0));
        wash.setCost(19.9f);
        wash.setMileage(120800000);
        wash.setDescription("Waschanlage");
        session().getItemDao().save(wash);
        // setup() takes the activity through create, start and resume, so the options menu exists
        // for the click below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_refuel_export);
        // The menu action shows the filter dialog asynchronously, so awaitFragment idles the main
        // looper until it is added.
        FilterFragment filter = awaitFragment(activity, "FilterDialogFragment");
        View view = filter.getView();
        ((DateRangeControlTwo) view.findViewById(R.id.dateRange)).setRange(new LocalDate(2026, 3, 1), new LocalDate(2026, 3, 31));
        // The Polo's costs are left out by unticking it in the car tab.
        ListView cars = view.findViewById(R.id.carList);
        // Without a measure and layout pass the ListView creates no child rows. getChildCount
        // would then be zero and no checkbox could be unticked.
        ExportFixture.layOut(cars);
        assertEquals(2, cars.getChildCount());
        for (int i = 0; i < cars.getChildCount(); i++) {
            // Each row's tag holds its car, which is matched by primary key to find the row to
            // untick.
            if (((Car2) cars.getChildAt(i).getTag()).getPrimeKey().equals(polo)) {
                ((CheckBox) cars.getChildAt(i).findViewById(R.id.check_box)).setChecked(false);
            }
        }
        // OK starts the export, which writes in the background. Waiting for the result dialog
        // ensures all four files exist before they are read.
        view.findViewById(R.id.okButton).performClick();
        ExportResultDialog result = awaitFragment(activity, "ExportResultDialogFragment");

        // The files are listed in this order, and the row indexes 0 and 2 below rely on it.
        File dir = StorageDirs.getStorageDir("RefuelTracker/Documents", app());
        assertEquals(Arrays.asList(new File(dir, "Refuels.pdf"), new File(dir, "Expenses.pdf"), new File(dir, "Expenses.xls"),
                new File(dir, "WISO_Belege.xml")), ExportFixture.listedFiles(result));
        // The ticked files are shared together.
        ListView list = result.getView().findViewById(R.id.m_lvTrips);
        // Rows 0 and 2 are Refuels.pdf and Expenses.xls. The share button sends only the ticked
        // files, in list order, as one ACTION_SEND_MULTIPLE intent.
        ExportFixture.layOut(list);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.cbChecked)).setChecked(true);
        ((CheckBox) list.getChildAt(2).findViewById(R.id.cbChecked)).setChecked(true);
        result.getView().findViewById(R.id.m_ibTrips_createNew).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, shared.size());
        assertTrue(shared.toString(), shared.get(0).getPath().endsWith("/Refuels.pdf") && shared.get(1).getPath().endsWith("/Expenses.xls"));

        String refuels = pdfText(new File(dir, "Refuels.pdf"));
        // 70.00 litres is 40 + 30 from the two kept refuels. Adding the April 20 litres or the
        // other car's 35 would change it.
        assertTrue(refuels, refuels.contains("Litres: 70.00"));
        // The column header row and a second page label must both be drawn.
        assertTrue(refuels, refuels.contains("\nDate Car Mileage Description ") && refuels.contains(" Litres Cost\n") && refuels.contains("\nPage 2"));
        assertTrue(refuels, refuels.contains("Tankstelle Nord") && refuels.contains("Autohof Sued"));
        // April is outside the range, and the wash is an expense rather than a refuel. The
        // unticked car's entry would bring in the last checked word.
        assertFalse(refuels, refuels.contains("April") || refuels.contains("Waschanlage") || refuels.contains("Polo"));

        String expenses = pdfText(new File(dir, "Expenses.pdf"));
        assertTrue(expenses, expenses.contains("Waschanlage") && expenses.contains("Tankstelle Nord"));
        // 143.90 is the kept costs summed: 70.00 + 54.00 (30 × 1.80) + 19.90 for the wash.
        assertTrue(expenses, expenses.contains("143.90"));
        assertFalse(expenses, expenses.contains("April") || expenses.contains("Polo"));

        Workbook workbook = Workbook.getWorkbook(new File(dir, "Expenses.xls"));
        Sheet refuelSheet = workbook.getSheet(0);
        Sheet costSheet = workbook.getSheet(1);
        // Sheet 0 holds the refuels and sheet 1 the costs. The exact counts fail if a left-out
        // entry adds a row.
        assertEquals(4, refuelSheet.getRows());
        assertEquals(5, costSheet.getRows());
        assertTrue(refuelSheet.findCell("Tankstelle Nord") != null && costSheet.findCell("Waschanlage") != null);
        assertEquals(null, refuelSheet.findCell("April Tankstelle"));
        assertEquals(null, refuelSheet.findCell("Polo Tankstelle"));

        Document wiso = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "WISO_Belege.xml"));
        // Three cost records are expected: the two kept refuels and the wash. The first record
        // carries the first car's plate and the fuel type.
        assertEquals(3, wiso.getElementsByTagName("Fahrzeugkosten").getLength());
        assertEquals("B-LB 42", wiso.getElementsByTagName("kennzeichen").item(0).getTextContent());
        assertEquals("TREIBSTOFF", wiso.getElementsByTagName("belegart_kuerzel").item(0).getTextContent());
    }
}
