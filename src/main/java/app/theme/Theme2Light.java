/*
 * Light variant of palette 2. It returns resource ids from primary_color2 and the *_color2 set,
 * leaving isDark, overlay and secondary text at the base defaults. Its key "2" is the plain form
 * of Theme2Dark's "2Dark".
 */
package app.theme;

import android.content.Context;
import android.os.Build;
import com.dravavik.freelogbook.R;

public class Theme2Light extends AppTheme {

    public Theme2Light(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return R.color.primary_color2; }

    @Override
    public Integer getBackgroundColor() { return R.color.primary_color2; }

    @Override
    public int getSurfaceColor() {
        return R.color.surface_color2;
    }

    @Override
    public int getSurfaceBorderColor() {
        return R.color.surface_border_color2;
    }

    @Override
    public int getRippleColor() {
        return R.color.ripple_color2;
    }

    @Override
    public int getShadowColor() {
        return R.color.shadow_color2;
    }

    @Override
    public String getThemeKey() {
        return "2";
    }

    /**
     * Same API split as Theme2Dark: status_bar_color2 before Lollipop, -1 from API 21.
     */
    @Override
    public int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? -1 : R.drawable.status_bar_color2;
    }

    @Override
    public int getDividerColor() {
        return R.color.color_none;
    }

    @Override
    public int getSelectedColor() {
        return R.color.color_none;
    }

    /**
     * Accent and background share primary_color2, and text and icon reuse the accent, so one
     * resource drives four getters.
     */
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
