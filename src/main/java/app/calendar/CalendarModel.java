package app.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

import app.logbook.layout.DaySummary;

/**
 * What one calendar page shows: its first day and day count, one DaySummary per day, one
 * EntryGroup per log entry drawn, and the total duration. CalendarFragment.buildSchedule fills it.
 */
public class CalendarModel {

    /**
     * True when one of the page's days is today; the day view then highlights the current hour.
     */
    public boolean containsToday = false;

    private final LocalDateTime startDate;
    private final int dayCount;
    private final List days = new ArrayList();
    private final List groups = new ArrayList();
    private Duration total = new Duration(0);
    private boolean sundayStart = false;

    public CalendarModel(LocalDateTime startDate, int dayCount) {
        this.startDate = startDate;
        this.dayCount = dayCount;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * The DaySummary of each day of the page, in date order.
     */
    public List getDays() {
        return days;
    }

    /**
     * The EntryGroups of the page, one per log entry.
     */
    public List getGroups() {
        return groups;
    }

    public Duration getTotal() {
        return total;
    }

    public void setTotal(Duration total) {
        this.total = total;
    }

    public void setSundayStart(boolean sundayStart) {
        this.sundayStart = sundayStart;
    }

    /**
     * The DaySummary of each day keyed by its day of the month, as the month view looks them up.
     */
    public Map getDayMap() {
        Map map = new HashMap();
        for (DaySummary day : (List<DaySummary>) days) {
            map.put(day.date.getDayOfMonth(), day);
        }
        return map;
    }

    /**
     * True when the default locale writes times on a 12-hour clock (its short time pattern has an
     * am/pm marker).
     */
    public boolean isTwelveHour() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        return format instanceof SimpleDateFormat && ((SimpleDateFormat) format).toPattern().indexOf('a') >= 0;
    }
}
