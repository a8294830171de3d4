/*
 * Holds one fixed int constant under a style name for other code.
 */
package app.base;

public abstract class StyleIds {

    public static final int styleId = 2131755008;
}
