package app.theme;

import android.content.Context;
import android.os.Build;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Dark counterpart of Theme4Light: same index-4 colors, with isDark true and the dark secondary
 * text color.
 */
public class Theme4Dark extends DarkThemeBase {

    public Theme4Dark(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return ColorRes.primaryColor4; }

    @Override
    public Integer getBackgroundColor() { return ColorRes.primaryColor4; }

    @Override
    public int getSurfaceColor() {
        return ColorRes.surfaceColor4;
    }

    @Override
    public int getSurfaceBorderColor() {
        return ColorRes.surfaceBorderColor4;
    }

    @Override
    public int getRippleColor() {
        return ColorRes.rippleColor4;
    }

    @Override
    public int getShadowColor() {
        return ColorRes.shadowColor4;
    }

    @Override
    public Integer getSecondaryTextColor() { return ValueRes.secondaryTextColorDark; }


    /**
     * Light key plus "Dark"; it differs from the other nine theme keys.
     */
    @Override
    public String getThemeKey() {
        return "4Dark";
    }

    /**
     * From API 21 returns -1; below it, returns the shared default value, the same as Theme4Light.
     */
    @Override
    public int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? -1 : ValueRes.statusBarColorDefault;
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
