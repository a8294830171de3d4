package app.theme2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;
import androidx.core.graphics.ColorUtils;

public abstract class ThemeColors {

    /**
     * Falls back to defaultValue when MaterialAttributes.resolve resolves no value for the attribute.
     */
    public static int getAttrData(Context context, int attr, int defaultValue) {
        TypedValue value = MaterialAttributes.resolve(context, attr);
        return value != null ? value.data : defaultValue;
    }

    public static int getAttrColor(Context context, int attr, String errorMessageComponent) {
        return MaterialAttributes.resolveOrThrow(context, attr, errorMessageComponent);
    }

    public static int getViewAttrData(View view, int attr) {
        return MaterialAttributes.resolveOrThrow(view, attr);
    }

    public static int getViewAttrDataOrDefault(View view, int attr, int defaultValue) {
        return getAttrData(view.getContext(), attr, defaultValue);
    }

    public static int blendColors(int background, int overlay) {
        return ColorUtils.compositeColors(overlay, background);
    }

    /**
     * Only the overlay's alpha is scaled by alphaFactor before blending. For example, alpha 200 with
     * alphaFactor 0.25 gives 50, and any alphaFactor in 0..1 keeps it within 0..255.
     */
    public static int blendColorsWithAlpha(int background, int overlay, float alphaFactor) {
        return blendColors(background, ColorUtils.setAlphaComponent(overlay, Math.round(((float) Color.alpha(overlay)) * alphaFactor)));
    }

    public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float alphaFactor) {
        return blendColorsWithAlpha(getViewAttrData(view, backgroundAttr), getViewAttrData(view, overlayAttr), alphaFactor);
    }
}
