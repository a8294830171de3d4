/*
 * Shows the job repository as a tree and lets the user add, edit, move, delete and list entries
 * through long-press menus. onCreateView inflates the layout, registers this fragment as the tree
 * callback, builds both menus and wires the button to a new-entry screen. onResume rebuilds the
 * tree and onPause saves the expanded ids and the showHidden flag. A long press on a node loads
 * selectedJob and opens the category menu. Its choice goes to handleMenuAction, which either
 * starts CategoryDetailsActivity or shows a dialog whose callback saves the change and reloads the
 * tree.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CategoryDetailsActivity;
import com.dravavik.logbook.entities.interfaces.IJob;

import app.tree.TreePreferences;
import app.trips.JobTreeBuilder;
import app.dialog.OptionsFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.BaseFragment;
import app.category.CategoryChooserFragment;
import app.logbook.ui.TimeListDialog;
import repository.DataAccess;
import app.backup.AppConfig;

public class CategoryListFragment extends BaseFragment implements TreeView.TreeViewCallback {

    /**
     * Item ids given to OptionsFragment.createItem and told apart by value in handleMenuAction's
     * switch, so each must stay distinct.
     */
    private final int ACTION_EDIT = 1;

    private final int ACTION_DELETE = 2;

    private final int ACTION_NEW_SUBCATEGORY = 3;

    private final int ACTION_NEW_JOB = 4;

    private final int ACTION_MOVE = 5;

    private final int ACTION_SHOW_TRIPS = 6;

    int requestCode;

    /**
     * Set by onNodeLongClick before the category menu opens; each category-menu action reads it,
     * and the delete and move callbacks read it again later, when the dialog answers.
     */
    private IJob selectedJob;

    private TreeView treeView;

    private OptionsFragment categoryMenu;

    private OptionsFragment jobMenu;

    /**
     * Read in onCreateView and passed to each JobTreeBuilder, so reloadTree relies on onCreateView
     * having run, as it does for treeView and the two hint views.
     */
    private float density;

    /**
     * Overwritten from TreePreferences on each reloadTree and written back in onPause, so the
     * constructor's false only holds until the first reload.
     */
    boolean showHidden;

    private View emptyHint;

    private View treeContainer;

    private View rootView;

    /**
     * Casts the application to AppConfig and its session to DataAccess; getActivity() is null
     * while the fragment is detached, so this only works when it is attached.
     */
    private DataAccess getAppComponent() {
        return (DataAccess) ((AppConfig) getActivity().getApplication()).getSession();
    }

    public CategoryListFragment() {
        showHidden = false;
        requestCode = 1234;
    }

    /**
     * The tree as a dialog (the "new" button of the multi-category chooser opens it this way).
     */
    public static CategoryListFragment newInstance() {
        return new CategoryListFragment();
    }

    /**
     * One-item menu for long presses on the header or the background; its only action,
     * ACTION_NEW_JOB, does not read selectedJob.
     */
    private void createJobMenu() {
        jobMenu = new OptionsFragment();
        jobMenu.createItem(getResources(), R.string.bt_new,
                app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_add_job), ACTION_NEW_JOB
        );
        jobMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                handleMenuAction(itemId);
            }
        });
    }

    /**
     * Menu for a long-pressed node; all five of its actions read selectedJob, so it must only be
     * shown after onNodeLongClick has set it.
     */
    private void createCategoryMenu() {
        categoryMenu = new OptionsFragment();
        categoryMenu.createItem(getResources(), R.string.new_subcategory,
                app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_add_job),
                ACTION_NEW_SUBCATEGORY);
        categoryMenu.createItem(getResources(), R.string.contextmenu_edit,
                app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_edit),
                ACTION_EDIT);
        categoryMenu.createItem(getResources(), R.string.show_trips,
                app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_show),
                ACTION_SHOW_TRIPS);
        categoryMenu.createItem(getResources(), R.string.move_category,
                app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.move),
                ACTION_MOVE);
        categoryMenu.createItem(getResources(), R.string.contextmenu_delete,
                app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.ctx_delete),
                ACTION_DELETE);
        categoryMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                handleMenuAction(itemId);
            }
        });
    }

    /**
     * Background and header long presses open the same job menu.
     */
    @Override
    public void onBackgroundLongPress() {
        jobMenu.show(getFragmentManager(), "Contextmenu");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with the activity as its context, and the layout is inflated
        // without a parent, so container supplies no layout params.
        rootView = inflater
                .cloneInContext(getActivity())
                .inflate(R.layout.category_list_fragment, null);
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;

        treeView = (TreeView) rootView.findViewById(R.id.tvMain);
        emptyHint = rootView.findViewById(R.id.tvManual);
        treeContainer = rootView.findViewById(R.id.m_svCategories);
        treeView.setTreeViewCallback(this);

        // Both menus are rebuilt on each view creation, so the long-press handlers find them set
        // once the view exists.
        createCategoryMenu();
        createJobMenu();
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.myFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryDetailsActivity.startNew(getActivity());
            }
        });
        // Shown with show() it is a dialog; added to a container it is the categories tab.
        if (getShowsDialog()) {
            setupWindow();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (treeView != null) {
            // Stored so the expanded state and the flag outlast the pause; reloadTree reads the
            // flag back on the next resume.
            TreePreferences.saveTreeIds(getActivity(), treeView.expandedIds);
            TreePreferences.setTreeEnabled(getActivity(), this.showHidden);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up changes made in CategoryDetailsActivity, whose
        // results this fragment does not handle.
        reloadTree();
    }

    /**
     * A tap opens the editor at once; the context menu needs a long press.
     */
    @Override
    public void onNodeClick(Long id) {
        CategoryDetailsActivity.startEdit(getActivity(), id);
    }

    /**
     * Actions that start CategoryDetailsActivity return at once. The others set a dialog f and its
     * tag msg and reach the single show call below. An id not in the switch leaves f null and does
     * nothing.
     */
    public void handleMenuAction(int item) {
        String msg = null;

        BaseFragment f = null;

        switch (item) {
            case ACTION_SHOW_TRIPS:
                f = TimeListDialog.newCategoryInstance(selectedJob.getPrimeKey());
                msg = "TripList";
                break;
            case ACTION_NEW_JOB:
                CategoryDetailsActivity.startNew(getActivity());
                return;
            case ACTION_DELETE:
                ConfirmCheckDialogFragment confirm = ConfirmCheckDialogFragment.newResInstance(R.string.delete_really_title,
                        R.string.delete_really_message,
                        R.string.dialog_yes,
                        R.string.dialog_cancel);
                f = confirm;
                // The repository changes only on confirmation; onNo leaves the data and the tree
                // as they are.
                confirm.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                    @Override
                    public void onNo() {
                    }

                    @Override
                    public void onYes() {
                        getAppComponent().getJobRepository().deleteJob(selectedJob);
                        CategoryListFragment.this.reloadTree();
                    }
                };
                msg = "YesNoDialogFragment";
                break;
            case ACTION_EDIT:
                CategoryDetailsActivity.startEdit(getActivity(), selectedJob.getPrimeKey());
                return;
            case ACTION_NEW_SUBCATEGORY:
                CategoryDetailsActivity.startWithParent(getActivity(), selectedJob.getPrimeKey());
                return;
            case ACTION_MOVE:
                f = CategoryChooserFragment.newInstanceExcluding(selectedJob.getPrimeKey());
                msg = "move";
                CategoryChooserFragment fj = (CategoryChooserFragment) f;
                fj.jobSelectedListener = new CategoryChooserFragment.JobSelectionListener() {
                    @Override
                    public void onJobSelected(IJob selection) {
                        // A chosen key of -1 clears the parent to null; any other key becomes the
                        // new parent id.
                        if (selection.getPrimeKey() == -1L) {
                            selectedJob.setParentId(null);
                        } else {
                            selectedJob.setParentId(selection.getPrimeKey());
                        }
                        // Saved before the reload so the rebuilt tree shows the job under its new
                        // parent.
                        getAppComponent().getJobRepository().saveJob(selectedJob);
                        reloadTree();
                    }

                    @Override
                    public void onJobNamed(Long id, String name) {
                    }
                };

                break;
        }

        // f is only set by the dialog cases; msg is the fragment manager tag.
        if (f != null) {
            f.show(getFragmentManager(), msg);
        }
    }

    /**
     * Replaces the whole tree with a fresh build from the repository and switches between the tree
     * and the empty hint; runs on resume and after each delete or move.
     */
    public void reloadTree() {
        // A new builder is made for each reload, so density and showHidden are read fresh every
        // time. showHidden is the stored sort flag that onPause writes back (the filter pane and
        // the category list screen switch it).
        showHidden = TreePreferences.isTreeEnabled(getActivity());
        JobTreeBuilder t = new JobTreeBuilder(density, getAppComponent().getJobRepository(), getActivity(), showHidden);
        t.build();
        // roots and complete are filled by build(), so build must run before this call.
        treeView.setHeaderNode(t.roots, t.complete, app.route.ThemeAttrs.getThemeResourceId(getActivity(), R.attr.home));

        // Only an empty root list shows the manual; otherwise the tree is shown.
        boolean hasJobs = t.roots == null || !t.roots.isEmpty();
        // For example, an empty roots list gives hasJobs false and shows emptyHint, while a null
        // list or a list with one root gives true and shows the tree.
        if (hasJobs) {
            emptyHint.setVisibility(View.GONE);
            treeContainer.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.VISIBLE);
            treeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Header taps do nothing; only a long press on the header opens a menu.
     */
    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onNodeLongClick(Long id) {
        // The job is looked up by id each time, so the menu acts on the stored record for the node
        // pressed last.
        selectedJob = getAppComponent().getJobRepository().findJobById(id);
        categoryMenu.show(getFragmentManager(), "Contextmenu");
    }

    @Override
    public void onHeaderLongClick() {
        jobMenu.show(getFragmentManager(), "Contextmenu");
    }
}
