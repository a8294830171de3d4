package categories;

import app.data2.ListItem;

/**
 * Told after a cost category was added, changed or deleted, so lists that show cost categories
 * can refresh.
 */
public interface CategoryChangeListener extends app.base.ItemActionListener {
    void onCategoryAdded(ListItem category);

    void onCategoryChanged(ListItem category);

    void onCategoryDeleted(ListItem category);

    /**
     * The cost category edit dialog (app.ui2.EditItemFragment) reports a new category this way.
     */
    @Override
    default void onItemAdded(ListItem item) {
        onCategoryAdded(item);
    }

    @Override
    default void onItemRemoved(ListItem item) {
        onCategoryDeleted(item);
    }

    @Override
    default void onItemUpdated(ListItem item) {
        onCategoryChanged(item);
    }
}
