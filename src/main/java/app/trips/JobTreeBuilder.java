/*
 * Builds a forest of TreeNode objects from the jobs a JobRepository returns, placing each job
 * under the node whose id equals its parent id, then sorts every level by label. Construct it,
 * then call build or buildTree; results accumulate in roots, so a second call on the same instance
 * appends another copy. Jobs whose parent id is null, 0 or -1 become roots; any other job clears
 * complete, even when it is attached as a child. An excluded id is skipped at every level, and
 * since children are only reached through their parent, its whole subtree is dropped too.
 */
package app.trips;

import android.content.Context;

import app.theme.AppTheme;
import app.tree.TreeNode;
import com.dravavik.logbook.entities.interfaces.IJob;
import repository.JobRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class JobTreeBuilder {
    public float scale = 1f;
    public List<TreeNode> roots = new ArrayList<>();
    public Integer textColor;
    public Integer backgroundColor;
    public Integer lineColor;
    public boolean complete = true;
    private boolean caseInsensitive = false;
    private JobRepository source;

    /**
     * Delegates with the flag false, which gives ascending label order.
     */
    public JobTreeBuilder(float scale, JobRepository jobRepository, Context context) {
        this(scale, jobRepository, context, false);
    }

    /**
     * Copies the three theme colors and the job's title, description, address and key onto a new
     * node, then recurses through attachChildren to add its descendants.
     */
    private TreeNode buildNode(Long exception, Map<Long, IJob> jobs, IJob origin) {
        TreeNode node = new TreeNode(scale);
        node.setCount(textColor);
        node.setRank(backgroundColor);
        node.setValue(lineColor);
        node.setLabel(origin.getTitle());
        node.setNote(origin.getDescription());
        node.setDetail(origin.getAdress());
        node.setId(origin.getPrimeKey());

        attachChildren(node, jobs, exception);
        return node;
    }

    /**
     * Scans the whole map for every node, so building n jobs takes about n squared parent
     * comparisons.
     */
    public void attachChildren(TreeNode parent, Map<Long, IJob> jobs, Long exception) {
        for (Map.Entry<Long, IJob> i : jobs.entrySet()) {
            if (exception != null && exception.equals(i.getKey())) {
                continue;
            }
            IJob current = i.getValue();
            // Compares with equals on the Long values, so ids outside the small boxed-value cache
            // still match.
            if (current.getParentId() != null && current.getParentId().equals(parent.getId())) {
                TreeNode child = buildNode(exception, jobs, current);
                parent.getChildren().add(child);
            }
        }
    }

    public void build() {
        buildTree(null);
    }

    public void buildTree(Long exception) {
        Map<Long, IJob> jobs = source.findJobsByCategory();
        for (Map.Entry<Long, IJob> i : jobs.entrySet()) {
            if (exception != null && exception.equals(i.getKey())) {
                continue;
            }
            IJob current = i.getValue();
            // Null, -1 and 0 all count as having no parent.
            if (current.getParentId() == null || current.getParentId().equals(-1L) || current.getParentId().equals(0L)) {
                TreeNode node = buildNode(exception, jobs, current);
                roots.add(node);
            } else {
                // Set for any job with a real parent id, whether or not that parent exists in the
                // map.
                complete = false;
            }
        }

        sortRecursive(roots);
    }

    /**
     * Sorts each level in place and then recurses, so every child list ends up ordered by the same
     * comparator.
     */
    void sortRecursive(List<TreeNode> nodes) {
        Collections.sort(nodes, new TitleComparator(caseInsensitive));
        for (TreeNode node : nodes) {
            sortRecursive(node.getChildren());
        }
    }

    /**
     * Resolves the theme color resources once here; the background and line colors both come from
     * the accent color.
     */
    public JobTreeBuilder(float scale, JobRepository repo, Context context, boolean caseInsensitive) {
        this.scale = scale;
        this.source = repo;
        textColor = context.getResources().getColor(
                AppTheme.getInstance(context).getRippleColor());
        backgroundColor = context.getResources().getColor(
                AppTheme.getInstance(context).getAccentColor());
        lineColor = context.getResources().getColor(
                AppTheme.getInstance(context).getAccentColor());

        this.caseInsensitive = caseInsensitive;
    }

    // Sorts nodes by label; when the flag is set the order is reversed.
    class TitleComparator implements Comparator<Object> {
        private boolean ignoreCase;

        public TitleComparator(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
        }

        /**
         * Compares without case first and breaks ties with the case-sensitive compareTo, so
         * "apple" sorts before "Banana" and "Apple" before "apple". A true flag swaps the
         * operands, which gives descending order.
         */
        public int compareTitles(TreeNode lhs, TreeNode rhs) {
            if (ignoreCase) {
                int s = String.CASE_INSENSITIVE_ORDER.compare(rhs.getLabel(), lhs.getLabel());
                if  (s == 0) {
                    s = rhs.getLabel().compareTo(lhs.getLabel());
                }
                return s;
            } else {
                int s = String.CASE_INSENSITIVE_ORDER.compare(lhs.getLabel(), rhs.getLabel());
                if  (s == 0) {
                    s = lhs.getLabel().compareTo(rhs.getLabel());
                }
                return s;
            }
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareTitles((TreeNode) arg0, (TreeNode) arg1);
        }
    }
}
