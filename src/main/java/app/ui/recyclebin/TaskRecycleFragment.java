/*
 * Recycle-bin screen that lists the trip DAO's deleted Schedule records, copied into a new list
 * for the shared fragment.
 */
package app.ui.recyclebin;

import app.data2.Schedule;

import java.util.ArrayList;
import java.util.List;

public class TaskRecycleFragment extends RecycleBinFragment {
    public static TaskRecycleFragment newInstance() {
        TaskRecycleFragment f = new TaskRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // Unchecked cast: any non-Schedule element throws ClassCastException inside this loop.
        for (Schedule page : (List<Schedule>) getDataProvider().getTripDao().findDeleted()){
            res.add(page);
        }
        return res;
    }
}
