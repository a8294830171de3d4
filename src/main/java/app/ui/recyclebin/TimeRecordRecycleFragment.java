package app.ui.recyclebin;

import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.ArrayList;
import java.util.List;

public class TimeRecordRecycleFragment extends RecycleBinFragment {
    /**
     * Recycle bin of ITimeRecord entries, the only type that opens a dialog on click.
     */
    public static TimeRecordRecycleFragment newInstance() {
        TimeRecordRecycleFragment f = new TimeRecordRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // findAllActive (the trips in the bin) is used here, not findAll. Each element is cast to ITimeRecord by the
        // loop.
        for (ITimeRecord page : (List<ITimeRecord>) getDataProvider().getTimeRecordDao().findAllActive()){
            res.add(page);
        }
        return res;
    }
}
