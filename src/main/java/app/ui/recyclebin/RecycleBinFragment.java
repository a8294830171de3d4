/*
 * Shared recycle-bin list screen. Each subclass supplies loadItems, and every resume reloads the
 * items and binds a fresh adapter. The view fields are set in onCreateView, so refresh must not
 * run before the view exists. A tap on a time record opens a read-only dialog. A long press opens
 * a record menu, and a change made there makes the host activity refresh.
 */
package app.ui.recyclebin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.ArrayList;
import java.util.List;

import app.refresh.Refreshable;
import app.export.dialogs.BaseFragment;
import app.list.LogbookListAdapter;
import app.logbook.ui.TimeRecordDialogs;
import app.trip.BaseTripActivity;
import schedule.Identified;
import trip.RecordMenu;

public abstract class RecycleBinFragment extends BaseFragment {
    private ListView listView;
    private ListAdapter adapter;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li = inflater.cloneInContext(getActivity());
        // The layout is inflated with a null parent, so the root is not attached here; the
        // fragment manager attaches the returned view.
        LinearLayout page = (LinearLayout) li.inflate(R.layout.recyclebin_fragment, null);
        listView = (ListView) page.findViewById(R.id.lvData);
        emptyText = (TextView) page.findViewById(R.id.tvManual);
        return page;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The list reloads on every resume, so it shows changes made while the screen was paused.
        refresh();
    }

    public void refresh(){
        // The items field is replaced before binding because bindAdapter reads that field.
        items = loadItems();
        bindAdapter();
    }

    protected abstract List loadItems();

    /**
     * This starts empty, and refresh replaces it with whatever loadItems returns. That result must
     * not be null, since bindAdapter calls size() on it.
     */
    List items = new ArrayList();

    protected void bindAdapter(){
        if (items.size()==0){
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        LogbookListAdapter.ItemListener listener = new LogbookListAdapter.ItemListener() {
            @Override
            public void onItemClicked(Identified item) {
                // Only time records open a dialog; a tap on any other item type does nothing.
                if (item instanceof ITimeRecord) {
                    TimeRecordDialogs.newInstance(item.getPrimeKey()).show(RecycleBinFragment.this.getFragmentManager(), "TimeReadonlyFragment");
                }
            }

            @Override
            public void onItemLongClicked(Identified item) {
                // The host activity must be a BaseTripActivity, and also a Refreshable for
                // onChanged; otherwise these casts throw ClassCastException.
                RecordMenu menu = new RecordMenu((BaseTripActivity)RecycleBinFragment.this.getActivity());
                menu.listener = new RecordMenu.Listener() {
                    @Override
                    public void onChanged() {
                        RecycleBinFragment.this.loadItems();
                        ((Refreshable)getActivity()).refresh();
                    }
                };
                menu.setRecord(item);
            }
        };
        // Each bind builds a new adapter over the current items list.
        adapter = new LogbookListAdapter(getActivity(), R.layout.time_list_item, items, listener);
        listView.setAdapter(adapter);
    }

}
