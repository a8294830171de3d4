package app.theme;

import android.content.Context;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Dark counterpart of Theme0Light: same index-0 colors, with isDark true from DarkThemeBase and
 * the dark secondary text color.
 */
public class Theme0Dark extends DarkThemeBase {

    public Theme0Dark(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return ColorRes.primaryColor0; }

    @Override
    public Integer getBackgroundColor() { return ColorRes.primaryColor0; }

    @Override
    public int getSurfaceColor() {
        return ColorRes.surfaceColor0;
    }

    @Override
    public int getSurfaceBorderColor() {
        return ColorRes.surfaceBorderColor0;
    }

    @Override
    public int getRippleColor() {
        return ColorRes.rippleColor0;
    }

    @Override
    public int getShadowColor() {
        return ColorRes.shadowColor0;
    }

    @Override
    public Integer getSecondaryTextColor() { return ValueRes.secondaryTextColorDark; }


    /**
     * Light key plus "Dark"; it differs from the other nine theme keys.
     */
    @Override
    public String getThemeKey() {
        return "0Dark";
    }

    /**
     * Returns -1 on every API level, with no pre-LOLLIPOP fallback.
     */
    @Override
    public int getStatusBarColor() {
        return -1;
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
