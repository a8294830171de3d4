/*
 * Holds two fixed int constants under color names for other code to reference.
 */
package app.base;

public abstract class ColorIds {

    public static final int firstColorId = 2131099682;
    public static final int secondColorId = 2131099764;
}
