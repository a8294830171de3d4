/*
 * Light variant of palette 0, mirroring Theme0Dark except that isDark stays false, the key is "0"
 * and secondary text keeps the base secondary_text_color drawable. Each getter returns a resource
 * id rather than a resolved color, and the overlay stays null.
 */
package app.theme;

import android.content.Context;
import com.dravavik.freelogbook.R;

public class Theme0Light extends AppTheme {

    public Theme0Light(Context context) {
        super(context);
    }

    @Override
    public Integer getAccentColor() { return R.color.primary_color0; }

    @Override
    public Integer getBackgroundColor() { return R.color.primary_color0; }

    @Override
    public int getSurfaceColor() {
        return R.color.surface_color0;
    }

    @Override
    public int getSurfaceBorderColor() {
        return R.color.surface_border_color0;
    }

    @Override
    public int getRippleColor() {
        return R.color.ripple_color0;
    }

    @Override
    public int getShadowColor() {
        return R.color.shadow_color0;
    }

    @Override
    public String getThemeKey() {
        return "0";
    }

    /**
     * Returns -1 on every API level, unlike palettes 1 to 4, which choose a drawable below
     * Lollipop.
     */
    @Override
    public int getStatusBarColor() {
        return -1;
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
     * Same id as the accent, unboxed to int.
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
