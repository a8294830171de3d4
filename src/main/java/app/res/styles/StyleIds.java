/*
 * Holds two style resource ids as compile-time constants.
 */
package app.res.styles;

public abstract class StyleIds {
    public static final int firstStyleId = 2130969347;
    public static final int secondStyleId = 2130969348;
}
