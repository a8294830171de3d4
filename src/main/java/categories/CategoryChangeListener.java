package categories;

import app.data2.ListItem;

/**
 * Told after a cost category was added, changed or deleted, so lists that show cost categories
 * can refresh.
 */
public interface CategoryChangeListener {
    void onCategoryAdded(ListItem category);

    void onCategoryChanged(ListItem category);

    void onCategoryDeleted(ListItem category);
}
