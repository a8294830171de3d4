/*
 * Renders a trip logbook as a landscape PDF with the PDFjet library, driven entirely by one
 * ReportData. generate is the single entry point: it draws a title page, either a centered
 * signature with totals or a signature with a summary table. It then starts a fresh page and lays
 * out each TripRecord as a table section below the previous one, letting tables continue onto new
 * pages. currentPage and pageNumber are shared state advanced by newPage, and the full title page
 * sets titleX before the summary table reads it. The streams in the data are closed when generate
 * finishes, whether it succeeded or not.
 */
package app.trip.report;

import app.imaging.PageSizes;
import app.imaging.WrappedCell;
import app.route.CrashHandler;

import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextLine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportWriter {
    private ReportData data;

    private PDF document;
    private Font titleFont;
    private Font boldFont;
    private Font subtitleFont;
    private Font sectionFont;
    private Font valueFont;
    private Font headingFont;
    private Font smallFont;
    private Font smallBoldFont;
    private Font footerFont;
    private Font tableHeadingFont;
    private Font pageFont;
    private Font footerBoldFont;
    /**
     * The page that trip sections draw on; generate creates it, and drawTripSection replaces it
     * whenever a section starts too low or its table overflows.
     */
    Page currentPage;

    final float marginLeft = 20;
    final float marginTop =  20;
    final float gap = 10f;
    final float rowHeight = 45;
    final float columnWidth = 60;
    final float wideColumnWidth = 160;
    final float narrowColumnWidth = 60;
    final float headerHeight = 70;
    final float footerHeight = 60;

    /**
     * Incremented by newPage before each page is created, so the first page is number 1 and
     * footers show the number of the page being drawn.
     */
    int pageNumber = 0;
    /**
     * Horizontal start of the signature image on the full title page; drawEntryTable reuses it so
     * the summary table lines up under that image.
     */
    public int titleX;
    int textColor = 0;
    int rowSpacing = 25;
    int compactRowSpacing = 20;
    int wideRowSpacing = 38;
    int tightRowSpacing = 30;
    private boolean zebraStripes = false;
    /**
     * Fixed vertical position of the summary table on the full title page.
     */
    private int tableHeight = 400;

    /**
     * Author and subject both come from carName, and the title from lastNameLabel. Each font role
     * is its own Font object over one of two core faces, so each role can have its own size.
     */
    public ReportWriter(ReportData data) {
        this.data = data;
        try {
            document = new PDF(data.outputStream);
            document.setAuthor(data.carName);
            document.setTitle(data.lastNameLabel);
            document.setSubject(data.carName);

            CoreFont fontStandard = CoreFont.HELVETICA;
            CoreFont fontBold = CoreFont.HELVETICA_BOLD;
            titleFont = new Font(document, fontStandard);
            boldFont = new Font(document, fontBold);
            subtitleFont = new Font(document, fontStandard);
            sectionFont =  new Font(document, fontStandard);
            valueFont =  new Font(document, fontBold);
            headingFont = new Font(document, fontStandard);
            smallFont = new Font(document, fontStandard);
            smallBoldFont = new Font(document, fontBold);
            footerFont = new Font(document, fontStandard);
            tableHeadingFont = new Font(document, fontStandard);
            pageFont = new Font(document, fontStandard);
            footerBoldFont = new Font(document, fontBold);

            titleFont.setSize(32f);
            headingFont.setSize(20f);
            subtitleFont.setSize(14f);
            sectionFont.setSize(22f);
            valueFont.setSize(14f);
            tableHeadingFont.setSize(18f);
            boldFont.setSize(14f);
            smallFont.setSize(10f);
            smallBoldFont.setSize(10f);
            footerFont.setSize(8f);
            pageFont.setSize(8f);
            footerBoldFont.setSize(8f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The logo, when given, is drawn at the left margin near the top; the title joins carName and
     * lastNameLabel with a space and is drawn at a fixed position.
     */
    private void drawHeader(Page page) throws Exception {
        if (data.logoStream != null) {
            Image img = new Image(document, data.logoStream, 1);
            img.setPosition(marginLeft, 10);
            img.drawOn(page);
        }

        TextLine title = new TextLine(titleFont, data.carName + " " + data.lastNameLabel);
        title.setFont(titleFont);
        title.setPosition(99, 55);
        title.drawOn(page);
    }

    /**
     * Centers a clickable link at the bottom of the page and places the page label 10 points from
     * the right edge, both 15 points above the bottom.
     */
    private void drawFooter(Page page) throws Exception {
        TextLine link = new TextLine(footerFont, "http://www.routelog.example");
        link.setColor(textColor);
        link.setUnderline(true);
        link.setURIAction("http://www.routelog.example");
        link.setPosition(page.getWidth() / 2 - link.getWidth() / 2, page.getHeight() - 15);
        link.drawOn(page);

        TextLine pageLabel = new TextLine(pageFont, data.pageLabel + String.valueOf(pageNumber));
        pageLabel.setPosition(page.getWidth() - (pageLabel.getWidth() + 10), page.getHeight() - 15);
        pageLabel.drawOn(page);
    }

    /**
     * Builds "start, destination" and appends the value of the first driver entry when the trip
     * does not have several drivers, then cuts the text to 40 characters and centers it above the
     * table at y.
     */
    private void drawTripSummary(Page page, TripRecord trip, float height, float y) throws Exception {
        StringBuilder s = new StringBuilder();

        s.append(trip.startAddress).append(", ");
        s.append(trip.destination);

        //now print driver:
        if (!trip.hasMultipleDrivers()) {
            s.append(", ").append(((Map.Entry) trip.drivers.entrySet().iterator().next()).getValue());
        }

        TextLine rightText = new TextLine(headingFont, truncate(s.toString(), 40));
        // Shifts the line up by its height minus 10 so it sits just above a table drawn at the
        // same y; for a 24-point-high line it lands at y minus 14.
        rightText.setPosition(page.getWidth() / 2 - rightText.getWidth() / 2, y - (rightText.getHeight() - 10));
        rightText.drawOn(page);
    }

    /**
     * Every page is created here, so pageNumber always equals the count of pages made so far.
     */
    private Page newPage() throws Exception {
        pageNumber++;
        return new Page(document, PageSizes.landscapeSize);
    }

    /**
     * Returns one cell per column, in the order the column widths in drawTripSection expect: 10
     * cells, or 11 with the driver column inserted second when the trip has several drivers.
     */
    private List buildRowCells(TripRow row, TripRecord trip) {
        List cells = new ArrayList();
        Cell rowTitle = new Cell(footerFont, row.rowTitle);
        rowTitle.setTextAlignment(1048576);

        // Driver names are cut to 18 characters, so a 20-character name shows its first 15
        // characters followed by three dots.
        Cell rowSubtitle = new Cell(footerFont, truncate(row.rowSubtitle, 18));
        rowSubtitle.setTextAlignment(0);

        // Missing date, end, time and extra values become empty strings; start and destination are
        // already non-null from TripRow's constructor, while duration, distance, notes and title
        // pass through unchanged.
        String rowDate = row.rowDate != null ? row.rowDate : "";
        String rowEnd = row.rowEnd != null ? row.rowEnd : "";
        String rowTimeLabel = row.rowTimeLabel != null ? row.rowTimeLabel : "";
        String rowExtra = row.rowExtra != null ? row.rowExtra : "";

        // With a driver column present, start and destination cells use line spacing 20 instead of
        // 25, since that layout also makes the address columns 35 points narrower.
        int rs = rowSpacing;
        if (trip.hasMultipleDrivers()) {
            rs = compactRowSpacing;
        }

        WrappedCell dateCell = new WrappedCell(footerFont, rowDate, tightRowSpacing);
        dateCell.setTextAlignment(1048576);

        Cell timeCell = new Cell(footerFont, rowTimeLabel);
        timeCell.setTextAlignment(2097152);

        WrappedCell rowStartLabel = new WrappedCell(footerFont, row.rowStart, rs);

        WrappedCell endDestinationCell = new WrappedCell(footerFont, rowEnd, tightRowSpacing);
        endDestinationCell.setTextAlignment(1048576);

        Cell endTimeCell = new Cell(footerFont, rowExtra);
        endTimeCell.setTextAlignment(2097152);

        WrappedCell rowEndLabel = new WrappedCell(footerFont, row.rowDestination, rs);

        Cell rowDur = new Cell(footerFont, row.rowDuration);
        rowDur.setTextAlignment(1048576);

        Cell rowDist = new Cell(footerFont, row.rowDistance);
        rowDist.setTextAlignment(2097152);

        WrappedCell rowNotes = new WrappedCell(footerFont, row.rowNotes, wideRowSpacing);

        // The order of the adds, not the variable names, decides the columns: rowEnd fills the
        // fourth data column, rowExtra the fifth and rowDestination the sixth.
        cells.add(rowTitle);

        if (trip.hasMultipleDrivers()) {
            cells.add(rowSubtitle);
        }
        cells.add(dateCell);
        cells.add(timeCell);
        cells.add(rowStartLabel);
        cells.add(endDestinationCell);
        cells.add(endTimeCell);
        cells.add(rowEndLabel);
        cells.add(rowDur);
        cells.add(rowDist);
        cells.add(rowNotes);
        return cells;
    }

    /**
     * Draws nothing when summaries is null. Otherwise it adds one row for each of at most the
     * first four SummaryRow items (label, duration, distance, percent), then a totals row from
     * totalTime and totalDistance when the list is not empty.
     */
    private void drawEntryTable(Page page) throws Exception {
        Table table = new Table();

        if (data.summaries != null) {
            List rows = new ArrayList();
            if (data.summaries.size() > 0) {
                List cells = new ArrayList();
                Cell label1 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).label);
                Cell time1 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).duration.toString());
                time1.setTextAlignment(2097152);

                Cell distance1 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).distance.toString());
                distance1.setTextAlignment(2097152);
                // The percent value is shown as its string form followed by a space and a percent
                // sign, so a value printing as 37.5 becomes "37.5 %".
                Cell percent1 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).percent + " %");
                percent1.setTextAlignment(2097152);
                cells.add(label1); cells.add(time1); cells.add(distance1); cells.add(percent1);
                rows.add(cells);
            }
            if (data.summaries.size() > 1) {
                List cells = new ArrayList();
                Cell label2 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).label);
                Cell time2 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).duration.toString());
                time2.setTextAlignment(2097152);
                Cell distance2 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).distance.toString());
                distance2.setTextAlignment(2097152);
                Cell percent2 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).percent + " %");
                percent2.setTextAlignment(2097152);
                cells.add(label2); cells.add(time2); cells.add(distance2); cells.add(percent2);
                rows.add(cells);
            }
            if (data.summaries.size() > 2) {
                List cells3 = new ArrayList();
                Cell label3 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).label);
                Cell time3 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).duration.toString());
                time3.setTextAlignment(2097152);
                Cell distance3 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).distance.toString());
                distance3.setTextAlignment(2097152);
                Cell percent3 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).percent + " %");
                percent3.setTextAlignment(2097152);
                cells3.add(label3); cells3.add(time3); cells3.add(distance3); cells3.add(percent3);
                rows.add(cells3);
            }
            if (data.summaries.size() > 3) {
                List cells4 = new ArrayList();
                Cell label4 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).label);
                Cell time4 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).duration.toString());
                time4.setTextAlignment(2097152);
                Cell distance4 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).distance.toString());
                distance4.setTextAlignment(2097152);
                Cell percent4 = new Cell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).percent + " %");
                percent4.setTextAlignment(2097152);
                cells4.add(label4); cells4.add(time4); cells4.add(distance4); cells4.add(percent4);
                rows.add(cells4);
            }
            if (data.summaries.size() > 0) {
                List cells5 = new ArrayList();
                Cell label5 = new Cell(valueFont, "");
                Cell time4 = new Cell(valueFont, data.totalTime);
                time4.setTextAlignment(2097152);
                Cell distance5 = new Cell(valueFont, data.totalDistance);
                distance5.setTextAlignment(2097152);

                Cell percent5 = new Cell(valueFont, "");
                percent5.setTextAlignment(2097152);
                cells5.add(label5); cells5.add(time4); cells5.add(distance5); cells5.add(percent5);
                rows.add(cells5);
            }

            // Header row count 0 means every row here is a data row; the four fixed widths total
            // 600 points, and the table is placed at titleX and the fixed tableHeight.
            table.setData(rows, 0);
            table.setColumnWidth(0, 200);
            table.setColumnWidth(1, 150);
            table.setColumnWidth(2, 150);
            table.setColumnWidth(3, 100);
            table.setPosition(titleX, tableHeight);
            table.drawOn(page);
        }
    }

    /**
     * Full title page: an Image is built from signatureStream without a null check, and centering
     * that image sets titleX before drawEntryTable reads it.
     */
    private void drawFirstPage() throws Exception {

        Page startPage = newPage();
        drawHeader(startPage);

        InputStream logoStream = data.signatureStream;
        Image sig = new Image(document, logoStream, 1);
        titleX = (int) (startPage.getWidth() / 2 - sig.getWidth() / 2);
        sig.setPosition(titleX, 150);
        sig.drawOn(startPage);

        drawEntryTable(startPage);
        drawFooter(startPage);
    }

    /**
     * Draws one trip as a table starting at y on currentPage and returns the y where the next
     * section should start; when y is past 450, the section begins on a new page at 80. The table
     * has two header rows (group titles and column labels), one row per TripRow, and a totals row
     * from trip.toRow().
     */
    private float drawTripSection(TripRecord trip, float y) throws Exception {
        if (y > 450f) {
            currentPage = newPage();;
            y = 80;
        }

        List builder = new ArrayList();
        builder.add(buildHeaderCells(trip));
        builder.add(buildLabelCells(trip));


        int count = 1;
        for (Iterator it = trip.rows.iterator(); it.hasNext();) {
            TripRow row = (TripRow) it.next();
            List cells = buildRowCells(row, trip);

            // The font is set in the loop's update clause, so the empty body still gives every
            // cell in the row footerBoldFont.
            if (row.bold) {
                for (Iterator cellIterator = cells.iterator(); cellIterator.hasNext(); ((Cell)
                        cellIterator.next()).setFont(footerBoldFont));
            }
            if (row.shaded) {
                Cell cell;

                // The update clause runs after each body assignment, so every cell gets the
                // background color just after it is fetched.
                for (Iterator it2 = cells.iterator(); it2.hasNext(); cell.setBgColor(0xE6E6E6)) {
                    cell = (Cell) it2.next();
                }
            }
            if (zebraStripes) {
                if (count % 2 == 0) {
                    for (Iterator it2 = cells.iterator(); it2.hasNext();) {
                        Cell cell = (Cell) it2.next();
                        cell.setBrushColor(0xDCDCDC);
                    }
                }
            }
            builder.add(cells);
            count++;
        }
        // The totals row goes through the same row builder, so it has the same column count as the
        // data rows.
        List cells = buildRowCells(trip.toRow(), trip);
        if (zebraStripes) {
            for (Iterator it2 = cells.iterator(); it2.hasNext();) {
                Cell cell = (Cell) it2.next();
                cell.setBrushColor(0x808080);
            }
        }
        builder.add(cells);

        Table table = new Table();
        // Passing 2 marks the first two rows as header rows; removing the line between them makes
        // them read as one header block.
        table.setData(builder, 2);
        table.removeLineBetweenRows(0, 1);

        float padding = 20;
        // The two address columns share the page width left after the fixed columns and 20 points
        // of padding on each side; on a page 842 points wide without a driver column, (842 - 500 -
        // 40) / 2 gives 151 points each.
        float totalColumnWidth = trip.hasMultipleDrivers() ? 570 : 500;
        float start = (currentPage.getWidth() - totalColumnWidth- padding * 2) / 2;

        table.setColumnWidth(0, 10);
        int count2 = 0;

        // With several drivers, the driver column takes index 1 and every later column moves right
        // by one; count2 tracks the index so both layouts share the calls below.
        if (trip.hasMultipleDrivers()) {
            table.setColumnWidth(1, 70);
            count2 = 1;
        }
        count2++;
        table.setColumnWidth(count2, 45); //start date
        count2++;
        table.setColumnWidth(count2, 60); //start time
        count2++;
        table.setColumnWidth(count2, start); // address
        count2++;
        table.setColumnWidth(count2, 45); //end date
        count2++;
        table.setColumnWidth(count2, 60); //end time
        count2++;
        table.setColumnWidth(count2, start); // address
        count2++;
        table.setColumnWidth(count2, 60); // duration
        count2++;
        table.setColumnWidth(count2, 60); // distance
        count2++;
        table.setColumnWidth(count2, 160); // notes
        table.setCellBordersColor(textColor);

        // The heading line is drawn on the page where the table starts, before any overflow
        // creates new pages.
        drawTripSummary(currentPage, trip, table.getWidth(), y);

        Point remainder = null;
        // Draws the table one page at a time: the first pass starts at y and continuation passes
        // start at 30 from the top. Each pass writes the page number on the right and footerText
        // on the left before deciding whether another page is needed.
        while (true) {
            if (remainder == null) {
                table.setPosition(marginLeft, y);
            } else {
                table.setPosition(marginLeft, marginTop + 10);
            }

            remainder = table.drawOn(currentPage);

            TextLine right = new TextLine(pageFont, data.pageLabel + " " + pageNumber);
            right.setPosition(currentPage.getWidth() - (right.getWidth() + 10), currentPage.getHeight() - 15);
            right.drawOn(currentPage);

            TextLine left = new TextLine(pageFont, data.footerText);
            left.setPosition(20, currentPage.getHeight() - 15);
            left.drawOn(currentPage);

            if (table.hasMoreData()) {
                currentPage = newPage();
            } else {
                break;
            }
        }

        // remainder is where the last table part ended; the next section starts 80 points below
        // it, which can push that section onto a new page through the 450 check.
        return remainder.getY() + 80;
    }

    /**
     * Simple title page: the signature is centered on the page, with lastNameLabel 40 points below
     * it and the time and distance totals stacked underneath, each centered.
     */
    private void drawSimpleFirstPage() throws Exception {
        Page startPage = newPage();
        drawHeader(startPage);
        drawFooter(startPage);

        float centerY = startPage.getHeight() / 2;
        Image sig = new Image(document, data.signatureStream, 1);
        float halfHeight = sig.getHeight() / 2;
        sig.setPosition(startPage.getWidth() / 2 - sig.getWidth() / 2, centerY - halfHeight);
        sig.drawOn(startPage);

        TextLine name = new TextLine(subtitleFont);
        name.setText(data.lastNameLabel);
        name.setPosition(startPage.getWidth() / 2 - name.getWidth() / 2, centerY + halfHeight + 40);
        name.drawOn(startPage);

        TextLine time = new TextLine(boldFont, data.timeLabel + " " + data.totalTime);
        // Each line's y is derived from the line above, so the lines stay stacked: the time line
        // goes one name height plus one time height below the name.
        time.setPosition(startPage.getWidth() / 2 - time.getWidth() / 2, name.getY() + name.getHeight() + time.getHeight());
        time.drawOn(startPage);

        TextLine distance = new TextLine(boldFont, data.distanceLabel + " " + data.totalDistance);
        distance.setPosition(startPage.getWidth() / 2 - distance.getWidth() / 2, time.getY() + distance.getHeight() + time.getHeight());
        distance.drawOn(startPage);
    }

    /**
     * First header row: the start and destination group titles each span three columns, covering
     * date, time and address for their group.
     */
    private List buildHeaderCells(TripRecord trip) {
        List builder = new ArrayList();
        builder.add(new Cell(smallFont, ""));

        if (trip.hasMultipleDrivers()) {
            builder.add(new Cell(smallFont, ""));
        }
        Cell startAddress = new Cell(smallBoldFont, data.startLabel);
        startAddress.setColSpan(3);

        Cell endAddress = new Cell(smallBoldFont, data.destinationLabel);
        endAddress.setColSpan(3);

        // A cell that spans columns is drawn over the cells that follow it in its row, which
        // stay empty.
        builder.add(startAddress);
        builder.add(new Cell(smallFont, ""));
        builder.add(new Cell(smallFont, ""));
        builder.add(endAddress);
        builder.add(new Cell(smallFont, ""));
        builder.add(new Cell(smallFont, ""));
        builder.add(new Cell(smallFont, ""));
        builder.add(new Cell(smallFont, ""));
        builder.add(new Cell(smallFont, ""));

        // All header cells share one alignment; brush and background colors are applied only in
        // striped mode.
        for (Iterator it = builder.iterator(); it.hasNext();) {
            Cell t = (Cell) it.next();
            t.setTextAlignment(1048576);
            if (zebraStripes) {
                t.setBrushColor(textColor);
                t.setBgColor(0xFFFFFF);
            }
        }

        return builder;
    }

    /**
     * Second header row, with the driver label only when that column exists, so its cell count
     * matches buildRowCells.
     */
    private List buildLabelCells(TripRecord trip) {
        List builder = new ArrayList();
        builder.add(new Cell(smallFont, ""));

        if (trip.hasMultipleDrivers()) {
            builder.add(new Cell(smallFont, data.driverLabel));
        }

        builder.add(new Cell(smallFont, data.startDateLabel));
        builder.add(new Cell(smallFont, data.startTimeLabel));
        builder.add(new Cell(smallFont, data.startAddressLabel));
        builder.add(new Cell(smallFont, data.startDateLabel));
        builder.add(new Cell(smallFont, data.startTimeLabel));
        builder.add(new Cell(smallFont, data.startAddressLabel));
        builder.add(new Cell(smallFont, data.durationLabel));
        builder.add(new Cell(smallFont, data.distanceHeaderLabel));
        builder.add(new Cell(smallFont, data.descriptionLabel));

        for (Iterator it = builder.iterator(); it.hasNext();) {
            Cell t = (Cell) it.next();
            t.setTextAlignment(1048576);
            if (zebraStripes) {
                t.setBrushColor(textColor);
                t.setBgColor(0xFFFFFF);
            }
        }

        return builder;
    }

    /**
     * Null becomes an empty string, and strings shorter than max pass unchanged. Otherwise the
     * result is exactly max characters ending in three dots, so max 10 turns "Stockholm Central"
     * into "Stockho...". A string of exactly max characters is also cut.
     */
    private String truncate(String s, int max) {
        if (s == null) { return ""; }
        if (s.length() < max) { return s; } // nothing to do
        String truncated = s.substring(0, max - 3);
        return truncated + "...";
    }

    /**
     * Returns true only when every page was drawn and the document closed; any exception is logged
     * and yields false. The finally block closes the logo, signature and output streams in that
     * order, and a failure closing one skips the rest.
     */
    public boolean generate() {
        try {
            if (data.simpleLayout) {
                drawSimpleFirstPage();
            } else {
                drawFirstPage();
            }

            currentPage = newPage();
            float y = 80;
            // Each section's returned y is passed to the next call, so sections stack down the
            // pages.
            for (Iterator it = data.entries.iterator(); it.hasNext(); y = drawTripSection((TripRecord) it.next(), y)) {
            }
            document.close();
            return true;
        } catch (Exception e) {
            CrashHandler.stackTraceToString(e);
            e.printStackTrace();
        } finally {
            try {
                if (data.logoStream != null) { data.logoStream.close(); }
                if (data.signatureStream != null) { data.signatureStream.close(); }
                if (data.outputStream != null) { data.outputStream.close(); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
