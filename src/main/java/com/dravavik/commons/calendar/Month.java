/*
 * Renders one month as a grid of day cells, each showing its date and coloured blocks placed by
 * time of day, with a band under every week row giving that week's total duration. setData stores
 * the day map and options and invalidates. Every onDraw then rebuilds the whole layout through
 * layoutDays from the measured width and height before painting summaries, cells, the today marker
 * and event blocks. Touch handling marks the pressed cell and, after a 500 ms hold, reports a date
 * to the ScheduleEditor callback; releasing or cancelling clears the mark and the pending
 * callback.
 */
package com.dravavik.commons.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ids.AttrIds;
import app.logbook.layout.DaySummary;
import app.logbook.layout.LogEntry;
import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.ThemeAttrs;
import app.theme.AppTheme;
import schedule.ScheduleEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class Month extends View {

    private LocalDateTime currentMonth = new LocalDateTime();
    private Day[] days;
    private Paint selectedPaint;
    private Paint gridPaint;
    private Paint eventPaint;
    private int heightUnit;

    private Paint dayTextPaint;
    private Paint todayTextPaint;
    private Paint dayBackgroundPaint;
    private float density;
    private int firstDayOffset;

    /**
     * Keyed by day of month as an Integer, with DaySummary values; a day without an entry is drawn
     * empty.
     */
    Map dayEvents;
    private Paint linePaint;
    private Paint todayBorderPaint;
    private Paint selectedTextPaint;
    private Paint summaryTextPaint;
    private Paint summaryBackgroundPaint;

    /**
     * One band below a week row; its bounds span the full width and its text is centred in it.
     */
    class SummaryRow {
        public String title;
        public String value;
        public RectF bounds = new RectF();
        StringBuilder builder = new StringBuilder();

        public SummaryRow(String title, String value) {
            this.title = title;
            this.value = value;
        }

        @Override
        public String toString() {
            // The builder is reused, so each call clears it first; with the empty title used here
            // the text starts with a space.
            builder.delete(0, builder.length());
            builder.append(title).append(" ").append(value);
            return builder.toString();
        }
    }

    class EventBlock {
        public RectF bounds;
        public int color;
        public EventBlock(RectF bounds, int color) {
            this.bounds = bounds;
            this.color = color;
        }
    }

    class Day {
        public RectF bounds = new RectF();
        public String label;
        public EventBlock[] events;
        public RectF spareBounds = new RectF();
        boolean today = false;
    }

    /**
     * Band height in pixels, subtracted from each week's share of the view height.
     */
    final int summaryRowHeight = 40;
    /**
     * Baseline of the day label below the cell top, in pixels.
     */
    final int dayLabelOffset = 25;

    private int width;
    private int height;
    List summaryRows = new ArrayList();
    /**
     * 1-based day of month of the cell currently held, or null when nothing is pressed.
     */
    Integer pressedDay = null;
    Handler handler = new Handler();
    boolean sundayFirst = false;
    private ScheduleEditor touchCallback;

    // Fires when a day has been held down long enough
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // The null check covers a release that cleared the press after this was posted.
            if(pressedDay != null) {
                if(touchCallback != null) {
                    // Day 1 maps to currentMonth itself, day n to n - 1 days after it.
                    touchCallback.onEditEnd(currentMonth.plusDays(pressedDay - 1));
                }
                pressedDay = null;
                invalidate();
            }
        }
    };

    private void initPaints() {
        density = getResources().getDisplayMetrics().density;
        // Pixel unit for the view height; onMeasure uses 20 of them.
        heightUnit = AppPreferences.getRowMetrics(getContext()).width;

        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSurfaceBorderColor()));
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);

        todayBorderPaint = new Paint();
        todayBorderPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
        todayBorderPaint.setAntiAlias(true);
        todayBorderPaint.setStyle(Paint.Style.STROKE);
        todayBorderPaint.setStrokeWidth(1);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));

        selectedPaint = new Paint();
        selectedPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));

        dayBackgroundPaint = new Paint();
        dayBackgroundPaint.setColor(getResources().getColor(ThemeAttrs.getThemeResourceId(getContext(), AttrIds.dayBackground)));

        Integer dayTextColor = AppTheme.getInstance(getContext()).getOverlayColor();
        // Without an overlay colour the day labels fall back to the accent colour, which the today
        // label also uses.
        if(dayTextColor == null) {
            dayTextColor = AppTheme.getInstance(getContext()).getAccentColor();
        }
        dayTextPaint = new Paint();
        dayTextPaint.setColor(getResources().getColor(dayTextColor));
        dayTextPaint.setTextSize(23);
        dayTextPaint.setAntiAlias(true);


        selectedTextPaint = new Paint();
        selectedTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSelectedColor()));
        selectedTextPaint.setTextSize(25);
        selectedTextPaint.setAntiAlias(true);

        todayTextPaint = new Paint();
        todayTextPaint.setColor(getResources().getColor(dayTextColor));
        todayTextPaint.setTextSize(27);
        todayTextPaint.setAntiAlias(true);
        todayTextPaint.setFakeBoldText(true);

        eventPaint = new Paint();
        summaryTextPaint = new Paint();
        summaryTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getIconColor()));
        summaryTextPaint.setTextSize(25);
        summaryTextPaint.setAntiAlias(true);
        summaryTextPaint.setFakeBoldText(true);

        summaryBackgroundPaint = new Paint();
        summaryBackgroundPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getHintColor()));
        summaryBackgroundPaint.setAntiAlias(true);
    }

    public void setData(Map data, LocalDateTime currentMonth, boolean sundayFirst) {
        this.currentMonth = currentMonth;
        this.sundayFirst = sundayFirst;
        // Reset so layoutDays recomputes the leading empty cells for the new month and week start.
        firstDayOffset = 0;
        dayEvents = data;
        invalidate();
    }

    public void setTouchCallback(ScheduleEditor touchCallback) {
        this.touchCallback = touchCallback;
    }

    private void layoutDays(Map data, LocalDateTime date) {
        summaryRows.clear();

        LocalDateTime now = new LocalDateTime();
        boolean currentMonth = now.getYear() == date.getYear() &&
                now.getMonthOfYear() == date.getMonthOfYear();

        // Count the empty cells before the first day of the month
        int firstDayOfWeek = sundayFirst ? DateTimeConstants.SUNDAY : DateTimeConstants.MONDAY;
        if(date.getDayOfWeek() != firstDayOfWeek) {
            // The search resumes from the stored offset, so after one pass it stays until setData
            // resets it. Example: a date on Wednesday with Monday first steps back through
            // Wednesday, Tuesday and Monday, so the offset is 2.
            while(date.minusDays(firstDayOffset).getDayOfWeek() != firstDayOfWeek) {
                firstDayOffset++;
            }
        }
        // With 31 days and offset 2 the grid has 33 cells, so ceil(33 / 7) gives 5 weeks.
        int dayCount = this.currentMonth.dayOfMonth().getMaximumValue();
        Day[] days = new Day[dayCount];
        dayCount += firstDayOffset;
        int weekCount = (int) Math.ceil(dayCount / 7f);

        // Integer division comes first: height 1000 over 5 weeks gives 200, less the 40-pixel
        // band, so each cell is 160 pixels tall.
        float rowHeight = (this.height / weekCount) - summaryRowHeight;
        float unit = this.width /  7f;

        float y = 0;
        Duration weekDuration = new Duration(0);
        for(int day = 0 ; day < dayCount; day++) {
            // Cells before the first day are left empty; day is the grid index, so day % 7 is the
            // column.
            if(day >= firstDayOffset) {
                // Reaching a new row closes the previous week: its band goes under that row and
                // the week's total restarts. Index 0 is excluded so a month starting in the first
                // column gets no band above it.
                if(day % 7 == 0 && day != 0) {
                    SummaryRow summary = new SummaryRow("", DateFormats.getDurationFormatterHms().print(weekDuration.toPeriod()));
                    y += rowHeight;
                    summary.bounds.set(0, y, width, y + summaryRowHeight);
                    y += summaryRowHeight;
                    summaryRows.add(summary);
                    weekDuration = new Duration(0);
                }

                int offsetFromMonth = day - firstDayOffset + 1;
                Day d = new Day();
                days[day - firstDayOffset] = d;
                d.label = Integer.valueOf(offsetFromMonth).toString();
                d.bounds.set((day % 7) * unit, y, ((day % 7) * unit + unit), y + rowHeight);
                d.today = offsetFromMonth == now.getDayOfMonth() && currentMonth;
                // The lookup key is the 1-based day of month.
                DaySummary daySummary = (DaySummary)data.get(offsetFromMonth);
                if(daySummary == null) {
                    daySummary = new DaySummary();
                }

                // Durations of all days in the grid row add into weekDuration for the band.
                weekDuration = weekDuration.plus(daySummary.duration);
                List entries = daySummary.items;
                d.events = new EventBlock[entries.size()];
                // Events are placed below the day label, scaled over 24 hours
                float dayHeight = d.bounds.height() - 30;
                float dayYOffset = d.bounds.top + 30;
                int e = 0;

                for(Iterator iter = entries.iterator();iter.hasNext();e++) {
                    LogEntry entry = (LogEntry)iter.next();
                    // Start and end become minutes since midnight, and a position is minutes / 60
                    // hours out of 24 across dayHeight. For a 160-pixel cell, dayHeight is 130 and
                    // a 06:00 start (360 minutes) lies 32.5 pixels below dayYOffset.
                    int startHour = entry.getStart().getHourOfDay() * 60 + entry.getStart().getMinuteOfHour();
                    int endHour = entry.getEnd().getHourOfDay() * 60 + entry.getEnd().getMinuteOfHour();
                    Integer color = entry.getFlagOne();
                    if(color == null) {
                        color = getResources().getColor(android.R.color.darker_gray);
                    }
                    // Blocks are inset 4 pixels on each side of the cell.
                    d.events[e] = new EventBlock(new RectF(d.bounds.left + 4, dayYOffset + (startHour / 60f * dayHeight / 24f),
                            d.bounds.right - 4, dayYOffset + (endHour / 60f * dayHeight / 24f)),
                            color);
                }
            }
        }

        // The last week's band is added after the loop because no further row start triggers it; y
        // is not advanced past it since nothing follows.
        SummaryRow summary = new SummaryRow("", DateFormats.getDurationFormatterHms().print(weekDuration.toPeriod()));
        y += rowHeight;
        summary.bounds.set(0, y, width, y + summaryRowHeight);
        summaryRows.add(summary);
        this.days = days;
    }

    public Month(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout is rebuilt on every frame, so cell geometry follows the last measured size and
        // the latest data.
        layoutDays(dayEvents, currentMonth);
        if(days == null) {
            return;
        }

        for(Iterator iter = summaryRows.iterator();iter.hasNext();) {
            SummaryRow summary = (SummaryRow)iter.next();
            String text = summary.toString();
            // Centred horizontally; the baseline sits 12 pixels above the band's bottom.
            float textX = (width - summaryTextPaint.measureText(text)) / 2f;
            canvas.drawRect(summary.bounds, summaryBackgroundPaint);
            canvas.drawText(text, textX, summary.bounds.bottom - 12, summaryTextPaint);
        }

        for(int d = 0 ; d < days.length; d++) {
            Day day = days[d];
            // pressedDay is 1-based, hence the comparison with d + 1.
            boolean selected = pressedDay != null && pressedDay == d + 1;
            Paint bgPaint = selected ? selectedPaint : dayBackgroundPaint;
            Paint textPaint = selected ? selectedTextPaint : dayTextPaint;
            // The selected style wins over the today style for the label; the today border is
            // still drawn.
            if(day.today && !selected) {
                textPaint = todayTextPaint;
            }
            RectF bounds = day.bounds;
            canvas.drawRect(bounds, bgPaint);
            canvas.drawRect(bounds, gridPaint);

            canvas.drawText(day.label, bounds.left + density * 2,
                    bounds.top + density * 2  + dayLabelOffset,
                    textPaint);

            if(day.today) {
                Rect rect = new Rect();
                todayTextPaint.getTextBounds(day.label, 0, day.label.length(), rect);
                // The border hugs the label's text bounds, measured with the today paint, plus 6
                // dp of padding.
                canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.left + rect.width() + density * 6,
                        bounds.top + rect.height() + density * 6, todayBorderPaint);
            }

            // Event blocks are painted last, over the cell background and grid lines; the shared
            // paint is recoloured for each block.
            for(int e = 0 ; e < day.events.length; e++) {
                RectF event = day.events[e].bounds;
                eventPaint.setColor(day.events[e].color);
                canvas.drawRect(event, eventPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at 20 units regardless of the parent's spec; width takes the spec's
        // size.
        height = heightUnit * 20;
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onSave is called for every touch event, before the action is examined.
        if(touchCallback != null) {
            touchCallback.onSave();
        }
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Coordinates are truncated to int before the hit test; the first cell containing the
            // point becomes the pressed day.
            for(int d = 0 ; d < days.length; d++) {
                Day day = days[d];
                if(day.bounds.contains(x, y)) {
                    pressedDay = d + 1;
                    handler.postDelayed(longPressRunnable, 500);
                    invalidate();
                    break;
                }
            }
            // Returning true on down keeps the following up or cancel events coming to this view.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removing the pending callback stops a release before 500 ms from counting as a long
            // press.
            if(pressedDay != null) {
                pressedDay = null;
                invalidate();
                handler.removeCallbacks(longPressRunnable);
            }
            return super.onTouchEvent(event);
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            if(pressedDay != null) {
                pressedDay = null;
                invalidate();
                handler.removeCallbacks(longPressRunnable);
            }
            return super.onTouchEvent(event);
        }
        // Other actions, such as moves, are consumed without changing the pressed day.
        return true;
    }
}
