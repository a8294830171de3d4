/*
 * Recycle-bin screen that lists the time DAO's deleted FuelExpense records, copied into a new list
 * for the shared fragment.
 */
package app.ui.recyclebin;

import app.data2.FuelExpense;

import java.util.ArrayList;
import java.util.List;

public class RecordRecycleFragment extends RecycleBinFragment {
    public static RecordRecycleFragment newInstance() {
        RecordRecycleFragment f = new RecordRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // Unchecked cast: any non-FuelExpense element throws ClassCastException inside this loop.
        for (FuelExpense page : (List<FuelExpense>) getDataProvider().getTimeDao().findDeleted()){
            res.add(page);
        }
        return res;
    }
}
