package app.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CategoryDetailsActivity;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import app.tree.TreeNode;

/** Touches on the category screens the way a person makes them: tree nodes, menu rows, dialog buttons. */
final class Screens {

    private Screens() {
    }

    /** Starts the category screen that the given screen asked for, as the system would. */
    static CategoryDetailsActivity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(CategoryDetailsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CategoryDetailsActivity.class, next).setup().get();
    }

    /** Types the name into the category screen and taps its save button. */
    static void save(CategoryDetailsActivity details, String name) {
        ((EditText) details.findViewById(R.id.etName)).setText(name);
        details.findViewById(R.id.myFab).performClick();
        assertTrue(details.isFinishing());
    }

    /** The node with this label that the tree shows, found where a finger would find it. */
    static TreeNode node(TreeView tree, String label) {
        for (TreeNode node : nodes(tree)) {
            if (node.getLabel().equals(label)) {
                return node;
            }
        }
        throw new AssertionError("the tree shows no node " + label + " but " + labels(nodes(tree)));
    }

    /** Every node the tree has laid out, from top to bottom. */
    static List<TreeNode> nodes(TreeView tree) {
        List<TreeNode> found = new ArrayList<>();
        for (int y = 0; y < 4000; y += 2) {
            for (int x = 0; x < 1500; x += 6) {
                TreeNode node = tree.findNodeAt(x, y);
                if (node != null && !found.contains(node)) {
                    found.add(node);
                }
            }
        }
        return found;
    }

    static List<String> labels(List<TreeNode> nodes) {
        List<String> labels = new ArrayList<>();
        for (TreeNode node : nodes) {
            labels.add(node.getLabel());
        }
        return labels;
    }

    static void tap(TreeView tree, String label) {
        TreeNode node = node(tree, label);
        touch(tree, MotionEvent.ACTION_DOWN, node);
        touch(tree, MotionEvent.ACTION_UP, node);
        ShadowLooper.idleMainLooper();
    }

    static void longPress(TreeView tree, String label) {
        TreeNode node = node(tree, label);
        touch(tree, MotionEvent.ACTION_DOWN, node);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(tree, MotionEvent.ACTION_UP, node);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(TreeView tree, int action, TreeNode node) {
        long now = SystemClock.uptimeMillis();
        tree.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                node.getBounds().centerX(), node.getBounds().centerY(), 0));
    }

    /** Taps the row with this label in the options menu that is shown. */
    static void option(FragmentActivity activity, int label) {
        ShadowLooper.idleMainLooper();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Contextmenu");
        assertNotNull("no options menu is shown", menu);
        ViewGroup rows = (ViewGroup) menu.getView();
        String text = activity.getString(label);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row).getText().toString().equals(text)) {
                long now = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("the menu has no row " + text);
    }

    /** Taps the yes button of the confirmation shown under this tag and returns its message. */
    static String confirm(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no confirmation is shown", dialog);
        String message = ((TextView) dialog.getView().findViewById(R.id.textMessage)).getText().toString();
        dialog.getView().findViewById(R.id.buttonYes).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }
}
