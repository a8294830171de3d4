/*
 * Maps pager positions to calendar pages and back. Position 500 is the page that contains
 * baseDate, today at midnight. Each step away from it moves one page in the current mode: one day,
 * a three-day block, one week or one month. getItem builds the page fragment and passes its start
 * date and settings as arguments. getPositionFor does the reverse for a given date. Because
 * getItemPosition returns POSITION_NONE, the notifyDataSetChanged call in setMode rebuilds every
 * page when the mode changes.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.Months;
import org.joda.time.Weeks;

public class CalendarPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private Context context;
    private boolean sundayStart;

    /**
     * Month carries 9 as a tag value rather than a real day count. fromDays, getPositionFor and
     * getDateAt all switch on these numbers, and fromDays returns null for any other value.
     */
    public enum ViewMode {SingleDay(1), ThreeDay(3), FiveDay(5), SevenDay(7), Month(9);
        private int days;

        private ViewMode(int i) {
            days = i;
        }

        public static ViewMode fromDays(int days) {
            switch (days) {
                case 1: return SingleDay;
                case 3: return ThreeDay;
                case 5: return FiveDay;
                case 7: return SevenDay;
                case 9: return Month;
            }
            return null;
        }

        public int getDays2() {
            return days;
        }
    }

    private ViewMode mode = ViewMode.FiveDay;
    /**
     * Fixed when the adapter is created and never moved, so all positions stay relative to that
     * midnight even after the date changes.
     */
    private LocalDateTime baseDate = LocalDateTime.now().withTime(0, 0, 0, 0);
    private FragmentManager fragmentManager;
    private boolean statusLineBottom = false;

    public CalendarPagerAdapter(FragmentManager fm, ViewMode mode, boolean sundayStart,
                                Context context) {
        super(fm);
        this.context = context;
        fragmentManager = fm;
        this.mode = mode;
        this.sundayStart = sundayStart;
    }

    @Override
    public int getCount() {
        // 1000 pages around 500 allow 500 pages back and 499 ahead.
        return 1000;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        LocalDateTime currentPageDate = getDateAt(position);
        // The local midnight is read as UTC, so the millis carry the wall-clock fields without any
        // time-zone shift.
        DateTime currentPageUtc = currentPageDate.toDateTime(DateTimeZone.UTC);
        Fragment currentPage;
        if (mode.equals(ViewMode.Month)) {
            currentPage = new CalendarDialog();
        } else {
            currentPage = new CalendarFragment2();
        }
        Bundle args = new Bundle();
        args.putInt("ARG_DAYS", mode.getDays2());
        args.putLong("ARG_DATE", currentPageUtc.getMillis());
        args.putBoolean("ARG_SUNDAYSTART", sundayStart);
        args.putBoolean("ARG_STATUSLINE_BOTTOM", statusLineBottom);
        args.putInt("ARG_POSITION", position);
        currentPage.setArguments(args);
        return currentPage;
    }

    public int getDaysPerPage() {
        return mode.getDays2();
    }

    /**
     * Offset 0 maps to 500, the base page.
     */
    public int toPosition(int offset) {
        return 500 + offset;
    }

    public int getPositionFor(LocalDateTime date, int days) {
        LocalDateTime base = getBaseDate();
        LocalDateTime thatDate = date.withTime(0, 0, 0, 0);
        int offset;
        switch (days) {
            case 1:
                offset = Days.daysBetween(base, thatDate).getDays();
                break;
            case 3:
                // Floor division, so days before the base fall into earlier blocks: daysDiff 4
                // gives 1, daysDiff -1 gives 0 and is then corrected to -1 because the remainder
                // is negative.
                int daysDiff= Days.daysBetween(base, thatDate).getDays();
                offset = daysDiff / 3;
                if(daysDiff%3<0){
                    offset--;
                }
                break;
            case 5:
            case 7:
                // Counts weeks between the Mondays of both weeks. In 7-day mode with a Sunday
                // start, both dates move one day ahead first, so a Sunday counts with the next Monday.
                int shift = (days == 7 && sundayStart) ? 1 : 0;
                offset = Weeks.weeksBetween(base.plusDays(shift).withDayOfWeek(1), thatDate.plusDays(shift).withDayOfWeek(1)).getWeeks();
                break;
            case 9:
                // Counts whole months between first days: a base on the 15th of one month and any
                // date two months later give offset 2.
                offset = Months.monthsBetween(base.withDayOfMonth(1), thatDate.withDayOfMonth(1)).getMonths();
                break;
            default:
                offset = 0;
        }
        return toPosition(offset);
    }

    public ViewMode getMode() {
        return mode;
    }

    public LocalDateTime getBaseDate() {
        return baseDate;
    }

    public LocalDateTime getDateAt(int position) {
        // Offsets are page steps; in 3-day mode position 502 starts 6 days after baseDate, so
        // blocks align with baseDate itself.
        int offset = position - 500;
        LocalDateTime startDate = getBaseDate();
        switch (mode.getDays2()) {
            case 1:
            case 3:
                startDate = startDate.plusDays(offset * mode.getDays2());
                break;
            case 5:
            case 7:
                boolean weekStartSun = false;
                if (mode.getDays2() == 7 && sundayStart) {
                    weekStartSun = true;
                    // Joda weeks run Monday to Sunday, so withDayOfWeek(SUNDAY) moves forward to
                    // the week's Sunday. The minusWeeks(1) then gives the Sunday before: a
                    // Wednesday becomes the Sunday three days earlier.
                    if (startDate.getDayOfWeek() != DateTimeConstants.SUNDAY) {
                        startDate = startDate.withDayOfWeek(DateTimeConstants.SUNDAY).minusWeeks(1);
                    }
                }
                if (!weekStartSun) {
                    // 5-day pages and Monday-start 7-day pages begin on the Monday of the base
                    // week.
                    startDate = startDate.withDayOfWeek(DateTimeConstants.MONDAY);
                }
                startDate = startDate.plusWeeks(offset);
                break;
            case 9:
                startDate = startDate.withDayOfMonth(1).plusMonths(offset);
                break;
        }
        return startDate;
    }

    public void setMode(ViewMode viewMode) {
        // Comparing day counts skips the rebuild when the mode is unchanged.
        if (viewMode.getDays2() != mode.getDays2()) {
            mode = viewMode;
            notifyDataSetChanged();
        }
    }
}
