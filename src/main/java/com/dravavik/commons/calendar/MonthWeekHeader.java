/*
 * Paints a single row of weekday names over seven equal columns, giving the two weekend columns
 * their own background and text colours. setDate stores the reference date and week start and
 * invalidates. onDraw first asks needsAbbreviation whether any full name is too wide, then draws
 * each column, cutting every name to three characters when it is. Text uses the inherited paint
 * and lineHeight, and lineHeight also sets the measured height.
 */
package com.dravavik.commons.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.logbook.layout.WeekLabelView;
import app.theme.AppTheme;

import org.joda.time.LocalDateTime;

public class MonthWeekHeader extends WeekLabelView {
    private Paint weekdayPaint;
    private LocalDateTime date = new LocalDateTime();
    private boolean sundayFirst;

    RectF cellRect = new RectF();
    private Paint weekendPaint;
    private Paint weekendTextPaint;
    private int width;
    private int height;


    private void initPaints() {
        abbreviateNames = false;
        weekdayPaint = new Paint();
        weekdayPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));

        weekendPaint = new Paint();
        weekendPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceColor()));

        weekendTextPaint = new Paint();
        weekendTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getPressedColor()));
        // The weekend text size is copied once from the inherited paint, so later size changes
        // there do not carry over.
        weekendTextPaint.setTextSize(paint.getTextSize());
        weekendTextPaint.setAntiAlias(true);

    }

    boolean abbreviateNames = false;

    public boolean needsAbbreviation() {
        float columnWidth = width / 7f;
        // In Joda day-of-week numbering 7 is Sunday and 1 is Monday, so this moves to the first
        // day of the date's week.
        LocalDateTime date = sundayFirst ? this.date.withDayOfWeek(7) : this.date.withDayOfWeek(1);

        for(int day = 0 ; day < 7; day++) {
            String text = date.plusDays(day).dayOfWeek().getAsText();
            float textWidth = paint.measureText(text);
            // A 4-pixel margin is kept, and a single name that is too wide abbreviates all seven.
            if(textWidth > columnWidth - 4) {
                return true;
            }
        }

        return false;
    }

    public void setDate(LocalDateTime date, boolean sundayFirst) {
        this.sundayFirst = sundayFirst;
        this.date = date;
        invalidate();
    }

    public MonthWeekHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        abbreviateNames = needsAbbreviation();
        float columnWidth = width / 7f;
        // This baseline centres the text vertically: with lineHeight 40 and text size 20 it is 40
        // - 10 = 30.
        float textOffset = lineHeight - (lineHeight - paint.getTextSize()) / 2;
        LocalDateTime date = sundayFirst ? this.date.withDayOfWeek(7) : this.date.withDayOfWeek(1);

        for(int day = 1 ; day <= 7; day++) {
            // Column positions of Saturday and Sunday depend on the first day of the week
            boolean weekend = sundayFirst ? (day == 1 || day == 7) : (day == 6 || day == 7);
            Paint bgPaint = weekend ? weekendPaint : weekdayPaint;
            Paint textPaint = weekend ? weekendTextPaint : paint;

            float offset = (day - 1) * columnWidth;
            cellRect.set(offset, 0, offset + columnWidth, lineHeight);
            canvas.drawRect(cellRect, bgPaint);

            String text = date.plusDays(day - 1).dayOfWeek().getAsText();
            if(abbreviateNames) {
                text = text.substring(0, 3);
            }
            // Each name is centred in its column using the width measured with the paint it is
            // drawn with.
            int textOffsetX = (int) ((columnWidth - textPaint.measureText(text)) / 2f);
            canvas.drawText(text, offset + textOffsetX, textOffset, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = lineHeight;
        setMeasuredDimension(width, height);
    }
}
