/*
 * Holds one fixed style resource id, set when the class loads.
 */
package app.ids;

public abstract class StyleIds {
    public static final int styleIdA;

    static {
        styleIdA = 2132017152;
    }
}
