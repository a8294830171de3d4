package app.theme2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;
import androidx.core.graphics.ColorUtils;

public abstract class ThemeColors {

    /**
     * Falls back to i2 when MaterialAttributes.resolve resolves no value for the attribute.
     */
    public static int getAttrData(Context context, int i, int i2) {
        TypedValue value = MaterialAttributes.resolve(context, i);
        return value != null ? value.data : i2;
    }

    public static int getAttrColor(Context context, int i, String str) {
        return MaterialAttributes.resolveOrThrow(context, i, str);
    }

    public static int getViewAttrData(View view, int i) {
        return MaterialAttributes.resolveOrThrow(view, i);
    }

    public static int getViewAttrDataOrDefault(View view, int i, int i2) {
        return getAttrData(view.getContext(), i, i2);
    }

    public static int blendColors(int i, int i2) {
        return ColorUtils.compositeColors(i2, i);
    }

    /**
     * Only i2's alpha is scaled by f before blending. For example, alpha 200 with f 0.25 gives 50,
     * and any f in 0..1 keeps it within 0..255.
     */
    public static int blendColorsWithAlpha(int i, int i2, float f) {
        return blendColors(i, ColorUtils.setAlphaComponent(i2, Math.round(((float) Color.alpha(i2)) * f)));
    }

    public static int blendViewColors(View view, int i, int i2, float f) {
        return blendColorsWithAlpha(getViewAttrData(view, i), getViewAttrData(view, i2), f);
    }
}
