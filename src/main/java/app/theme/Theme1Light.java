package app.theme;

import android.content.Context;
import android.os.Build;
import app.ids.ColorRes;
import app.ids.ValueRes;

/**
 * Light theme with key "1"; getInstance also creates it as the default when no theme is set.
 */
public class Theme1Light extends AppTheme {

    public Theme1Light(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return ColorRes.primaryColor1; }

    @Override
    public Integer getBackgroundColor() { return ColorRes.primaryColor1; }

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

    /**
     * Its dark variant uses this key plus "Dark".
     */
    @Override
    public String getThemeKey() {
        return "1";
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
