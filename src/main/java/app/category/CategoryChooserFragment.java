/*
 * Shows the job tree as a dialog fragment and reports one choice. Tapping a node loads that job,
 * and tapping the Home header reports the current job renamed Home with key -1. Either way the
 * listener gets onJobNamed and then onJobSelected, and the fragment dismisses. An optional
 * excluded id, read from the arguments in onCreate, is passed to the tree builder; onResume
 * rebuilds the tree and onPause saves the expanded node ids.
 */
package app.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CategoryDetailsActivity;
import com.dravavik.logbook.entities.interfaces.IJob;

import app.route.ThemeAttrs;
import app.dialog.BaseFragment;
import app.dialog.OptionsFragment;
import app.trips.JobTreeBuilder;
import app.tree.TreePreferences;

public class CategoryChooserFragment extends BaseFragment {

    TreeView treeView;
    TextView emptyText;
    private OptionsFragment addJobDialog;
    /**
     * Set by the caller; when it is null, a tap only dismisses the dialog.
     */
    public JobSelectionListener jobSelectedListener;
    /**
     * Replaced in onCreate by the display density and then handed to JobTreeBuilder.
     */
    public float density = 1.0f;
    /**
     * Stays null unless the arguments contain exclude.
     */
    Long excludedId = null;
    private final int defaultAction = 1;


    public static CategoryChooserFragment newInstance() {
        CategoryChooserFragment f = new CategoryChooserFragment();

        return f;
    }

    /**
     * The id is stored under "exclude" and read back in onCreate. putLong takes a primitive, so a null
     * id throws.
     */
    public static CategoryChooserFragment newInstanceExcluding(Long excludedId) {
        CategoryChooserFragment f = new CategoryChooserFragment();
        Bundle args = new Bundle();
        args.putLong("exclude", excludedId);
        f.setArguments(args);
        return f;
    }

    /**
     * Only builds the single-item menu, which is shown on a background long press. Its listener
     * ignores the action code and always opens a new category screen.
     */
    private void showAddJobMenu() {
        addJobDialog = new OptionsFragment();
        addJobDialog.createItem(getResources(), R.string.bt_New, ThemeAttrs.getThemeResourceId(getContext(), R.attr.ctx_add_job), defaultAction);
        addJobDialog.setListener(new OptionsFragment.ItemSelectListener() {

            @Override
            public void onItemSelected(int action) {
                CategoryDetailsActivity.startNew(getActivity());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The menu is built here, before onCreateView installs the callback that shows it.
        showAddJobMenu();

        density = getResources().getDisplayMetrics().density;

        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("exclude")) {
            excludedId = getArguments().getLong("exclude");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.choose_category_dialog,
                null);

        treeView = (TreeView) view.findViewById(R.id.tvMain);
        Button bCancel = (Button) view.findViewById(R.id.m_btCancel);
        Button bNew = (Button) view.findViewById(R.id.m_btNew);
        emptyText = (TextView) view.findViewById(R.id.tv_no_categories);

        treeView.setTreeViewCallback(new TreeView.TreeViewCallback() {
            @Override
            public void onHeaderLongClick() {
            }

            @Override
            public void onBackgroundLongPress() {
                addJobDialog.show(getActivity().getSupportFragmentManager());
            }

            @Override
            public void onNodeLongClick(Long id) {
            }

            @Override
            public void onHeaderClick() {
                // The object returned by findCurrentJob is itself given key -1 and title Home
                // before it is reported, so listeners receive -1 as the Home choice.
                IJob h = getDataAccess().getJobRepository().findCurrentJob();

                h.setPrimeKey(-1l);
                h.setTitle("Home");
                if (jobSelectedListener != null) {
                    // onJobNamed is always called before onJobSelected.
                    jobSelectedListener.onJobNamed(h.getPrimeKey(), h.getTitle());
                    jobSelectedListener.onJobSelected(h);
                }
                dismiss();
            }

            @Override
            public void onNodeClick(Long id) {
                IJob j = getDataAccess().getJobRepository().findJobById(id);

                if (jobSelectedListener != null) {
                    jobSelectedListener.onJobNamed(j.getPrimeKey(), j.getTitle());
                    jobSelectedListener.onJobSelected(j);
                }
                dismiss();
            }
        });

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

        setupWindow();

        return view;

    }

    public interface JobSelectionListener {
        void onJobSelected(IJob job);

        void onJobNamed(Long id, String name);
    }

    /**
     * Emptiness is judged on all jobs, before exclusion. The tree itself is built without
     * excludedId and gets a Home header with a themed icon.
     */
    private void refreshTree() {
        if (getDataAccess().getJobRepository().findAllJobs().isEmpty()) {
            emptyText.setVisibility(TextView.VISIBLE);
            treeView.setVisibility(TreeView.GONE);
        } else {
            emptyText.setVisibility(TextView.GONE);
            treeView.setVisibility(TreeView.VISIBLE);
        }
        JobTreeBuilder builder = new JobTreeBuilder(density, getDataAccess().getJobRepository(), getActivity());

        builder.buildTree(excludedId);

        treeView.setHeaderNode(builder.roots, builder.complete,
                ThemeAttrs.getThemeResourceId(getActivity(), R.attr.home));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (treeView != null) {
            // Expanded node ids are saved on every pause, but only once the view has been created.
            TreePreferences.saveTreeIds(getActivity(), treeView.expandedIds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up categories added in CategoryDetailsActivity while
        // this fragment was paused.
        refreshTree();
    }
}
