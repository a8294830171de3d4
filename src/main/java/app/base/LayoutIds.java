/*
 * Holds two fixed int layout constants and mirrors the generated menu_refuel_graph menu id.
 */
package app.base;

public abstract class LayoutIds {

    public static final int layoutId = 2131558403;
    public static final int dialogLayoutId = 2131558417;
    public static final int menu_refuel_graph = com.dravavik.freelogbook.R.menu.menu_refuel_graph;
}
