package app.logbook.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.BaseFragment;
import app.list.TimeRecordAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of one stored time record followed by its earlier versions. It is opened with the
 * record's key from the recycle bin and the restore list (tag "TimeReadonlyFragment") and changes
 * nothing; rows do not react to clicks.
 */
public class TimeRecordDialogs extends BaseFragment {

    private Long recordId;

    /**
     * putLong unboxes the key, so a null key throws NullPointerException here.
     */
    public static TimeRecordDialogs newInstance(Long recordId) {
        TimeRecordDialogs fragment = new TimeRecordDialogs();
        Bundle args = new Bundle();
        args.putLong("recordId", recordId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordId = getArguments().getLong("recordId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.timelist_dialogfragment, null);

        ListView listView = (ListView) view.findViewById(R.id.lvData);
        TextView emptyView = (TextView) view.findViewById(R.id.tvManual);

        // findRecordById also loads the car, driver, category and the inactive versions of the
        // same reference, which are listed below the record itself.
        ITimeRecord record = getDataAccess().getTimeRecordDao().findRecordById(recordId);
        List records = new ArrayList();
        if (record != null) {
            records.add(record);
            if (record.getHistory() != null)
                records.addAll(record.getHistory());
        }

        if (records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // No listener and no count row: the list only shows the versions.
        listView.setAdapter(new TimeRecordAdapter(getActivity(), R.layout.time_list_item, records, null, false));

        Button close = (Button) view.findViewById(R.id.btClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setupWindow();
        return view;
    }
}
