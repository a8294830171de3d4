/*
 * Two integer layout identifiers kept as public constants on an abstract class.
 */
package app.ids.layout;

public abstract class LayoutIds {
    public static final int itemLayout = 2130968622;
    public static final int listLayout = 2130969343;
}
