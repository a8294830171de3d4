/*
 * Shows a dialog listing every ListItem from the note DAO and forwards user actions to the hosting
 * activity's ItemSelectionListener. A plain click forwards the item through onItemDeselected; a
 * long click opens an OptionsFragment whose two options forward it through onItemDeselected or
 * onItemSelected; the add button calls onSelectionCleared. As an ItemActionListener, it reloads
 * the whole list whenever it hears of an added, removed or updated item.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CategoryAdapter;
import app.base.ItemActionListener;
import app.base.ItemSelectionListener;
import app.data2.ListItem;
import app.dialog.OptionsFragment;
import app.route.ThemeAttrs;

import java.util.List;
import com.dravavik.freelogbook.R;

public class ItemListFragment extends RepositoryFragment implements ItemActionListener {
    private CategoryAdapter adapter;
    private TextView emptyView;
    /**
     * Taken from the activity in onCreate; every forward checks it for null first.
     */
    public ItemSelectionListener listener;
    private List items;
    /**
     * The row last clicked or long-clicked; onOptionSelected reads it when the option dialog
     * answers.
     */
    private ListItem selectedItem;
    private OptionsFragment optionsDialog = null;
    private final int editOption = 1;
    private final int deleteOption = 2;

    class OptionListener implements OptionsFragment.ItemSelectListener {
        OptionListener() {
        }

        @Override
        public void onItemSelected(int i) {
            ItemListFragment.this.onOptionSelected(i);
        }
    }

    class CategoryClickListener implements CategoryAdapter.OnCategoryClickListener {
        CategoryClickListener() {
        }

        @Override
        public void onItemClick(ListItem listItem) {
            // Stored before forwarding, so a later option choice acts on this row.
            ItemListFragment.this.selectedItem = listItem;
            if (ItemListFragment.this.listener != null) {
                ItemListFragment.this.listener.onItemDeselected(ItemListFragment.this.selectedItem);
            }
        }

        @Override
        public void onItemLongClick(ListItem listItem) {
            ItemListFragment.this.selectedItem = listItem;
            // optionsDialog is created by setupOptionsMenu during onCreateView, so long clicks work only
            // once the view exists.
            ItemListFragment.this.optionsDialog.show(ItemListFragment.this.getActivity().getSupportFragmentManager());
        }
    }

    class ListCloseListener implements View.OnClickListener {
        ListCloseListener() {
        }

        @Override
        public void onClick(View view) {
            ItemListFragment.this.dismiss();
        }
    }

    class AddClickListener implements View.OnClickListener {
        AddClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (ItemListFragment.this.listener != null) {
                ItemListFragment.this.listener.onSelectionCleared();
            }
        }
    }

    /**
     * A fresh OptionsFragment is built on each onCreateView; its ids 1 and 2 are the values
     * onOptionSelected handles.
     */
    private void setupOptionsMenu() {
        this.optionsDialog = new OptionsFragment();
        this.optionsDialog.createItem(getResources(), R.string.contextmenu_edit, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_edit), 1);
        this.optionsDialog.createItem(getResources(), R.string.contextmenu_delete, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_delete), 2);
        this.optionsDialog.setListener(new OptionListener());
    }

    public static ItemListFragment newInstance() {
        return new ItemListFragment();
    }

    /**
     * Needs onCreateView to have run, since adapter and emptyView are set there. Reloads the full list
     * rather than patching the changed item.
     */
    public void refreshItems() {
        this.items = getRepository().getNoteDao().findAll();
        this.adapter.setItems(this.items);
        this.adapter.notifyDataSetChanged();
        // The empty-state text is shown only while the list has no items, and hidden otherwise.
        if (this.items.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The cast throws ClassCastException unless getActivity() returns an ItemSelectionListener.
        this.listener = (ItemSelectionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Items load before inflation so the empty-state check below can run right after emptyView
        // is found.
        this.items = getRepository().getNoteDao().findAll();
        View view = (LinearLayout) layoutInflater.cloneInContext(getActivity()).inflate(R.layout.category_list_dialog, null);
        this.emptyView = (TextView) view.findViewById(R.id.emptyText);
        ((Button) view.findViewById(R.id.closeButton)).setOnClickListener(new ListCloseListener());
        if (this.items.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        ListView listView = (ListView) view.findViewById(R.id.categoryList);
        this.adapter = new CategoryAdapter(getActivity(), R.layout.category_row, this.items);
        // The click listener is a public field on the adapter, set here after construction rather
        // than passed in.
        this.adapter.listener = new CategoryClickListener();
        listView.setAdapter(this.adapter);
        ((Button) view.findViewById(R.id.addButton)).setOnClickListener(new AddClickListener());
        // Needs resources and a context, so it runs here while the fragment is attached; long
        // clicks depend on it.
        setupOptionsMenu();
        setupWindow();
        return view;
    }

    @Override
    public void onItemAdded(ListItem listItem) {
        refreshItems();
    }

    @Override
    public void onItemRemoved(ListItem listItem) {
        refreshItems();
    }

    @Override
    public void onItemUpdated(ListItem listItem) {
        refreshItems();
    }

    /**
     * Any id other than 1 or 2 is ignored, and with no listener the choice is dropped.
     */
    public void onOptionSelected(int i) {
        switch (i) {
            case 1:
                if (this.listener != null) {
                    this.listener.onItemDeselected(this.selectedItem);
                    return;
                }
                return;
            case 2:
                if (this.listener != null) {
                    this.listener.onItemSelected(this.selectedItem);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
