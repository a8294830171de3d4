package app.theme;

import android.content.Context;
import android.os.Build;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Dark counterpart of Theme3Light: same index-3 colors, with isDark true and the dark secondary
 * text color.
 */
public class Theme3Dark extends DarkThemeBase {

    public Theme3Dark(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return ColorRes.primaryColor3; }

    @Override
    public Integer getBackgroundColor() { return ColorRes.primaryColor3; }

    @Override
    public int getSurfaceColor() {
        return ColorRes.surfaceColor3;
    }

    @Override
    public int getSurfaceBorderColor() {
        return ColorRes.surfaceBorderColor3;
    }

    @Override
    public int getRippleColor() {
        return ColorRes.rippleColor3;
    }

    @Override
    public int getShadowColor() {
        return ColorRes.shadowColor3;
    }

    @Override
    public Integer getSecondaryTextColor() { return ValueRes.secondaryTextColorDark; }


    /**
     * Light key plus "Dark"; it differs from the other nine theme keys.
     */
    @Override
    public String getThemeKey() {
        return "3Dark";
    }

    /**
     * From API 21 returns -1; below it, returns the theme-3 value, the same as Theme3Light.
     */
    @Override
    public int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? -1 : ValueRes.statusBarColor3;
    }

    @Override
    public int getDividerColor() {
        return ColorRes.colorNone;
    }

    @Override
    public int getSelectedColor() {
        return ColorRes.colorNone;
    }

    /**
     * Unboxes the Integer accent; a null would throw here.
     */
    @Override
    public int getTextColor() {
        return getAccentColor();
    }

    @Override
    public int getHintColor() {
        return ColorRes.colorNone;
    }

    @Override
    public int getIconColor() {
        return getAccentColor();
    }

    @Override
    public int getPressedColor() {
        return ColorRes.colorNone;
    }

}
