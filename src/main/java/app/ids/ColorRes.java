package app.ids;

/** Maps the theme and theme-chooser colour names to their R.color resources. */
public final class ColorRes {
    public static final int colorBackground = com.dravavik.freelogbook.R.color.color_background;
    public static final int colorForeground = com.dravavik.freelogbook.R.color.color_foreground;
    public static final int colorNone = com.dravavik.freelogbook.R.color.color_none;
    public static final int colorTheme0 = com.dravavik.freelogbook.R.color.color_theme0;
    public static final int colorTheme1 = com.dravavik.freelogbook.R.color.color_theme1;
    public static final int colorTheme2 = com.dravavik.freelogbook.R.color.color_theme2;
    public static final int colorTheme3 = com.dravavik.freelogbook.R.color.color_theme3;
    public static final int colorTheme4 = com.dravavik.freelogbook.R.color.color_theme4;
    public static final int infoBackground = com.dravavik.freelogbook.R.color.info_background;
    public static final int listItemBackground = com.dravavik.freelogbook.R.color.list_item_background;
    public static final int primaryColor0 = com.dravavik.freelogbook.R.color.primary_color0;
    public static final int primaryColor1 = com.dravavik.freelogbook.R.color.primary_color1;
    public static final int primaryColor2 = com.dravavik.freelogbook.R.color.primary_color2;
    public static final int primaryColor3 = com.dravavik.freelogbook.R.color.primary_color3;
    public static final int primaryColor4 = com.dravavik.freelogbook.R.color.primary_color4;
    public static final int rippleColor0 = com.dravavik.freelogbook.R.color.ripple_color0;
    public static final int rippleColor1 = com.dravavik.freelogbook.R.color.ripple_color1;
    public static final int rippleColor2 = com.dravavik.freelogbook.R.color.ripple_color2;
    public static final int rippleColor3 = com.dravavik.freelogbook.R.color.ripple_color3;
    public static final int rippleColor4 = com.dravavik.freelogbook.R.color.ripple_color4;
    public static final int shadowColor0 = com.dravavik.freelogbook.R.color.shadow_color0;
    public static final int shadowColor1 = com.dravavik.freelogbook.R.color.shadow_color1;
    public static final int shadowColor2 = com.dravavik.freelogbook.R.color.shadow_color2;
    public static final int shadowColor3 = com.dravavik.freelogbook.R.color.shadow_color3;
    public static final int shadowColor4 = com.dravavik.freelogbook.R.color.shadow_color4;
    public static final int surfaceBorderColor0 = com.dravavik.freelogbook.R.color.surface_border_color0;
    public static final int surfaceBorderColor1 = com.dravavik.freelogbook.R.color.surface_border_color1;
    public static final int surfaceBorderColor2 = com.dravavik.freelogbook.R.color.surface_border_color2;
    public static final int surfaceBorderColor3 = com.dravavik.freelogbook.R.color.surface_border_color3;
    public static final int surfaceBorderColor4 = com.dravavik.freelogbook.R.color.surface_border_color4;
    public static final int surfaceColor0 = com.dravavik.freelogbook.R.color.surface_color0;
    public static final int surfaceColor1 = com.dravavik.freelogbook.R.color.surface_color1;
    public static final int surfaceColor2 = com.dravavik.freelogbook.R.color.surface_color2;
    public static final int surfaceColor3 = com.dravavik.freelogbook.R.color.surface_color3;
    public static final int surfaceColor4 = com.dravavik.freelogbook.R.color.surface_color4;
}
