/*
 * Holds a menu entry's label, optional icon and int value. Label and icon are loaded from
 * resources; an iconId of -1 leaves icon null.
 */
package app.dialog;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class MenuItem2 {
    public MenuItem2(Resources res, int labelId, int iconId, int value) {
        this.label = res.getString(labelId);
        if (iconId!=-1) this.icon = res.getDrawable(iconId);
        this.value = value;
    }

    public CharSequence label;
    public Drawable icon;
    public int value;
}
