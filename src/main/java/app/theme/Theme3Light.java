package app.theme;

import android.content.Context;
import android.os.Build;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Light theme with key "3"; every color comes from the index-3 resources, and isDark stays false.
 */
public class Theme3Light extends AppTheme {

    public Theme3Light(Context context) {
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
    public String getThemeKey() {
        return "3";
    }

    /**
     * From API 21 returns -1; below it, returns a value used only by theme 3, not the shared
     * default.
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
