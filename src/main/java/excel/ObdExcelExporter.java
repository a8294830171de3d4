/*
 * Builds a jxl workbook with one sheet named OBDII: row 0 holds the headers from TITLES, the speed
 * and distance headers get the unit appended, and each following row holds one OdbLog. Both write
 * methods create the workbook over a stream and hand it to writeWorkbook, which rebuilds the cell
 * formats, fills the sheet, and then writes and closes the workbook. The column indexes used in
 * writeWorkbook are fixed and must stay aligned with the order of TITLES. A missing value leaves
 * its cell blank rather than writing zero.
 */
package excel;

import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.DistanceFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes the OBD-II readings of one trip (record.getObdData(), loaded by the caller) as an Excel
 * sheet: one row per reading with its time and every value the logger stores. Speed and the
 * distance since the trouble codes were cleared are given in the active distance unit. Failures
 * are printed; the sheet then stays incomplete.
 */
public class ObdExcelExporter {

    /**
     * The index of each title is its column: 30 titles for columns 0 to 29, matching the column
     * numbers passed to addCell and addNumber below.
     */
    private static final String[] TITLES = {
            "Time", "Speed", "RPM", "Distance since codes cleared", "Engine load (%)", "Absolute load (%)",
            "Throttle position (%)", "Timing advance (\u00b0)", "Coolant temperature (\u00b0C)",
            "Intake air temperature (\u00b0C)", "Ambient air temperature (\u00b0C)", "Oil temperature (\u00b0C)",
            "Fuel level (%)", "Fuel consumption rate (l/h)", "Mass air flow (g/s)", "Intake manifold pressure (kPa)",
            "Barometric pressure (kPa)", "Fuel pressure (kPa)", "Fuel rail pressure (kPa)",
            "Short term fuel trim bank 1 (%)", "Long term fuel trim bank 1 (%)", "Short term fuel trim bank 2 (%)",
            "Long term fuel trim bank 2 (%)", "Air fuel ratio", "Wideband air fuel ratio", "Equivalence ratio",
            "Module voltage (V)", "Engine runtime (s)", "Trouble codes", "Note"};

    /**
     * Held on the instance and rebuilt by createFormats at the start of every writeWorkbook,
     * because the time pattern depends on the units passed in.
     */
    private WritableCellFormat headerFormat;
    private WritableCellFormat timeFormat;
    private WritableCellFormat numberFormat;

    public void write(File file, ITimeRecord record, DistanceFormatter units) {
        // The try-with-resources closes the file stream after the workbook has been written, or
        // after a failure.
        try (OutputStream out = new FileOutputStream(file)) {
            WritableWorkbook workbook = Workbook.createWorkbook(out, settings());
            writeWorkbook(workbook, record, units);
        } catch (IOException | WriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stream is not closed here; the caller owns it.
     */
    public void write(OutputStream out, ITimeRecord record, DistanceFormatter units) {
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(out, settings());
            writeWorkbook(workbook, record, units);
        } catch (IOException | WriteException e) {
            e.printStackTrace();
        }
    }

    private static WorkbookSettings settings() {
        WorkbookSettings settings = new WorkbookSettings();
        settings.setLocale(new Locale("en", "EN"));
        return settings;
    }

    private void writeWorkbook(WritableWorkbook workbook, ITimeRecord record, DistanceFormatter units)
            throws IOException, WriteException {
        createFormats(units);
        WritableSheet sheet = workbook.createSheet("OBDII", 0);
        // Only DistanceUnit.Mile gives mph and mi; every other unit is labelled km/h and km.
        String speedUnit = units.unit == DistanceFormatter.DistanceUnit.Mile ? "mph" : "km/h";
        String distanceUnit = units.unit == DistanceFormatter.DistanceUnit.Mile ? "mi" : "km";
        for (int c = 0; c < TITLES.length; c++) {
            String title = TITLES[c];
            if (c == 1) {
                title += " (" + speedUnit + ")";
            } else if (c == 3) {
                title += " (" + distanceUnit + ")";
            }
            sheet.addCell(new Label(c, 0, title, headerFormat));
            // Column 0 (time) is 22 wide; the others fit their title with a minimum of 12, for
            // example "RPM" gives 12 and "Speed (km/h)", 12 characters, gives 14.
            sheet.setColumnView(c, c == 0 ? 22 : Math.max(12, title.length() + 2));
        }
        // A null list yields a sheet with only the header row.
        List<OdbLog> logs = record.getObdData();
        int row = 1;
        if (logs != null) {
            // km/h and km into the active unit: a kilometre is 1000 m.
            float perKm = 1000f / units.getMetersPerUnit();
            for (OdbLog log : logs) {
                // A reading without a time leaves column 0 empty; the time is turned into a UTC
                // instant and written with jxl's GMT flag, so jxl adds no further local offset.
                if (log.getTime() != null) {
                    sheet.addCell(new DateTime(0, row, log.getTime().toDateTime(DateTimeZone.UTC).toDate(), timeFormat,
                            DateTime.GMT));
                }
                // Speed and distance are scaled by perKm; the other values are written as stored.
                addNumber(sheet, 1, row, log._speed == null ? null : log._speed * perKm);
                addNumber(sheet, 2, row, log._rpm);
                addNumber(sheet, 3, row, log._distance == null ? null : log._distance * perKm);
                addNumber(sheet, 4, row, log.EngineLoad);
                addNumber(sheet, 5, row, log.AbsoluteLoad);
                addNumber(sheet, 6, row, log.ThrottlePosition);
                addNumber(sheet, 7, row, log.TimingAdvance);
                addNumber(sheet, 8, row, log.EngineCoolantTemperature);
                addNumber(sheet, 9, row, log.AirIntakeTemperature);
                addNumber(sheet, 10, row, log.AmbientAirTemperature);
                addNumber(sheet, 11, row, log.OilTemp);
                addNumber(sheet, 12, row, log.FuelLevel);
                addNumber(sheet, 13, row, log.FuelConsumptionRate);
                addNumber(sheet, 14, row, log.MassAirFlow);
                addNumber(sheet, 15, row, log.IntakeManifoldPressure);
                addNumber(sheet, 16, row, log.BarometricPressure);
                addNumber(sheet, 17, row, log.FuelPressure);
                addNumber(sheet, 18, row, log.FuelRailPressure);
                addNumber(sheet, 19, row, log.FuelTrimShortBank1);
                addNumber(sheet, 20, row, log.FuelTrimLongBank1);
                addNumber(sheet, 21, row, log.FuelTrimShortBank2);
                addNumber(sheet, 22, row, log.FuelTrimLongBank2);
                addNumber(sheet, 23, row, log.AirFuelRatio);
                addNumber(sheet, 24, row, log.WidebandAirFuelRatio);
                addNumber(sheet, 25, row, log.EquivalentRatio);
                addNumber(sheet, 26, row, log.ModuleVoltage);
                addNumber(sheet, 27, row, log.EngineRuntime);
                // Trouble codes and the note are plain text labels without the number format.
                if (log.TroubleCodes != null) {
                    sheet.addCell(new Label(28, row, log.TroubleCodes));
                }
                if (log.getNote() != null) {
                    sheet.addCell(new Label(29, row, log.getNote()));
                }
                // The row advances for each log, so a reading whose values are all null still
                // takes an empty row.
                row++;
            }
        }
        // The workbook is written and closed in that order; close completes the output.
        workbook.write();
        workbook.close();
    }

    /**
     * Uses java.lang.Number explicitly because jxl.write.Number is imported under the same simple
     * name; a null value adds no cell.
     */
    private void addNumber(WritableSheet sheet, int column, int row, java.lang.Number value) throws WriteException {
        if (value != null) {
            sheet.addCell(new Number(column, row, value.doubleValue(), numberFormat));
        }
    }

    private void createFormats(DistanceFormatter units) throws WriteException {
        // Headers are bold Arial 10 with a thick bottom border, and wrap when longer than the
        // column.
        headerFormat = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD));
        headerFormat.setBorder(Border.BOTTOM, BorderLineStyle.THICK);
        headerFormat.setWrap(true);
        // The date and time pattern comes from the units, so the time column follows the user's
        // format.
        timeFormat = new WritableCellFormat(new DateFormat(units.getDateTimePattern()));
        timeFormat.setAlignment(Alignment.CENTRE);
        // jxl's FLOAT number format, aligned right.
        numberFormat = new WritableCellFormat(jxl.write.NumberFormats.FLOAT);
        numberFormat.setAlignment(Alignment.RIGHT);
    }
}
