/*
 * Groups the dark themes: each subclass inherits isDark returning true instead of AppTheme's
 * false.
 */
package app.theme;

import android.content.Context;

public abstract class DarkThemeBase extends AppTheme {

    public DarkThemeBase(Context context) {
        super(context);
    }

    @Override
    public boolean isDark() {
        return true;
    }
}
