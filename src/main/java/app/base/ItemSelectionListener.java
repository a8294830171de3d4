/*
 * Callback for selecting or deselecting a ListItem, or clearing the whole selection.
 */
package app.base;

import app.data2.ListItem;

public interface ItemSelectionListener {
    void onItemDeselected(ListItem item);

    void onItemSelected(ListItem item);

    void onSelectionCleared();
}
