/*
 * Recycle-bin screen that lists the item DAO's deleted Expense records, copied into a new list for
 * the shared fragment.
 */
package app.ui.recyclebin;

import app.data2.Expense;

import java.util.ArrayList;
import java.util.List;

public class EntryRecycleFragment extends RecycleBinFragment {
    public static EntryRecycleFragment newInstance() {
        EntryRecycleFragment f = new EntryRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // Unchecked cast: any non-Expense element throws ClassCastException inside this loop.
        for (Expense page : (List<Expense>) getDataProvider().getItemDao().findDeleted()){
            res.add(page);
        }
        return res;
    }
}
