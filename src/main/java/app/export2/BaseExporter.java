/*
 * Creates an XLS workbook in the given file with an English locale, asks the subclass where the
 * sheets go, and hands the sheet writing to SpreadsheetExporter before flushing and closing the
 * workbook.
 */
package app.export2;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.dao.DaoProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;

import jxl.write.WritableWorkbook;

import jxl.write.WriteException;
import jxl.WorkbookSettings;

public abstract class BaseExporter {

    DaoProvider prefs;
    FragmentActivity context;

    public BaseExporter(DaoProvider prefs, FragmentActivity context)
    {
        this.prefs = prefs;
        this.context = context;
    }

    protected Context getContext()
    {
        return context;
    }

    protected String getString3(int id)
    {
        return getContext().getString(id);
    }

    /**
     * Called with the open workbook before anything is written; the returned value is the index of
     * the first of the two data sheets, and the second goes at that index plus one.
     */
    protected abstract int getSheetIndex(WritableWorkbook workbook) throws WriteException;

    public File export(File file, List refuels, List expenses) throws IOException, WriteException
    {
        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook = Workbook.createWorkbook(file, workbookSettings);
        try {
            int index = getSheetIndex(workbook);
            SpreadsheetExporter exporter = new SpreadsheetExporter(getContext());
            exporter.writeSheets(workbook, refuels, expenses, index);
            workbook.write();
        } finally {
            // Runs even when writing fails, so the file handle is released; unlike writeWorkbook,
            // a partly written file is left on disk.
            workbook.close();
        }
        return file;
    }
}
