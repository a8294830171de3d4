package app.imaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of cells drawn over as many pages as it needs. The rows are lists of Cell; the first
 * headerRows of them are the header, drawn again at the top of every page the table continues on.
 * Each draw call fills the page from the table position down to the bottom margin and remembers
 * where it stopped; hasMoreRows tells whether another page is needed.
 */
public class Table {

    private static final float DEFAULT_COLUMN_WIDTH = 50f;
    private static final float PADDING = 2f;
    private static final float BOTTOM_MARGIN = 30f;
    private static final float LINE_WIDTH = 0.5f;

    private List<List<Cell>> rows = new ArrayList<>();
    private int headerRows;
    private final Map<Integer, Float> columnWidths = new HashMap<>();
    private float x;
    private float y;
    private int borderColor = 0x000000;
    private int mergeFrom = -1;
    private int mergeTo = -1;
    private int nextRow = 0;

    /**
     * rows is a list of rows, each a list of Cell.
     */
    public void setRows(List rows, int headerRows) {
        this.rows = new ArrayList<>();
        for (Object row : rows) {
            List<Cell> cells = new ArrayList<>();
            for (Object cell : (List) row) {
                cells.add((Cell) cell);
            }
            this.rows.add(cells);
        }
        this.headerRows = Math.min(headerRows, this.rows.size());
        this.nextRow = 0;
    }

    public void setColumnWidth(int column, float width) {
        columnWidths.put(column, width);
    }

    /**
     * Top left corner of the table on the next page drawn.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    /**
     * Joins the rows firstRow to lastRow: no line is drawn between them.
     */
    public void mergeCells(int firstRow, int lastRow) {
        this.mergeFrom = firstRow;
        this.mergeTo = lastRow;
    }

    public boolean hasMoreRows() {
        return nextRow < rows.size();
    }

    /**
     * Height of all rows together, as if drawn on one page.
     */
    public float getHeight() {
        float height = 0;
        for (List<Cell> row : rows) {
            height += rowHeight(row);
        }
        return height;
    }

    /**
     * Draws the header and as many further rows as fit above the bottom margin of the page; at least
     * one row is drawn on every page, however tall.
     */
    public TableResult draw(PdfPage page) {
        float top = y;
        boolean continued = nextRow > 0;
        if (!continued) {
            nextRow = headerRows;
        }
        for (int r = 0; r < headerRows; r++) {
            top = drawRow(page, r, top);
        }
        float limit = page.getHeight() - BOTTOM_MARGIN;
        int drawn = 0;
        while (nextRow < rows.size()) {
            float height = rowHeight(rows.get(nextRow));
            if (drawn > 0 && top + height > limit) {
                break;
            }
            top = drawRow(page, nextRow, top);
            nextRow++;
            drawn++;
        }
        page.drawLine(x, top, x + tableWidth(), top, LINE_WIDTH, borderColor);
        return new TableResult(top);
    }

    private float drawRow(PdfPage page, int index, float top) {
        List<Cell> row = rows.get(index);
        float height = rowHeight(row);
        int column = 0;
        float left = x;
        List<Float> edges = new ArrayList<>();
        for (Cell cell : row) {
            float width = 0;
            for (int c = 0; c < cell.colSpan; c++) {
                width += columnWidth(column + c);
            }
            column += cell.colSpan;
            if (cell.background != null) {
                page.fillRect(left, top, width, height, cell.background);
            } else if (cell.shaded) {
                page.fillRect(left, top, width, height, 0xE6E6E6);
            }
            drawText(page, cell, left, top, width, height);
            edges.add(left);
            left += width;
        }
        edges.add(left);
        for (float edge : edges) {
            page.drawLine(edge, top, edge, top + height, LINE_WIDTH, borderColor);
        }
        boolean joined = index > mergeFrom && index <= mergeTo;
        if (!joined) {
            page.drawLine(x, top, x + tableWidth(), top, LINE_WIDTH, borderColor);
        }
        return top + height;
    }

    private void drawText(PdfPage page, Cell cell, float left, float top, float width, float height) {
        Font font = cell.drawFont();
        float lineHeight = lineHeight(font);
        page.beginClip(left, top, width, height);
        float baseline = top + PADDING + font.getAscent();
        for (String line : cell.lines(width - 2 * PADDING)) {
            float textWidth = font.stringWidth(line);
            float textX = left + PADDING;
            if ((cell.flags & Cell.RIGHT) != 0) {
                textX = left + width - PADDING - textWidth;
            } else if ((cell.flags & Cell.CENTER) != 0) {
                textX = left + (width - textWidth) / 2;
            }
            if (line.length() > 0) {
                page.drawText(font, textX, baseline, line, cell.color);
            }
            baseline += lineHeight;
        }
        page.endClip();
    }

    private float rowHeight(List<Cell> row) {
        float height = 0;
        int column = 0;
        for (Cell cell : row) {
            float width = 0;
            for (int c = 0; c < cell.colSpan; c++) {
                width += columnWidth(column + c);
            }
            column += cell.colSpan;
            height = Math.max(height, cell.lines(width - 2 * PADDING).size() * lineHeight(cell.font));
        }
        return height + 2 * PADDING;
    }

    private static float lineHeight(Font font) {
        return font.getHeight() * 1.2f;
    }

    private float columnWidth(int column) {
        Float width = columnWidths.get(column);
        return width != null ? width : DEFAULT_COLUMN_WIDTH;
    }

    private float tableWidth() {
        int columns = 0;
        for (List<Cell> row : rows) {
            int count = 0;
            for (Cell cell : row) {
                count += cell.colSpan;
            }
            columns = Math.max(columns, count);
        }
        float width = 0;
        for (int c = 0; c < columns; c++) {
            width += columnWidth(c);
        }
        return width;
    }
}
