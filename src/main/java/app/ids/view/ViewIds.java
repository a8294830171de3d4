/*
 * One integer view identifier kept as a public constant on an abstract class.
 */
package app.ids.view;

public abstract class ViewIds {

    public static final int toolbarLayout = 2130969424;


}
