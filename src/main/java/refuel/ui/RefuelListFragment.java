/*
 * Shows one page of expenses for a pager position and lets the user open, delete or view the
 * receipt image of an entry. refreshList asks the Host, the activity captured in onCreate, for the
 * page data, rebuilds the adapter with click and long-click handlers, toggles the empty view and
 * stores the formatted total in summaryText for the pager to read. The options menu is built in
 * onCreateView and reused by the long-click handler, which adds or removes the image entry per
 * record. onResume reloads and then restores the scroll position saved in onPause.
 */
package refuel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.ExpenseAdapter;
import app.base.ItemActionListener;
import app.data2.Expense;
import app.data2.Expense2;
import app.data2.FuelExpense;
import app.data2.ListItem;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.MenuItem2;
import app.dialog.OptionsFragment;
import app.export.dialogs.BaseFragment;
import data.RefuelPageData;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import app.theme.AppTheme;
import app.ui2.ImageDialog;

import com.dravavik.freelogbook.R;
import com.dravavik.fueltracker.RefuelDetailActivity;

import java.io.File;

/**
 * One page of the expense list. Its rows come from the host activity's Host for this
 * page's position.
 */
public class RefuelListFragment extends BaseFragment implements ItemActionListener {

    /**
     * Pager index from ARG_POSITION; RefuelPagerFragment matches it against its current item to
     * find the visible page.
     */
    private int position;
    /**
     * Formatted page total with currency symbol, read by the pager for the toolbar; it keeps its
     * previous value when a reload brings no total.
     */
    public String summaryText;

    private ListView listView;
    private View emptyView;

    private ExpenseAdapter adapter;
    /**
     * Set by click and long-click, then read by the menu actions and the delete confirmation, so
     * those act on the last row touched.
     */
    private Expense2 selectedRecord;

    public Host pageProvider;

    private OptionsFragment contextMenu = null;

    /**
     * Kept as a field so the long-click handler can add it to or remove it from the menu's item
     * list.
     */
    private MenuItem2 showImageItem;

    //context menu
    private final int editActionId = 1;
    /**
     * These ids serve as switch case labels, which requires them to stay final with constant
     * initializers.
     */
    private final int deleteActionId = 2;
    private final int showImageActionId = 3;
    /**
     * Scroll state from the last onPause, reapplied in onResume after the adapter is replaced.
     */
    private Parcelable listState = null;

    public interface Host {
        public RefuelPageData loadRefuelPage(int page);
    }

    private void setupContextMenu() {

        contextMenu = new OptionsFragment();
        contextMenu.createItem(getResources(), R.string.contextmenu_edit, R.drawable.ctx_edit, editActionId);
        contextMenu.createItem(getResources(), R.string.contextmenu_delete, R.drawable.ctx_delete, deleteActionId);

        showImageItem = new MenuItem2(getResources(), R.string.ctx_showImage, R.drawable.ctx_showimage, showImageActionId);
        contextMenu.addItem(showImageItem);

        contextMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int actionId) {

                switch (actionId) {
                    // FuelExpense and Expense are tested separately; the detail activity receives
                    // refuelPrimeKey or expensePrimeKey to tell which kind to load.
                    case editActionId:
                        if(selectedRecord instanceof FuelExpense) {
                            Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
                            intent.putExtra("refuelPrimeKey", selectedRecord.getPrimeKey());
                            startActivity(intent);
                        }
                        if(selectedRecord instanceof Expense) {
                            Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
                            intent.putExtra("expensePrimeKey", selectedRecord.getPrimeKey());
                            startActivity(intent);
                        }
                        break;

                    case showImageActionId:
                        app.dialog.BaseFragment dialog = null;

                        // With a time and a category id, Bill_For gets **date** replaced by the
                        // long date and **category** by " - " plus the category title; with a time
                        // but no category id the title is reset to null; with no time it stays
                        // null. A null title falls back to the plain Bill string.
                        String dateTxt = null;
                        if(selectedRecord.getTime() != null) {
                            String date = DateFormats.formatLongDateTime(selectedRecord.getTime());
                            dateTxt = getString(R.string.Bill_For).replace("**date**", date);
                            if(selectedRecord.getCategoryId() != null) {
                                ListItem listItem = getDataAccess().getNoteDao().findByKey(selectedRecord.getCategoryId());
                                if(listItem != null) {
                                    String cat = " - " + listItem.getTitle();
                                    dateTxt = dateTxt.replace("**category**", cat);
                                }
                            } else {
                                dateTxt = null;
                            }
                        }
                        dialog = ImageDialog.newInstance(dateTxt != null ? dateTxt : getString(R.string.Bill), selectedRecord.getImageUrl());
                        dialog.show(getChildFragmentManager(), "ShowTimeRecordImageDialogFragment");
                        break;

                    case deleteActionId:
                        ConfirmCheckDialogFragment dialogDelete = ConfirmCheckDialogFragment.newResInstance(R.string.dialogTitle_delete, R.string.dialogDelete_message, R.string.dialog_yes, R.string.dialog_cancel);
                        dialogDelete.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                            @Override
                            public void onYes() {
                                // Fuel entries are deleted through the time DAO and other expenses
                                // through the item DAO, after which the page is reloaded.
                                if(selectedRecord instanceof FuelExpense) {
                                    getDataAccess().getTimeDao().delete((FuelExpense) selectedRecord);
                                }
                                if(selectedRecord instanceof Expense) {
                                    getDataAccess().getItemDao().delete((Expense) selectedRecord);
                                }
                                refreshList();
                            }
                            @Override
                            public void onNo() {
                            }
                        };

                        dialogDelete.show(getChildFragmentManager(), "YesNoDialogFragment");
                        break;
                }
            }
        });
    }

    private void refreshList() {
        // A null result from the host leaves the current list, adapter and summary untouched.
        RefuelPageData result = pageProvider.loadRefuelPage(position);
        if(result == null) {
            return;
        }
        emptyView.setVisibility(result.entries.isEmpty() ? View.VISIBLE : View.GONE);

        // A new adapter is built on each reload, so the listeners below are attached anew every
        // time.
        adapter = new ExpenseAdapter(getActivity(), R.layout.expenses_list_item, result.entries);
        adapter.listener = new ExpenseAdapter.OnExpenseClickListener() {
            @Override
            public void onItemClick(Expense2 expense) {
                selectedRecord = expense;
                if(selectedRecord instanceof FuelExpense) {
                    Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
                    intent.putExtra("refuelPrimeKey", selectedRecord.getPrimeKey());
                    startActivity(intent);
                }
                if(selectedRecord instanceof Expense) {
                    Intent intent = new Intent(getActivity(), RefuelDetailActivity.class);
                    intent.putExtra("expensePrimeKey", selectedRecord.getPrimeKey());
                    startActivity(intent);
                }
            }
            @Override
            public void onItemLongClick(Expense2 expense) {
                selectedRecord = expense;
                Boolean hasImage = false;
                // The image entry appears only when the record has an image path and that file
                // exists on disk; the contains checks keep it from being added twice or removed
                // when absent.
                if(selectedRecord.getImageUrl() != null){
                    hasImage = (new File(selectedRecord.getImageUrl())).exists();
                }
                if(hasImage) {
                    if (!contextMenu.getItems().contains(showImageItem)) {
                        contextMenu.getItems().add(showImageItem);
                    }
                } else {
                    if (contextMenu.getItems().contains(showImageItem)) {
                        contextMenu.getItems().remove(showImageItem);
                    }
                }
                // Shown through the activity's fragment manager, unlike the dialogs, which use
                // this fragment's child manager.
                contextMenu.show(getActivity().getSupportFragmentManager());
            }
        };

        listView.setAdapter(adapter);
        if(result.totalCost != null) {
            summaryText = DistanceFormatter.twoDecimalFormat().format(result.totalCost) + DistanceFormatter.currencySymbol();
        }
    }

    @Override
    public void onItemAdded(ListItem item) {
        // Each of the three change callbacks reloads the whole page rather than patching the
        // adapter.
        refreshList();
    }

    @Override
    public void onItemUpdated(ListItem item) {
        refreshList();
    }

    @Override
    public void onItemRemoved(ListItem item) {
        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement Host, and arguments must be present. A missing
        // ARG_POSITION gives -1.
        pageProvider = (Host) getActivity();

        Bundle args = getArguments();
        position = args.getInt("ARG_POSITION", -1);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflate2, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater inflater = inflate2.cloneInContext(getActivity());
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.refuel_list_fragment, null);
        // The menu must exist before refreshList runs in onResume, because the long-click handler
        // shows it.
        setupContextMenu();

        listView = (ListView) view.findViewById(R.id.lvData);
        emptyView = view.findViewById(R.id.tvNoData);

        View colorView = view.findViewById(R.id.vColor);
        // Tints the strip with the theme's accent color resource.
        colorView.setBackgroundColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));

        return view;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onPause() {
        // Reads listView, so onCreateView must have run first.
        listState = listView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading first installs the adapter, so the restored state applies its scroll position
        // to the reloaded rows.
        refreshList();
        // Restore the saved list state
        if(listState != null) {
            listView.onRestoreInstanceState(listState);
        }
    }

    /**
     * Public entry used by RefuelPagerFragment.refreshPages to reload attached pages.
     */
    public void refresh(){
        refreshList();
    }
}
