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
import app.export.dialogs.BaseDialogFragment;
import app.trips.JobTreeBuilder;
import app.tree.TreePreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Dialog for choosing several categories. The chosen set goes to selectionListener when OK is
 * pressed.
 */
public class MultiCategoryChooserFragment extends BaseDialogFragment {

    TreeView treeView;
    TextView emptyText;
    public MultiSelectionListener selectionListener;
    public float density = 1.0f;
    Button okButton;
    Button newButton;
    Button cancelButton;

    private void refreshTree() {
        getDataAccess().getJobDao().getAllJobs();

        JobTreeBuilder builder = new JobTreeBuilder(density, getDataAccess().getJobDao(), i());
        builder.build();

        treeView.setHeaderNode(builder.roots, builder.complete,
                ThemeAttrs.getThemeResourceId(q(), R.attr.home));

        // Every refresh starts with no highlighted nodes.
        treeView.set_lstHighlighted(new HashSet());

        // a missing root list counts as non-empty
        if (builder.roots != null && builder.roots.isEmpty()) {
            emptyText.setVisibility(TextView.VISIBLE);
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
    public void G0(Bundle savedInstanceState) {
        // The display density is passed to JobTreeBuilder when the tree is built.
        density = X().getDisplayMetrics().density;

        super.G0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.cloneInContext(i())
                .inflate(R.layout.choosemulti_category_dialog, null);

        treeView = (TreeView) view.findViewById(R.id.tvMain);
        cancelButton = (Button) view.findViewById(R.id.m_btCancel);
        okButton = (Button) view.findViewById(R.id.m_btOk);
        newButton = (Button) view.findViewById(R.id.m_btNew);
        emptyText = (TextView) view.findViewById(R.id.tv_no_categories);

        // refreshTree toggles the buttons, so it must run after all views are found.
        refreshTree();

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no categories, New opens the category list dialog instead of a detail
                // screen.
                CategoryListFragment.newInstance().r2(A(), "TripCategoryListFragment");
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    // Passes the set from get_lstCancelled. The dialog closes whether or not a
                    // listener is set.
                    selectionListener.onSelectionConfirmed(treeView.get_lstCancelled());
                }
                f2();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                f2();
            }
        });

        completeViewSetup();

        return view;

    }

    public interface MultiSelectionListener {
        void onSelectionConfirmed(Set selected);
    }

    @Override
    public void W0() {
        super.W0();
        if (treeView != null) {
            // Saves the expanded node ids. This is skipped if the view was never created.
            TreePreferences.saveTreeIds(i(), treeView.expandedIds);
        }
    }

    @Override
    public void b1() {
        super.b1();
        // Rebuilds the tree on every call, so jobs added from the list dialog show up.
        refreshTree();
    }
}
