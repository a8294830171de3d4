/*
 * Light variant of palette 1, and the theme that AppTheme.getInstance creates while
 * AppTheme.current is still null. Its colors come from the primary_color1 and *_color1 resources,
 * and isDark, overlay and secondary text keep the AppTheme defaults.
 */
package app.theme;

import android.content.Context;
import android.os.Build;
import com.dravavik.freelogbook.R;

public class Theme1Light extends AppTheme {

    public Theme1Light(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return R.color.primary_color1; }

    @Override
    public Integer getBackgroundColor() { return R.color.primary_color1; }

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
    public String getThemeKey() {
        return "1";
    }

    /**
     * Below Lollipop returns the status_bar_color_default drawable id. For example, on API 19 the
     * check fails and that id is returned, while on API 21 or later the result is -1.
     */
    @Override
    public int getStatusBarColor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? -1 : R.drawable.status_bar_color_default;
    }

    @Override
    public int getDividerColor() {
        return R.color.color_none;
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
