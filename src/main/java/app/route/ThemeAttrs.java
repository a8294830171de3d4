/*
 * Resolves a theme attribute to the resource it refers to in the context's current theme, yielding
 * 0 when it refers to no resource.
 */
package app.route;

import android.content.Context;
import android.util.TypedValue;

public abstract class ThemeAttrs {

    public static int getThemeResourceId(Context context, int resId) {
        // Attribute 0 maps to no resource
        if (resId == 0)
            return 0;

        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(resId, tv, true);
        return tv.resourceId;
    }

}
