package app.theme2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.theme3.b_2;
import w.a_2;

public abstract class ThemeColors {

    /**
     * Falls back to i2 when b_2.a resolves no value for the attribute.
     */
    public static int getAttrData(Context context, int i, int i2) {
        TypedValue value = b_2.a(context, i);
        return value != null ? value.data : i2;
    }

    public static int getAttrColor(Context context, int i, String str) {
        return b_2.c(context, i, str);
    }

    public static int getViewAttrData(View view, int i) {
        return b_2.d(view, i);
    }

    public static int getViewAttrDataOrDefault(View view, int i, int i2) {
        return getAttrData(view.getContext(), i, i2);
    }

    public static int blendColors(int i, int i2) {
        return a_2.b(i2, i);
    }

    /**
     * Only i2's alpha is scaled by f before blending. For example, alpha 200 with f 0.25 gives 50,
     * and any f in 0..1 keeps it within 0..255.
     */
    public static int blendColorsWithAlpha(int i, int i2, float f) {
        return blendColors(i, a_2.d(i2, Math.round(((float) Color.alpha(i2)) * f)));
    }

    public static int blendViewColors(View view, int i, int i2, float f) {
        return blendColorsWithAlpha(getViewAttrData(view, i), getViewAttrData(view, i2), f);
    }
}
