/*
 * Base class for calendar pages that show a run of days and sum the logged time on them. onCreate
 * reads the start date, day count, week-start flag, status-line flag and position from the
 * arguments, so callers must supply them before the fragment is created. bindViews must be given
 * the inflated page before the header can be colored. buildSchedule splits each entry across the
 * days it spans and returns one model that holds per-day summaries, per-entry groups and the total
 * time. Subclasses supply reloadData.
 */
package app.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ids.ResIds;
import app.theme.AppTheme;

import app.logbook.layout.DaySummary;
import app.logbook.layout.EntryGroup;
import app.logbook.layout.LayoutItem;
import app.logbook.layout.LogEntry;

import app.calendar.CalendarModel;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

public abstract class CalendarFragment extends Fragment {
    protected TextView titleView;
    protected TextView subtitleView;
    protected RelativeLayout container;
    /**
     * Page index from the arguments; -1 when the creator passed no position.
     */
    public int position;
    public LocalDateTime startDate;
    public int dayCount;
    public boolean sundayStart;

    public Period period;
    public int index;
    protected boolean statusLineBottom =false;

    public abstract void reloadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The start date is stored as epoch milliseconds and read back in UTC, so its wall-clock
        // fields match the ones the caller encoded in UTC, whatever the device zone.
        long msec=getArguments().getLong("ARG_DATE");
        this.startDate= new DateTime(msec, DateTimeZone.UTC).toLocalDateTime();
        this.dayCount = getArguments().getInt("ARG_DAYS");
        this.sundayStart=getArguments().getBoolean("ARG_SUNDAYSTART");
        this.statusLineBottom =getArguments().getBoolean("ARG_STATUSLINE_BOTTOM");
        this.position=getArguments().getInt("ARG_POSITION", -1);
    }

    /**
     * Returns the group whose entry has the same primary key as source, or null; buildSchedule
     * uses it so that one entry spanning several days keeps a single group.
     */
    EntryGroup findMatch(LogEntry source, List<EntryGroup> entries){
        for(EntryGroup entry:entries){
            if(entry.getEntry().getPrimKey().equals(source.getPrimKey())){
                return entry;
            }
        }
        return null;
    }

    /**
     * Builds a title with a leading space: the start month, and, when more than one day is shown
     * and the last day falls in a different month, " - " and that month, followed by a year. The
     * end day is computed from getDayCount, not numDays. For a 7-day view starting late in January
     * the result is " January - February" plus the year of the last day. A view that crosses from
     * December into January therefore shows the later year.
     */
    protected  String formatTitle(int numDays){

        StringBuilder buffer=new StringBuilder();

        buffer.append(" ");
        buffer.append(getStartDate().monthOfYear().getAsText());

        if(numDays>1){
            DateTime date=getStartDate().toDateTime(DateTimeZone.UTC).plusDays(getDayCount()-1);
            if(date.getMonthOfYear()!=getStartDate().getMonthOfYear()){
                buffer.append(" - ");
                buffer.append(date.monthOfYear().getAsText());
                buffer.append(" ");
                buffer.append(date.year().getAsString());
            }else {
                buffer.append(" ");
                buffer.append(getStartDate().year().getAsString());
            }
        }else{
            buffer.append(" ");
            buffer.append(getStartDate().year().getAsString());
        }


        return buffer.toString();
    }

    protected LocalDateTime getStartDate(){
        return this.startDate;
    }

    protected int getDayCount(){
        return this.dayCount;
    }

    protected void bindViews(View container2){
        this.container=(RelativeLayout) container2.findViewById(ResIds.headerBar);
        this.titleView=(TextView)container2.findViewById(ResIds.titleText);
        this.subtitleView=(TextView)container2.findViewById(ResIds.subtitleText);

        // The overlay color is optional; when the theme gives null the header keeps its layout
        // background.
        Integer color= AppTheme.getInstance(this.getContext()).getOverlayColor();

        if(color !=null) {
            // Theme values are passed to getColor, so they are color resource IDs, not ARGB
            // values.
            this.container.setBackgroundColor(this.getResources().getColor(color));
        }
        this.titleView.setTextColor(this.getResources().getColor(AppTheme.getInstance(this.getContext()).getIconColor()));
        this.subtitleView.setTextColor(this.getResources().getColor(AppTheme.getInstance(this.getContext()).getIconColor()));
    }



    /**
     * Walks the viewDays days from viewStartDate, clipping every entry to each day it touches.
     * Worked example: an entry from 22:00 on day 1 to 02:00 on day 3 yields 22:00–23:59:59 on day
     * 1 (2 h once the added second is counted), 00:00–23:59:59 on day 2 (24 h) and 00:00–02:00 on
     * day 3 (2 h). Each clipped part is also added as a numbered LayoutItem to the entry's group.
     */
    public CalendarModel buildSchedule(List<LogEntry> items, int viewDays, LocalDateTime viewStartDate){
        CalendarModel layoutHeader = new CalendarModel(viewStartDate, viewDays);
        LocalDateTime endDate,startDate;

        for (int d = 0; d < viewDays; d++) {
            DaySummary summary = new DaySummary(viewStartDate.plusDays(d).withTime(0,0,0,0));
            // Both the year and the day of the year are compared.
            LocalDateTime today = LocalDateTime.now();
            if(summary.date.getYear()==today.getYear() && summary.date.getDayOfYear()==today.getDayOfYear()){
                layoutHeader.containsToday =true;
            }

            // Clip each entry to the part that falls on this day
            for (LogEntry entry : items) {
                boolean matchFound = false;
                boolean earlyControl = false;

                // The entry's start and end are reduced to midnight so that they can be compared
                // with the day being built.
                LocalDateTime startDate1 = entry.getStart().withTime(0, 0, 0, 0);
                LocalDateTime endDate1 = entry.getEnd().withTime(0, 0, 0, 0);

                if (startDate1.compareTo(summary.date) == 0) {
                    startDate = summary.date.withTime(entry.getStart().getHourOfDay(),
                            entry.getStart().getMinuteOfHour(),
                            entry.getStart().getSecondOfMinute(),
                            0);
                    endDate = summary.date.withTime(23,59,59,0);
                    matchFound=true;
                    earlyControl=true;
                } else if (startDate1.compareTo(summary.date) < 0 && endDate1.compareTo(summary.date) > 0) {
                    startDate = summary.date.withTime(0, 0, 0, 0);
                    endDate = summary.date.withTime(23, 59, 59, 0);
                    matchFound=true;
                    earlyControl=true;
                } else if (endDate1.compareTo(summary.date) == 0) {
                    startDate = summary.date.withTime(0, 0, 0, 0);
                    endDate = summary.date.withTime(entry.getEnd().getHourOfDay(),
                            entry.getEnd().getMinuteOfHour(),
                            entry.getEnd().getSecondOfMinute(), 0);
                    matchFound=true;
                }
                else {
                    // Entries that do not touch this day are skipped.
                    continue;
                }

                // An entry that starts and ends on the same day matched the first branch with an
                // end of 23:59:59; this resets both ends to its real times. It also clears
                // earlyControl, so a 09:00–10:30 entry counts as exactly 1.5 h.
                if(startDate1.compareTo(endDate1) ==0) {
                    startDate = summary.date.withTime(entry.getStart().getHourOfDay(),
                            entry.getStart().getMinuteOfHour(),
                            entry.getStart().getSecondOfMinute(), 0);
                    endDate = summary.date.withTime(entry.getEnd().getHourOfDay(),
                            entry.getEnd().getMinuteOfHour(),
                            entry.getEnd().getSecondOfMinute(), 0);
                    earlyControl=false;
                }

                if (matchFound) {
                    EntryGroup group = findMatch(entry, layoutHeader.getGroups());
                    if (group == null) {
                        group = new EntryGroup(entry);
                        layoutHeader.getGroups().add(group);
                    }

                    // The clipped copy goes into the day's list, so the caller's entry keeps its
                    // full start and end.
                    LogEntry entry1 = (LogEntry) entry.clone();
                    entry1.setStart(startDate);
                    entry1.setEnd(endDate);
                    summary.items.add(entry1);

                    // Entries marked favorite are still listed and laid out, but add no time to
                    // the day's duration.
                    if (!entry.favorite) {
                        long endMillis = endDate.toDateTime(DateTimeZone.UTC).getMillis();
                        long startMillis = startDate.toDateTime(DateTimeZone.UTC).getMillis();

                        // Parts ending at 23:59:59 get the last second of the day added
                        summary.duration = summary.duration.plus(earlyControl?(endMillis+1000)-startMillis: endMillis - startMillis);
                    }

                    // The last argument is the part's 1-based position within its group: 1 for the
                    // first day the entry appears, 2 for the next.
                    LayoutItem item = new LayoutItem(startDate, endDate, group, group.items.size()+1);
                    item.setTitle(entry.getTitle());
                    group.items.add(item);
                }
            }
            layoutHeader.getDays().add(summary);
            // The model total is the sum of the per-day durations.
            layoutHeader.setTotal(layoutHeader.getTotal().plus(summary.duration));

        }

        return layoutHeader;
    }

}
