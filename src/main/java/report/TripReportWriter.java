/*
 * Renders a TripReport into a PDF with the PDFjet library. It draws a cover page with logo, title,
 * note, date range, total and a link, then a table of report rows that flows over as many
 * landscape pages as needed. generatePdf drives the order: writeHeader, a fresh page,
 * writeEntries, then closing the document and both streams. The constructor must first create the
 * PDF and fonts; its failures are only printed. The page field and the pageNumber counter are
 * shared across methods, and newPage advances the number each time it creates a page.
 */
package report;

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

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TripReportWriter extends ReportLayout {

	/**
	 * Current page for the table; writeEntries replaces it each time the table overflows.
	 */
	Page page;
	private PDF document;
	private TripReport report;

	/**
	 * Incremented by newPage, so the cover page is numbered 1 and the first table page 2.
	 */
	int pageNumber = 0;
	/**
	 * Serves as a colour value: 0 (black in RGB) is used for cell borders and the link text.
	 */
	int rowOffset = 0;
	int whiteColor = 0xffffff;
	int stripeColor = 0xdcdcdc;

	final float horizontalPadding = 20;
	final float verticalPadding = 20;

	private Font titleFont;
	private Font boldHeaderFont;
	private Font headerFont;
	private Font textFont;
	private Font boldTextFont;
	private Font smallFont;
	private Font footerFont;

	public TripReportWriter(TripReport report) {
		this.report = report;
		try {
			this.document = new PDF(report.outputStream);
			document.setTitle(report.title);
			document.setSubject(report.dateRange);
			document.setAuthor(report.title);

			titleFont = new Font(document, CoreFont.HELVETICA_BOLD);
			titleFont.setSize(32f);
			boldHeaderFont = new Font(document, CoreFont.HELVETICA_BOLD);
			headerFont = new Font(document, CoreFont.HELVETICA);
			boldHeaderFont.setSize(14f);
			headerFont.setSize(14f);
			textFont = new Font(document, CoreFont.HELVETICA);
			boldTextFont = new Font(document, CoreFont.HELVETICA_BOLD);
			smallFont = new Font(document, CoreFont.HELVETICA);
			footerFont = new Font(document, CoreFont.HELVETICA);

			textFont.setSize(10f);
			boldTextFont.setSize(10f);
			smallFont.setSize(8f);
			footerFont.setSize(8f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * rowCount starts at 1, so even-numbered data rows get the stripe background and odd rows keep
	 * the cell default.
	 */
	private void addStripedRows(List result, List logbooks) {
		int rowCount = 1;
		for (Iterator it = logbooks.iterator(); it.hasNext();) {
			ReportRow row = (ReportRow) it.next();
			List cells = buildRowCells(row);
			if (rowCount % 2 == 0) {
				for (Iterator cellIt = cells.iterator(); cellIt.hasNext();) {
					Cell cell = (Cell) cellIt.next();
					cell.setBgColor(stripeColor);
				}
			}
			result.add(cells);
			rowCount++;
		}

	}

	private Page newPage() throws Exception {
		pageNumber++;
		return new Page(this.document, PageSizes.landscapeSize);
	}

	private List buildRowCells(ReportRow row) {
		List result = new ArrayList();
		Cell dateCell = new Cell(smallFont, row.getDate());
		dateCell.setTextAlignment(1048576);
		// Cells follow the header's column order: date, category, car info, mileage, description,
		// cost. The wrapped cells get rowHeight (30) from ReportLayout.
		Cell carCell = new WrappedCell(smallFont, row.getCategory(), rowHeight);
		carCell.setTextAlignment(0);
		Cell categoryCell = new WrappedCell(smallFont, row.getCarInfo(),
				rowHeight);
		categoryCell.setTextAlignment(0);
		Cell mileageCell = new Cell(smallFont, row.getMileage());
		mileageCell.setTextAlignment(2097152);
		Cell descriptionCell = new WrappedCell(smallFont, row.getDescription(),
				rowHeight);
		descriptionCell.setTextAlignment(0);
		Cell priceCell = new Cell(smallFont, row.getCost());
		priceCell.setTextAlignment(2097152);

		result.add(dateCell);
		result.add(carCell);
		result.add(categoryCell);
		result.add(mileageCell);
		result.add(descriptionCell);
		result.add(priceCell);

		return result;
	}

	private float writeEntries(TripReport report, float topY) throws Exception {
		float startY;
		// Below y 550 there is too little room left, so the table starts on a new page at y 60.
		// generatePdf passes 80, so the table stays on the current page.
		if (topY > 550) {
			page = newPage();
			startY = 60f;
		} else {
			startY = topY;
		}

		List rows = new ArrayList();
		List headerRow = new ArrayList();
		headerRow.add(new Cell(textFont, this.report.dateLabel));
		headerRow.add(new Cell(textFont, this.report.subtitle));
		headerRow.add(new Cell(textFont, this.report.footerLabel));
		headerRow.add(new Cell(textFont, this.report.mileageLabel));
		headerRow.add(new Cell(textFont, this.report.descriptionLabel));
		headerRow.add(new Cell(textFont, this.report.costLabel));

		for (Iterator hItr = headerRow.iterator(); hItr.hasNext();) {
			Cell hCell = (Cell) hItr.next();
			hCell.setBgColor(stripeColor);
			hCell.setTextAlignment(1048576);
		}
		rows.add(headerRow);

		// Data rows come from the report argument, while labels and the total row come from
		// this.report; generatePdf passes the same object.
		addStripedRows(rows, report.rows);
		List result;

		// Every cell of the total row is striped, regardless of how many data rows precede it.
		result = buildRowCells(this.report.getTotalRow());

		for (Iterator it = result.iterator(); it.hasNext();) {
			Cell cell = (Cell) it.next();
			cell.setBgColor(stripeColor);
		}

		rows.add(result);
		Table table = new Table();
		// The 1 makes PDFjet treat the first row as a header row.
		table.setData(rows, 1);
		table.removeLineBetweenRows(0, 1);
		// Example: on a hypothetical 792-wide page, the remaining column gets 792 −
		// (85+150+150+60+80+20+20) = 792 − 565 = 227.
		float descColumnWidth = page.getWidth() - (dateColumnWidth
				+ descriptionColumnWidth + descriptionColumnWidth
				+ mileageColumnWidth + costColumnWidth
				+ horizontalPadding + horizontalPadding);
		// The six widths add up to the page width minus both paddings: 85+150+150+60+remainder+80
		// = width − 40.
		table.setColumnWidth(0, dateColumnWidth);
		table.setColumnWidth(1, descriptionColumnWidth);
		table.setColumnWidth(2, descriptionColumnWidth);
		table.setColumnWidth(3, mileageColumnWidth);
		table.setColumnWidth(4, descColumnWidth);
		table.setColumnWidth(5, costColumnWidth);
		table.setCellBordersColor(rowOffset);

		Point pagingResult = null;
		// lay the table out page by page until no rows are left
		while (true) {

			// The first page the table is drawn on starts at startY, and continuation pages start
			// near the top at y 30.
			if (pagingResult == null) {
				table.setPosition(verticalPadding, startY);
			} else {
				table.setPosition(verticalPadding, 30);
			}

			pagingResult = table.drawOn(page);
			// Each table page gets the column label plus page number at the bottom right, 10 from
			// the right edge and 15 above the bottom.
			TextLine footer = new TextLine(footerFont, this.report.columnLabel
					+ String.valueOf(pageNumber));
			float footerX = page.getWidth() - (footer.getWidth() + 10);
			float footerY = page.getHeight() - 15;
			footer.setPosition(footerX, footerY);
			footer.drawOn(page);
			// After the last rows are drawn, returns the table's end y plus 80 as the next free
			// position, which generatePdf does not use.
			if (!table.hasMoreData()) {
				float totalTableHeight = pagingResult.getY();
				float remaining = totalTableHeight + 80;
				return remaining;
			}
			// Rows remain, so a new page is added and the loop draws the rest there.
			page = newPage();
		}

	}

	private void writeHeader() throws Exception {
		Page page = newPage();

		// The logo is centred on the page, the title sits 40 above the logo's top, and the date
		// range sits 40 below its bottom.
		int center = (int) (page.getHeight() / 2);
		Image logo = new Image(this.document, report.logoStream, 1);
		int heightBy2 = (int) (logo.getHeight() / 2);
		float x = page.getWidth() / 2 - (logo.getWidth() / 2);
		float y = center - heightBy2;
		logo.setPosition(x, y);
		logo.drawOn(page);
		TextLine title = new TextLine(titleFont, report.title);
		title.setFont(titleFont);
		float textX = page.getWidth() / 2 - (title.getWidth() / 2);
		float textY = y - (title.getHeight() + 40);
		title.setPosition(textX, textY);
		title.drawOn(page);

		// Extra description text
		TextLine descriptionText = new TextLine(headerFont);
		descriptionText.setText(report.footerNote);
		float descriptionTextX = page.getWidth() / 2
				- (descriptionText.getWidth() / 2);
		// Placed at the title's y plus its height plus 40; in print mode the note text is empty.
		float descriptionTextY = title.getY() + title.getHeight() + 40;
		descriptionText.setPosition(descriptionTextX, descriptionTextY);
		descriptionText.drawOn(page);

		// date range
		TextLine dateRange = new TextLine(headerFont);
		dateRange.setText(report.dateRange);
		textX = page.getWidth() / 2 - (dateRange.getWidth() / 2);
		textY = center + heightBy2 + 40;
		dateRange.setPosition(textX, textY);
		dateRange.drawOn(page);

		// print total expenses
		TextLine totalTextBlock = new TextLine(headerFont);
		totalTextBlock.setText(report.getTotalLine());

		textX = page.getWidth() / 2 - (totalTextBlock.getWidth() / 2);
		// The total line goes 30 below the date range.
		textY = dateRange.getY() + dateRange.getHeight() + 30;
		totalTextBlock.setPosition(textX, textY);
		totalTextBlock.drawOn(page);
		String url = "http://www.vehicle-log.example";
		TextLine footer = new TextLine(smallFont, url);
		// The link uses colour 0, an underline and a URI action, so clicking it in a viewer opens
		// the address.
		footer.setColor(rowOffset);
		footer.setUnderline(true);
		footer.setURIAction(url);
		textX = page.getWidth() / 2 - (footer.getWidth() / 2);
		textY = page.getHeight() - footer.getHeight() - 10;
		footer.setPosition(textX, textY);
		footer.drawOn(page);

		// add a page number
		footer = new TextLine(footerFont, report.columnLabel
				+ String.valueOf(pageNumber));
		textX = page.getWidth() - (footer.getWidth() + 10);
		textY = page.getHeight() - 15;
		footer.setPosition(textX, textY);
		footer.drawOn(page);
	}

	/**
	 * Returns false after printing any exception. The finally block closes the logo and output
	 * streams whatever happened and ignores errors from those closes.
	 */
	public boolean generatePdf() {
		try {
			writeHeader();
			page = newPage();
			float y = 80;
			writeEntries(report, y);
			// The document is closed before the output stream, so PDFjet can write its remaining
			// data into the stream first.
			document.close();
			this.report.outputStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				this.report.logoStream.close();
			} catch (Exception e) {
			}
			try {
				this.report.outputStream.close();
			} catch (Exception e) {
			}
		}

	}
}
