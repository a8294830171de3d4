/*
 * Draws the one-line header above the day columns: a left cell with a week label, then one cell
 * per day. Each day cell gets a today, weekend or plain background and the longest label that
 * fits. setDays builds three labels per day (number, abbreviated name, full name), and onDraw
 * picks one by how many characters of a sample string fit in the column. The left cell is
 * textWidth wide, matching the hour column of the timetable below. Nothing is drawn until setDays
 * has been called.
 */
package com.dravavik.commons.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.theme.AppTheme;

import org.joda.time.LocalDateTime;


import app.logbook.layout.WeekLabelView;
import com.dravavik.freelogbook.R;

public class DayHeader extends WeekLabelView {

    private Paint boldTextPaint;

    private Paint dayTextPaint;

    private Paint backgroundPaint;

    private Paint todayPaint;

    private Paint weekendBackgroundPaint;

    private Paint weekendTextPaint;

    private int measuredWidth;

    float dayWidth;

    private int dayCount = 5;

    LocalDateTime firstDay;

    String titleText = "";

    LocalDateTime today;

    RectF headerRect = new RectF();

    RectF dayRect = new RectF();

    /**
     * Only its length matters: onDraw counts how many of its characters fit in one day column.
     */
    String measureSample = "asdfasdfasdfasdfasdfasdf";

    String[] dayNumbers = null;

    String[] shortLabels = null;

    String[] fullLabels = null;

    /**
     * Minimum count of fitting sample characters for the abbreviated label; below it only the day
     * number is shown.
     */
    final int maxVisibleDays = 6;

    /**
     * Grows in setDays to the longest full label seen and is never reduced by later calls.
     */
    int fullLabelMinWidth = 7;

    /**
     * Column index shaded as weekend; the end index is shaded only when seven days are shown.
     */
    private int weekendStartIndex = 5;

    private int weekendEndIndex = 6;

    protected void initPaints() { 
        paint.setColor(getResources().getColor(
            AppTheme.getInstance(getContext()).getSelectedColor()));
        boldTextPaint = new Paint();
        boldTextPaint.setTextSize(textSize);
        boldTextPaint.setFakeBoldText(true);
        dayTextPaint = new Paint();
        dayTextPaint.setTextSize(textSize);
        dayTextPaint.setColor(getResources().getColor(
            AppTheme.getInstance(getContext()).getTextColor()));        
        dayTextPaint.setAntiAlias(true);
        backgroundPaint = new Paint();        
        backgroundPaint.setColor(getResources().getColor(
            AppTheme.getInstance(getContext()).getAccentColor()));
        backgroundPaint.setAntiAlias(true);
        todayPaint = new Paint();        
        todayPaint.setColor(getResources().getColor(
            AppTheme.getInstance(getContext()).getDividerColor()));
        todayPaint.setAntiAlias(true);
        weekendBackgroundPaint = new Paint();
        weekendBackgroundPaint.setColor(getResources().getColor(AppTheme.getInstance(
            getContext()).getSurfaceColor()));
        weekendTextPaint = new Paint();
        weekendTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext())
            .getPressedColor()));
        weekendTextPaint.setTextSize(paint.getTextSize());
        weekendTextPaint.setAntiAlias(true);
    } //end initPaints    

    /**
     * Rebuilds the labels for numDays days from firstDay and redraws the header. With sundayStart,
     * columns 6 and 0 are the weekend; otherwise columns 5 and 6 are.
     */
    public void setDays(LocalDateTime firstDay, int numDays, boolean sundayStart) {
        if (sundayStart) {
            weekendStartIndex = 6;
            weekendEndIndex = 0;
        } else {
            weekendStartIndex = 5;
            weekendEndIndex = 6;
        } // end if
        dayCount = numDays;
        this.firstDay = firstDay;
        // Week label resource text followed by the week-of-weekyear number of the first day.
        titleText = getResources().getString(R.string.weekLabel) + 
            firstDay.getWeekOfWeekyear();
        dayNumbers = new String[dayCount];
        shortLabels = new String[dayCount];
        fullLabels = new String[dayCount];
        today = new LocalDateTime();      
        LocalDateTime firstDayTime = this.firstDay.plusDays(0);              
        for (int i = 0; i < dayCount; i++) {
            LocalDateTime dateTime = this.firstDay.plusDays(i);
            Integer dayOfMonth = dateTime.getDayOfMonth();        
            dayNumbers[i] = dayOfMonth.toString();
            StringBuilder shortString = new StringBuilder();
            // Short label is the first two characters of the day name plus the day number, as in
            // "Mo, 14"; a name of two characters or fewer gives just the number.
            if (dateTime.dayOfWeek().getAsText().length() > 2) {            
                shortString.append(dateTime.dayOfWeek().getAsText().substring(0, 2));
                shortString.append(", ");
            }
            shortString.append(dayOfMonth);
            shortLabels[i] = 
                shortString.toString();
            fullLabels[i] = dateTime.dayOfWeek().getAsText() + ", " + String.valueOf(dayOfMonth);
            if (fullLabels[i].length() > fullLabelMinWidth)
                fullLabelMinWidth = fullLabels[i].length();
        } // end for
        invalidate();
    } //end setDays

    public DayHeader(Context context, AttributeSet as) {
        super(context, as);
        initPaints();
    } //end DayHeader

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dayNumbers == null)
            return;
        // Columns share the width left after the textWidth left cell, which matches the
        // timetable's column width below.
        dayWidth = ((measuredWidth - textWidth) / (float)dayCount);
        float dayLeft = 0;
        // Centres text vertically; with lineHeight 40 and text size 20, the baseline is 40 − 10 =
        // 30.
        float verticalOffset = (this.lineHeight - (this.lineHeight - paint.getTextSize()) / 2);
        dayLeft = textWidth; // Alignment with the Calendar view.
        headerRect.set(-15, 0, dayLeft, lineHeight);
        canvas.drawRect(headerRect, backgroundPaint);
        canvas.drawText(titleText, 3, verticalOffset, paint);
        LocalDateTime firstDayTime = firstDay.plusDays(0);        
        for (int i = 0; i < dayCount; i++) {
            Paint backgroundPaint, dayPaint;
            LocalDateTime dateTime = firstDay.plusDays(i);
            // Compares year and day of year. A single-day header never gets the today color.
            if ((dateTime.getYear() == today.getYear())
                && (dateTime.getDayOfYear() == today.getDayOfYear()) && (dayCount != 1)) {
                backgroundPaint = this.todayPaint;
                dayPaint = this.dayTextPaint;
            } else if (((i == weekendStartIndex) || 
                ((i == weekendEndIndex) && (dayCount == 7)))) {
                backgroundPaint = this.weekendBackgroundPaint;
                dayPaint = this.weekendTextPaint;
            } else {
                backgroundPaint = this.backgroundPaint;
                dayPaint = paint;
            }
            dayRect.set(dayLeft, 0, dayLeft + dayWidth, lineHeight);
            canvas.drawRect(dayRect, backgroundPaint);
            String printString = fullLabels[i];
            // Picks the label by how many sample characters fit in the column minus 4 pixels. For
            // example, if 8 fit and the longest full label is 9 characters, the short label is
            // used; if fewer than 6 fit, only the day number is shown.
            int lengthForSize = paint.breakText(measureSample, true, dayWidth - 4, null);      
            if (lengthForSize >= fullLabelMinWidth) {
                printString = fullLabels[i];
            } else if (lengthForSize >= maxVisibleDays) {
                printString = shortLabels[i];
            } else {
                printString = dayNumbers[i];
            }
            canvas.drawText(printString, dayLeft + 
                (dayWidth - paint.measureText(printString)) / 2, verticalOffset, dayPaint);
            dayLeft += dayWidth;
        } //end for
    } //end onDraw

    /**
     * Height is always one lineHeight, and width comes from the spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredWidth = measuredWidth;
        int desiredHeight = lineHeight;
        setMeasuredDimension(desiredWidth, desiredHeight);
    } //end onMeasure

} //end DayHeader
