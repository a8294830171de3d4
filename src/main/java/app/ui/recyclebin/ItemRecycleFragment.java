/*
 * Recycle-bin screen that lists the deleted CarSummary entries from the settings repository,
 * copied into a new list.
 */
package app.ui.recyclebin;

import car.CarSummary;

import java.util.ArrayList;
import java.util.List;

public class ItemRecycleFragment extends RecycleBinFragment {
    public static ItemRecycleFragment newInstance() {
        ItemRecycleFragment f = new ItemRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // Unchecked cast: any non-CarSummary element throws ClassCastException inside this loop.
        for (CarSummary page : (List<CarSummary>) getDataProvider().getSettingsRepository().findDeleted()){
            res.add(page);
        }
        return res;
    }
}
