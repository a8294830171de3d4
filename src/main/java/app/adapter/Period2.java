package app.adapter;

/**
 * The length of one page of a period pager: a day, a week, a month or a year. The code is the
 * value PeriodPagerAdapter switches on; the filter spinners store their position, and callers
 * look the period up with fromIndex(position + 1).
 */
public enum Period2 {
    Day(0),
    Week(1),
    Month(2),
    Year(3);

    private final int code;

    Period2(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The period whose code is the given index; an index that matches no code (an unset spinner
     * gives 0) is one day per page.
     */
    public static Period2 fromIndex(int index) {
        for (Period2 period : values()) {
            if (period.code == index) return period;
        }
        return Day;
    }
}
