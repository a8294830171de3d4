/*
 * Shows the job tree under a Home header and hands a set from the tree to selectionListener when
 * OK is tapped. refreshTree rebuilds the tree when the view is created and on every resume, clears
 * its highlights and swaps the buttons. With no jobs only New is shown, and it opens a category
 * list; otherwise OK is shown. onPause saves the expanded node ids.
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

import app.route.ThemeAttrs;
import app.dialog.BaseFragment;
import app.trips.JobTreeBuilder;
import app.tree.TreePreferences;

import java.util.HashSet;
import java.util.Set;

public class MultiCategoryChooserFragment extends BaseFragment {

    TreeView treeView;
    TextView emptyText;
    /**
     * Set by the caller; without it, OK only dismisses.
     */
    public MultiSelectionListener selectionListener;
    public float density = 1.0f;
    Button okButton;
    Button newButton;
    Button cancelButton;

    private void refreshTree() {
        getDataAccess().getJobRepository().findAllJobs();

        JobTreeBuilder builder = new JobTreeBuilder(density, getDataAccess().getJobRepository(), getActivity());
        builder.build();

        treeView.setHeaderNode(builder.roots, builder.complete,
                ThemeAttrs.getThemeResourceId(getContext(), R.attr.home));

        // Each rebuild starts from an empty highlighted set.
        treeView.set_lstHighlighted(new HashSet());

        // a missing root list counts as non-empty
        if (builder.roots != null && builder.roots.isEmpty()) {
            emptyText.setVisibility(TextView.VISIBLE);
            // With no jobs, OK is hidden, so nothing can be confirmed until a category exists.
            newButton.setVisibility(Button.VISIBLE);
            okButton.setVisibility(Button.GONE);
            treeView.setVisibility(TreeView.GONE);
        } else {
            emptyText.setVisibility(TextView.GONE);
            newButton.setVisibility(Button.GONE);
            okButton.setVisibility(Button.VISIBLE);
            treeView.setVisibility(TreeView.VISIBLE);
        }
    }

    public static MultiCategoryChooserFragment newInstance() {
        MultiCategoryChooserFragment f = new MultiCategoryChooserFragment();


        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The display density replaces the 1.0 default before any tree is built.
        density = getResources().getDisplayMetrics().density;

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(getActivity())
                .inflate(R.layout.choosemulti_category_dialog, null);

        treeView = (TreeView) view.findViewById(R.id.tvMain);
        cancelButton = (Button) view.findViewById(R.id.m_btCancel);
        okButton = (Button) view.findViewById(R.id.m_btOk);
        newButton = (Button) view.findViewById(R.id.m_btNew);
        emptyText = (TextView) view.findViewById(R.id.tv_no_categories);

        // Needs every view above to be bound, since it sets their visibility.
        refreshTree();

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the category list from app.ui, not the one in this package.
                app.ui.CategoryListFragment.newInstance().show(getFragmentManager(), "TripCategoryListFragment");
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    // Passes the set returned by get_lstCancelled on as it is.
                    selectionListener.onSelectionConfirmed(treeView.get_lstCancelled());
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setupWindow();

        return view;

    }

    public interface MultiSelectionListener {
        /**
         * The set is raw, so receivers must cast its elements.
         */
        void onSelectionConfirmed(Set selected);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (treeView != null) {
            // Saves expanded node ids only if the view was created.
            TreePreferences.saveTreeIds(getActivity(), treeView.expandedIds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume also resets the highlighted set.
        refreshTree();
    }
}
