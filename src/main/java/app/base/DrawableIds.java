/*
 * Holds one fixed int constant under an icon name for other code.
 */
package app.base;

public abstract class DrawableIds {

    public static final int iconId = 2131231150;
}
