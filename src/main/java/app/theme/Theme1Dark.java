/*
 * Dark variant of palette 1, built on the primary_color1 and *_color1 resources, with isDark true
 * through DarkThemeBase. Unlike the other themes it overrides getOverlayColor, so callers get
 * color_none instead of the base null. Its status bar value depends on the running API level.
 */
package app.theme;

import android.content.Context;
import android.os.Build;
import com.dravavik.freelogbook.R;

public class Theme1Dark extends DarkThemeBase {

    public Theme1Dark(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return R.color.primary_color1; }

    @Override
    public Integer getBackgroundColor() { return R.color.primary_color1; }

    @Override
    public int getDividerColor() {
        return R.color.color_none;
    }

    /**
     * Overrides the base null; no other theme here overrides this getter.
     */
    @Override
    public Integer getOverlayColor() {
        return R.color.color_none;
    }

    @Override
    public int getSurfaceColor() {
        return R.color.surface_color1;
    }

    @Override
    public int getSurfaceBorderColor() {
        return R.color.surface_border_color1;
    }

    @Override
    public int getRippleColor() {
        return R.color.ripple_color1;
    }

    @Override
    public int getShadowColor() {
        return R.color.shadow_color1;
    }

    @Override
    public Integer getSecondaryTextColor() {
        return R.drawable.secondary_text_color_dark;
    }


    @Override
    public String getThemeKey() {
        return "1Dark";
    }

    /**
     * From Lollipop (API 21) on, returns -1; on older devices returns the status_bar_color_default
     * drawable id. The result is therefore either a resource id or -1.
     */
    @Override
    public int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? -1 : R.drawable.status_bar_color_default;
    }

    @Override
    public int getSelectedColor() {
        return R.color.color_none;
    }

    @Override
    public int getTextColor() {
        return getAccentColor();
    }

    @Override
    public int getHintColor() {
        return R.color.color_none;
    }

    @Override
    public int getIconColor() {
        return getAccentColor();
    }

    @Override
    public int getPressedColor() {
        return R.color.color_none;
    }

}
