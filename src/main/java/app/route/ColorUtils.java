package app.route;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Utility class for color-related operations.
 */
public abstract class ColorUtils {

    /**
     * Returns black for light colors and white otherwise.
     */
    public static int getContrastingColor(int color) {
        // Black for colors whose weighted luminance is above 0.65, white otherwise.
        return isDark(color) ? Color.rgb(0, 0, 0) : Color.rgb(255, 255, 255);
    }

    /**
     * Returns a muted (darkened) version of the given color.
     */
    public static int getMutedColor(int color) {
        return muteColor(color);
    }

    /**
     * Returns a black color.
     */
    public static int getBlackColor() {
        return Color.rgb(0, 0, 0);
    }

    /**
     * Returns a brown color.
     */
    public static int getBrownColor() {
        return Color.rgb(70, 40, 40);
    }

    /**
     * Returns a white color.
     */
    public static int getWhiteColor() {
        return Color.rgb(255, 255, 255);
    }

    /**
     * Returns the theme's primary text color, or black as fallback.
     */
    public static int getThemeTextColor(Context context) {
        int colorPrimary = Color.BLACK;
        try {
            int[] attrs = {android.R.attr.textColorPrimary};
            TypedValue typedValue = new TypedValue();
            // Resolves the theme attribute to a style resource, then reads textColorPrimary from
            // that style.
            context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
            TypedArray a = context.obtainStyledAttributes(typedValue.data, attrs);
            // White is the fallback only when the attribute holds no color; any exception leaves
            // the result black.
            colorPrimary = a.getColor(0, Color.WHITE);
            a.recycle();
        } catch (Exception ignored) {
        }
        return colorPrimary;
    }

    /**
     * Returns true for light colors (relative luminance above 0.65), which need dark text.
     */
    public static boolean isDark(int color) {
        // Weighted RGB luminance from 0 to 1; alpha is ignored. Yellow (255,255,0) gives 0.886,
        // mid grey 128 gives 0.502.
        double relativeLuminance = (
                (0.299 * ((color >> 16) & 0xFF))
                        + (0.587 * ((color >> 8) & 0xFF))
                        + (0.114 * (color & 0xFF))
        ) / 255.0;
        // Same as luminance > 0.65, so true means a light color: yellow returns true, mid grey
        // false.
        return (1.0 - relativeLuminance) < 0.35f;
    }

    /**
     * Mutes (darkens) a color by adjusting its HSV values.
     */
    public static int muteColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float threshold = 0.8f;
        // Very saturated, very dark colors are capped at saturation 0.8.
        if (hsv[1] > threshold && hsv[2] < 0.3f) {
            hsv[1] = threshold;
        }
        // Very saturated, very bright colors are capped at 0.8 too; mid-brightness colors keep
        // their saturation.
        if (hsv[1] > threshold && hsv[2] > threshold) {
            hsv[1] = threshold;
        }
        float valueScale = 0.8f;
        // Brightness always drops by a fifth, for example V 1.0 to 0.8.
        hsv[2] *= valueScale;
        return Color.HSVToColor(hsv);
    }
}
