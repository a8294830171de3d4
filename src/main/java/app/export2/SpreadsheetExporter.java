package app.export2;

import android.content.Context;

import app.base.StringRes;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.route.AppSettings;
import app.route.UnitFormatter;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import r6.c_2;
import r6.o_2;

import t6.d_2;
import t6.e_2;
import t6.f_2;
import t6.g_2;
import t6.j_2;
import t6.k_2;
import t6.l_2;
import t6.m_2;

import u6.i_2;
import u6.r0_2;

/**
 * Builds a workbook with two sheets from two entry lists. Only the first five entries of each list
 * are written in full unless the pro flag is set.
 */
public class SpreadsheetExporter {

    private DecimalFormat decimalFormat = new DecimalFormat();

    /**
     * Labels and running totals for the eight-column sheet. Because this inner class is built in
     * the outer constructor, isProVersion() still returns false there, so proNote is always
     * filled.
     */
    class ExportContext {

        public UnitFormatter preferences;

        public String fuelUnit;
        public String distanceUnit;
        public String costLabel;
        public String literLabel;
        public String mileageHint = "";
        public String noteLabel = "";
        public String dateLabel;
        public String proNote = "";
        public Float totalCost = 0f;
        public Float totalPricePerLiter = 0f;
        public int priceCount = 0;
        public Context context;
        public Float totalLiters = 0f;
        public String priceUnit;
        public String sheetTitle;
        public String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.carlog";

        public ExportContext(Context context)
        {
            this.context = context;
            preferences = new UnitFormatter(AppSettings.getActiveUnit(context));
            fuelUnit = preferences.getDateTimePattern();
            distanceUnit = preferences.getSpeedUnitName(context);
            costLabel = context.getString(StringRes.cost);
            literLabel = context.getString(StringRes.description);
            mileageHint = context.getString(StringRes.car);
            dateLabel = context.getString(StringRes.date);
            noteLabel =  context.getString(StringRes.mileage);
            // The currency comes from the device default locale, not the fixed workbook locale, so
            // the symbol follows the phone's region.
            Currency usCurrency = NumberFormat.getCurrencyInstance().getCurrency();

            // For example "$" + "/" + the distance unit label.
            priceUnit = usCurrency.getSymbol() + "/" + preferences.getDistanceUnitLabel(context);

             if (!isProVersion()) {
                proNote = context.getResources().getString(StringRes.proVersionHint);
            }
        }
    }

    /**
     * Labels for the seven-column sheet, plus mileage conversion into the active unit.
     */
    class UnitLabels {

        Context context;
        public UnitFormatter preferences;

        public String header;
        public String fuelUnit;
        public String costLabel;
        public String literLabel;
        public String mileageLabel = "";
        public String noteLabel = "";
        public String dateLabel;
        public String proNote = "";
        public Float conversionRate = 0f;
        public String priceUnit;

        public UnitLabels(Context context)
        {
            this.context = context;
            preferences = new UnitFormatter(AppSettings.getActiveUnit(context));
            fuelUnit = preferences.getDateTimePattern();
            costLabel = context.getString(StringRes.cost);
            literLabel = context.getString(StringRes.description);
            mileageLabel = context.getString(StringRes.car);
            noteLabel = context.getString(StringRes.category);
            dateLabel = context.getString(StringRes.date);
            priceUnit = priceUnit = context.getString(StringRes.mileage);

            if (!isProVersion()) {
                proNote = context.getResources().getString(StringRes.proVersionHint);
            }
        }

        /**
         * Converts a stored mileage into the unit chosen in AppSettings before it is written.
         */
        public Float convertMileage(Integer mileage)
        {
            return preferences.convertToUnit(mileage, context);
        }
    }

    ExportContext settings;

    private UnitLabels labels;
    String refuelsSheetName = "Refuels";
    String expensesSheetName = "Expenses";
    boolean proVersion = false;

    private j_2 textStyle;
    private j_2 numberStyle;
    private j_2 linkStyle;
    private j_2 floatStyle;
    private j_2 sumStyle;
    private j_2 wrapStyle;
    private j_2 intStyle;
    private j_2 costStyle;
    private j_2 totalStyle;

    /**
     * Both label holders read the active unit once, at construction. A unit change afterwards
     * needs a new exporter.
     */
    public SpreadsheetExporter(Context context)
    {
        settings = new ExportContext(context);
        labels = new UnitLabels(context);
        refuelsSheetName = context.getString(StringRes.refuels);
        expensesSheetName = context.getString(StringRes.expenses);
        // Caps decimalFormat at two fraction digits.
        decimalFormat.setMaximumFractionDigits(2);
    }

    private void writeTextCell(l_2 sheet, int column, int row, String text) throws r0_2
    {
        i_2 writableCell = new e_2(column, row, text, textStyle);
        writableCell.j(wrapStyle);
        sheet.a(writableCell);
    }

    private void writeFloatCell(l_2 sheet, int column, int row, Float floatVal) throws r0_2
    {
        i_2 writableCell = new f_2(column, row, floatVal, numberStyle);

        writableCell.j(this.floatStyle);
        sheet.a(writableCell);
    }

    private void writeStringCell(l_2 sheet, int column, int row, String strVal) throws r0_2
    {
        e_2 label = new e_2(column, row, strVal, numberStyle);
        sheet.a(label);
    }

    private void writeCostCell(l_2 sheet, int column, int row, Float floatVal) throws r0_2
    {
        i_2 writableCell = new f_2(column, row, floatVal, numberStyle);
        writableCell.j(this.costStyle);
        sheet.a(writableCell);
    }

    private void writeIntCell(l_2 sheet, int column, int row, Integer intVal) throws r0_2
    {
        i_2 writableCell = new f_2(column, row, intVal, numberStyle);

        writableCell.j(this.intStyle);
        sheet.a(writableCell);
    }

    private void writeEmptyCell(l_2 sheet, int column, int row) throws r0_2
    {
        i_2 label =  new e_2(column, row, "", textStyle);
        label.j(sumStyle);
        sheet.a(label);
    }

    private void writeRefuelHeader(l_2 pageSheet) throws r0_2
    {
        writeTextCell(pageSheet, 0, 0, labels.header);
        writeTextCell(pageSheet, 1, 0, labels.dateLabel);
        writeTextCell(pageSheet, 2, 0, labels.noteLabel);
        writeTextCell(pageSheet, 3, 0, labels.mileageLabel);
        writeTextCell(pageSheet, 4, 0, settings.noteLabel);
        writeTextCell(pageSheet, 5, 0, labels.literLabel);
        writeTextCell(pageSheet, 6, 0, labels.costLabel);
    }

    /**
     * The totals row sits directly below the last data row. rowIndex is zero-based, while formulas
     * use one-based rows, so "G2:G" + rowIndex covers exactly the data rows. For example, three
     * entries fill rows 1 to 3, and the totals at row 4 use SUM(G2:G4).
     */
    private void writeRefuelTotals(l_2 pageSheet, int rowIndex) throws r0_2
    {
        l6.e_2 formatter = new l6.e_2();
        formatter.g(textStyle);

        writeEmptyCell(pageSheet, 0, rowIndex);
        writeEmptyCell(pageSheet, 1, rowIndex);
        writeEmptyCell(pageSheet, 2, rowIndex);
        writeEmptyCell(pageSheet, 3, rowIndex);
        writeEmptyCell(pageSheet, 4, rowIndex);
        writeEmptyCell(pageSheet, 5, rowIndex);

        // rowIndex 1 means only the header exists. An empty range would make a meaningless
        // formula, so an empty styled cell is written instead.
        if (rowIndex > 1) {
            String formula = "SUM(G2:G" + ((Integer) rowIndex).toString() + ")";
            i_2 calcCell = new d_2(6, rowIndex, formula);
            calcCell.j(sumStyle);
            pageSheet.a(calcCell);
        } else {
            writeEmptyCell(pageSheet, 6, rowIndex);
        }
    }

    private void writeExpenseHeader(l_2 pageSheet) throws r0_2
    {
        writeTextCell(pageSheet, 0, 0, settings.sheetTitle);
        writeTextCell(pageSheet, 1, 0, settings.dateLabel);
        writeTextCell(pageSheet, 2, 0, settings.mileageHint);
        writeTextCell(pageSheet, 3, 0, settings.noteLabel);
        writeTextCell(pageSheet, 4, 0, settings.literLabel);
        writeTextCell(pageSheet, 5, 0, settings.priceUnit);
        writeTextCell(pageSheet, 6, 0, settings.distanceUnit);
        writeTextCell(pageSheet, 7, 0, settings.costLabel);
    }

    /**
     * The columns match writeExpenseRow: F is price per liter, so it is averaged, and G (liters)
     * and H (cost) are summed. The same one-based range rule as writeRefuelTotals applies.
     */
    private void writeExpenseTotals(l_2 pageSheet, int rowIndex) throws r0_2
    {
        l6.e_2 formatter = new l6.e_2();
        formatter.g(textStyle);

        writeEmptyCell(pageSheet, 0, rowIndex);
        writeEmptyCell(pageSheet, 1, rowIndex);
        writeEmptyCell(pageSheet, 2, rowIndex);
        writeEmptyCell(pageSheet, 3, rowIndex);
        writeEmptyCell(pageSheet, 4, rowIndex);

        if (rowIndex > 1) {
            String formula = "AVERAGE(F2:F" + ((Integer) rowIndex).toString() + ")";
            i_2 calcCell = new d_2(5, rowIndex, formula);
            calcCell.j(sumStyle);
            pageSheet.a(calcCell);
        } else {
            writeEmptyCell(pageSheet, 5, rowIndex);
        }

        if (rowIndex > 1) {
            String formula = "SUM(G2:G" + ((Integer) rowIndex).toString() + ")";
            i_2 calcCell = new d_2(6, rowIndex, formula);
            calcCell.j(totalStyle);
            pageSheet.a(calcCell);
        } else {
            writeEmptyCell(pageSheet, 6, rowIndex);
        }

        if (rowIndex > 1) {
            String formula = "SUM(H2:H" + ((Integer) rowIndex).toString() + ")";
            i_2 calcCell = new d_2(7, rowIndex, formula);
            calcCell.j(sumStyle);
            pageSheet.a(calcCell);
        } else {
            writeEmptyCell(pageSheet, 7, rowIndex);
        }
    }

    /**
     * Must run before any write* helper, because those read these style fields.
     */
    private void createStyles() throws r0_2
    {
        k_2 basicFont10Grid = new k_2(k_2.r, 10);
        numberStyle = new j_2(basicFont10Grid);
        numberStyle.U(true);

        k_2 fontBoldUnderline = new k_2(k_2.r, 10, k_2.v, false, o_2.e);

        textStyle = new j_2(fontBoldUnderline);
        textStyle.U(true);

        // The date cell style is built from the pattern in labels.fuelUnit.
        t6.a_2 dateFormat = new t6.a_2(labels.fuelUnit);
        linkStyle = new j_2(dateFormat);
        linkStyle.S(r6.a_2.f);

        floatStyle = new j_2(g_2.h);
        floatStyle.S(r6.a_2.g);

        sumStyle = new j_2(g_2.h);
        sumStyle.S(r6.a_2.g);
        sumStyle.V(r6.b_2.d, c_2.j);

        costStyle = new j_2(g_2.c);
        costStyle.S(r6.a_2.g);

        totalStyle = new j_2(g_2.c);
        totalStyle.S(r6.a_2.g);
        totalStyle.V(r6.b_2.d, c_2.j);

        wrapStyle = new j_2();
        wrapStyle.S(r6.a_2.f);
        wrapStyle.V(r6.b_2.e, c_2.i);

        intStyle = new j_2();
        intStyle.S(r6.a_2.g);
    }

    private boolean isProVersion() { return proVersion; }

    /**
     * The width indexes must stay in step with writeRefuelHeader's columns.
     */
    private void setRefuelColumnWidths(l_2 pageSheet)
    {
        pageSheet.c(0, 5);
        pageSheet.c(1, 20);
        pageSheet.c(2, 30);
        pageSheet.c(3, 30);
        pageSheet.c(4, 15);
        pageSheet.c(5, 50);
        pageSheet.c(6, 10);
    }

    /**
     * The width indexes must stay in step with writeExpenseHeader's columns.
     */
    private void setExpenseColumnWidths(l_2 pageSheet)
    {
        pageSheet.c(0, 5);
        pageSheet.c(1, 20);
        pageSheet.c(2, 30);
        pageSheet.c(3, 15);
        pageSheet.c(4, 50);
        pageSheet.c(5, 10);
        pageSheet.c(6, 10);
        pageSheet.c(7, 10);
    }

    /**
     * Keeps the row in place so row numbering and the totals range stay continuous.
     */
    private void writeLockedRefuelRow(l_2 pageSheet1, int row) throws r0_2
    {
        writeStringCell(pageSheet1, 0, row, "");
        writeStringCell(pageSheet1, 1, row, "");
        writeStringCell(pageSheet1, 2, row, "");
        writeStringCell(pageSheet1, 3, row, "Please buy pro version");
        writeStringCell(pageSheet1, 4, row, settings.playStoreUrl);
        writeStringCell(pageSheet1, 5, row, "");

        setRefuelColumnWidths(pageSheet1);
    }

    private void writeRefuelRow(l_2 pageSheet1, Expense2 entity, int row) throws r0_2
    {
        // The key is narrowed to int, so values outside int range wrap.
        Integer carId = (int)entity.getPrimeKey().longValue();
        writeIntCell(pageSheet1, 0, row, carId);

        // The time is converted through UTC into the java.util.Date that the date cell takes.
        DateTime dt = entity.getTime().toDateTime(DateTimeZone.UTC);
        Date timeDate = dt.toDate();

        t6.c_2 dateCell = new t6.c_2(1, row, timeDate, linkStyle, t6.c_2.q);
        pageSheet1.a(dateCell);

        String label = entity.getDescription() != null ? entity.getDescription() : "";

        String car = entity.getCar() != null ? entity.getCar().toString() : "";
        Integer distance = entity.getMileage() != null ? entity.getMileage() : null;
        String note1 = entity.getCategory() != null ? entity.getCategory().getTitle() : "";

        Float cost = entity.getCost() != null ? entity.getCost() : null;

        writeStringCell(pageSheet1, 2, row, note1);
        writeStringCell(pageSheet1, 3, row, car);
        if (distance != null)
            writeCostCell(pageSheet1, 4, row, labels.convertMileage(distance));
        else
            writeStringCell(pageSheet1, 4, row, "");
        writeStringCell(pageSheet1, 5, row, label);
        if (cost != null)
            writeFloatCell(pageSheet1, 6, row, cost);
        else
            writeStringCell(pageSheet1, 6, row, "");

        // Widths are reapplied on every row, so an empty list leaves the sheet at default widths.
        setRefuelColumnWidths(pageSheet1);
    }

    /**
     * Like writeLockedRefuelRow, the row still counts toward the totals range.
     */
    private void writeLockedExpenseRow(l_2 pageSheet1, int row) throws r0_2
    {
        writeStringCell(pageSheet1, 0, row, "");
        writeStringCell(pageSheet1, 1, row, "");
        writeStringCell(pageSheet1, 2, row, "Please buy pro version");
        writeStringCell(pageSheet1, 3, row, settings.playStoreUrl);
        writeStringCell(pageSheet1, 4, row, "");
        writeStringCell(pageSheet1, 5, row, "");
        writeStringCell(pageSheet1, 6, row, "");
        setExpenseColumnWidths(pageSheet1);
    }

    private void writeExpenseRow(l_2 pageSheet1, FuelExpense entity, int row) throws r0_2
    {
        Integer carId = (int)entity.getPrimeKey().longValue();
        writeIntCell(pageSheet1, 0, row, carId);

        DateTime dt = entity.getTime().toDateTime(DateTimeZone.UTC);
        Date timeDate = dt.toDate();

        t6.c_2 dateCell = new t6.c_2(1, row, timeDate, linkStyle, t6.c_2.q);
        pageSheet1.a(dateCell);

        String label = entity.getDescription() != null ? entity.getDescription() : "";

        String car = entity.getCar() != null ? entity.getCar().toString() : "";
        Float fuelPrice = entity.getCostPerLiter() != null ? entity.getCostPerLiter() : null;
        Float fuelLiters = entity.getLiter() != null ? entity.getLiter() : null;
        Float cost = entity.getCost() != null ? entity.getCost() : null;
        Integer distance = entity.getMileage() != null ? entity.getMileage() : null;

        writeStringCell(pageSheet1, 2, row, car);
        if (distance != null)
            writeCostCell(pageSheet1, 3, row, labels.convertMileage(distance));
        else
            writeStringCell(pageSheet1, 3, row, "");

        writeStringCell(pageSheet1, 4, row, label);

        if (fuelPrice != null)
            writeFloatCell(pageSheet1, 5, row, fuelPrice);
        else
            writeStringCell(pageSheet1, 5, row, "");

        if (fuelLiters != null)
            writeCostCell(pageSheet1, 6, row, fuelLiters);
        else
            writeStringCell(pageSheet1, 6, row, "");

        if (cost != null)
            writeFloatCell(pageSheet1, 7, row, cost);
        else
            writeStringCell(pageSheet1, 7, row, "");

        setExpenseColumnWidths(pageSheet1);
    }

    /**
     * Sets the flag before writing, since writeSheets reads it per row. Returns null if either
     * caught exception occurs; the stack trace is the only report.
     */
    public File exportToFile(File targetFile, List refuels, List expenses, boolean isProVersion)
    {
        proVersion = isProVersion;

        try {
            return writeWorkbook(targetFile, refuels, expenses);
        } catch (t6.n_2 we) {
            we.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return null;
    }

    public File writeWorkbook(File outFile, List refuels, List expenses) throws IOException, r0_2
    {
        l6.l_2 workbookSettings = new l6.l_2();
        // A fixed locale, so the workbook does not vary with the device language.
        workbookSettings.s(new Locale("en", "EN"));

        m_2 workbook = l6.k_2.a(outFile, workbookSettings);
        writeSheets(workbook, refuels, expenses, 0);
        workbook.h();
        workbook.f();
        return outFile;
    }

    /**
     * The refuels list, read as FuelExpense, fills the first sheet with the eight-column layout.
     * The expenses list, read as Expense2, fills the second sheet with the seven-column layout.
     * Sheets are placed at index and index + 1.
     */
    public void writeSheets(m_2 workbook, List refuels, List expenses, int index) throws r0_2 {

        l_2 refuelsSheet = workbook.g(refuelsSheetName, index);
        l_2 expensesSheet = workbook.g(expensesSheetName, index + 1);

        createStyles();

        // Row 0 is the header, and data starts at row 1.
        int row = 0;

        writeExpenseHeader(refuelsSheet);
        row++;
        // Without the pro version only the first five rows of each sheet get real data
        for (FuelExpense entity : (List<FuelExpense>) refuels) {
            // The running totals include every entry, locked ones too. They accumulate on this
            // instance across calls.
            if (entity.getCost() != null)
                settings.totalCost += entity.getCost();
            if (entity.getLiter() != null)
                settings.totalLiters += entity.getLiter();
            if (entity.getCostPerLiter() != null) {
                settings.totalPricePerLiter += entity.getCostPerLiter();
                settings.priceCount++;
            }

            // Because data starts at row 1, row <= 5 lets exactly the first five entries through
            // in full.
            if (isProVersion() || row <= 5) {
                writeExpenseRow(refuelsSheet, entity, row);
                row++;
            } else {
                writeLockedExpenseRow(refuelsSheet, row);
                row++;
            }
        }

        writeExpenseTotals(refuelsSheet, row);
        // The second sheet also starts data at row 1. Its header goes to row 0, so row is not
        // incremented after writeRefuelHeader.
        row = 1;

        writeRefuelHeader(expensesSheet);
        for (Expense2 entity : (List<Expense2>) expenses) {
            if (entity.getCost() != null)
            {
                settings.totalCost += entity.getCost();
            }

            if (isProVersion() || row <= 5) {
                writeRefuelRow(expensesSheet, entity, row);
                row++;
            } else {
                writeLockedRefuelRow(expensesSheet, row);
                row++;
            }
        }

        writeRefuelTotals(expensesSheet, row);
    }
}
