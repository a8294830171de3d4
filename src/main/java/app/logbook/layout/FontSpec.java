/*
 * Carries row text metrics as whole-pixel width and height, truncated from floats, together with
 * the chosen hour-height setting.
 */
package app.logbook.layout;

import app.route.AppPreferences;

public class FontSpec {
    public int width;
    public int height;
    public AppPreferences.HourHeight font;

    public FontSpec(float width, float height, float sizeDrawable, AppPreferences.HourHeight font) {
        this.width = (int) width;
        this.height = (int) height;
        this.font = font;
    }

}
