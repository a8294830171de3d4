/*
 * Compound control for choosing a date range. The range can be typed into two DateEditText fields
 * or snapped to a year, month or week by a row of tabs, and previous and next buttons step it by
 * the selected period. The selected period lives in the PeriodTag attached to each tab view:
 * setWeekText marks one tab, enlarges it and rewrites the title, and getActiveTab reads the mark
 * back. Tab and button handlers write the dates directly and then call setWeekText. Edits in the
 * date fields go through setRange, which picks the period from the range length.
 */
package com.dravavik.commons.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.AppTheme;
import app.ids.ResIds;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import com.dravavik.freelogbook.R;

public class DateRangeControlTwo extends LinearLayout{
    public enum PeriodType {

        Year(0),
        Month(1),
        Week(2),
        None(3);


        /**
         * Maps a tab's child index to its period. Any index outside 0 to 3 gives None.
         */
        public static PeriodType fromIndex(int index){
            switch (index){
                case 0: return Year;
                case 1: return Month;
                case 2: return Week;
                case 3: return None;
            }
            return None;
        }

        private int code;
        PeriodType(int code){this.code=code;}
    }
    // --------------------------------------------------------------------------
    // Encapsulate period type and selected status
    // --------------------------------------------------------------------------
    class PeriodTag{
        public PeriodType period=PeriodType.None;
        public boolean selected=false;
        /**
         * The period comes from the tab's position. selected starts false and is changed only by
         * setWeekText.
         */
        public PeriodTag(int index, boolean selectedState){
            this.period=PeriodType.fromIndex(index);
            this.selected=false;
        }

    }
    // --- Fields -------------------------------------------------------------
    LinearLayout tabRow;
    ImageButton previousButton, nextButton;
    DateEditText startDate, endDate;
    float normalTextSize=14, selectedTextSize=18;
    private LinearLayout periodSwitcher;
    private TextView titleText, yearText;
    /**
     * Written by setRange and setCurrentTab. getActiveTab does not read it; it reads the tab tags
     * instead.
     */
    private PeriodType activeTab;
    private String weekPrefix;

    private void inflateLayout(Context context){
        weekPrefix=getResources().getString(R.string.week_prefix);
        LayoutInflater layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout inflatedLayout=(LinearLayout)layoutInflater.inflate(R.layout.date_range, null);
        addView(inflatedLayout);
        bindViews(inflatedLayout);
        // bindViews must run first because setRange writes to the date fields. Null bounds fill in
        // the current month, and the explicit Month call then selects that tab.
        setRange(null, null);
        setWeekText(PeriodType.Month);
    }

    private void bindViews(LinearLayout layout){
        tabRow=(LinearLayout)layout.findViewById(ResIds.tab_row);
        int buttonColor=getResources().getColor(AppTheme.getInstance(getContext()).getBackgroundColor());
        previousButton=(ImageButton)layout.findViewById(ResIds.previous_button);
        nextButton=(ImageButton)layout.findViewById(ResIds.next_button);
        periodSwitcher=(LinearLayout)layout.findViewById(ResIds.period_switcher);
        titleText=(TextView)layout.findViewById(ResIds.title_text);
        yearText=(TextView)layout.findViewById(ResIds.year_text);
        startDate =(DateEditText)layout.findViewById( ResIds.start_date);
        endDate =(DateEditText)layout.findViewById( ResIds.end_date);
        startDate.listener=new DateEditText.DateChangeListener(){
            @Override
            public void onDateChanged(LocalDate d) {
                // A typed edit re-runs setRange, so the active tab follows the new length. A null
                // from the other field resets the range to the current month.
                setRange(d, endDate.getDate());
            }
        };
        endDate.listener=new DateEditText.DateChangeListener(){
            @Override
            public void onDateChanged(LocalDate d) {
                setRange(startDate.getDate(), d);
            }
        };
        View.OnClickListener onClickListeners=new OnClickListener(){
            @Override
            public void onClick(View v) {
                PeriodTag tag=(PeriodTag)v.getTag();

                // Snaps to the period that holds today. Year runs from the first day of the year
                // to the day before the next year, Month from day 1 to its last day, and Week from
                // Monday (day 1 in Joda-Time) to Sunday. The end is computed from the reparsed
                // start text.
                if (tag.period.equals(PeriodType.Year)){
                    startDate.setDate( LocalDate.now().withDayOfYear(1));
                    endDate.setDate(startDate.getDate().plusYears(1).minusDays(1));
                }
                if (tag.period.equals(PeriodType.Month)){
                    startDate.setDate(LocalDate.now().withDayOfMonth(1));
                    endDate.setDate(startDate.getDate().plusMonths(1).minusDays(1));
                }
                if (tag.period.equals(PeriodType.Week)){
                    startDate.setDate(LocalDate.now().withDayOfWeek(1));
                    endDate.setDate(startDate.getDate().plusWeeks(1).minusDays(1));
                }
                // The dates are set without calling setRange, so the tab is marked here directly.
                setWeekText(tag.period);
             }
        };
        // Every tab child must be a TextView. Its index decides the period, so the first three
        // children stand for Year, Month and Week.
        for(int i=0; i<tabRow.getChildCount(); i++){
            TextView child=(TextView)tabRow.getChildAt(i);
            child.setOnClickListener(onClickListeners);
            child.setTextColor(buttonColor);
            child.setTag(new PeriodTag(i, false));
        }
        OnClickListener onPeriodClick=new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Resets the range to today's instance of the already active period. With None,
                // the dates stay as they are.
                PeriodType period=getActiveTab();
                if (period.equals(PeriodType.Year)){
                    startDate.setDate( LocalDate.now().withDayOfYear(1));
                    endDate.setDate(startDate.getDate().plusYears(1).minusDays(1));
                }
                if (period.equals(PeriodType.Month)){
                    startDate.setDate(LocalDate.now().withDayOfMonth(1));
                    endDate.setDate(startDate.getDate().plusMonths(1).minusDays(1));
                }
                if (period.equals(PeriodType.Week)){
                    startDate.setDate(LocalDate.now().withDayOfWeek(1));
                    endDate.setDate(startDate.getDate().plusWeeks(1).minusDays(1));
                }
                setWeekText(period);
            }
        };
        periodSwitcher.setOnClickListener(onPeriodClick);
        previousButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Steps the range one period back; the next button mirrors this forward. With no
                // active tab, only the tab styling is refreshed.
                PeriodType t=getActiveTab();
                if (t.equals(PeriodType.Year)){shiftYear(-1);}
                if (t.equals(PeriodType.Month)){shiftMonth(-1);}
                if (t.equals(PeriodType.Week)){shiftWeek(-1);}
                setWeekText(t);

            }
        });
        nextButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                PeriodType t=getActiveTab();
                if (t.equals(PeriodType.Year)){shiftYear(1);}
                if (t.equals(PeriodType.Month)){shiftMonth(1);}
                if (t.equals(PeriodType.Week)){shiftWeek(1);}
                setWeekText(t);

            }
        });
    }

    private void shiftMonth(int delta){
        // Snapping to day 1 before moving puts the end on the last day of the target month. For
        // example, a start on day 15 with delta -1 gives day 1 to the last day of the previous
        // month. If the start field holds no parsable date, getDate returns null and this line
        // throws NullPointerException.
        startDate.setDate(startDate.getDate().withDayOfMonth(1));
        startDate.setDate(startDate.getDate().plusMonths(delta));
        endDate.setDate(startDate.getDate().plusMonths(1).minusDays(1));
    }
    private void shiftWeek(int delta){
        // Same pattern for weeks: back to Monday, move delta weeks, and end on the following
        // Sunday.
        startDate.setDate(startDate.getDate().withDayOfWeek(1));
        startDate.setDate(startDate.getDate().plusWeeks(delta));
        endDate.setDate(startDate.getDate().plusWeeks(1).minusDays(1));
    }
    private void shiftYear(int delta){
        // Same pattern for years: back to the first day of the year, move, and end the day before
        // the next year starts.
        startDate.setDate(startDate.getDate().withDayOfYear(1));
        startDate.setDate(startDate.getDate().plusYears(delta));
        endDate.setDate(startDate.getDate().plusYears(1).minusDays(1));
    }

    public void setRange(LocalDate start, LocalDate end){
        if (start==null || end==null){
            start= new LocalDate().withDayOfMonth(1);
            end=start.plusMonths(1).minusDays(1);
        }
        startDate.setDate(start);
        endDate.setDate(end);
        // daysBetween excludes the end day, so the result is one less than the inclusive length.
        // That gives 364 or 365 for a full year, 6 for a week, and one less than the start month's
        // length for a month, for example 29 for a 30-day month. Only the length is tested, so a
        // 7-day range starting on any weekday counts as Week.
        int days= Days.daysBetween(start, end).getDays();
        // The range length (end inclusive) decides which period tab is active
        activeTab=PeriodType.None;
        if(days==365 || days==364) activeTab=PeriodType.Year;
        else if(days== (start.dayOfMonth().getMaximumValue() - 1)) activeTab=PeriodType.Month;
        else if(days==6) activeTab=PeriodType.Week;
        if (tabRow!=null){setWeekText(activeTab);}
    }

    public DateRangeControlTwo(Context context, AttributeSet attrs){
        super(context, attrs);
        inflateLayout(context);
    }

    private void setWeekText(PeriodType active){
        if (tabRow==null) return;
        for(int i=0; i<tabRow.getChildCount(); i++){
            TextView child=(TextView)tabRow.getChildAt(i);
            child.setTextSize(normalTextSize);
            PeriodTag tag=(PeriodTag)child.getTag();
            // The matching tab grows and is marked selected, and every other tab shrinks and is
            // unmarked. A None period therefore unmarks the Year, Month and Week tabs.
            if(tag.period.equals(active)){
                child.setTextSize(selectedTextSize);
                tag.selected=true;
            }else{
                child.setTextSize(normalTextSize);
                tag.selected=false;
            }
        }
        // The title shows the year alone, or the localized month name with the year below, or the
        // week prefix with the ISO week number and the start date's calendar year. For None, both
        // texts keep their previous values.
        if (active==PeriodType.Year){
            titleText.setText(String.valueOf(startDate.getDate().getYear()));
            yearText.setVisibility(View.GONE);
        }
        if (active==PeriodType.Month){
            titleText.setText(startDate.getDate().monthOfYear().getAsText());
            yearText.setText(String.valueOf(startDate.getDate().getYear()));
            yearText.setVisibility(View.VISIBLE);
        }
        if (active==PeriodType.Week){
            titleText.setText(weekPrefix + " " +String.valueOf(startDate.getDate().getWeekOfWeekyear()));
            yearText.setText(String.valueOf(startDate.getDate().getYear()));
            yearText.setVisibility(View.VISIBLE);
        }
    }

    public PeriodType getActiveTab(){
        // Returns the first tab marked selected, or None if no tab is marked or the tab row is
        // missing.
        if (tabRow!=null){
            for(int i=0; i<tabRow.getChildCount(); i++){
                TextView child=(TextView)tabRow.getChildAt(i);
                PeriodTag tag=(PeriodTag)child.getTag();
                if (tag.selected) return tag.period;
            }
        }
        return PeriodType.None;
    }

    public LocalDate getEndDate(){
        return endDate.getDate();
    }

    public LocalDate getStartDate(){
        return startDate.getDate();
    }

    public void setCurrentTab(int index){
        // Only records the field. Tab styling, the dates and getActiveTab are unaffected.
        activeTab=PeriodType.fromIndex(index);
    }
}
