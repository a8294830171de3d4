package categories;

import app.data2.ListItem;

/**
 * Requests from the cost category screens to add, edit or delete a cost category; the main
 * screen opens the matching dialog or asks before deleting.
 */
public interface CategoryActionListener extends app.base.ItemSelectionListener {
    void onAddCategory();

    void onEditCategory(ListItem category);

    void onDeleteCategory(ListItem category);

    /**
     * The cost category list dialog (app.ui2.ItemListFragment) reports an edit request this way.
     */
    @Override
    default void onItemDeselected(ListItem item) {
        onEditCategory(item);
    }

    /**
     * The cost category list dialog reports a delete request this way.
     */
    @Override
    default void onItemSelected(ListItem item) {
        onDeleteCategory(item);
    }

    /**
     * The cost category list dialog reports its add button this way.
     */
    @Override
    default void onSelectionCleared() {
        onAddCategory();
    }
}
