/*
 * Callback for a ListItem being added, removed or updated, one method each.
 */
package app.base;

import app.data2.ListItem;

public interface ItemActionListener {
    void onItemAdded(ListItem item);

    void onItemRemoved(ListItem item);

    void onItemUpdated(ListItem item);
}
