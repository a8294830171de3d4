package app.refresh;

/**
 * A screen part that can reload what it shows. Fragments reload their own data in refresh();
 * activities pass the refresh on to their fragments in refreshChildFragments(). Each side calls
 * the other by default, so an implementer overrides the one that fits it.
 */
public interface Refreshable {

    /**
     * Reloads this object's data. By default this passes the refresh on to the children.
     */
    default void refresh() {
        refreshChildFragments();
    }

    /**
     * Passes the refresh on to the children. By default this object reloads itself.
     */
    default void refreshChildFragments() {
        refresh();
    }
}
