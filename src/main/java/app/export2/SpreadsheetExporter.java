/*
 * Builds a two-sheet XLS report with jxl from a list of fuel entries and a list of general
 * expenses. Callers use exportToFile or writeWorkbook, which open the workbook themselves, or pass
 * an already open workbook to writeSheets. writeSheets creates the sheets and cell styles, then
 * writes a header row, one row per entity and a totals row of formulas on each sheet. Labels come
 * from Android string resources and are resolved once in the constructor through the two inner
 * label holders. Without the pro flag, entities after the fifth on each sheet become placeholder
 * rows, but the running totals still include every entity.
 */
package app.export2;

import android.content.Context;

import app.data2.Expense2;
import app.data2.FuelExpense;
import app.route.AppSettings;
import app.route.DistanceFormatter;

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

import jxl.format.BorderLineStyle;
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
import jxl.write.DateFormat;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.Number;
import com.dravavik.freelogbook.R;

public class SpreadsheetExporter {

    private DecimalFormat decimalFormat = new DecimalFormat();

    /**
     * Label and accumulator holder for the sheet filled from the refuels list; its totals fields
     * grow with every entity passed to writeSheets and are never reset on the instance.
     */
    class ExportContext {

        public DistanceFormatter preferences;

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
        /**
         * Counts only entries that have a price per liter, which are the same entries whose price
         * is added to totalPricePerLiter.
         */
        public int priceCount = 0;
        public Context context;
        public Float totalLiters = 0f;
        public String priceUnit;
        public String sheetTitle;
        public String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.carlog";

        public ExportContext(Context context)
        {
            this.context = context;
            // Both holders build their own formatter from the unit active in AppSettings at
            // construction time, so a unit change made after this exporter is created is not
            // reflected in its output.
            preferences = new DistanceFormatter(AppSettings.getActiveUnit(context));
            fuelUnit = preferences.getDateTimePattern();
            distanceUnit = preferences.getSpeedUnitName(context);
            costLabel = context.getString(R.string.cost);
            literLabel = context.getString(R.string.description);
            mileageHint = context.getString(R.string.car);
            dateLabel = context.getString(R.string.date);
            noteLabel =  context.getString(R.string.mileage);
            Currency usCurrency = NumberFormat.getCurrencyInstance().getCurrency();

            // For example "$" + "/" + the volume unit label.
            priceUnit = usCurrency.getSymbol() + "/" + preferences.getVolumeUnitLabel(context);

             // proVersion still holds its initial false while the constructor runs, so proNote is
             // always filled here, whatever flag is later passed to exportToFile.
             if (!isProVersion()) {
                proNote = context.getResources().getString(R.string.proVersionHint);
            }
        }
    }

    /**
     * Label holder for the sheet filled from the expenses list; it also supplies the date pattern
     * and the mileage conversion that both sheets use.
     */
    class UnitLabels {

        Context context;
        public DistanceFormatter preferences;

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
            preferences = new DistanceFormatter(AppSettings.getActiveUnit(context));
            fuelUnit = preferences.getDateTimePattern();
            costLabel = context.getString(R.string.cost);
            literLabel = context.getString(R.string.description);
            mileageLabel = context.getString(R.string.car);
            noteLabel = context.getString(R.string.category);
            dateLabel = context.getString(R.string.date);
            priceUnit = priceUnit = context.getString(R.string.mileage);

            if (!isProVersion()) {
                proNote = context.getResources().getString(R.string.proVersionHint);
            }
        }

        /**
         * Delegates to the formatter built for the active unit; both sheets use it for their
         * mileage column.
         */
        public Float convertMileage(Integer mileage)
        {
            return preferences.convertToUnit(mileage, context);
        }
    }

    ExportContext settings;

    private UnitLabels labels;
    /**
     * Defaults that the constructor replaces with localized resource strings; they become the
     * sheet tab names.
     */
    String refuelsSheetName = "Refuels";
    String expensesSheetName = "Expenses";
    boolean proVersion = false;

    /**
     * All formats stay null until createStyles runs, so the write helpers may only be called after
     * it, which is the order writeSheets follows.
     */
    private WritableCellFormat textStyle;
    private WritableCellFormat numberStyle;
    private WritableCellFormat linkStyle;
    private WritableCellFormat floatStyle;
    private WritableCellFormat sumStyle;
    private WritableCellFormat wrapStyle;
    private WritableCellFormat intStyle;
    private WritableCellFormat costStyle;
    private WritableCellFormat totalStyle;

    public SpreadsheetExporter(Context context)
    {
        settings = new ExportContext(context);
        labels = new UnitLabels(context);
        refuelsSheetName = context.getString(R.string.Refuels);
        expensesSheetName = context.getString(R.string.Expenses);
        decimalFormat.setMaximumFractionDigits(2);
    }

    private void writeTextCell(WritableSheet sheet, int column, int row, String text) throws WriteException
    {
        // The Label is built with textStyle, but that format is then replaced by wrapStyle, so
        // header cells end up centred with a thick bottom border rather than bold and underlined.
        WritableCell writableCell = new Label(column, row, text, textStyle);
        writableCell.setCellFormat(wrapStyle);
        sheet.addCell(writableCell);
    }

    private void writeFloatCell(WritableSheet sheet, int column, int row, Float floatVal) throws WriteException
    {
        // floatStyle replaces numberStyle, which gives a right-aligned accounting number format.
        WritableCell writableCell = new Number(column, row, floatVal, numberStyle);

        writableCell.setCellFormat(this.floatStyle);
        sheet.addCell(writableCell);
    }

    private void writeStringCell(WritableSheet sheet, int column, int row, String strVal) throws WriteException
    {
        // Plain text cell kept in numberStyle; it is also used to write empty strings where a
        // value is missing.
        Label label = new Label(column, row, strVal, numberStyle);
        sheet.addCell(label);
    }

    private void writeCostCell(WritableSheet sheet, int column, int row, Float floatVal) throws WriteException
    {
        // costStyle replaces numberStyle, which gives a right-aligned plain float format.
        WritableCell writableCell = new Number(column, row, floatVal, numberStyle);
        writableCell.setCellFormat(this.costStyle);
        sheet.addCell(writableCell);
    }

    private void writeIntCell(WritableSheet sheet, int column, int row, Integer intVal) throws WriteException
    {
        // The Integer is widened to double for the jxl Number cell and shown with intStyle, which
        // is right aligned with the default number format.
        WritableCell writableCell = new Number(column, row, intVal, numberStyle);

        writableCell.setCellFormat(this.intStyle);
        sheet.addCell(writableCell);
    }

    private void writeEmptyCell(WritableSheet sheet, int column, int row) throws WriteException
    {
        // An empty label carrying sumStyle, so every cell of a totals row shows the double top
        // border, even where no formula is written.
        WritableCell label =  new Label(column, row, "", textStyle);
        label.setCellFormat(sumStyle);
        sheet.addCell(label);
    }

    private void writeRefuelHeader(WritableSheet pageSheet) throws WriteException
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
     * rowIndex is the zero-based row just after the last data row. jxl rows are zero-based while
     * formula references are one-based, so with three entries in rows 1 to 3 the total goes into
     * row 4 as SUM(G2:G4), which covers exactly those rows.
     */
    private void writeRefuelTotals(WritableSheet pageSheet, int rowIndex) throws WriteException
    {
        CellView formatter = new CellView();
        formatter.setFormat(textStyle);

        writeEmptyCell(pageSheet, 0, rowIndex);
        writeEmptyCell(pageSheet, 1, rowIndex);
        writeEmptyCell(pageSheet, 2, rowIndex);
        writeEmptyCell(pageSheet, 3, rowIndex);
        writeEmptyCell(pageSheet, 4, rowIndex);
        writeEmptyCell(pageSheet, 5, rowIndex);

        // A rowIndex of 1 means no data row was written, so an empty bordered cell replaces the
        // formula rather than a range that would end on the header row.
        if (rowIndex > 1) {
            String formula = "SUM(G2:G" + ((Integer) rowIndex).toString() + ")";
            WritableCell calcCell = new Formula(6, rowIndex, formula);
            calcCell.setCellFormat(sumStyle);
            pageSheet.addCell(calcCell);
        } else {
            writeEmptyCell(pageSheet, 6, rowIndex);
        }
    }

    private void writeExpenseHeader(WritableSheet pageSheet) throws WriteException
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
     * Totals row for the eight-column sheet: the mean price per liter in column F, the sum of
     * liters in G and the sum of cost in H, each over one-based rows 2 to rowIndex.
     */
    private void writeExpenseTotals(WritableSheet pageSheet, int rowIndex) throws WriteException
    {
        CellView formatter = new CellView();
        formatter.setFormat(textStyle);

        writeEmptyCell(pageSheet, 0, rowIndex);
        writeEmptyCell(pageSheet, 1, rowIndex);
        writeEmptyCell(pageSheet, 2, rowIndex);
        writeEmptyCell(pageSheet, 3, rowIndex);
        writeEmptyCell(pageSheet, 4, rowIndex);

        if (rowIndex > 1) {
            String formula = "AVERAGE(F2:F" + ((Integer) rowIndex).toString() + ")";
            WritableCell calcCell = new Formula(5, rowIndex, formula);
            calcCell.setCellFormat(sumStyle);
            pageSheet.addCell(calcCell);
        } else {
            writeEmptyCell(pageSheet, 5, rowIndex);
        }

        if (rowIndex > 1) {
            String formula = "SUM(G2:G" + ((Integer) rowIndex).toString() + ")";
            WritableCell calcCell = new Formula(6, rowIndex, formula);
            // totalStyle is a plain float format with the same double top border, used here
            // instead of the accounting format of the other two totals.
            calcCell.setCellFormat(totalStyle);
            pageSheet.addCell(calcCell);
        } else {
            writeEmptyCell(pageSheet, 6, rowIndex);
        }

        if (rowIndex > 1) {
            String formula = "SUM(H2:H" + ((Integer) rowIndex).toString() + ")";
            WritableCell calcCell = new Formula(7, rowIndex, formula);
            calcCell.setCellFormat(sumStyle);
            pageSheet.addCell(calcCell);
        } else {
            writeEmptyCell(pageSheet, 7, rowIndex);
        }
    }

    /**
     * Must run before any cell is written. linkStyle formats the date column with the pattern held
     * in labels.fuelUnit, and the sum and total styles add the double top border of the totals
     * rows.
     */
    private void createStyles() throws WriteException
    {
        WritableFont basicFont10Grid = new WritableFont(WritableFont.ARIAL, 10);
        numberStyle = new WritableCellFormat(basicFont10Grid);
        numberStyle.setWrap(true);

        WritableFont fontBoldUnderline = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.SINGLE);

        textStyle = new WritableCellFormat(fontBoldUnderline);
        textStyle.setWrap(true);

        DateFormat dateFormat = new DateFormat(labels.fuelUnit);
        linkStyle = new WritableCellFormat(dateFormat);
        linkStyle.setAlignment(Alignment.CENTRE);

        floatStyle = new WritableCellFormat(NumberFormats.ACCOUNTING_FLOAT);
        floatStyle.setAlignment(Alignment.RIGHT);

        sumStyle = new WritableCellFormat(NumberFormats.ACCOUNTING_FLOAT);
        sumStyle.setAlignment(Alignment.RIGHT);
        sumStyle.setBorder(Border.TOP, BorderLineStyle.DOUBLE);

        costStyle = new WritableCellFormat(NumberFormats.FLOAT);
        costStyle.setAlignment(Alignment.RIGHT);

        totalStyle = new WritableCellFormat(NumberFormats.FLOAT);
        totalStyle.setAlignment(Alignment.RIGHT);
        totalStyle.setBorder(Border.TOP, BorderLineStyle.DOUBLE);

        wrapStyle = new WritableCellFormat();
        wrapStyle.setAlignment(Alignment.CENTRE);
        wrapStyle.setBorder(Border.BOTTOM, BorderLineStyle.THICK);

        intStyle = new WritableCellFormat();
        intStyle.setAlignment(Alignment.RIGHT);
    }

    private boolean isProVersion() { return proVersion; }

    private void setRefuelColumnWidths(WritableSheet pageSheet)
    {
        // Widths are given in characters; column 5, the widest, holds the free-text description.
        pageSheet.setColumnView(0, 5);
        pageSheet.setColumnView(1, 20);
        pageSheet.setColumnView(2, 30);
        pageSheet.setColumnView(3, 30);
        pageSheet.setColumnView(4, 15);
        pageSheet.setColumnView(5, 50);
        pageSheet.setColumnView(6, 10);
    }

    private void setExpenseColumnWidths(WritableSheet pageSheet)
    {
        // Same scheme for the eight-column sheet, where the description sits in column 4.
        pageSheet.setColumnView(0, 5);
        pageSheet.setColumnView(1, 20);
        pageSheet.setColumnView(2, 30);
        pageSheet.setColumnView(3, 15);
        pageSheet.setColumnView(4, 50);
        pageSheet.setColumnView(5, 10);
        pageSheet.setColumnView(6, 10);
        pageSheet.setColumnView(7, 10);
    }

    /**
     * Placeholder for a row hidden without the pro flag. It fills the text columns with a purchase
     * hint and the store link but leaves column 6 unwritten, so the row adds nothing to the SUM in
     * the totals row.
     */
    private void writeLockedRefuelRow(WritableSheet pageSheet1, int row) throws WriteException
    {
        writeStringCell(pageSheet1, 0, row, "");
        writeStringCell(pageSheet1, 1, row, "");
        writeStringCell(pageSheet1, 2, row, "");
        writeStringCell(pageSheet1, 3, row, "Please buy pro version");
        writeStringCell(pageSheet1, 4, row, settings.playStoreUrl);
        writeStringCell(pageSheet1, 5, row, "");

        setRefuelColumnWidths(pageSheet1);
    }

    private void writeRefuelRow(WritableSheet pageSheet1, Expense2 entity, int row) throws WriteException
    {
        // The long primary key is narrowed to int, so keys above Integer.MAX_VALUE would appear
        // wrapped.
        Integer carId = (int)entity.getPrimeKey().longValue();
        writeIntCell(pageSheet1, 0, row, carId);

        // The time is converted in UTC and written with jxl's GMT flag, so jxl does not shift the
        // value by the device's time zone offset.
        DateTime dt = entity.getTime().toDateTime(DateTimeZone.UTC);
        Date timeDate = dt.toDate();

        jxl.write.DateTime dateCell = new jxl.write.DateTime(1, row, timeDate, linkStyle, jxl.write.DateTime.GMT);
        pageSheet1.addCell(dateCell);

        String label = entity.getDescription() != null ? entity.getDescription() : "";

        String car = entity.getCar() != null ? entity.getCar().toString() : "";
        // A missing mileage or cost becomes an empty text cell rather than zero, which keeps the
        // row's columns aligned with the header.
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

        // Widths are reapplied on every row, which has the same result as setting them once.
        setRefuelColumnWidths(pageSheet1);
    }

    /**
     * Works like the refuel placeholder, but here columns 4 to 6 get empty text and column 7, the
     * cost, is left unwritten.
     */
    private void writeLockedExpenseRow(WritableSheet pageSheet1, int row) throws WriteException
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

    private void writeExpenseRow(WritableSheet pageSheet1, FuelExpense entity, int row) throws WriteException
    {
        Integer carId = (int)entity.getPrimeKey().longValue();
        writeIntCell(pageSheet1, 0, row, carId);

        DateTime dt = entity.getTime().toDateTime(DateTimeZone.UTC);
        Date timeDate = dt.toDate();

        jxl.write.DateTime dateCell = new jxl.write.DateTime(1, row, timeDate, linkStyle, jxl.write.DateTime.GMT);
        pageSheet1.addCell(dateCell);

        String label = entity.getDescription() != null ? entity.getDescription() : "";

        String car = entity.getCar() != null ? entity.getCar().toString() : "";
        // Null fields stay null here, and each one becomes an empty text cell below instead of a
        // number.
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

        // Liters use costStyle, the plain float format, while the price per liter and the cost use
        // the accounting format.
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
     * Sets the pro flag that writeSheets reads before any writing starts. Either failure becomes a
     * printed stack trace and a null result, so callers must check for null.
     */
    public File exportToFile(File targetFile, List refuels, List expenses, boolean isProVersion)
    {
        proVersion = isProVersion;

        try {
            return writeWorkbook(targetFile, refuels, expenses);
        } catch (WriteException we) {
            we.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return null;
    }

    /**
     * Places the sheets at positions 0 and 1. On success the workbook is written and closed; if
     * anything throws, the workbook is closed quietly, the partial file is deleted and the
     * exception propagates.
     */
    public File writeWorkbook(File outFile, List refuels, List expenses) throws IOException, WriteException
    {
        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook = Workbook.createWorkbook(outFile, workbookSettings);
        boolean done = false;
        try {
            writeSheets(workbook, refuels, expenses, 0);
            workbook.write();
            // Closing inside the try means a failure while closing also counts as a failure and
            // leads to the file being deleted.
            workbook.close();
            done = true;
        } finally {
            if (!done) {
                try {
                    workbook.close();
                } catch (Exception ignored) {
                }
                outFile.delete();
            }
        }
        return outFile;
    }

    /**
     * Creates the two sheets at index and index + 1 and then the styles. The refuels list fills
     * the first sheet in the eight-column layout and the expenses list fills the second in the
     * seven-column layout; elements that are not FuelExpense or Expense2, respectively, make the
     * loops throw ClassCastException.
     */
    public void writeSheets(WritableWorkbook workbook, List refuels, List expenses, int index) throws WriteException {

        WritableSheet refuelsSheet = workbook.createSheet(refuelsSheetName, index);
        WritableSheet expensesSheet = workbook.createSheet(expensesSheetName, index + 1);

        createStyles();

        int row = 0;

        writeExpenseHeader(refuelsSheet);
        row++;
        // Without the pro version only the first five rows of each sheet get real data
        for (FuelExpense entity : (List<FuelExpense>) refuels) {
            if (entity.getCost() != null)
                settings.totalCost += entity.getCost();
            if (entity.getLiter() != null)
                settings.totalLiters += entity.getLiter();
            if (entity.getCostPerLiter() != null) {
                settings.totalPricePerLiter += entity.getCostPerLiter();
                settings.priceCount++;
            }

            // row starts at 1 after the header, so row <= 5 admits the first five entities; the
            // totals above are accumulated before this check, so hidden entities still count.
            if (isProVersion() || row <= 5) {
                writeExpenseRow(refuelsSheet, entity, row);
                row++;
            } else {
                writeLockedExpenseRow(refuelsSheet, row);
                row++;
            }
        }

        // The row after the last entity becomes the totals row; row then resets to 1 because the
        // second sheet's header also sits on row 0.
        writeExpenseTotals(refuelsSheet, row);
        row = 1;

        writeRefuelHeader(expensesSheet);
        for (Expense2 entity : (List<Expense2>) expenses) {
            // Only the cost is accumulated for the second sheet, into the same totalCost as the
            // first, so it ends up as the combined cost of both lists.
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

        // An empty expenses list leaves row at 1, which writes an empty totals row instead of a
        // formula.
        writeRefuelTotals(expensesSheet, row);
    }
}
