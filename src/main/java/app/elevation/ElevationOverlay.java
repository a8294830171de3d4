/*
 * Tints a color to show elevation. When the theme enables it, a color that matches the theme's
 * background color, ignoring alpha, is blended with the theme's surface color, and the blend grows
 * with elevation. Theme values and display density are read once, in the constructor.
 */
package app.elevation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import app.theme2.ThemeColors;
import com.google.android.material.resources.MaterialAttributes;
import androidx.core.graphics.ColorUtils;
import theme.ElevationAttrs;

public class ElevationOverlay {
    private final boolean enabled;
    private final int surfaceColor;
    private final int backgroundColor;
    private final float density;

    public ElevationOverlay(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, ElevationAttrs.enabledAttr, false);
        this.surfaceColor = ThemeColors.getAttrData(context, ElevationAttrs.surfaceAttr, 0);
        this.backgroundColor = ThemeColors.getAttrData(context, ElevationAttrs.backgroundAttr, 0);
        Resources resources = context.getResources();
        this.density = resources.getDisplayMetrics().density;
    }

    private boolean isBackgroundColor(int i) {
        return ColorUtils.setAlphaComponent(i, 255) == this.backgroundColor;
    }

    /**
     * Elevation is divided by density, then alpha = (ln(1 + e) * 4.5 + 2) / 100, capped at 1. With
     * density 2 and elevation 8, e is 4 and ln 5 ≈ 1.609, giving 9.24 / 100 ≈ 0.092.
     */
    public float calculateOverlayAlpha(float f) {
        float f2 = this.density;
        if (f2 <= 0.0f || f <= 0.0f) {
            return 0.0f;
        }
        return Math.min(((((float) Math.log1p(f / f2)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
    }

    public int compositeOverlay(int i, float f) {
        float calculateOverlayAlpha = calculateOverlayAlpha(f);
        int alpha = Color.alpha(i);
        // The color is made opaque for the blend, and its original alpha is put back afterwards.
        return ColorUtils.setAlphaComponent(ThemeColors.blendColorsWithAlpha(ColorUtils.setAlphaComponent(i, 255), this.surfaceColor, calculateOverlayAlpha), alpha);
    }

    public int applyElevation(int i, float f) {
        return (!this.enabled || !isBackgroundColor(i)) ? i : compositeOverlay(i, f);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
