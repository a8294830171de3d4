/*
 * Writes a FuelReport to a landscape PDF with PDFjet: a cover page with logo, title, notes, date
 * range and three summary lines, then a table of entries that runs over as many pages as it needs.
 * The constructor opens the PDF on the report's output stream and sets up fonts. generatePdf then
 * draws the cover, starts the table page, draws the table and closes both the PDF and the stream.
 * The document field holds the page being drawn, and pageNumber, raised by newPage, feeds each
 * page's footer.
 */
package app.report;

import app.imaging.PageSizes;
import app.imaging.WrappedCell;

import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextLine;

import report.ReportLayout;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfReportWriter extends ReportLayout {

    /**
     * The page being drawn. drawFuelTable reads and replaces it, so it must be set before that
     * call.
     */
    Page document;
    /**
     * Starts at 0, so the first call to newPage numbers its page 1.
     */
    int pageNumber = 0;
    /**
     * Colors are 24-bit RGB ints: black for borders and link text, white, and a light gray for the
     * header, even rows and summary row.
     */
    int linkColor = 0x000000;
    int backgroundColor = 0xffffff;
    int alternateRowColor = 0xdcdcdc;
    private PDF pdfDocument;
    private Font titleFont;
    private Font boldFont;
    private Font regularFont;
    private Font tableFont;
    private Font tableBoldFont;
    private Font smallFont;
    private Font footerFont;
    private FuelReport data;
    /**
     * Both expressions evaluate to 60.
     */
    final float defaultCellHeight = 4f * 15 * 1;
    final float minRowHeight = 4f * 15 * 1;
    /**
     * Characters a line of the wrapped car info and description cells, as in TripReportWriter.
     */
    final int carInfoCellWidth = rowHeight;
    final int descriptionCellWidth = rowsPerPage;

    public PdfReportWriter(FuelReport fuelReport) {
        data = fuelReport;
        try {
            // Any exception during setup is printed and not rethrown, and fields not yet assigned
            // stay null.
            pdfDocument = new PDF(data.outputStream);

            // The title also serves as author, and the date range becomes the subject.
            pdfDocument.setTitle(data.titleText);
            pdfDocument.setSubject(data.dateRangeText);
            pdfDocument.setAuthor(data.titleText);


            // Font sizes: title 32, bold and regular 14, both table fonts 10, small and footer 8.
            titleFont = new Font(pdfDocument, CoreFont.HELVETICA_BOLD);
            titleFont.setSize(32f);
            boldFont = new Font(pdfDocument, CoreFont.HELVETICA_BOLD);
            regularFont = new Font(pdfDocument, CoreFont.HELVETICA);

            boldFont.setSize(14f);
            regularFont.setSize(14f);

            tableFont = new Font(pdfDocument, CoreFont.HELVETICA);
            tableBoldFont = new Font(pdfDocument, CoreFont.HELVETICA_BOLD);
            smallFont = new Font(pdfDocument, CoreFont.HELVETICA);
            footerFont = new Font(pdfDocument, CoreFont.HELVETICA);
            tableFont.setSize(10f);
            tableBoldFont.setSize(10f);
            smallFont.setSize(8f);
            footerFont.setSize(8f);

        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * idx starts at 1, so the 2nd, 4th and later even entries get alternateRowColor. The others keep
     * the cell default.
     */
    private void addRowsWithAlternatingColor(List rows, List fuelEntryRows) {
        int idx = 1;
        Iterator<FuelEntryRow> iterator = fuelEntryRows.iterator();
        while (iterator.hasNext()) {
            FuelEntryRow fuelEntryRow = iterator.next();
            List rowCells = buildRow(fuelEntryRow);
            if (idx % 2 == 0) {
                Iterator iterator1 = rowCells.iterator();
                while (iterator1.hasNext()) {
                    Cell pdfCell = (Cell) iterator1.next();
                    pdfCell.setBgColor(alternateRowColor);
                }
            }

            // Each entry becomes one row list, appended after rows already in the list.
            rows.add(rowCells);
            idx += 1;
        }
    }

    private Page newPage() throws Exception {
        // The counter rises before the page is created, so a footer drawn on a page shows that
        // page's number.
        pageNumber++;
        return new Page(pdfDocument, PageSizes.landscapeSize);
    }

    /**
     * Returns seven cells in column order: time, car info, mileage, description, cost per liter,
     * liters and cost. The column widths in drawFuelTable, indices 0 to 6, follow the same order.
     */
    private List buildRow(FuelEntryRow fuelEntryRow1) {
        List list = new ArrayList();
        Cell time = new Cell(smallFont, fuelEntryRow1.getTime());
        time.setTextAlignment(1048576);
        // Car info and description wrap at the inherited widths; the other columns are plain
        // cells.
        Cell carinfo = new WrappedCell(smallFont, fuelEntryRow1.getCarInfo(), carInfoCellWidth);
        carinfo.setTextAlignment(0);

        Cell mileage = new Cell(smallFont, fuelEntryRow1.getMileage());
        mileage.setTextAlignment(2097152);

        Cell desc = new WrappedCell(smallFont, fuelEntryRow1.getDescription(), descriptionCellWidth);
        desc.setTextAlignment(0);
        Cell costPerLiter = new Cell(smallFont, fuelEntryRow1.getCostPerLiter());
        costPerLiter.setTextAlignment(2097152);

        Cell liter = new Cell(smallFont, fuelEntryRow1.getLiter());
        liter.setTextAlignment(2097152);
        Cell cost = new Cell(smallFont, fuelEntryRow1.getCost());
        cost.setTextAlignment(2097152);
        list.add(time);
        list.add(carinfo);
        list.add(mileage);
        list.add(desc);
        list.add(costPerLiter);
        list.add(liter);
        list.add(cost);
        return list;
    }

    private float drawFuelTable(FuelReport fuelReport1, float tableTop) throws Exception {

        // A start below 550 moves the table to a new page that begins at 60. generatePdf passes
        // 80, so this branch does not run there.
        if (tableTop > 550f) {
            document = newPage();
            tableTop = 2f * 30f;
        }

        //create a list of list of pdfcells
        List rows = new ArrayList();
        // Header cells get the gray background and the same alignment value as the time column.
        List headerRows = new ArrayList();
        headerRows.add(new Cell(tableFont, data.secondColumnLabel));
        headerRows.add(new Cell(tableFont, data.summaryTitle));
        headerRows.add(new Cell(tableFont, data.reportTitle));
        headerRows.add(new Cell(tableFont, data.descriptionColumnLabel));
        headerRows.add(new Cell(tableFont, data.priceUnitLabel));
        headerRows.add(new Cell(tableFont, data.summaryUnit));
        headerRows.add(new Cell(tableFont, data.mileageColumnLabel));

        Iterator iterator2 = headerRows.iterator();
        while (iterator2.hasNext()) {
            Cell pdfCell1 = (Cell) iterator2.next();
            pdfCell1.setBgColor(alternateRowColor);
            pdfCell1.setTextAlignment(1048576);
        }

        rows.add(headerRows);

        // add the entries to the table

        addRowsWithAlternatingColor(rows, fuelReport1.entries);

        // add the summary row as the last row of the table

        List totalRows = buildRow(data.createSummaryRow());

        Iterator iterator1 = totalRows.iterator();
        while (iterator1.hasNext()) {
            Cell summaryRow = (Cell) iterator1.next();
            summaryRow.setBgColor(alternateRowColor);
        }

        rows.add(totalRows);

        Table table = new Table();

        // The second argument gives the number of header rows, which is one here.
        table.setData(rows, 1);
        table.removeLineBetweenRows(0, 1);
        final float timeColumnWidth = 85f;
        final float carinfoColumnWidth = 150f;
        float mileageAndUnitColumnWidth = 60f;
        float totalMileageColumnWidth = 80f;
        final float totalLiterColumnWidth = mileageAndUnitColumnWidth;
        final float totalCostColumnWidth = mileageAndUnitColumnWidth;
        // The description column takes the width left after margins of 20 on each side and the six
        // fixed columns, which sum to 535. A page 800 wide leaves 265.
        float descColumnWidth = document.getWidth() - (20 * 2 + timeColumnWidth + carinfoColumnWidth + totalMileageColumnWidth + totalLiterColumnWidth + totalCostColumnWidth + mileageAndUnitColumnWidth);
        table.setColumnWidth(0, timeColumnWidth);
        table.setColumnWidth(1, carinfoColumnWidth);
        table.setColumnWidth(2, totalMileageColumnWidth);
        table.setColumnWidth(3, descColumnWidth);
        table.setColumnWidth(4, totalLiterColumnWidth);
        table.setColumnWidth(5, totalCostColumnWidth);
        table.setColumnWidth(6, mileageAndUnitColumnWidth);
        table.setCellBordersColor(linkColor);

        // tableResult is null only on the first pass, which starts at tableTop; later pages start
        // the table at y 30.
        Point tableResult = null;
        do {
            // layout the table.
            if (tableResult == null)
                table.setPosition(20, tableTop);
            else
                table.setPosition(20, 2 * 15);

            // drawOn returns the point where the part drawn on this page ends.
            tableResult = table.drawOn(document);
            // The footer is the first column label followed by the page number, placed 10 from the
            // right edge and 15 above the bottom.
            final TextLine previewBlock = new TextLine(footerFont, data.firstColumnLabel + String.valueOf(pageNumber));
            {
                previewBlock.setPosition(document.getWidth() - (previewBlock.getWidth() + 10), document.getHeight() - 5 * 3);
            }
            previewBlock.drawOn(document);
            // While rows remain after this page, a fresh page is made and the loop draws the rest
            // there.
            if (table.hasMoreData()) {
                document = newPage();
            } else
                break;
        }
        while (true);
        // Returns the end y on the last page plus 80.
        return tableResult.getY() + 5f * 4 * 4;
    }

    private void drawCoverPage() throws Exception {
        Page page = newPage();

        // draw the image and text

        int yAxisHalfWay = (int) (page.getHeight() / 2F);
        final Image imageBlock = new Image(pdfDocument, data.logoStream, 1);
        int imageHeightHalf = (int) (imageBlock.getHeight() / 2F);
        float startingXPostionOfImage = (page.getWidth() / 2F - imageBlock.getWidth() / 2F);
        float startingYPostionOfImage = (yAxisHalfWay - imageHeightHalf);
        imageBlock.setPosition(startingXPostionOfImage, startingYPostionOfImage);
        imageBlock.drawOn(page);

        // title sits above the image
        final TextLine titleBlock = new TextLine(titleFont, data.titleText);
        {
            titleBlock.setFont(titleFont);
            // The title goes above the image: its y is the image top minus the title height and a
            // gap of 40.
            titleBlock.setPosition(page.getWidth() / 2F - titleBlock.getWidth() / 2F, startingYPostionOfImage - (titleBlock.getHeight() + 5f * 2 * 4));
        }
        titleBlock.drawOn(page);

        final TextLine notesBlock = new TextLine(regularFont);
        {
            notesBlock.setText(data.notesText);
            // The notes line is placed 40 below the bottom edge of the title.
            notesBlock.setPosition(page.getWidth() / 2F - notesBlock.getWidth() / 2F, titleBlock.getY() + titleBlock.getHeight() + 5f * 2 * 4);
        }
        notesBlock.drawOn(page);

        final TextLine reportInfoBlock = new TextLine(regularFont);
        {
            reportInfoBlock.setText(data.dateRangeText);
            // The date range sits 40 below the bottom of the image, at half the page height plus
            // half the image height.
            reportInfoBlock.setPosition(page.getWidth() / 2F - reportInfoBlock.getWidth() / 2F, yAxisHalfWay + imageHeightHalf + 5 * 2 * 4);
        }
        reportInfoBlock.drawOn(page);

        final TextLine averageCostBlock = new TextLine(regularFont);
        {
            averageCostBlock.setText(data.getAverageCostSummary());
            // Each summary line sits 30 below the bottom of the line before it: average cost, then
            // liters, then total cost.
            averageCostBlock.setPosition(page.getWidth() / 2F - averageCostBlock.getWidth() / 2F, reportInfoBlock.getY() + reportInfoBlock.getHeight() + 5 * 2 * 3);
        }
        averageCostBlock.drawOn(page);

        final TextLine litersBlock = new TextLine(regularFont);
        {
            litersBlock.setText(data.getLitersSummary());
            litersBlock.setPosition(page.getWidth() / 2F - litersBlock.getWidth() / 2F, averageCostBlock.getY() + averageCostBlock.getHeight() + 5 * 2 * 3);
        }
        litersBlock.drawOn(page);

        final TextLine totalBlock = new TextLine(regularFont);
        {
            totalBlock.setText(data.getCostSummary());
            totalBlock.setPosition(page.getWidth() / 2F - totalBlock.getWidth() / 2F, litersBlock.getY() + litersBlock.getHeight() + 5 * 2 * 3);
        }
        totalBlock.drawOn(page);

        final String urlString = "http://www.app-homepage.example";
        final TextLine linkBlock = new TextLine(smallFont, urlString);
        {
            linkBlock.setColor(linkColor);
            linkBlock.setUnderline(true);
            linkBlock.setURIAction(urlString);
            // The underlined line carries a URI action and is centered at the bottom, its height
            // plus 10 above the edge.
            linkBlock.setPosition(page.getWidth() / 2F - linkBlock.getWidth() / 2F, page.getHeight() - linkBlock.getHeight() - 5 * 2);
        }
        linkBlock.drawOn(page);

        // Same footer as on the table pages; on the cover page pageNumber is 1.
        final TextLine previewBlock = new TextLine(footerFont, data.firstColumnLabel + String.valueOf(pageNumber));
        {
            previewBlock.setPosition(page.getWidth() - (previewBlock.getWidth() + 10), page.getHeight() - 5 * 3);
        }
        previewBlock.drawOn(page);
    }

    /**
     * The order matters. The cover becomes page 1, then document is set to a new page before
     * drawFuelTable reads its width. Returns true only when drawing and both closes succeed. On
     * any exception the stream is closed and false is returned.
     */
    public boolean generatePdf() {
        try {
            drawCoverPage();
            document = newPage();
            drawFuelTable(this.data, 80f);
            // The PDF is closed before its stream so that its output reaches the stream first.
            pdfDocument.close();
            data.outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                data.outputStream.close();
            } catch (Exception closeException) {
                closeException.printStackTrace();
            }
            return false;
        }
        return true;
    }


}
