/*
 * Turns Joda-Time periods, dates and times into display strings. The period and pattern methods
 * build a new formatter on each call. The short and long date formatters follow the default
 * locale's style. The hand-built methods pad day, month, hour, minute and second to two digits and
 * print the year as is, so the output has a fixed layout whatever the locale.
 */
package app.route;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Utility class for date/time formatting.
 */
public abstract class DateFormats {

    /**
     * Returns a formatter for durations in the format "HH:mm:ss"
     */
    public static PeriodFormatter getDurationFormatter() {
        // Only the hours, minutes and seconds fields of the Period are printed, each padded to two
        // digits, so 1 hour 5 minutes 0 seconds prints "01:05:00". Days or larger fields held in
        // the period are not shown.
        return new PeriodFormatterBuilder()
                .minimumPrintedDigits(2)
                .printZeroAlways()
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSeconds()
                .toFormatter();
    }

    /**
     * Returns a formatter for durations in the format "HHh mmm sss"
     */
    public static PeriodFormatter getDurationFormatterHms() {
        // The same fields with unit letters: 1 hour 5 minutes 0 seconds prints "01h 05m 00s". The
        // "s" suffix belongs to the seconds field.
        return new PeriodFormatterBuilder()
                .minimumPrintedDigits(2)
                .printZeroAlways()
                .appendHours()
                .appendSeparator("h ")
                .appendMinutes()
                .appendSeparator("m ")
                .appendSeconds()
                .appendSuffix("s")
                .toFormatter();
    }

    /**
     * Returns a formatter for durations in the format "HHhmmm"
     */
    public static PeriodFormatter getDurationFormatterHm() {
        // Seconds are left out, so 1 hour 5 minutes 40 seconds prints "01h05m".
        return new PeriodFormatterBuilder()
                .minimumPrintedDigits(2)
                .printZeroAlways()
                .appendHours()
                .appendSeparator("h")
                .appendMinutes()
                .appendSuffix("m")
                .toFormatter();
    }

    /**
     * Returns a short date formatter.
     */
    public static DateTimeFormatter getShortDateFormatter() {
        // Joda's short date style for the default locale, so field order and separators depend on
        // the device locale.
        return DateTimeFormat.shortDate();
    }

    /**
     * Returns a long date formatter.
     */
    public static DateTimeFormatter getLongDateFormatter() {
        // Joda's long date style for the default locale, which usually spells out the month.
        return DateTimeFormat.longDate();
    }

    /**
     * Returns a time formatter.
     */
    public static DateTimeFormatter getTimeFormatter(boolean seconds) {
        // With seconds, a fixed 24-hour pattern is used. Without them, the locale's short time
        // style is used instead, which may be a 12-hour clock.
        return seconds ? DateTimeFormat.forPattern("HH:mm:ss") : DateTimeFormat.shortTime();
    }

    /**
     * Returns a time formatter with milliseconds.
     */
    public static DateTimeFormatter getMillisTimeFormatter() {
        // The four S letters print the fraction of the second with four digits after the dot.
        return DateTimeFormat.forPattern("HH:mm:ss.SSSS");
    }

    /**
     * Formats a DateTime to DD.MM.YYYY format.
     */
    public static String formatDate(DateTime dateTime) {
        // Builds "DD.MM.YYYY" by hand so the result does not depend on the locale: day 5 and month
        // 3 give "05.03." followed by the unpadded year.
        StringBuilder sb = new StringBuilder();

        if (dateTime.getDayOfMonth() < 10) {
            sb.append("0");
        }
        sb.append(dateTime.getDayOfMonth());
        sb.append(".");
        if (dateTime.getMonthOfYear() < 10) {
            sb.append("0");
        }
        sb.append(dateTime.getMonthOfYear());
        sb.append(".");
        sb.append(dateTime.getYear());

        return sb.toString();
    }

    /**
     * Formats a LocalDateTime to long date format with time on new line.
     */
    public static String formatLongDateTime(LocalDateTime localDateTime) {
        StringBuilder sb = new StringBuilder();

        // The date part follows the locale and the time part is always 24-hour "HH:mm", so hour 9
        // and minute 7 give a second line of "09:07".
        sb.append(getLongDateFormatter().print(localDateTime));
        sb.append("\n");
        if (localDateTime.getHourOfDay() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getHourOfDay());
        sb.append(":");
        if (localDateTime.getMinuteOfHour() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getMinuteOfHour());

        return sb.toString();
    }

    /**
     * Formats a LocalDateTime to DD-MM-YYYY HH:mm format.
     */
    public static String formatDashedDateTime(LocalDateTime localDateTime) {
        // Dashes separate the date fields and a space comes before the time, so day 5, month 3,
        // 14:02 gives "05-03-", then the year, then " 14:02".
        StringBuilder sb = new StringBuilder();

        if (localDateTime.getDayOfMonth() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getDayOfMonth());
        sb.append("-");
        if (localDateTime.getMonthOfYear() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getMonthOfYear());
        sb.append("-");
        sb.append(localDateTime.getYear());
        sb.append(" ");

        if (localDateTime.getHourOfDay() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getHourOfDay());
        sb.append(":");
        if (localDateTime.getMinuteOfHour() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getMinuteOfHour());

        return sb.toString();
    }

    /**
     * Formats a LocalDateTime to DD.MM.YYYY HH:mm:ss format.
     */
    public static String formatDateTimeWithSeconds(LocalDateTime localDateTime) {
        // Same padding as formatDate, with a 24-hour time including seconds: 9:07:03 becomes
        // "09:07:03" after the date and a space.
        StringBuilder sb = new StringBuilder();

        if (localDateTime.getDayOfMonth() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getDayOfMonth());
        sb.append(".");
        if (localDateTime.getMonthOfYear() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getMonthOfYear());
        sb.append(".");
        sb.append(localDateTime.getYear());
        sb.append(" ");

        if (localDateTime.getHourOfDay() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getHourOfDay());
        sb.append(":");
        if (localDateTime.getMinuteOfHour() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getMinuteOfHour());
        sb.append(":");
        if (localDateTime.getSecondOfMinute() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getSecondOfMinute());

        return sb.toString();
    }

    /**
     * Formats a LocalDateTime to short date format with time on new line.
     */
    public static String formatShortDateTime(LocalDateTime localDateTime) {
        StringBuilder sb = new StringBuilder();

        // Like formatLongDateTime, but the first line uses the locale's short date style.
        sb.append(getShortDateFormatter().print(localDateTime));
        sb.append("\n");
        if (localDateTime.getHourOfDay() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getHourOfDay());
        sb.append(":");
        if (localDateTime.getMinuteOfHour() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime.getMinuteOfHour());

        return sb.toString();
    }

    /**
     * Formats a time range.
     */
    public static String formatTimeRange(LocalDateTime localDateTime1, LocalDateTime localDateTime2) {
        // Only hour and minute of each value are used and dates are ignored, so 8:30 and 17:05
        // give "08:30 - 17:05". The two values are not checked for order.
        StringBuilder sb = new StringBuilder();

        if (localDateTime1.getHourOfDay() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime1.getHourOfDay());
        sb.append(":");
        if (localDateTime1.getMinuteOfHour() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime1.getMinuteOfHour());
        sb.append(" - ");

        if (localDateTime2.getHourOfDay() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime2.getHourOfDay());
        sb.append(":");
        if (localDateTime2.getMinuteOfHour() < 10) {
            sb.append("0");
        }
        sb.append(localDateTime2.getMinuteOfHour());

        return sb.toString();
    }

    /**
     * Formats a date range.
     */
    public static String formatDateRange(LocalDate localDate1, LocalDate localDate2) {
        // Both dates use the locale's short style and are joined by " - ".
        return getShortDateFormatter().print(localDate1) + " - " + getShortDateFormatter().print(localDate2);
    }
}
