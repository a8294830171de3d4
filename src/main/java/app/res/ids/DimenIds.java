/*
 * Holds one dimension resource id as a compile-time constant.
 */
package app.res.ids;

public abstract class DimenIds {
    public static final int dimenId = 2131165288;
}
