/*
 * Recycle-bin screen that lists the jobs returned by the job repository's findDeletedJobs, copied
 * into a new list.
 */
package app.ui.recyclebin;

import com.dravavik.logbook.entities.interfaces.IJob;

import java.util.ArrayList;
import java.util.List;

public class JobRecycleFragment extends RecycleBinFragment {
    public static JobRecycleFragment newInstance() {
        JobRecycleFragment f = new JobRecycleFragment();
        return f;
    }

    @Override
    protected List loadItems() {
        List res = new ArrayList();
        // Unchecked cast: each element must be an IJob, or the loop throws ClassCastException.
        for (IJob page : (List<IJob>) getDataProvider().getJobRepository().findDeletedJobs()){
            res.add(page);
        }
        return res;
    }
}
