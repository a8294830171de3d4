package categories;

import app.data2.ListItem;

/**
 * Requests from the cost category screens to add, edit or delete a cost category; the main
 * screen opens the matching dialog or asks before deleting.
 */
public interface CategoryActionListener {
    void onAddCategory();

    void onEditCategory(ListItem category);

    void onDeleteCategory(ListItem category);
}
