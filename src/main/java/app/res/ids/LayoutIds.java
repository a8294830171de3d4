/*
 * Holds one layout resource id as a compile-time constant.
 */
package app.res.ids;

public abstract class LayoutIds {
    public static final int layoutId = 2130968957;
}
