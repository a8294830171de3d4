package attrs;

/**
 * Theme attributes that theme.ThemeResolver reads to wrap a view's context in its theme overlay.
 */
public abstract class ThemeAttrIds {
    /** The library's app:theme attribute (next to android:theme). */
    public static final int theme = com.dravavik.freelogbook.R.attr.theme;
    /** The overlay style a component's style names. */
    public static final int themeOverlay = com.dravavik.freelogbook.R.attr.materialThemeOverlay;
}
