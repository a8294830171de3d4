/*
 * Holds attribute resource ids as static constants, assigned once in the static initializer. Three
 * are fixed integers and three come from the app's generated resource class.
 */
package app.ids;

public abstract class AttrIds {
    public static final int attrIdA;
    public static final int attrIdB;
    public static final int attrIdC;
    public static final int expandedIconAttr;
    public static final int collapsedIconAttr;
    public static final int dayBackground;

    static {
        attrIdA = 2130968821;
        attrIdB = 2130968988;
        attrIdC = 2130969604;
        expandedIconAttr = com.dravavik.freelogbook.R.attr.expanded_icon;
        collapsedIconAttr = com.dravavik.freelogbook.R.attr.collapsed_icon;
        dayBackground = com.dravavik.freelogbook.R.attr.day_background;
    }
}
