package app.theme;

import android.content.Context;
import android.os.Build;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Light theme with key "4"; every color comes from the index-4 resources, and isDark stays false.
 */
public class Theme4Light extends AppTheme {

    public Theme4Light(Context context) {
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
    public String getThemeKey() {
        return "4";
    }

    /**
     * From API 21 returns -1; below it, returns the shared default value, as themes 1 and 4 do.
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
