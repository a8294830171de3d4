package app.theme;

import android.content.Context;
import android.os.Build;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Dark counterpart of Theme1Light, with the dark secondary text color; it is the only theme that
 * overrides getOverlayColor.
 */
public class Theme1Dark extends DarkThemeBase {

    public Theme1Dark(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return ColorRes.primaryColor1; }

    @Override
    public Integer getBackgroundColor() { return ColorRes.primaryColor1; }

    @Override
    public int getDividerColor() {
        return ColorRes.colorNone;
    }

    /**
     * Non-null, unlike the base default of null that every other theme returns.
     */
    @Override
    public Integer getOverlayColor() {
        return ColorRes.colorNone;
    }

    @Override
    public int getSurfaceColor() {
        return ColorRes.surfaceColor1;
    }

    @Override
    public int getSurfaceBorderColor() {
        return ColorRes.surfaceBorderColor1;
    }

    @Override
    public int getRippleColor() {
        return ColorRes.rippleColor1;
    }

    @Override
    public int getShadowColor() {
        return ColorRes.shadowColor1;
    }

    @Override
    public Integer getSecondaryTextColor() {
        return ValueRes.secondaryTextColorDark;
    }


    /**
     * Light key plus "Dark"; it differs from the other nine theme keys.
     */
    @Override
    public String getThemeKey() {
        return "1Dark";
    }

    /**
     * From API 21 returns -1; below it, returns the shared default value, the same as Theme1Light.
     */
    @Override
    public int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? -1 : ValueRes.statusBarColorDefault;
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
