/*
 * Draws a row of duration totals, one per column, to the right of a leading margin of textWidth
 * pixels. setSums supplies the column count and a list of DaySummary objects. onDraw sizes the
 * text so a sample label fits one column, then prints each summary's duration centred in its
 * column. It draws no text when the list size differs from the count.
 */
package com.dravavik.commons.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.logbook.layout.DaySummary;
import app.logbook.layout.WeekLabelView;
import app.route.DateFormats;
import app.theme.AppTheme;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.base.AbstractDuration;

public class WeekSumHeader extends WeekLabelView {

    List sums;
    int spacing = 1;
    private int width;
    LocalDateTime date = new LocalDateTime();

    private RectF bounds = new RectF();
    float columnWidth;
    private int columnCount = 5;
    String sampleText = "00h 00m";
    private Paint sumPaint;

    protected void initPaints() {
        paint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getIconColor()));

        sumPaint = new Paint();
        sumPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getHintColor()));
        sumPaint.setAntiAlias(true);
    }

    public void setSums(int columnCount, List sums) {
        this.sums = sums;
        this.columnCount = columnCount;
        invalidate();
    }

    public WeekSumHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(sums == null) {
            return;
        }

        // textWidth here is the inherited field; the local declared below shadows it only from its
        // declaration on.
        columnWidth = (width - textWidth) / columnCount;
        float offset = textWidth;

        // This first measurement uses whatever text size paint already has, which may be a size
        // shrunk on an earlier draw.
        float textWidth = paint.measureText( sampleText );
        int textSize = 25;

        // Shrink the text until the sample fits into a column
        while(textWidth > columnWidth - 8 && textSize > 1) {
            // Each step sets the size to textSize, so the first size tried is 24.
            textSize--;
            paint.setTextSize(textSize);
            textWidth = paint.measureText( sampleText );
        }

        float textOffset = lineHeight - (lineHeight - paint.getTextSize()) / 2;

        bounds.set(0, 0, width, lineHeight);

        if(sums.size() != columnCount) {
            return;
        }

        for (int level = 0; level < columnCount; level++) {
            // Element level is cast to DaySummary, and its duration is printed with the Hms
            // formatter.
            AbstractDuration duration =  ((DaySummary)sums.get(level)).duration;
            String text = DateFormats.getDurationFormatterHms().print(duration.toPeriod());
            canvas.drawText(text, (columnWidth - paint.measureText(text)) / 2f + offset, textOffset, paint);
            offset += columnWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, lineHeight);
    }
}
