package app.base;

/**
 * Raw resources of the reports.
 */
public abstract class RawRes {
    /** The logo printed at the top of a report. */
    public static final int logoRawId = com.dravavik.freelogbook.R.raw.logo;
}
