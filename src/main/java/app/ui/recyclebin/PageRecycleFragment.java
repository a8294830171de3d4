/*
 * Recycle-bin screen that lists every Car2 returned by the settings session's loadAll, copied into
 * a new list.
 */
package app.ui.recyclebin;

import car.Car2;

import java.util.ArrayList;
import java.util.List;

public class PageRecycleFragment extends RecycleBinFragment {
    public static PageRecycleFragment newInstance() {
        PageRecycleFragment f = new PageRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // Unchecked cast: any non-Car2 element throws ClassCastException inside this loop.
        for (Car2 page : (List<Car2>) getDataProvider().getSettings().loadAll()){
            res.add(page);
        }
        return res;
    }
}
