/*
 * Builds a Context that carries a theme overlay read from view attributes. createThemedContext
 * reads the overlay style from attrs, falling back to the given default style attribute and
 * resource. It wraps the context only when that style is nonzero and the context is not already a
 * ContextThemeWrapper with the same theme id, and then applies any theme attribute on top.
 * Otherwise it returns the context unchanged.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import attrs.ThemeAttrIds;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeResolver {
    /**
     * getThemeAttrResId reads this array by index: 0 is android:theme and 1 is ThemeAttrIds.theme,
     * so the order must stay.
     */
    private static final int[] THEME_ATTRS = new int[] {
            android.R.attr.theme, ThemeAttrIds.theme
    };

    private static final int[] STYLE_ATTRS = new int[] {
            ThemeAttrIds.themeOverlay
    };

    private static int getThemeAttrResId(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeId = array.getResourceId(0, 0);
        int materialThemeId = array.getResourceId(1, 0);
        array.recycle();
        // The platform attribute wins. Example: themeId 0 and materialThemeId X give X; if both
        // are 0, the result is 0.
        return themeId != 0 ? themeId : materialThemeId;
    }

    private static int getStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleAttr and defStyleRes let a default style supply the overlay when attrs does not
        // set it.
        TypedArray array = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int themeId = array.getResourceId(0, 0);
        array.recycle();
        return themeId;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = getStyleResId(context, attrs, defStyleAttr, defStyleRes);

        // Avoids wrapping twice with the same overlay when the context already carries it.
        boolean wrapped = (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleResId);

        if (styleResId != 0 && !wrapped) {
            Context themedContext = new ContextThemeWrapper(context, styleResId);

            // A theme given in the attributes is applied on top of the style's theme
            int themeAttrId = getThemeAttrResId(context, attrs);
            if (themeAttrId != 0) {
                // force=true lets the theme from the attributes override values the overlay
                // already set.
                themedContext.getTheme().applyStyle(themeAttrId, true);
            }
            return themedContext;
        }
        return context;
    }
}
