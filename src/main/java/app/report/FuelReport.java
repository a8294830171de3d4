/*
 * Gathers all the PDF writer needs for a fuel report: localized labels, the date range text, one
 * FuelEntryRow per listed expense, the totals of liters and cost, the mean cost per liter, and the
 * open output and logo streams. All the work happens in the constructor, which must finish before
 * a writer reads the public fields. A preview report, where fullReport is false, lists at most
 * four expenses and carries the notes text.
 */
package app.report;

import android.content.Context;

import app.dao.TimeDao;
import app.data2.FuelExpense;
import app.data3.DataSession;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import com.dravavik.freelogbook.R;

public class FuelReport {


    /**
     * Summary lines take the form "label: formatted number" and are set in the constructor.
     */
    private String litersSummary= "";
    private String costSummary= "";
    private String costPerLiterSummary="";
    public String firstColumnLabel;
    public String secondColumnLabel;
    public String priceUnitLabel;
    public String summaryUnit;
    public String mileageColumnLabel;
    public String titleText;
    public String dateRangeText;
    public String notesText="";
    public String summaryTitle="";
    public String reportTitle;
    public String descriptionColumnLabel;


    /**
     * The sums start at zero, so an empty expense list gives zero totals and a zero average.
     */
    Float totalLiters=0f;
    Float averageCostPerLiter=0f;
    Float totalCost= 0f;

    /**
     * Formatted totals are kept so that createSummaryRow can reuse them.
     */
    private String formattedTotalLiters;
    private String formattedTotalCost;
    private String formattedAverageCostPerLiter;

    public File outputFile;

    /**
     * Holds FuelEntryRow objects in the same order as the input list.
     */
    public List entries;

    /**
     * Both streams are opened in the constructor; PdfReportWriter reads the logo from one and
     * writes the PDF to the other.
     */
    public BufferedInputStream logoStream;
    public FileOutputStream outputStream;
    public Context context;

    public FuelReport(Context appContext, LocalDate startDate, LocalDate endDate, File file,
                      List fuelExpenses, DistanceFormatter distFormater, TimeDao timeDao,
                      DataSession db, boolean fullReport) {
        
        this.context=appContext;
        final NumberFormat liters = DistanceFormatter.twoDecimalFormat();
        final NumberFormat costPerLiter = DistanceFormatter.threeDecimalFormat();
        final NumberFormat cost = DistanceFormatter.twoDecimalFormat();

        DateTimeFormatter formatter = DateFormats.getLongDateFormatter();

        titleText=appContext.getString(R.string.titleRes);
        // The start and end placeholders are replaced by the long-date form of each date.
        dateRangeText=appContext.getString(R.string.dateRangeRes).replace("**start**", formatter.print(startDate)).
                replace("**end**", formatter.print(endDate));

        outputFile = file;
        entries = new ArrayList();
        Float costPerLiterSum = 0f;
        // Counts the entries that have a cost per liter, since only those enter the average.
        // Liters and cost are summed over every listed entry.
        float rowIdx = 0f;
        int count=1;
        for(FuelExpense fuelExpense : (List<FuelExpense>)fuelExpenses) {
            // the preview report only lists the first four entries
            if(!fullReport) {
                // count starts at 1 and rises by one for each listed entry, so the fifth entry
                // sees 5 and ends the loop.
                if(count==5)
                    break;
                count++;
            }
            if (fuelExpense.getCostPerLiter() != null) {
                rowIdx++;
                costPerLiterSum += fuelExpense.getCostPerLiter();

            }
            if (fuelExpense.getLiter() != null) {
                totalLiters += fuelExpense.getLiter();
            }
            if (fuelExpense.getCost() != null) {
                totalCost += fuelExpense.getCost();
            }
            FuelEntryRow fuelEntryRow = new FuelEntryRow(fuelExpense, timeDao, db, distFormater);
            entries.add(fuelEntryRow);
        }


        // With costs per liter of 1.50 and 1.80 and a third entry without one, the average is 3.30
        // / 2 = 1.65. With none at all it stays 0.
        if (rowIdx > 0)
            averageCostPerLiter = costPerLiterSum / rowIdx;
        // The liters summary is labelled with the formatter's speed unit name.
        String speedUnitName = distFormater.getSpeedUnitName(appContext);
        formattedTotalLiters = liters.format(totalLiters);
        litersSummary=speedUnitName + ": " + formattedTotalLiters;

        String totalcost = appContext.getString(R.string.totalCostRes);
        formattedTotalCost =cost.format(totalCost);
        costSummary= totalcost + ": " +formattedTotalCost;

        String averageCost = appContext.getString(R.string.averageCostRes);
        formattedAverageCostPerLiter = costPerLiter.format(averageCostPerLiter);
        costPerLiterSummary = averageCost + ": " +formattedAverageCostPerLiter;

        // If an open fails, the exception is printed and construction goes on, and a stream not
        // yet assigned stays null.
        try {
            outputStream = new FileOutputStream(outputFile);
            logoStream = new BufferedInputStream(appContext.getResources().openRawResource(R.raw.logo));
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        }
        firstColumnLabel=appContext.getString(R.string.firstColumnRes);
        secondColumnLabel=appContext.getString(R.string.secondColumnRes);
        // The default locale's currency symbol, a slash, then the volume unit label.
        priceUnitLabel = NumberFormat.getCurrencyInstance().getCurrency().getSymbol() +"/" +
                distFormater.getVolumeUnitLabel(appContext);
        summaryUnit = distFormater.getSpeedUnitName(appContext);
        mileageColumnLabel = appContext.getString(R.string.mileageColumnRes);
        descriptionColumnLabel= appContext.getString(R.string.descriptionColumnRes);
        summaryTitle = appContext.getString(R.string.summaryTitleRes);
        reportTitle=appContext.getString(R.string.reportTitleRes);

        // Only the preview report gets notes text; the full report keeps the empty string.
        if(!fullReport) {
            notesText = appContext.getResources().getString(R.string.notesRes);
        }
    }

    public String getAverageCostSummary() {
        return costPerLiterSummary;
    }

    public String getCostSummary() {
        return costSummary;

    }


    public String getLitersSummary() {
        return litersSummary;
    }

    /**
     * Passes the formatted totals to the three-string constructor. The summary row shows the
     * average cost per liter, total liters and total cost, with blank time, car info and
     * description.
     */
    public FuelEntryRow createSummaryRow() {
        return new FuelEntryRow(formattedAverageCostPerLiter,formattedTotalLiters,formattedTotalCost);
    }


}
