/*
 * drawRows works in two passes. It first fixes column positions from the longest text in each
 * column, then draws every row at those positions, shortening titles that would reach the detail
 * column. onMeasure supplies viewWidth, which anchors the percentage column to the right edge.
 * computeHeight replaces the default rowHeight with one taken from the text size, and drawRows
 * then uses that value both for the row step and for the width of each colored square.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

/**
 * Draws one line per chart row: a colored bar, the title and right-aligned
 * detail, category and percentage columns.
 */
public class RowChartView extends View {

    protected ChartData chartData;
    protected Paint paint;
    protected Paint barPaint = new Paint();
    protected Rect textBounds = new Rect();

    private float scale = 1;
    private Paint textPaint;

    public int viewHeight;
    public int viewWidth;

    /**
     * Pixel sizes. rowHeight is overwritten by computeHeight.
     */
    int rowSpacing = 10;
    int rowHeight = 20;

    public RowChartView(Context context) {
        super(context);
        this.chartData = new ChartData();
        initPaints();
    }

    private void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(16f);
    }

    public void drawRows(Canvas canvas, ChartData data) {

        float y = rowSpacing;

        // "Longest" means most characters. The measured width of the chosen string then sets the
        // width of its column.
        String maxTitle = "",
                maxPercent = "",
                maxCategory = "",
                maxDetail =  "";

        // find the longest text of each column
        for (ChartRow row : (List<ChartRow>) data.rows) {
            if (row.getTitle().length() > maxTitle.length()) {
                maxTitle = row.getTitle();
            }
            if (row.getPercentText().length() > maxPercent.length()) {
                maxPercent = row.getPercentText();
            }
            if (row.getCategory().length() > maxCategory.length()) {
                maxCategory = row.getCategory();
            }
            if (row.getDetail().length() > maxDetail.length()) {
                maxDetail = row.getDetail();
            }
        }

        float maxPercentWidth = textPaint.measureText(maxPercent);
        float maxCategoryWidth = textPaint.measureText(maxCategory);
        float maxDetailWidth = textPaint.measureText(maxDetail);
        int margin = (int) (5 * scale);
        // Columns are packed leftwards from the right edge with a 5 px margin (scale stays 1). For
        // example, viewWidth 400 and a percent width of 50 give percentStart 350; a category width
        // of 80 gives 265; a detail width of 60 gives detailStart 200.
        float percentStart = viewWidth - maxPercentWidth;
        float categoryStart = percentStart - maxCategoryWidth - margin;
        float detailStart = categoryStart - maxDetailWidth - margin;

        for (ChartRow row : (List<ChartRow>) data.rows) {
            barPaint.setColor(row.getColor());
            // y advances before drawing, so with the defaults the first baseline sits at 10 + 20 +
            // 10 = 40 and each later row is 30 px lower.
            y += (rowHeight + rowSpacing);
            float textWidth;

            textWidth = textPaint.measureText(row.getCategory());
            float detailWidth = textPaint.measureText(row.getDetail());
            float percentWidth = textPaint.measureText(row.getPercentText());

            // Offsetting by (column width − text width) right-aligns each text: a 30 px percent
            // text in a 50 px column starts 20 px into it.
            canvas.drawText(row.getPercentText(), percentStart + (maxPercentWidth - percentWidth), y , textPaint);
            canvas.drawText(row.getCategory(), categoryStart + (maxCategoryWidth - textWidth), y , textPaint);
            canvas.drawText(row.getDetail(), detailStart + (maxDetailWidth - detailWidth), y , textPaint);

            // shorten the title so it fits in front of the detail column
            String title = row.getTitle();
            // Counts how many leading characters fit between the title's x = 25 and the start of
            // the detail column.
            int maxDetailChars = textPaint.breakText(title, true, detailStart - 25, null);
            if (maxDetailChars != title.length()) {
                // For example, if 12 of 20 characters fit, 9 are kept and "..." is added. Titles
                // of 5 characters or fewer, or fits of 5 or fewer, are cut without an ellipsis.
                if (title.length() > 5 && maxDetailChars > 5) {
                    maxDetailChars = maxDetailChars - 3;
                    title = title.substring(0, maxDetailChars) + "...";
                } else {
                    title = title.substring(0, maxDetailChars);
                }

            }

            canvas.drawText(title, 25, y, textPaint);
            textPaint.getTextBounds(title, 0, title.length(), textBounds);
            // bounds.top is negative, so the square spans the title's ascent above the baseline
            // and is rowHeight wide from x = 0.
            RectF rectF = new RectF(0,y + textBounds.top,rowHeight,y);
            canvas.drawRect(rectF, barPaint);
        }
    }

    public int computeHeight(int numberOfRows) {
        Rect bounds = new Rect();
        // Only the first character "a" is measured (index 0 to 1).
        textPaint.getTextBounds("asdf", 0, 1,bounds);
        rowHeight = bounds.height();
        // Each row is given rowHeight plus two spacings. For example, a text height of 12 gives 32
        // px per row, so 5 rows need 160 px.
        viewHeight = numberOfRows * (rowHeight + rowSpacing * 2);
        return viewHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is set equal to width, making the view square. viewWidth is stored here for
        // drawRows.
        viewHeight = viewWidth = width;
        setMeasuredDimension(width, viewHeight);
    }

}
