/*
 * Holds two fixed layout resource ids and one menu id from the generated resource class, all set
 * when the class loads.
 */
package app.ids;

public abstract class LayoutIds {
    public static final int layoutIdA;
    public static final int layoutIdB;
    public static final int backupRestoreMenu;

    static {
        layoutIdA = 2131558402;
        layoutIdB = 2131558409;
        backupRestoreMenu = com.dravavik.freelogbook.R.menu.backup_restore_menu;
    }
}
