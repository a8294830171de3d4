package app.theme;

import android.content.Context;
import app.ids.ColorRes;

/**
 * Light theme with key "0"; every color comes from the index-0 resources, and isDark stays false.
 */
public class Theme0Light extends AppTheme {

    public Theme0Light(Context context) {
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
    public String getThemeKey() {
        return "0";
    }

    /**
     * Returns -1 on every API level, unlike themes 1 to 4, which fall back below LOLLIPOP.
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
     * Unboxes the Integer accent, so a null accent would throw here.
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
