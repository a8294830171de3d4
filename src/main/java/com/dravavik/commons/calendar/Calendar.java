/*
 * Renders a multi-day, 24-hour timetable: a column of hour labels on the left, then one column per
 * day, with each event drawn as a coloured rectangle with its title and an optional group label.
 * Each onDraw pass recomputes the whole layout. For every layout item in the model's groups, it
 * finds the items it overlaps, gives the item a slot among them, and sets its frame with
 * layoutEvent and its text with fillEventText. It then draws the hour labels, the grid and the
 * events, and draws the pressed group's items last in their enlarged form. On ACTION_DOWN,
 * onTouchEvent records touchX, touchY and pressedGroup, and the click and long-click listeners set
 * in initPaints read those fields to call the ScheduleEditor. The touch path and dateTimeAt expect
 * setEntities to have been called first.
 */
package com.dravavik.commons.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.theme.AppTheme;
import app.route.ColorUtils;
import app.logbook.layout.EntryGroup;
import app.logbook.layout.LayoutItem;
import app.logbook.layout.WeekLabelView;
import schedule.ScheduleEditor;

import app.calendar.CalendarModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class Calendar extends WeekLabelView {

    /**
     * Height in pixels of one hour row; initPaints overwrites this default, and every vertical
     * position in the view is a multiple or fraction of it.
     */
    public int contentHeight = 100;

    public int getContentHeight() {
        return contentHeight;
    } // end getContentHeight

    /**
     * The grid has 24 rows, so a row height of 100 gives 2400; onMeasure uses this as the view's
     * measured height.
     */
    public int getFullContentHeight() {
        return getContentHeight() * 24;
    } // end getFullContentHeight

    /**
     * Fill colour is reset for each event from the entry's flag one before drawing.
     */
    private Paint eventPaint;
    
    /**
     * Recoloured from the entry's flag two and drawn over the item's hit rect when that flag is
     * non-null.
     */
    private Paint secondaryEventPaint;

    private Paint linePaint;

    private Paint gridLinePaint;

    private Paint hourTextPaint;

    private Paint minutePaint;
    
    private Paint hourBackgroundPaint; 

    private Paint amPmPaint;

    private Paint currentHourPaint;

    /**
     * Spans the label column horizontally; drawHourLabels moves its top and bottom to the current
     * hour's row.
     */
    private RectF currentHourRect;

    private Paint highlightPaint;

    private Paint textPaint;

    /**
     * Width from onMeasure; onDraw splits it, minus the label column, into day columns.
     */
    private int viewWidth;

    private int gridColor;

    /**
     * Amount by which the inner rect extends the frame on every side; the inner rect is drawn only
     * for pressed items.
     */
    private int eventPadding;

    /**
     * Recomputed at the start of each onDraw, so dateTimeAt uses the width from the most recent
     * draw.
     */
    private float dayWidth;    
    
    private final String doubleZeroLabel = "00";

    private final String singleZeroLabel = "0";

    String amLabel = "am";

    String pmLabel = "pm";  
    
    /**
     * Captured once at construction, and the current-hour highlight compares hours against it.
     */
    private LocalDateTime today = new LocalDateTime();
    
    // Determines how much to scale textSize based on event duration.
    // Change this if your events are too large or small. 
    float largeTextScale = 0.7f;

    /**
     * Scale of textSize for the middle text tier.
     */
    float mediumTextScale = 0.5f;

    /**
     * Scale of textSize for the smallest text tier.
     */
    float smallTextScale = 0.3f;    

    /**
     * Keyed by colour value (ColorUtils black and white colours) to a TextPaint of this tier;
     * fillEventText looks the paint up by the entry's flag three.
     */
    Map largeTextPaints;

    Map mediumTextPaints;

    Map smallTextPaints;

    /**
     * Receives onSave on every press, onDelete on a click on an event, onEdit on a long click on
     * an event, and onEditStart on a long click on empty grid.
     */
    ScheduleEditor touchListener;
    
    private PointF touchDownPoint;

    /**
     * Group under the finger from ACTION_DOWN until up or cancel; its items are drawn last with
     * their enlarged inner rect.
     */
    EntryGroup pressedGroup;

    /**
     * Rebuilt on every onDraw from the pressed group's items.
     */
    List selectedEvents = new ArrayList();

    CalendarModel model;

    public Calendar(Context context, AttributeSet as) {
        super(context, as);
        initPaints();
    } // end Calendar

    /**
     * Only stores the model and requests a redraw; frames and text are computed later in onDraw.
     */
    public void setEntities(CalendarModel model) {
        this.model = model;
        invalidate();
    } // end setEntities

    public void setOnTouchedListener(ScheduleEditor touchListener) {
        this.touchListener = touchListener;
    } // end setOnTouchedListener

    private void initPaints() { 
        // Replaces the field default of 100 at construction, so every height below comes from
        // metrics.width.
        contentHeight = metrics.width;
        // Event padding comes from the theme's double-density value.
        eventPadding = AppTheme.getInstance(getContext()).getDoubleDensity();
        gridColor = getResources().getColor(android.R.color.darker_gray); 
        eventPaint = new Paint();
        eventPaint.setColor(gridColor); 
        eventPaint.setAntiAlias(true); 
        secondaryEventPaint = new Paint();
        secondaryEventPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
        secondaryEventPaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSelectedColor()));
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        linePaint = new Paint(); 
        largeTextPaints = new HashMap();
        mediumTextPaints = new HashMap();
        smallTextPaints = new HashMap();
        // These are the custom colored text paints for the timetable.
        Paint largeBlackPaint = new TextPaint();
        largeBlackPaint.setColor(ColorUtils.getBrownColor());       
        largeBlackPaint.setTextSize(textPaint.getTextSize() * largeTextScale);
        largeBlackPaint.setAntiAlias(true);         
        Paint mediumBlackPaint = new TextPaint();
        mediumBlackPaint.setColor(ColorUtils.getBrownColor());      
        mediumBlackPaint.setTextSize(textPaint.getTextSize() * mediumTextScale);
        mediumBlackPaint.setAntiAlias(true);        
        Paint smallBlackPaint = new TextPaint();        
        smallBlackPaint.setColor(ColorUtils.getBrownColor());       
        smallBlackPaint.setTextSize(textPaint.getTextSize() * smallTextScale);
        smallBlackPaint.setAntiAlias(true); 
        Paint largeWhitePaint = new TextPaint();
        largeWhitePaint.setColor(ColorUtils.getWhiteColor()); 
        largeWhitePaint.setTextSize(textPaint.getTextSize() * largeTextScale);
        largeWhitePaint.setAntiAlias(true); 
        Paint mediumWhitePaint = new TextPaint();
        mediumWhitePaint.setColor(ColorUtils.getWhiteColor()); 
        mediumWhitePaint.setTextSize(textPaint.getTextSize() * mediumTextScale);
        mediumWhitePaint.setAntiAlias(true); 
        Paint smallWhitePaint = new TextPaint();
        smallWhitePaint.setColor(ColorUtils.getWhiteColor()); 
        smallWhitePaint.setTextSize(textPaint.getTextSize() * smallTextScale);
        smallWhitePaint.setAntiAlias(true);   
        // Only these two colour keys are filled, so a flag-three colour matching neither makes
        // fillEventText's lookup return null.
        largeTextPaints.put(ColorUtils.getBlackColor(), largeBlackPaint);
        mediumTextPaints.put(ColorUtils.getBlackColor(), mediumBlackPaint);
        smallTextPaints.put(ColorUtils.getBlackColor(), smallBlackPaint);
        largeTextPaints.put(ColorUtils.getWhiteColor(), largeWhitePaint);
        mediumTextPaints.put(ColorUtils.getWhiteColor(), mediumWhitePaint);
        smallTextPaints.put(ColorUtils.getWhiteColor(), smallWhitePaint);
        gridLinePaint = new Paint();
        gridLinePaint.setColor(Color.GRAY);
        gridLinePaint.setAntiAlias(true);        
        highlightPaint = new Paint();
        highlightPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getRippleColor()));
        highlightPaint.setAntiAlias(true);
        hourTextPaint = new Paint();        
        hourTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSelectedColor()));
        hourTextPaint.setTextSize(paint.getTextSize() * largeTextScale);      
        hourTextPaint.setAntiAlias(true);
        minutePaint = new Paint();        
        minutePaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        minutePaint.setTextSize(paint.getTextSize() * largeTextScale);      
        minutePaint.setAntiAlias(true);
        currentHourPaint = new Paint();
        currentHourPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getDividerColor()));
        currentHourPaint.setAntiAlias(true);
        amPmPaint = new Paint();
        amPmPaint.setTextSize(textSize);
        amPmPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
        amPmPaint.setAntiAlias(true);
        currentHourRect = new RectF(0, 0, textWidth, 0);
        hourBackgroundPaint = new Paint();        
        hourBackgroundPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
        // Click uses the coordinates stored by the last ACTION_DOWN and hands the primary key of
        // the event group under them to onDelete.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (touchX != null && touchX != null) {
                    EntryGroup group = findGroupAt(touchX, touchY);
                    if (group != null) {
                        touchListener.onDelete(group.getEntry().getPrimKey());
                    }                     
                }
            }
        });
        // Long click edits the group under the stored point or, on empty grid, starts an entry at
        // the date-time under it; returning true consumes the long click so View does not also
        // fire the click.
        setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (touchX != null && touchX != null) {
                    EntryGroup group = findGroupAt(touchX, touchY);
                    if (group != null) {
                        touchListener.onEdit(group.getEntry().getPrimKey());
                    } else {
                        LocalDateTime dateTime = dateTimeAt(touchX, touchY);
                        if (dateTime != null)
                            touchListener.onEditStart(dateTime);
                    }
                }
                return true;
            }            
        });
    } // end initPaints
    
    /**
     * Converts a point to a date-time: y over one row height gives hours, times 60 gives minutes,
     * and x past the label column over dayWidth gives the day index. With a row height of 100,
     * y=250 gives 150 minutes, and x = textWidth + 1.5·dayWidth gives index 1, so the result is
     * the start date plus one day at 02:30.
     */
    public LocalDateTime dateTimeAt(float x, float y) {
        int minutes = (int)(((y / (getFullContentHeight() / 24)) * 60));
        int dayIndex = (int)((x - textWidth) / dayWidth);
        return model.getStartDate().plusDays(dayIndex).withTime(0,0,0,0).plusMinutes(minutes);
    }

    /**
     * Places an item in the grid: its day column is split evenly among numItems overlapping items,
     * and it takes slot itemIndex. Vertical position uses only the hour and minute of start and
     * end, so the date part does not affect it.
     */
    private void layoutEvent(LayoutItem layoutItem, float dayWidth, int dayIndex, int itemIndex, int numItems) {
        LocalDateTime start = layoutItem.getStart();
        LocalDateTime end = layoutItem.getEnd();
        // Set up positions and dimensions for each layout item.
        layoutItem.scale = density;
        float itemWidth = dayWidth / numItems;
        // left is an x coordinate; textWidth leaves room for the time labels.
        float left = textWidth + (dayIndex * dayWidth) + (itemIndex * itemWidth);
        // Minutes since midnight divided by 60 give hours, times one row height; with rows of 100
        // a 09:30 start gives top = 9.5 · 100 = 950.
        float top = (((start.getHourOfDay() * 60) + start.getMinuteOfHour()) / 60.0f) * getFullContentHeight() / 24;
        float bottom = (((end.getHourOfDay() * 60) + end.getMinuteOfHour()) / 60.0f) * getFullContentHeight() / 24;        
        // Inset 3 pixels on each side so neighbouring slots and columns leave a visible gap.
        RectF rect = new RectF(left + 3, top, left + itemWidth - 3, bottom);
        layoutItem.setFrame(rect);
        // The pressed form of the item is drawn with this rect, which is the frame grown by
        // eventPadding on all four sides.
        RectF largerRect = new RectF();
        largerRect.bottom = rect.bottom + eventPadding;
        largerRect.right = rect.right + eventPadding;
        largerRect.left = rect.left - eventPadding;
        largerRect.top = rect.top - eventPadding;
        layoutItem.setInnerRect(largerRect);
    } // end layoutEvent
    
    /**
     * Picks a text size tier from the frame height relative to one hour row. With a row height of
     * 100, heights above 75 use full size, above 50 the large scale, and above 25 the medium
     * scale. Tiers 2 and 3 multiply textSize.
     */
    private int fillEventText(LayoutItem layoutItem, EntryGroup group) {  
        Map paintMap = null;
        // Get the original frame so that we can scale the text properly.
        RectF original = layoutItem.getFrame();
        boolean noLayout = false;
        if (original.height() > (getContentHeight() * .75f)) {
            textPaint.setTextSize(textSize);
            paintMap = largeTextPaints;
        } else if (original.height() > (getContentHeight() * .5f)) {
            textPaint.setTextSize(textSize * largeTextScale);
            paintMap = mediumTextPaints;
        } else if (original.height() > (getContentHeight() * .25f)) {
            textPaint.setTextSize(textSize * mediumTextScale);
            paintMap = smallTextPaints;
        } else {
            // The event is less than 15 minutes long. Don't write the text.
            // And don't add any layouts either.
            noLayout = true;
        }
        // Null when no tier matched or when the entry's flag three is not a key of the chosen map.
        TextPaint layoutPaint = (paintMap == null) ? null : (TextPaint)paintMap.get(group.getEntry().getFlagThree());
        final float padding = (3 * density);
        final float doublePadding = (2 * density);
        if (!noLayout && layoutItem.hasTitle()) {
            // breakText counts how many title characters fit in the frame width minus padding on
            // both sides, and the title is cut to that count below.
            int count = textPaint.breakText(layoutItem.getTitle(), true, original.width() - (padding * 2f), null);
            Rect bounds = new Rect();
            textPaint.getTextBounds(layoutItem.getTitle(), 0, layoutItem.getTitle().length(), bounds);                
            // The chosen text size is stored in the width field, and drawEvent reads it back as
            // the title's text size.
            layoutItem.setWidth(textPaint.getTextSize());
            layoutItem.setTitle(layoutItem.getTitle().substring(0, count));
            // Baseline sits one text-bounds height plus doublePadding below the frame top, so the
            // title's glyphs start inside the frame.
            layoutItem.setPosition(new PointF(original.left + padding, original.top + bounds.height() + doublePadding));
            // Outer rect covers the title band only, from the frame top to just past the title's
            // descent; the group label is laid out below it.
            layoutItem.setOuterRect(new RectF(original.left, original.top, 
                original.right, layoutItem.getPosition().y + doublePadding + (Math.abs(bounds.bottom))));
            if (!noLayout && (layoutItem.getGroupTitle() != null) && (!layoutItem.getGroupTitle().equals(""))) {  
                int widthHint = (int)(original.width() - 6); // Cut down the edges a little.
                // The group title is laid out only when the frame is more than 16 pixels wide,
                // since widthHint is the width minus 6.
                if (widthHint > 10) {
                    // layoutPaint is shared through the paint map, so this colour change stays on
                    // it for later items.
                    layoutPaint.setColor(layoutItem.getGroup().getEntry().getFlagThree());
                    StaticLayout staticMultilineLayout = new StaticLayout(layoutItem.getGroupTitle(), layoutPaint,
                        widthHint,            
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                    // Label area runs from just under the title band to the frame bottom;
                    // drawEvent clips the multi-line layout to it.
                    RectF labelRect = new RectF(layoutItem.getPosition().x, layoutItem.getOuterRect().bottom + density, 
                        layoutItem.getPosition().x + (original.width() - (padding * 2)), original.bottom - (doublePadding * 1));
                    layoutItem.setLayout(staticMultilineLayout);
                    layoutItem.setLabelRect(labelRect);
                } // end if
            } // end if                  
        } // end if
        return 0;
    } // end fillEventText    

    /**
     * Draws a pressed item (grow true) as its enlarged inner rect, and any other item as its frame
     * with the flag-two overlay. It then draws the title at the position and size stored by
     * fillEventText, and finally the group label layout.
     */
    private void drawEvent(Canvas canvas, LayoutItem layoutItem, boolean grow) {
        EntryGroup group = layoutItem.getGroup();
        eventPaint.setColor(group.getEntry().getFlagOne());
        if (grow) {       
            canvas.drawRect(layoutItem.getInnerRect(), eventPaint);
        } else {
            canvas.drawRect(layoutItem.getFrame(), eventPaint);
            if (group.getEntry().getFlagTwo() != null) {
                secondaryEventPaint.setColor(group.getEntry().getFlagTwo());
                canvas.drawRect(layoutItem.getHitRect(), secondaryEventPaint);
            }
        }
        // Title drawing needs both a title and a position; items that fillEventText skipped may
        // lack them.
        if (layoutItem.getTitle() != null && layoutItem.getPosition() != null) {
            textPaint.setTextSize(layoutItem.getWidth());
            textPaint.setColor(group.getEntry().getFlagThree());
            canvas.drawText(layoutItem.getTitle(), layoutItem.getPosition().x,
                    layoutItem.getPosition().y, textPaint);
            if (layoutItem.getLayout() == null)
                return;
        } else if (layoutItem.getLayout() == null) {
            return;
        }
        // save and restore keep the clip and translation from affecting later events.
        canvas.save();
        canvas.clipRect(layoutItem.getLabelRect());
        canvas.translate(layoutItem.getLabelRect().left, layoutItem.getLabelRect().top);
        layoutItem.getLayout().draw(canvas);
        canvas.restore();
    } // end drawEvent   

    Rect hourTextBounds = new Rect();
    
    Rect zeroTextBounds = new Rect();

    /**
     * Fills the label column, then draws one label per hour. addHeight starts at one row and grows
     * by one row each hour, so addHeight minus one row is the top of hour i.
     */
    private void drawHourLabels(Canvas canvas) {
        int addHeight = getContentHeight();        
        RectF backgroundRect = new RectF(0f, 0f, textWidth, getFullContentHeight());
        canvas.drawRect(backgroundRect, hourBackgroundPaint);    
        for (Integer i = 0; i <= 23; i++) {
            boolean includeHighlight = false;
            // Prints the 12-hour time labels when that preference is selected.
            String hourText;
            // Highlights the current hour's row only when the model's days include today, and that
            // row's labels switch to amPmPaint and minutePaint.
            if (model.containsToday && i == today.getHourOfDay()) {
                currentHourRect.top = i * getContentHeight();
                currentHourRect.bottom = currentHourRect.top + getContentHeight();
                canvas.drawRect(currentHourRect, currentHourPaint);
                includeHighlight = true;
            }    
            if (model.isTwelveHour()) {   
                if (i == 0) {
                    hourText = "12am";
                } else {
                    // Hour 12 prints as "12pm" and hours 13 to 23 lose 12, so 15 gives "3pm".
                    hourText = (i < 12)? i + amLabel : ((i == 12) ? i : i - 12) + pmLabel;
                }
                // This local textWidth shadows the field; this.textWidth is the label column width
                // used for centring.
                int textWidth = (int)paint.measureText(hourText);
                float left = (this.textWidth - textWidth) / 2;
                canvas.drawText(hourText, 
                    left, addHeight - getContentHeight(), (includeHighlight) ? amPmPaint : paint);              
            } else {
                // Hours below 10 get a leading zero, so 7 gives "07".
                hourText = (i >= 10) ? i.toString() : singleZeroLabel + i.toString();
                paint.getTextBounds(hourText, 0, hourText.length(), hourTextBounds);
                hourTextPaint.getTextBounds(doubleZeroLabel, 0, 2, zeroTextBounds);
                // Row top plus the hour text's height, used as the basis for both the hour and
                // minute baselines.
                int heightFromTop = addHeight - (getContentHeight() - hourTextBounds.height());

                // "00" is right-aligned 5 pixels from the column edge, and the hour digits sit 10
                // pixels to the left of it.
                int zeroWidth = (int)hourTextPaint.measureText(doubleZeroLabel);
                float secondNumberLeft = this.textWidth - (zeroWidth + 5);
                float firstNumberLeft = this.textWidth - (hourTextBounds.width() + 10 + zeroWidth);            
                canvas.drawText(hourText, 
                    firstNumberLeft, heightFromTop + zeroTextBounds.height(), (includeHighlight) ? amPmPaint : paint);
                Paint whichPaint = (includeHighlight) ? minutePaint : hourTextPaint;
                // The minute label's baseline is raised by two-thirds of the hour text height, so
                // it sits higher than the hour digits.
                float between = (heightFromTop + zeroTextBounds.height()) - (hourTextBounds.height() / 1.5f);
                // Draws the "00" minute label beside the hour for the 24 hour display.
                canvas.drawText("00", secondNumberLeft, between, whichPaint);                
            } // end if
            addHeight += getContentHeight();           
        } // end for
    } // end drawHourLabels

    // Finds overlapping events for item comparison.
    private List findOverlappingEvents(LocalDateTime start, LocalDateTime end, List entries) {
        // An item counts when it lies within [start, end], or when start or end falls strictly
        // inside it, so the queried item always matches itself. Items that only touch do not
        // overlap: for 09:00–10:00 against 10:00–11:00, none of the conditions hold.
        List results = new ArrayList();
        for (EntryGroup group : (List<EntryGroup>)entries) {
            for (LayoutItem layoutItem : (List<LayoutItem>)group.items) {
                if ((start.compareTo(layoutItem.getStart()) <= 0) && (end.compareTo(layoutItem.getEnd()) >= 0)) {
                    results.add(layoutItem);
                } else if (((start.compareTo(layoutItem.getStart()) > 0) && (start.compareTo(layoutItem.getEnd()) < 0)) ||
                    (((end.compareTo(layoutItem.getEnd()) < 0)) && (end.compareTo(layoutItem.getStart()) > 0))) {
                    results.add(layoutItem);
                } // end if
            } // end for
        } // end for
        // Sorting by start makes slot order follow start time; Collections.sort is stable, so
        // items with equal starts keep group order.
        Collections.sort(results, new EntryStartComparator());
        return results;
    } // end findOverlappingEvents

    // Compares layout items based on their start times. Used for width algorithm.
    class EntryStartComparator implements Comparator {
        public int compareStart(LayoutItem a1, LayoutItem a2) {
            return a1.getStart().compareTo(a2.getStart());
        } // end compareStart        
        @Override
        public int compare(Object a1, Object a2) {
            return compareStart((LayoutItem)a1, (LayoutItem)a2);
        } // end compare
    } // end EntryStartComparator

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (model == null)
            return;    
        // Left margin also = time label.    
        dayWidth = ((viewWidth - textWidth) / (float)model.getDayCount());          
        // Layout pass over every item; each call to findOverlappingEvents scans all items, so the
        // pass grows with the square of the item count.
        for (EntryGroup group : (List<EntryGroup>)model.getGroups()) {
            for (LayoutItem layoutItem : (List<LayoutItem>)group.items) {
                // get overlapping events
                List overlaps =
                    findOverlappingEvents(layoutItem.getStart(), layoutItem.getEnd(), model.getGroups());
                // The count includes the item itself, so an event with no overlaps gets the full
                // day width. For A 09:00–11:00 and B 10:00–12:00, both lists are [A, B], giving A
                // slot 0 and B slot 1 of 2.
                int numOverlapping = overlaps.size();
                // Iterate overlapping list and assign index
                int index = 0;
                // The slot is the position of this item among its overlaps. Items with identical
                // times therefore get different slots.
                for (LayoutItem overlap : (List<LayoutItem>)overlaps) {
                    // Check for this exact item.
                    if (overlap == layoutItem) {
                        break;
                    } else {
                        index++;
                    } // end if
                } // end for
                // Whole days between the model's start date and the item's start date, both at
                // midnight, give the item's day column.
                int dayOfWeek = Days.daysBetween(model.getStartDate().withTime(0,0,0,0), 
                    layoutItem.getStart().withTime(0,0,0,0)).getDays();                
                layoutEvent(layoutItem, dayWidth, dayOfWeek, index, numOverlapping);
                // Text layout runs only for items whose index is 1; other items draw whatever
                // title, position and layout they already hold.
                if (layoutItem.getIndex() == 1)
                    fillEventText(layoutItem, group);
            } // end for
        } // end for
        // Draw the hour labels (12-hour or 24-hour based on user preference).
        drawHourLabels(canvas);
           
        if (model.getDayCount() == 7 || model.getDayCount() == 5) {
            getContentHeight();
            getContentHeight();
        }
       
        //Draw the horizontal lines between each hour.
        int height = 0;
        // Lines are drawn at the bottom of every hour row except the last, and the i != 0 check
        // leaves out a line at the very top.
        for (Integer i = 0; i <= 23; i++) {            
            if (i != 0)
                canvas.drawLine(textWidth, height, canvas.getWidth(), height, gridLinePaint);
            float hourHeight = this.getContentHeight();  
            // Quarter-hour spacing; not drawn.
            float quarterHeight = hourHeight / 4;
            height += this.getContentHeight();                 
        } // end for
       
        // Draw the vertical lines between the day columns.
        float lineStart = textWidth + dayWidth;
        for (int i = 1; i < model.getDayCount(); i++) {           
            canvas.drawLine(lineStart, 0, lineStart + 1, getFullContentHeight(), gridLinePaint);
            lineStart += dayWidth;
        } // end for      
       
        // Draw the events; items of the pressed group are collected and drawn last.
        selectedEvents.clear(); // Always clear on draw. Rebuild state.
        for (EntryGroup group : (List<EntryGroup>)model.getGroups()) {
            for (LayoutItem layoutItem : (List<LayoutItem>)group.items) {
                // Items of the pressed group are skipped here and drawn after every other event so
                // they appear on top.
                if (pressedGroup == group) {
                    selectedEvents.add(layoutItem);
                    continue;
                }
                drawEvent(canvas, layoutItem, false);
            } // end for
        } // end for
       
        // This draws any selected events on top of other ones.
        for (LayoutItem layoutItem : (List<LayoutItem>)selectedEvents) {
            drawEvent(canvas, layoutItem, true);
        } // end for
    } // onDraw

    /**
     * Height ignores the height spec and is always 24 rows; width is taken directly from the width
     * spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);     
        int desiredWidth = viewWidth; 
        int desiredHeight = getFullContentHeight();
        Log.i("Calendar", Integer.valueOf(contentHeight).toString());
        Log.i("Calendar desiredHeight", Integer.valueOf(desiredHeight).toString());
        setMeasuredDimension(desiredWidth, desiredHeight);
    } // end onMeasure

    /**
     * Returns the first group, in model order, that has any item whose frame from the last layout
     * pass contains the point, or null when none does.
     */
    public EntryGroup findGroupAt(float x, float y) { 
        for (EntryGroup group : (List<EntryGroup>)model.getGroups()) {
            for (LayoutItem layoutItem : (List<LayoutItem>)group.items) {
                if (layoutItem.getFrame().contains(x, y))
                    return group;
            } // end for
        } // end for
        return null;
    } // end findGroupAt

    /**
     * On press it stores the point for the click listeners, marks the group under it and redraws
     * that group's bounds; a press on empty grid right of the label column starts the glow
     * instead. The result comes from super so View's click and long-click detection still runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (touchListener != null)
                touchListener.onSave();
            touchDownPoint = new PointF(event.getX(), event.getY());
            touchX = event.getX();
            touchY = event.getY();
            EntryGroup group = findGroupAt(touchX, touchY);
            pressedGroup = group;
            if (pressedGroup != null) {
                // just the bounds of the pressed group.
                invalidate(group.getBounds());
            } else {
            	// Glow only outside the hour label column.
            	if (event.getX() > textWidth)
            	   glow.startGlow(new PointF(event.getX(), event.getY()));
                // We pressed, but not on an event.
                clearPressed();
            } 
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            clearPressed();
            break;
        }
        return super.onTouchEvent(event);
    } // end onTouchEvent

    /**
     * The old bounds are invalidated before pressedGroup is cleared, so the enlarged drawing is
     * repainted in its normal form.
     */
    private void clearPressed() {
        if (pressedGroup != null) {
            invalidate(pressedGroup.getBounds());
            pressedGroup = null;
        } // end if
    } // end clearPressed
    
    /**
     * Null until the first ACTION_DOWN; the click listeners do nothing while it is null.
     */
    Float touchX = null;
    
    Float touchY = null;
    
    /**
     * Set through setGlow; onTouchEvent calls it when a press misses every event and lands right
     * of the label column.
     */
    Glow glow = null;
    
    public void setGlow(Glow glow) {
    	this.glow = glow;
    }

}
