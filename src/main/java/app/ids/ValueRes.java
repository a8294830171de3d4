package app.ids;

/** Maps the theme background values (dialog, tab and theme-button backgrounds) to their R.drawable resources. */
public final class ValueRes {
    public static final int secondaryTextColor = com.dravavik.freelogbook.R.drawable.secondary_text_color;
    public static final int secondaryTextColorDark = com.dravavik.freelogbook.R.drawable.secondary_text_color_dark;
    public static final int statusBarColor2 = com.dravavik.freelogbook.R.drawable.status_bar_color2;
    public static final int statusBarColor3 = com.dravavik.freelogbook.R.drawable.status_bar_color3;
    public static final int statusBarColorDefault = com.dravavik.freelogbook.R.drawable.status_bar_color_default;
    public static final int valueTheme0 = com.dravavik.freelogbook.R.drawable.theme_button0;
    public static final int valueTheme1 = com.dravavik.freelogbook.R.drawable.theme_button1;
    public static final int valueTheme2 = com.dravavik.freelogbook.R.drawable.theme_button2;
    public static final int valueTheme3 = com.dravavik.freelogbook.R.drawable.theme_button3;
    public static final int valueTheme4 = com.dravavik.freelogbook.R.drawable.theme_button4;
}
