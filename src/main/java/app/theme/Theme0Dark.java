/*
 * Dark variant of palette 0. Every getter returns an Android resource id taken from the shared
 * primary_color0 and *_color0 resources, and inheriting from DarkThemeBase makes isDark return
 * true. It differs from Theme0Light only in its key and in the dark secondary-text drawable. The
 * overlay keeps the base class's null.
 */
package app.theme;

import android.content.Context;
import com.dravavik.freelogbook.R;

public class Theme0Dark extends DarkThemeBase {

    public Theme0Dark(Context context) {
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

    /**
     * Replaces the base class's secondary_text_color drawable with its dark counterpart.
     */
    @Override
    public Integer getSecondaryTextColor() { return R.drawable.secondary_text_color_dark; }


    @Override
    public String getThemeKey() {
        return "0Dark";
    }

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
     * Text and icon use the accent id, unboxed from Integer to int.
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
