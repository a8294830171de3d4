package app.ids;

/** Maps the colour themes that AppTheme.applyTheme sets to their R.style resources. */
public final class StyleRes {
    public static final int styleTheme0Dark = com.dravavik.freelogbook.R.style.Theme0Dark;
    public static final int styleTheme0Light = com.dravavik.freelogbook.R.style.Theme0Light;
    public static final int styleTheme1Dark = com.dravavik.freelogbook.R.style.Theme1Dark;
    public static final int styleTheme1Light = com.dravavik.freelogbook.R.style.Theme1Light;
    public static final int styleTheme2Dark = com.dravavik.freelogbook.R.style.Theme2Dark;
    public static final int styleTheme2Light = com.dravavik.freelogbook.R.style.Theme2Light;
    public static final int styleTheme3Dark = com.dravavik.freelogbook.R.style.Theme3Dark;
    public static final int styleTheme3Light = com.dravavik.freelogbook.R.style.Theme3Light;
    public static final int styleTheme4Dark = com.dravavik.freelogbook.R.style.Theme4Dark;
    public static final int styleTheme4Light = com.dravavik.freelogbook.R.style.Theme4Light;
}
