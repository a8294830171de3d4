/*
 * Lists the pauses supplied by the host activity and lets the user edit or delete them.
 * refreshList asks the activity for the data through PauseListCallbacks and binds a new
 * TripPauseAdapter. A click opens PauseDialogFragment for that pause. A long click stores the
 * pause and shows an options menu whose delete item asks for confirmation, removes the pause from
 * the repository and reports it to the activity. Nothing here reloads the list after a delete or
 * an edit; refreshList is public for the caller.
 */
package app.pause;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TripPause;

import java.util.List;

import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.OptionsFragment;
import app.export.dialogs.BaseFragment;
import app.list.TripPauseAdapter;

public class PauseListFragment extends BaseFragment {
    private OptionsFragment contextMenu;

    /**
     * Set by each long click and read by the delete confirmation, so it holds the most recently
     * long-pressed pause.
     */
    private TripPause pause;
    private View emptyView;
    /**
     * Item id used both when creating the menu entry and when checking the selection; any other id
     * is ignored.
     */
    private final int deleteActionId = 2;
    private ListView listView;

    private void setupContextMenu() {
        this.contextMenu = new OptionsFragment();
        this.contextMenu.createItem(this.getResources(), R.string.contextmenu_delete, R.drawable.ctx_delete, this.deleteActionId);
        this.contextMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                if (itemId == PauseListFragment.this.deleteActionId) {
                    ConfirmCheckDialogFragment yn = ConfirmCheckDialogFragment.newResInstance(R.string.delete_really_title, R.string.delete_really_message, R.string.dialog_yes, R.string.dialog_cancel);
                    yn.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                        @Override
                        public void onYes() {
                            // The repository delete runs before the activity callback, so the
                            // activity sees the pause already removed.
                            PauseListFragment.this.getDataAccess().getPauseRepository().deletePause(PauseListFragment.this.pause);
                            PauseListFragment.this.listener.onPauseDeleted(PauseListFragment.this.pause);
                        }

                        @Override
                        public void onNo() {
                        }
                    };
                    yn.show(PauseListFragment.this.getFragmentManager(), "YesNoDialogFragment");
                }

            }
        });
    }

    public static PauseListFragment newInstance() {
        return new PauseListFragment();
    }

    PauseListFragment.PauseListCallbacks listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement PauseListCallbacks, because refreshList takes its data
        // from it.
        this.listener = (PauseListFragment.PauseListCallbacks)this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(this.getActivity());
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.pauselist_fragment, (ViewGroup)null);
        this.emptyView = rootView.findViewById(R.id.lvNoData);
        // The menu is built before the list is bound, so it already exists when the first long
        // click fires.
        this.setupContextMenu();
        this.listView = (ListView)rootView.findViewById(R.id.lvData);

        this.refreshList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void refreshList() {
        List<TripPause> data = this.listener.getPauses();
        // The empty view shows when the activity returns null or an empty list, e.g. 0 pauses
        // makes it VISIBLE and 3 pauses hides it.
        this.emptyView.setVisibility(data != null && !data.isEmpty() ? View.GONE : View.VISIBLE);
        TripPauseAdapter.TripPauseListener tripPauseListener = new TripPauseAdapter.TripPauseListener() {
            @Override
            public void onPauseLongClicked(TripPause data) {
                PauseListFragment.this.pause = data;
                PauseListFragment.this.contextMenu.show(PauseListFragment.this.getFragmentManager());
            }

            @Override
            public void onPauseClicked(TripPause data) {
                PauseDialogFragment.newInstance(data.getPrimeKey()).show(PauseListFragment.this.getFragmentManager(), "PauseDialogFragment");
            }
        };

        // A new adapter is built on every call, so calling refreshList is how changed data gets
        // shown.
        TripPauseAdapter adapter = new TripPauseAdapter(this.getActivity(), R.layout.trippause_list_item, data, tripPauseListener);
        this.listView.setAdapter(adapter);
    }

    public interface PauseListCallbacks {
        /**
         * Returns a raw List that refreshList treats as List<TripPause>, so the items must be
         * TripPause instances.
         */
        List getPauses();

        void onPauseDeleted(TripPause pause);
    }
}
