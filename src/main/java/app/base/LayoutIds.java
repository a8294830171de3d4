package app.base;

/**
 * Fixed layout resource ids that must match the app's resource table.
 */
public abstract class LayoutIds {

    public static final int layoutId = 2131558403;
    public static final int dialogLayoutId = 2131558417;
}
