/*
 * Builds an options menu for one time record from a FragmentActivity and a TimeRecordDao. Show
 * opens TripDetailsActivity with the record's key under "TRIP_ID". Merge, added only when the flag
 * is true, opens the merge dialog. Delete asks for confirmation, then passes the record to the
 * dao's updateRecord and notifies the listener. A record can be given directly through
 * setTimeRecord, or looked up by previous-version id through setTripId; both show the menu
 * afterwards.
 */
package trip;

import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.dialog.BaseFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.MenuItem2;
import app.dialog.OptionsFragment;
import app.logbook.ui.MergeTimeRecordsDialog;
import app.route.ThemeAttrs;
import repository.TimeRecordDao;

public class TripMenuFragment {
    protected ITimeRecord timeRecord;


    private OptionsFragment menu = null;
    protected FragmentActivity fragment;

    private final int ID_SHOW       =1;
    private final int ID_DELETE     =2;
    private final int ID_MERGE      =3;

    public Listener listener;

    public static interface Listener {
        void onChanged();
    }

    public TripMenuFragment(FragmentActivity fragment, TimeRecordDao callback, boolean showMergeRecord) {
        this.fragment = fragment;
        // The dao is assigned before buildMenu runs; its field is declared further down, which
        // Java allows.
        this.callback = callback;
        buildMenu(showMergeRecord);
    }

    private void buildMenu(boolean showMergeRecord) {
        menu = new OptionsFragment();
        // The items appear in the order Show, then Merge if enabled, then Delete.
        menu.addItem(new MenuItem2(getResources(), R.string.contextmenu_show, ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_edit), ID_SHOW));

        if (showMergeRecord) {
            menu.addItem(new MenuItem2(getResources(), R.string.ctx_merge, ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_link), ID_MERGE));
        }
        menu.addItem(new MenuItem2(getResources(), R.string.contextmenu_delete, ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_delete), ID_DELETE));
        menu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected (int ID){
                BaseFragment df;
                switch (ID) {
                    case ID_SHOW:
                        Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
                        // The details screen receives only the key, not the record object.
                        intent.putExtra("TRIP_ID", timeRecord.getPrimeKey());
                        getActivity().startActivity(intent);
                        break;
                    case ID_MERGE:
                        // The merge dialog gets the record object itself.
                        df = MergeTimeRecordsDialog.newInstance(timeRecord);
                        df.show(getFragmentManager(), "Merge");
                        break;
                    case ID_DELETE:
                        df = ConfirmCheckDialogFragment.newResInstance(R.string.move_to_recycle_bin_title,
                                R.string.move_to_recycle_bin_message,
                                R.string.dialog_yes, R.string.dialog_cancel);
                        ((ConfirmCheckDialogFragment)df).confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                            @Override
                            public void onYes() {
                                // Runs only after yes, and uses the dao passed to the constructor.
                                getTripService().updateRecord(timeRecord);
                                notifyListener();
                            }

                            @Override
                            public void onNo() {

                            }
                        };
                        df.show(getFragmentManager(), "YesNoDialogFragment");
                        break;
                }
            }
        });
    }

    /**
     * The same dao serves both the delete update and the lookup in setTripId.
     */
    TimeRecordDao callback;

    protected FragmentActivity getActivity(){
        // The field is already a FragmentActivity, so this cast always succeeds.
        return (FragmentActivity)fragment;
    }

    protected TimeRecordDao getTripService(){
        return callback;
    }

    protected Resources getResources(){
        return fragment.getResources();
    }

    protected FragmentManager getFragmentManager(){
        return fragment.getSupportFragmentManager();
    }

    protected void notifyListener(){
        if (listener != null) {
            listener.onChanged();
        }
    }

    protected void updateMenu(){
        menu.show(getActivity().getSupportFragmentManager());
    }
    /**
     * The handlers read timeRecord when an item is selected; this method sets it and then shows
     * the menu.
     */
    public void setTimeRecord(ITimeRecord timeRecord) {
        this.timeRecord = timeRecord;
        updateMenu();
    }

    public void setTripId(Long timeRecord) {
        // Looks up the record whose previous-version id equals the given key; whatever the dao
        // returns is stored as is before the menu is shown.
        this.timeRecord = getTripService().findByPreviousVersionId(timeRecord);
        updateMenu();
    }
}
