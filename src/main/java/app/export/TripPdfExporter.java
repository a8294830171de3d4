/*
 * Adapts BaseExporter for trips. exportTrips stores the trip list in records before delegating to
 * export. getSheetIndex writes that list into sheet 0 of the workbook through a freshly created
 * ExcelExporter, titled with the Trips string resource.
 */
package app.export;

import com.dravavik.freelogbook.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import repository.DataAccess;

import app.export2.BaseExporter;

import jxl.write.WritableWorkbook;

import jxl.write.WriteException;

public class TripPdfExporter extends BaseExporter {

	
	List records;
	DataAccess host;
	
	public TripPdfExporter(DataAccess host, androidx.fragment.app.FragmentActivity fragment)
	{
		super(host, fragment);
		this.host = host;
	}
	
	
	@Override
	protected int getSheetIndex(WritableWorkbook workbook) throws WriteException {
		
		ExcelExporter exporter = new ExcelExporter(getContext());
		exporter.createFormats();
		
		// Returns the result of writeSheet unchanged, and it reads records, which exportTrips must
		// have set.
		return exporter.writeSheet(records, workbook, 0, getString3(R.string.Trips));
	}

	public File exportTrips(File file, List trips, List columnTitles, List ignoreFields2) throws IOException, WriteException
	{
		records = trips;
		return super.export(file, columnTitles, ignoreFields2);
	}
	
}
