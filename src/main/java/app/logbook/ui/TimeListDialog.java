/*
 * Lists time records matching one of three filters, chosen by the factory that built the dialog: a
 * single day, a description plus start address, or a category id. onCreate turns the arguments
 * back into fields. loadRecords then runs once, on the list's first layout pass, to query the
 * records and fill the list. Tapping a record opens its details screen; a long press opens the
 * trip menu, whose onChanged callback reloads the list.
 */
package app.logbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.BaseFragment;

import app.list.TimeRecordAdapter;

import trip.TripMenuFragment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class TimeListDialog extends BaseFragment {
    private ListView listView;
    LocalDateTime date;

    private List records;
    private TextView emptyView;
    String description;
    String startAddress;
    private Long categoryId;

    private ListAdapter adapter;

    // use to get a new instance of the fragment
    public static TimeListDialog newCategoryInstance(Long categoryId) {
        TimeListDialog fragment = new TimeListDialog();

        Bundle args = new Bundle();
        args.putLong("categoryId", categoryId);

        fragment.setArguments(args);
        return fragment;
    }

    // use to get a new instance of the fragment
    public static TimeListDialog newDescriptionInstance(String description, String startAddy) {
        TimeListDialog fragment = new TimeListDialog();

        Bundle args = new Bundle();
        args.putString("desc", description);
        // The "startAdddy" key is spelled identically in onCreate; both places must change together.
        args.putString("startAdddy", startAddy);

        fragment.setArguments(args);
        return fragment;
    }

    // use to get a new instance of the fragment
    public static TimeListDialog newDateInstance(LocalDateTime date) {
        TimeListDialog fragment = new TimeListDialog();

        Bundle args = new Bundle();
        // Stored as UTC milliseconds and read back in UTC in onCreate, so the local date-time
        // round-trips unchanged.
        args.putLong("date", date.toDateTime(DateTimeZone.UTC).getMillis());

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The filters are checked in order: date, then labels, then category. If several fields were
     * set, the last match replaces the earlier results.
     */
    private void loadRecords() {
        if (date != null)
            records = getDataManager().getTimeRecordDao().findActiveBetween(date, date.plusDays(1));

        if(startAddress != null && description != null)
            records = getDataManager().getTimeRecordDao().findByLabels(description, startAddress);

        // Scans every active record from ten years back to ten years ahead and keeps those whose
        // category equals categoryId; records with no category are skipped.
        if(categoryId != null) {
            records = new ArrayList();

            List allRecs = getDataManager().getTimeRecordDao().findActiveBetween(LocalDateTime.now().minusYears(10), LocalDateTime.now().plusYears(10));

            for (Object objRecord : allRecs) {
                ITimeRecord rec = (ITimeRecord) objRecord;

                if(rec.getCategoryId() != null && rec.getCategoryId().equals(categoryId))
                    records.add(rec);
            }
        }

        // The empty-text view and the list are never shown together.
        if(records.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        TimeRecordAdapter.RecordActionListener listener = new TimeRecordAdapter.RecordActionListener() {
            @Override
            public void onRecordClicked(ITimeRecord record) {
                Intent i = new Intent(getActivity(), TripDetailsActivity.class);
                i.putExtra("TRIP_ID", record.getPrimeKey());
                getActivity().startActivity(i);
            }
            @Override
            public void onRecordLongClicked(ITimeRecord record) {
                // The menu is built with the record DAO; its change callback reloads the list so
                // edits show up at once.
                TripMenuFragment menu = new TripMenuFragment(getActivity(), getDataManager().getTimeRecordDao(), false);
                menu.listener = new TripMenuFragment.Listener() {
                    @Override
                    public void onChanged() {
                        loadRecords();
                    }
                };
                menu.setTimeRecord(record);
            }
        };
        adapter = new TimeRecordAdapter(getActivity(), R.layout.time_list_item, records, listener);
        listView.setAdapter((ListAdapter) adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments().containsKey("date")) {
            Long time = getArguments().getLong("date");
            // Truncated to midnight, so a value of 14:30 becomes 00:00 of the same day, and
            // findActiveBetween then covers exactly that day.
            date = new DateTime(time, DateTimeZone.UTC).toLocalDateTime().withTime(0, 0, 0, 0);
        }

        // Both keys must be present; a single one leaves both fields null and the label filter
        // off.
        if(getArguments().containsKey("desc") && getArguments().containsKey("startAdddy")) {
            description = getArguments().getString("desc");
            startAddress = getArguments().getString("startAdddy");
        }

        if(getArguments().containsKey("categoryId"))
            categoryId = getArguments().getLong("categoryId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.timelist_dialogfragment, null);

        listView = (ListView)view.findViewById(R.id.lvData);
        emptyView = (TextView)view.findViewById(R.id.tvManual);

        Button close = (Button)view.findViewById(R.id.btClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The listener removes itself before loading, so loadRecords runs only on the first
        // layout, once emptyView and listView exist.
        listView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                loadRecords();
            }
        });

        setupWindow();
        return view;
    }
}
