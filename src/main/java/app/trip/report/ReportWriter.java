package app.trip.report;

import app.imaging.ImageBlock;
import app.imaging.PageSizes;
import app.imaging.PdfDocument;
import app.imaging.PdfFont;
import app.imaging.PdfPage;
import app.imaging.StandardFont;
import app.imaging.Table;
import app.imaging.TableRemainder;
import app.imaging.TextBlock;
import app.imaging.TextCell;
import app.imaging.WrappedTextCell;
import app.route.CrashHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportWriter {
    private ReportData data;

    private PdfDocument document;
    private PdfFont titleFont;
    private PdfFont boldFont;
    private PdfFont subtitleFont;
    private PdfFont sectionFont;
    private PdfFont valueFont;
    private PdfFont headingFont;
    private PdfFont smallFont;
    private PdfFont smallBoldFont;
    private PdfFont footerFont;
    private PdfFont tableHeadingFont;
    private PdfFont pageFont;
    PdfPage currentPage;

    final float marginLeft = 20;
    final float marginTop =  20;
    final float gap = 10f;
    final float rowHeight = 45;
    final float columnWidth = 60;
    final float wideColumnWidth = 160;
    final float narrowColumnWidth = 60;
    final float headerHeight = 70;
    final float footerHeight = 60;

    int pageNumber = 0;
    public int titleX;
    int textColor = 0;
    int rowSpacing = 25;
    int compactRowSpacing = 20;
    int wideRowSpacing = 38;
    int tightRowSpacing = 30;
    private boolean zebraStripes = false;
    private int tableHeight = 400;

    public ReportWriter(ReportData data) {
        this.data = data;
        try {
            document = new PdfDocument(data.outputStream);
            document.setAuthor(data.carName);
            document.setTitle(data.lastNameLabel);
            document.setSubject(data.carName);

            StandardFont fontStandard = StandardFont.HELVETICA;
            StandardFont fontBold = StandardFont.HELVETICA_BOLD;
            titleFont = new PdfFont(document, fontStandard);
            boldFont = new PdfFont(document, fontBold);
            subtitleFont = new PdfFont(document, fontStandard);
            sectionFont =  new PdfFont(document, fontStandard);
            valueFont =  new PdfFont(document, fontBold);
            headingFont = new PdfFont(document, fontStandard);
            smallFont = new PdfFont(document, fontStandard);
            smallBoldFont = new PdfFont(document, fontBold);
            footerFont = new PdfFont(document, fontStandard);
            tableHeadingFont = new PdfFont(document, fontStandard);
            pageFont = new PdfFont(document, fontStandard);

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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawHeader(PdfPage page) throws Exception {
        if (data.logoStream != null) {
            ImageBlock img = new ImageBlock(document, data.logoStream, 1);
            img.setPosition(marginLeft, 10);
            img.draw(page);
        }

        TextBlock title = new TextBlock(titleFont, data.carName + " " + data.lastNameLabel);
        title.setFont(titleFont);
        title.setPosition(99, 55);
        title.draw(page);
    }

    private void drawFooter(PdfPage page) {
        TextBlock link = new TextBlock(footerFont, "http://www.routelog.example");
        link.setColor(textColor);
        link.setUnderlined(true);
        link.setLink("http://www.routelog.example");
        link.setPosition(page.width() / 2 - link.getWidth() / 2, page.height() - 15);
        link.draw(page);

        TextBlock pageLabel = new TextBlock(pageFont, data.pageLabel + String.valueOf(pageNumber));
        pageLabel.setPosition(page.width() - (pageLabel.getWidth() + 10), page.height() - 15);
        pageLabel.draw(page);
    }

    private void drawTripSummary(PdfPage page, TripRecord trip, float height, float y) {
        StringBuilder s = new StringBuilder();

        s.append(trip.startAddress).append(", ");
        s.append(trip.destination);

        //now print driver:
        if (!trip.hasMultipleDrivers()) {
            s.append(", ").append(((Map.Entry) trip.drivers.entrySet().iterator().next()).getValue());
        }

        TextBlock rightText = new TextBlock(headingFont, truncate(s.toString(), 40));
        rightText.setPosition(page.width() / 2 - rightText.getWidth() / 2, y - (rightText.getHeight() - 10));
        rightText.draw(page);
    }

    private PdfPage newPage() throws IOException {
        pageNumber++;
        return new PdfPage(document, PageSizes.landscapeSize);
    }

    private List buildRowCells(TripRow row, TripRecord trip) {
        List cells = new ArrayList();
        TextCell rowTitle = new TextCell(footerFont, row.rowTitle);
        rowTitle.setFlags(1048576);

        TextCell rowSubtitle = new TextCell(footerFont, truncate(row.rowSubtitle, 18));
        rowSubtitle.setFlags(0);

        String rowDate = row.rowDate != null ? row.rowDate : "";
        String rowEnd = row.rowEnd != null ? row.rowEnd : "";
        String rowTimeLabel = row.rowTimeLabel != null ? row.rowTimeLabel : "";
        String rowExtra = row.rowExtra != null ? row.rowExtra : "";

        int rs = rowSpacing;
        if (trip.hasMultipleDrivers()) {
            rs = compactRowSpacing;
        }

        WrappedTextCell dateCell = new WrappedTextCell(footerFont, rowDate, tightRowSpacing);
        dateCell.setFlags(1048576);

        TextCell timeCell = new TextCell(footerFont, rowTimeLabel);
        timeCell.setFlags(2097152);

        WrappedTextCell rowStartLabel = new WrappedTextCell(footerFont, row.rowStart, rs);

        WrappedTextCell endDestinationCell = new WrappedTextCell(footerFont, rowEnd, tightRowSpacing);
        endDestinationCell.setFlags(1048576);

        TextCell endTimeCell = new TextCell(footerFont, rowExtra);
        endTimeCell.setFlags(2097152);

        WrappedTextCell rowEndLabel = new WrappedTextCell(footerFont, row.rowDestination, rs);

        TextCell rowDur = new TextCell(footerFont, row.rowDuration);
        rowDur.setFlags(1048576);

        TextCell rowDist = new TextCell(footerFont, row.rowDistance);
        rowDist.setFlags(2097152);

        WrappedTextCell rowNotes = new WrappedTextCell(footerFont, row.rowNotes, wideRowSpacing);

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

    private void drawEntryTable(PdfPage page) throws Exception {
        Table table = new Table();

        if (data.summaries != null) {
            List rows = new ArrayList();
            if (data.summaries.size() > 0) {
                List cells = new ArrayList();
                TextCell label1 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).label);
                TextCell time1 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).duration.toString());
                time1.setFlags(2097152);

                TextCell distance1 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).distance.toString());
                distance1.setFlags(2097152);
                TextCell percent1 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(0)).percentage + " %");
                percent1.setFlags(2097152);
                cells.add(label1); cells.add(time1); cells.add(distance1); cells.add(percent1);
                rows.add(cells);
            }
            if (data.summaries.size() > 1) {
                List cells = new ArrayList();
                TextCell label2 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).label);
                TextCell time2 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).duration.toString());
                time2.setFlags(2097152);
                TextCell distance2 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).distance.toString());
                distance2.setFlags(2097152);
                TextCell percent2 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(1)).percentage + " %");
                percent2.setFlags(2097152);
                cells.add(label2); cells.add(time2); cells.add(distance2); cells.add(percent2);
                rows.add(cells);
            }
            if (data.summaries.size() > 2) {
                List cells3 = new ArrayList();
                TextCell label3 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).label);
                TextCell time3 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).duration.toString());
                time3.setFlags(2097152);
                TextCell distance3 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).distance.toString());
                distance3.setFlags(2097152);
                TextCell percent3 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(2)).percentage + " %");
                percent3.setFlags(2097152);
                cells3.add(label3); cells3.add(time3); cells3.add(distance3); cells3.add(percent3);
                rows.add(cells3);
            }
            if (data.summaries.size() > 3) {
                List cells4 = new ArrayList();
                TextCell label4 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).label);
                TextCell time4 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).duration.toString());
                time4.setFlags(2097152);
                TextCell distance4 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).distance.toString());
                distance4.setFlags(2097152);
                TextCell percent4 = new TextCell(tableHeadingFont, ((SummaryRow) data.summaries.get(3)).percentage + " %");
                percent4.setFlags(2097152);
                cells4.add(label4); cells4.add(time4); cells4.add(distance4); cells4.add(percent4);
                rows.add(cells4);
            }
            if (data.summaries.size() > 0) {
                List cells5 = new ArrayList();
                TextCell label5 = new TextCell(valueFont, "");
                TextCell time4 = new TextCell(valueFont, data.totalTime);
                time4.setFlags(2097152);
                TextCell distance5 = new TextCell(valueFont, data.totalDistance);
                distance5.setFlags(2097152);

                TextCell percent5 = new TextCell(valueFont, "");
                percent5.setFlags(2097152);
                cells5.add(label5); cells5.add(time4); cells5.add(distance5); cells5.add(percent5);
                rows.add(cells5);
            }

            table.setRows(rows, 0);
            table.setColumnWidth(0, 200);
            table.setColumnWidth(1, 150);
            table.setColumnWidth(2, 150);
            table.setColumnWidth(3, 100);
            table.setPosition(titleX, tableHeight);
            table.draw(page);
        }
    }

    private void drawFirstPage() throws Exception {

        PdfPage startPage = newPage();
        drawHeader(startPage);

        InputStream logoStream = data.signatureStream;
        ImageBlock sig = new ImageBlock(document, logoStream, 1);
        titleX = (int) (startPage.width() / 2 - sig.getWidth() / 2);
        sig.setPosition(titleX, 150);
        sig.draw(startPage);

        drawEntryTable(startPage);
        drawFooter(startPage);
    }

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

            if (row.bold) {
                for (Iterator cellIterator = cells.iterator(); cellIterator.hasNext(); ((TextCell)
                        cellIterator.next()).bold = true);
            }
            if (row.shaded) {
                TextCell cell;

                for (Iterator it2 = cells.iterator(); it2.hasNext(); cell.shaded = true) {
                    cell = (TextCell) it2.next();
                }
            }
            if (zebraStripes) {
                if (count % 2 == 0) {
                    for (Iterator it2 = cells.iterator(); it2.hasNext();) {
                        TextCell cell = (TextCell) it2.next();
                        cell.setColor(0xDCDCDC);
                    }
                }
            }
            builder.add(cells);
            count++;
        }
        List cells = buildRowCells(trip.toRow(), trip);
        if (zebraStripes) {
            for (Iterator it2 = cells.iterator(); it2.hasNext();) {
                TextCell cell = (TextCell) it2.next();
                cell.setColor(0x808080);
            }
        }
        builder.add(cells);

        Table table = new Table();
        table.setRows(builder, 2);
        table.mergeCells(0, 1);

        float padding = 20;
        float totalColumnWidth = trip.hasMultipleDrivers() ? 570 : 500;
        float start = (currentPage.width() - totalColumnWidth- padding * 2) / 2;

        table.setColumnWidth(0, 10);
        int count2 = 0;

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
        table.setColor(textColor);

        drawTripSummary(currentPage, trip, table.getHeight(), y);

        TableRemainder remainder = null;
        while (true) {
            if (remainder == null) {
                table.setPosition(marginLeft, y);
            } else {
                table.setPosition(marginLeft, marginTop + 10);
            }

            remainder = table.draw(currentPage);

            TextBlock right = new TextBlock(pageFont, data.pageLabel + " " + pageNumber);
            right.setPosition(currentPage.width() - (right.getWidth() + 10), currentPage.height() - 15);
            right.draw(currentPage);

            TextBlock left = new TextBlock(pageFont, data.footerText);
            left.setPosition(20, currentPage.height() - 15);
            left.draw(currentPage);

            if (table.hasMoreRows()) {
                currentPage = newPage();
            } else {
                break;
            }
        }

        return remainder.getBottom() + 80;
    }

    private void drawSimpleFirstPage() throws Exception {
        PdfPage startPage = newPage();
        drawHeader(startPage);
        drawFooter(startPage);

        float centerY = startPage.height() / 2;
        ImageBlock sig = new ImageBlock(document, data.signatureStream, 1);
        float halfHeight = sig.getHeight() / 2;
        sig.setPosition(startPage.width() / 2 - sig.getWidth() / 2, centerY - halfHeight);
        sig.draw(startPage);

        TextBlock name = new TextBlock(subtitleFont);
        name.setText(data.lastNameLabel);
        name.setPosition(startPage.width() / 2 - name.getWidth() / 2, centerY + halfHeight + 40);

        TextBlock time = new TextBlock(boldFont, data.timeLabel + " " + data.totalTime);
        time.setPosition(startPage.width() / 2 - time.getWidth() / 2, name.getY() + name.getHeight() + time.getHeight());
        time.draw(startPage);

        TextBlock distance = new TextBlock(boldFont, data.distanceLabel + " " + data.totalDistance);
        distance.setPosition(startPage.width() / 2 - distance.getWidth() / 2, time.getY() + distance.getHeight() + time.getHeight());
        distance.draw(startPage);
    }

    private List buildHeaderCells(TripRecord trip) {
        List builder = new ArrayList();
        builder.add(new TextCell(smallFont, ""));

        if (trip.hasMultipleDrivers()) {
            builder.add(new TextCell(smallFont, ""));
        }
        TextCell startAddress = new TextCell(smallBoldFont, data.startLabel);
        startAddress.setAlignment(3);

        TextCell endAddress = new TextCell(smallBoldFont, data.destinationLabel);
        endAddress.setAlignment(3);

        builder.add(startAddress);
        builder.add(endAddress);
        builder.add(new TextCell(smallFont, ""));
        builder.add(new TextCell(smallFont, ""));
        builder.add(new TextCell(smallFont, ""));

        for (Iterator it = builder.iterator(); it.hasNext();) {
            TextCell t = (TextCell) it.next();
            t.setFlags(1048576);
            if (zebraStripes) {
                t.setColor(textColor);
                t.setBackground(0xFFFFFF);
            }
        }

        return builder;
    }

    private List buildLabelCells(TripRecord trip) {
        List builder = new ArrayList();
        builder.add(new TextCell(smallFont, ""));

        if (trip.hasMultipleDrivers()) {
            builder.add(new TextCell(smallFont, data.driverLabel));
        }

        builder.add(new TextCell(smallFont, data.startDateLabel));
        builder.add(new TextCell(smallFont, data.startTimeLabel));
        builder.add(new TextCell(smallFont, data.startAddressLabel));
        builder.add(new TextCell(smallFont, data.startDateLabel));
        builder.add(new TextCell(smallFont, data.startTimeLabel));
        builder.add(new TextCell(smallFont, data.startAddressLabel));
        builder.add(new TextCell(smallFont, data.durationLabel));
        builder.add(new TextCell(smallFont, data.distanceHeaderLabel));
        builder.add(new TextCell(smallFont, data.descriptionLabel));

        for (Iterator it = builder.iterator(); it.hasNext();) {
            TextCell t = (TextCell) it.next();
            t.setFlags(1048576);
            if (zebraStripes) {
                t.setColor(textColor);
                t.setBackground(0xFFFFFF);
            }
        }

        return builder;
    }

    private String truncate(String s, int max) {
        if (s == null) { return ""; }
        if (s.length() < max) { return s; } // nothing to do
        String truncated = s.substring(0, max - 3);
        return truncated + "...";
    }

    public boolean generate() {
        try {
            if (data.simpleLayout) {
                drawSimpleFirstPage();
            } else {
                drawFirstPage();
            }

            currentPage = newPage();
            float y = 80;
            for (Iterator it = data.entries.iterator(); it.hasNext(); y = drawTripSection((TripRecord) it.next(), y)) {
            }
            document.close();
            if (data.logoStream != null) { data.logoStream.close(); }
            if (data.signatureStream != null) { data.signatureStream.close(); }
            if (data.outputStream != null) { data.outputStream.close(); }
            return true;
        } catch (Exception e) {
            CrashHandler.stackTraceToString(e);
            e.printStackTrace();
        }
        return false;
    }

}
