/*
 * Shows a dialog where the user ticks ListItems, with the built-in refuel category first, and
 * reports the keys of the ticked ones. Checked state lives in the unchecked key set shared with
 * the shown adapter. The select-all box swaps in a fresh set and a new adapter, empty for all
 * ticked or full for none ticked. Confirm first syncs the rows on screen into that set, then
 * passes the listener every item key not in it.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CategoryAdapter;
import app.data2.ListItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Refuel;

public class ItemPickerFragment extends RepositoryFragment {
    private TextView emptyView;
    private ListView listView;
    /**
     * Public and set by the caller; without it confirm only closes the dialog.
     */
    public OnSelectionListener listener;
    private CheckBox selectAllCheckBox;
    /**
     * Loaded in onCreateView with the refuel item inserted at index 0.
     */
    List items;
    // Keys of the unchecked rows, shared with the shown adapter.
    Set unchecked = new HashSet();

    public interface OnSelectionListener {
        void onSelected(Set set);
    }

    class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
        SelectAllListener() {
        }

        /**
         * A new adapter is set, not just the set changed, so every row redraws in the new state.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            CategoryAdapter adapter;
            if (isChecked) {
                ItemPickerFragment.this.selectAllCheckBox.setText(ItemPickerFragment.this.getResources().getString(R.string.allCheckedLabel));
                // An empty set means no key is unchecked, so every row shows ticked; the new
                // adapter gets this new set.
                ItemPickerFragment.this.unchecked = new HashSet();
                adapter = new CategoryAdapter(ItemPickerFragment.this.getActivity(), R.layout.category_row, ItemPickerFragment.this.items, ItemPickerFragment.this.unchecked);
            } else {
                ItemPickerFragment.this.selectAllCheckBox.setText(ItemPickerFragment.this.getResources().getString(R.string.noneCheckedLabel));
                // Filling the set with every item key leaves no row ticked.
                Set hashSet = new HashSet();
                for (ListItem item : (List<ListItem>) ItemPickerFragment.this.items) {
                    hashSet.add(item.getPrimeKey());
                }
                ItemPickerFragment.this.unchecked = hashSet;
                adapter = new CategoryAdapter(ItemPickerFragment.this.getActivity(), R.layout.category_row, ItemPickerFragment.this.items, hashSet);
            }
            ItemPickerFragment.this.listView.setAdapter(adapter);
        }
    }

    class PickerCloseListener implements View.OnClickListener {
        PickerCloseListener() {
        }

        @Override
        public void onClick(View view) {
            ItemPickerFragment.this.dismiss();
        }
    }

    class PickerConfirmListener implements View.OnClickListener {
        PickerConfirmListener() {
        }

        @Override
        public void onClick(View view) {
            // Without a listener the selection is dropped, but the dialog still closes.
            if (ItemPickerFragment.this.listener != null) {
                Set hashSet = new HashSet();
                // Row views attached to the list are read; rows not attached keep the state the
                // adapter shows them in. Each row's tag must be its ListItem, and each row must
                // hold an itemCheck box.
                for (int i = 0; i < ItemPickerFragment.this.listView.getChildCount(); i++) {
                    LinearLayout linearLayout = (LinearLayout) ItemPickerFragment.this.listView.getChildAt(i);
                    if (((CheckBox) linearLayout.findViewById(R.id.check_box)).isChecked()) {
                        ItemPickerFragment.this.unchecked.remove(((ListItem) linearLayout.getTag()).getPrimeKey());
                    } else {
                        ItemPickerFragment.this.unchecked.add(((ListItem) linearLayout.getTag()).getPrimeKey());
                    }
                }
                // Keys are reported in the set, not in list order; null entries are skipped. E.g.
                // items keyed 5, 7 and 9 with unchecked {7} report {5, 9}.
                for (ListItem item : (List<ListItem>) ItemPickerFragment.this.items) {
                    if (item != null && !ItemPickerFragment.this.unchecked.contains(item.getPrimeKey())) {
                        hashSet.add(item.getPrimeKey());
                    }
                }
                ItemPickerFragment.this.listener.onSelected(hashSet);
            }
            ItemPickerFragment.this.dismiss();
        }
    }

    public static ItemPickerFragment newInstance() {
        return new ItemPickerFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = (LinearLayout) layoutInflater.cloneInContext(getActivity()).inflate(R.layout.category_picker_dialog, null);
        this.emptyView = (TextView) view.findViewById(R.id.emptyText);
        this.selectAllCheckBox = (CheckBox) view.findViewById(R.id.selectAllCheck);
        // The listener fires only when the box changes state, not when it is attached here.
        this.selectAllCheckBox.setOnCheckedChangeListener(new SelectAllListener());
        Button button = (Button) view.findViewById(R.id.closeButton);
        button.setOnClickListener(new PickerCloseListener());
        // The list from findAll must accept the insertion at index 0 below.
        this.items = getRepository().getNoteDao().findAll();
        // the built-in refuel category is listed first
        this.items.add(0, getRepository().getNoteDao().findByKey(Refuel.FACKE_CATEGORY_ID));
        this.listView = (ListView) view.findViewById(R.id.categoryList);
        // The adapter starts with the same unchecked set object the confirm handler edits, empty
        // at first.
        this.listView.setAdapter(new CategoryAdapter(getActivity(), R.layout.category_row, this.items, this.unchecked));
        ((Button) view.findViewById(R.id.okButton)).setOnClickListener(new PickerConfirmListener());
        if (this.items.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        setupWindow();
        return view;
    }
}
