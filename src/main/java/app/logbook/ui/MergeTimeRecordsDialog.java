/*
 * Lets the user merge a block of adjacent time records into one new record. setupRecordList loads
 * the candidates, sorts them by end time and keeps the selection a contiguous run that always
 * begins with the record the dialog opened on. Once the user confirms, mergeRecords builds the
 * combined record from the first and last selected entries and turns gaps of more than a minute
 * into pauses. It then moves photos and pauses to the new key, deletes the old records, writes
 * their GPS and OBD points to files for the new key, and saves the result.
 */
package app.logbook.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.interfaces.ITimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.BaseFragment;

import app.route.AppPreferences;

import app.tracking.GpsTrackFile;
import app.tracking.ObdLogFile;

import app.dialog.ConfirmCheckDialogFragment;

import app.list.SelectableRecordAdapter;

import app.refresh.Refreshable;

import stopwatch.StopwatchController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class MergeTimeRecordsDialog extends BaseFragment {
    private ListView listView;
    /**
     * The record the dialog was opened for, looked up in onCreate; canSelect keeps it from being
     * toggled, and it starts out selected.
     */
    ITimeRecord timeRecord;
    /**
     * Candidate records in ascending end-time order; index arithmetic in the selection listener
     * relies on this order.
     */
    private List records;
    private SelectableRecordAdapter adapter;
    private Refreshable listener;

    /**
     * Must run after listView is assigned in onCreateView, because its last step sets the adapter
     * on it.
     */
    private void setupRecordList() {
        List ids = new ArrayList();
        ids.add(timeRecord.getPrimeKey());
        ids.add(AppPreferences.getRecordingTimerecordId(getActivity()));

        // The keys of the opened record and of the one currently being recorded are passed with
        // the opened record's car id; a null result is treated as an empty list.
        List dbRecords = getDataManager().getTimeRecordDao().findByIdsAndCar(ids, timeRecord.getCarId());

        if (dbRecords == null)
            dbRecords = new ArrayList<>();

        records = dbRecords;
        records.add(timeRecord);
        // Ascending by end time, so list position matches the order in which the trips ended.
        Collections.sort(records, new RecordEndComparator(false));

        List selectedRecords = new ArrayList();
        selectedRecords.add(timeRecord);
        adapter = new SelectableRecordAdapter(getActivity(), R.layout.time_list_item, records, selectedRecords);
        // Each change re-sorts the selection and fills in the gaps, so merged records are always
        // neighbours in the list.
        adapter.listener = new SelectableRecordAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(ITimeRecord selected) {
                Collections.sort(adapter.getSelected(), new RecordEndComparator(false));

                ITimeRecord first = (ITimeRecord) adapter.getSelected().get(0);
                ITimeRecord last = (ITimeRecord) adapter.getSelected().get(adapter.getSelected().size() - 1);

                int startIndex = records.indexOf(first);
                // Example: first selected at index 1 and last at index 4 gives diff 3, so indices
                // 2 and 3 are added; diff 0 or 1 leaves nothing between them to add.
                int diff = records.indexOf(last) - startIndex;

                // select every record lying between the first and the last selected one
                if (diff > 1) {
                    for (int i = 1; i < diff; i++)
                        adapter.addSelected((ITimeRecord) records.get(startIndex + i));

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean canSelect(ITimeRecord record) {
                return !record.getPrimeKey().equals(timeRecord.getPrimeKey());
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Saves a pause covering the gap from oldSelected's end to selected's start, attached to
     * record's key. The pause's km start comes from selected's km start, or else from
     * oldSelected's km stop; if both are null it stays unset.
     */
    private void addPause(ITimeRecord record, ITimeRecord selected, ITimeRecord oldSelected) {
        TripPause pause = new TripPause();
        pause.setStart(oldSelected.getEnd());
        pause.setEnd(selected.getStart());

        if (selected.getKmStart() != null)
            pause.setkmStart(selected.getKmStart());
        else if (oldSelected.getKmStop() != null)
            pause.setkmStart(oldSelected.getKmStop());

        pause.setTimeRecordId(record.getPrimeKey());

        getDataManager().getPauseRepository().savePause(pause);
    }

    /**
     * Moves the trip photos of the merged record oldKey over to the new record newKey.
     */
    private void reassignTimeRecord(Long newKey, Long oldKey) {
        for (Object item : getDataManager().findAllImages()) {
            ITimeImage image = (ITimeImage) item;
            if (oldKey.equals(image.getTimeRecordId()) && TimeImage.ImageType.Trip.equals(image.getImageType())) {
                image.setTimeRecordId(newKey);
                getDataManager().saveImage(image);
            }
        }
    }

    /**
     * Requires at least two selected records, which the merge button's click handler checks before
     * offering this step.
     */
    private void mergeRecords() {
        Collections.sort(adapter.getSelected(), new RecordEndComparator(false));

        ITimeRecord first = (ITimeRecord) adapter.getSelected().get(0);
        ITimeRecord last = (ITimeRecord) adapter.getSelected().get(adapter.getSelected().size() - 1);

        ITimeRecord newRecord = new TimeRecord();
        newRecord.setStart(first.getStart());
        newRecord.setEnd(last.getEnd());

        // Start-side values come from the earliest-ending selected record and end-side values from
        // the latest, so the merged trip spans the whole run.
        newRecord.setkmStart(first.getKmStart());
        newRecord.setKmStop(last.getKmStop());

        newRecord.setStartAdress(first.getStartAdress());
        newRecord.setDestinationAdress(last.getDestinationAdress());
        newRecord.setCarId(last.getCarId());
        newRecord.setUserId(last.getUserId());
        newRecord.setCreateDate(LocalDateTime.now());
        newRecord.setFirstCreateDate(LocalDateTime.now());

        // The record type of the last record wins; the first record's type is used only when the
        // last has none.
        if (last.getRecordType() != null)
            newRecord.setRecordType(last.getRecordType());

        if (newRecord.getRecordType() == null && first.getRecordType() != null)
            newRecord.setRecordType(first.getRecordType());

        // Example: km start 100 on the first record and km stop 250 on the last give a distance of
        // 150; if either reading is null the distance stays null.
        Integer distance = null;

        if (first.getKmStart() != null && last.getKmStop() != null)
            distance = last.getKmStop() - first.getKmStart();

        newRecord.setDistance(distance);

        getDataManager().getTimeRecordDao().findPreviousVersion(newRecord);

        List trackPoints = new ArrayList();
        List obdPoints = new ArrayList();
        // Walks the selection in end-time order, so pauses, track points and OBD entries are
        // gathered chronologically.
        for (int i = 0; i < adapter.getSelected().size(); i++) {
            ITimeRecord oldSelected = (ITimeRecord) adapter.getSelected().get(i);
            if (i > 0) {
                ITimeRecord prev = (ITimeRecord) adapter.getSelected().get(i - 1);
                // Both local times are converted in UTC, so the gap is plain clock difference.
                // Example: prev ending at 10:00 and the next starting at 10:05 gives 300000 ms,
                // which is over the one-minute limit and produces a pause.
                Duration objDuration = new Duration(prev.getEnd().toDateTime(DateTimeZone.UTC), oldSelected.getStart().toDateTime(DateTimeZone.UTC));
                long diffInMs = objDuration.getMillis();
                diffInMs = Math.abs(diffInMs);

                // gaps of more than a minute between merged records become pauses
                if (diffInMs > 1 * 60 * 1000)
                    addPause(newRecord, oldSelected, prev);
            }

            // The photos and the record's own pauses move first: deleteRecord stores a new
            // version, which gives oldSelected a new key.
            reassignTimeRecord(newRecord.getPrimeKey(), oldSelected.getPrimeKey());
            for (Object item : getDataManager().getPauseRepository().findPauses(oldSelected)) {
                ((TripPause) item).setTimeRecordId(newRecord.getPrimeKey());
                getDataManager().getPauseRepository().savePause((TripPause) item);
            }

            getDataManager().getTimeRecordDao().deleteRecord(oldSelected);

            // Points are read after deleteRecord has run, using the same oldSelected object.
            trackPoints.addAll(getDataManager().getTimeWayRepository().findWays(oldSelected));
            obdPoints.addAll(getDataManager().getOdbLogRepository().findRelatedRecords(oldSelected));
        }

        // The collected points of every merged record are written out under the new record's key.
        new GpsTrackFile(newRecord.getPrimeKey(), getContext()).writeWayPoints(trackPoints);
        new ObdLogFile(newRecord.getPrimeKey(), getContext()).writeLogs(obdPoints);

        List jobs = getDataManager().getJobRepository().findAllJobs();
        // The job category is chosen from the combined track and all known jobs, before the record
        // is saved.
        StopwatchController.applyJobCategory(getContext(), newRecord, trackPoints, jobs);

        getDataManager().getTimeRecordDao().saveLocal(newRecord);

        // listener is the object cast in onCreate; refresh lets it reload after the merge.
        if (listener != null)
            listener.refresh();

        dismiss();
    }

    /**
     * Orders records by getEnd(); both records need a non-null end, or compareTo throws
     * NullPointerException. Every use in this dialog passes false, which gives ascending order.
     */
    class RecordEndComparator implements Comparator {
        private boolean descending;

        public RecordEndComparator(boolean descending) {
            this.descending = descending;
        }

        public int compareEnds(ITimeRecord obj1, ITimeRecord obj2) {
            if (descending)
                return obj2.getEnd().compareTo(obj1.getEnd());
            else
                return obj1.getEnd().compareTo(obj2.getEnd());
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareEnds((ITimeRecord) obj1, (ITimeRecord) obj2);
        }
    }

    // use to get a new instance of the fragment
    public static MergeTimeRecordsDialog newInstance(ITimeRecord timeRecord) {
        MergeTimeRecordsDialog fragment = new MergeTimeRecordsDialog();

        Bundle args = new Bundle();
        // Only the key travels in the arguments; onCreate looks the record up again by it.
        args.putLong("timeId", timeRecord.getPrimeKey());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is used when the argument is missing; the record is looked up through
        // findByPreviousVersionId.
        long timeId = getArguments().getLong("timeId", -1);
        timeRecord = getDataManager().getTimeRecordDao().findByPreviousVersionId(timeId);
        // The object returned by getActivity() must implement Refreshable, or this cast throws
        // ClassCastException.
        listener = (Refreshable) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.merge_dialogfragment, null);

        listView = (ListView) view.findViewById(R.id.lvData);

        Button confirm = (Button) view.findViewById(R.id.btMerge);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmCheckDialogFragment fragment;

                // With fewer than two records selected, only an info message is shown; otherwise a
                // confirmation appears whose yes answer runs mergeRecords.
                if (adapter.getSelected().size() < 2) {
                    fragment = ConfirmCheckDialogFragment.newResYesInstance(R.string.info, R.string.select_items_to_merge, R.string.bt_Ok);
                } else {
                    fragment = ConfirmCheckDialogFragment.newResInstance(R.string.info, R.string.really_merge, R.string.ctx_merge, R.string.bt_Cancel);

                    fragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                        @Override
                        public void onYes() {
                            mergeRecords();
                        }

                        @Override
                        public void onNo() {
                        }
                    };
                }
                fragment.show(getFragmentManager(), "");
            }
        });

        Button cancel = (Button) view.findViewById(R.id.m_btCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Called after listView has been found, because setupRecordList sets its adapter.
        setupRecordList();

        setupWindow();
        return view;
    }
}
