/*
 * Lists jobs as an editable tree. A tap opens the editor for that job. A long press on a node
 * stores it in selectedJob and shows a menu for new subcategory, edit and delete, while a long
 * press on empty space shows a menu with only new. Both menus feed onContextAction, which
 * dispatches on the action codes; delete asks for confirmation first, and the tree is rebuilt when
 * the view is created and after each delete.
 */
package app.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CategoryDetailsActivity;
import com.dravavik.logbook.entities.interfaces.IJob;

import app.dialog.BaseFragment;
import app.trips.JobTreeBuilder;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.OptionsFragment;
import app.tree.TreePreferences;

public class CategoryListFragment extends BaseFragment
        implements TreeView.TreeViewCallback {

    private TreeView treeView;
    private OptionsFragment contextMenu;
    private View emptyView;
    private float density;
    /**
     * Written by onNodeLongClick and read by the edit, delete and new-subcategory actions.
     */
    private IJob selectedJob;
    private OptionsFragment addMenu;

    /**
     * Distinct codes let both menus share one dispatcher in onContextAction.
     */
    private final int editAction = 1;
    private final int deleteAction = 2;
    private final int newSubAction = 3;
    private final int newJobAction = 4;

    /**
     * Rebuilds the tree nodes from the repository, then shows the empty view only when the root
     * list exists and is empty.
     */
    private void updateEmptyView() {
        JobTreeBuilder builder = new JobTreeBuilder(density, getDataAccess().getJobRepository(), getActivity());
        builder.build();
        treeView.setNodes(builder.roots, builder.complete);

        // a missing root list counts as non-empty
        if (builder.roots != null && builder.roots.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Only builds the menu; onBackgroundLongPress shows it, so this must run before a long press
     * can arrive.
     */
    private void showAddMenu() {
        addMenu = new OptionsFragment();
        addMenu.createItem(getResources(), R.string.bt_new, R.drawable.ctx_add_job, newJobAction);

        addMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int action) {
                CategoryListFragment.this.onContextAction(action);

            }
        });
    }

    /**
     * The items appear in the order new subcategory, edit, delete; the action codes, not their
     * positions, decide what runs.
     */
    private void showSubMenu() {
        contextMenu = new OptionsFragment();
        contextMenu.createItem(getResources(), R.string.new_subcategory, R.drawable.ctx_add_job, newSubAction);
        contextMenu.createItem(getResources(), R.string.contextmenu_edit, R.drawable.ctx_edit, editAction);
        contextMenu.createItem(getResources(), R.string.contextmenu_delete, R.drawable.ctx_delete, deleteAction);
        contextMenu.setListener(new OptionsFragment.ItemSelectListener() {

            @Override
            public void onItemSelected(int action) {
                CategoryListFragment.this.onContextAction(action);
            }
        });
    }

    public static CategoryListFragment newInstance() {
        CategoryListFragment f = new CategoryListFragment();

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The density is read after super.onCreate and passed to JobTreeBuilder in
        // updateEmptyView.
        density = getResources().getDisplayMetrics().density;

    }

    @Override
    public void onBackgroundLongPress() {
        this.addMenu.show(getFragmentManager(), "Contextmenu");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity())
                .inflate(R.layout.job_list_fragment, null);

        treeView = (TreeView) view.findViewById(R.id.tvMain);
        emptyView = view.findViewById(R.id.tvManual);

        // The tree is filled before its callback is attached.
        updateEmptyView();

        treeView.setTreeViewCallback(this);
        Button bNew = (Button) view.findViewById(R.id.btNew);
        Button bCancel = (Button) view.findViewById(R.id.m_btCancel);

        bNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CategoryDetailsActivity.startNew(getActivity());

            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        this.showSubMenu();
        this.showAddMenu();

        setupWindow();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the expanded node ids only once the view has been created.
        if (treeView != null) {
            TreePreferences.saveTreeIds(getActivity(), treeView.expandedIds);
        }
    }

    @Override
    public void onNodeClick(Long id) {
        CategoryDetailsActivity.startEdit(getActivity(), id);
    }

    @Override
    public void onHeaderClick() {
    }

    @Override
    public void onNodeLongClick(Long id) {
        // The job is looked up before the menu opens, so every later menu action works on this
        // node.
        selectedJob = getDataAccess().getJobRepository().findJobById(id);

        contextMenu.show(getFragmentManager(), "Contextmenu");
    }

    @Override
    public void onHeaderLongClick() {
    }


    /**
     * An action code that matches none of the four does nothing.
     */
    public void onContextAction(int action) {
        if (action == editAction) {
            CategoryDetailsActivity.startEdit(getActivity(), selectedJob.getPrimeKey());
        } else if (action == deleteAction) {
            // The job is deleted only from the dialog's onYes; onNo leaves everything as it is.
            ConfirmCheckDialogFragment cf = ConfirmCheckDialogFragment.newResInstance(
                    R.string.delete_really_title, R.string.delete_really_message,
                    R.string.dialog_yes, R.string.dialog_cancel);

            cf.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {

                @Override
                public void onYes() {
                    getDataAccess().getJobRepository().deleteJob(selectedJob);
                    // Rebuilding afterwards removes the deleted node and shows the empty view if
                    // it was the last job.
                    CategoryListFragment.this.updateEmptyView();
                }

                @Override
                public void onNo() {
                }
            };

            cf.show(getFragmentManager(), "YesNoDialogFragment");
        } else if (action == newSubAction) {
            // Opens the editor with the long-pressed job as parent.
            CategoryDetailsActivity.startWithParent(getActivity(), selectedJob.getPrimeKey());

        } else if (action == newJobAction) {
            CategoryDetailsActivity.startNew(getActivity());

        }
    }

}
