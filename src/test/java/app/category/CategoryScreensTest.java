/*
 * Robolectric tests that drive the category list screen, its details screen and the categories tab
 * of MainActivity the way a user would, then check both what the tree shows and what the
 * JobRepository holds. Jobs are either seeded straight through the repository with newJob or made
 * through the screens with the touch helpers of app.category.Screens. The tree's content is read
 * back by probing node positions, so each expected list is the top-to-bottom order on screen, with
 * children directly under their parent. setUp runs before each test and fills the jobs field that
 * the helpers and assertions share.
 */
package app.category;

import static app.category.Screens.confirm;
import static app.category.Screens.follow;
import static app.category.Screens.labels;
import static app.category.Screens.longPress;
import static app.category.Screens.node;
import static app.category.Screens.nodes;
import static app.category.Screens.option;
import static app.category.Screens.save;
import static app.category.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CategoryDetailsActivity;
import com.dravavik.logbook.CategoryListActivity;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.interfaces.IJob;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import app.route.AppSettings;
import app.tree.TreeNode;
import repository.JobRepository;

/** Job 5: the categories (jobs) tree, its detail screen, the categories tab and the import. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

    /**
     * Repository from the application's session; tests seed data through it and check every screen
     * action against it.
     */
    private JobRepository jobs;

    @Before
    public void setUp() {
        // Written before any activity is built, so every screen in a test starts with the same
        // calendar theme setting.
        AppSettings.setCalendarTheme(RuntimeEnvironment.getApplication(), "0");
        jobs = ((LogbookApplication) RuntimeEnvironment.getApplication()).getSession().getJobRepository();
    }

    /**
     * Linear search over all non-deleted jobs; the first job with this exact title wins, and null
     * means none, which the delete checks rely on.
     */
    private IJob job(String title) {
        for (IJob job : (List<IJob>) jobs.findAllJobs()) {
            if (job.getTitle().equals(title)) {
                return job;
            }
        }
        return null;
    }

    /**
     * The details screen tells new, new-sub and edit apart only by this toolbar title, so the
     * tests compare it with the matching string resource.
     */
    private static String title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle().toString();
    }

    @Test
    public void parentAndTwoChildrenMadeOnTheScreensShowAsTreeThenOneIsRenamedAndOneDeleted() {
        ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
        CategoryListActivity list = controller.get();
        TreeView tree = list.findViewById(R.id.tvMain);
        // With no jobs the manual hint is visible; after the first save it must be gone.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvManual).getVisibility());

        list.findViewById(R.id.myFab).performClick();
        CategoryDetailsActivity details = follow(list);
        assertEquals(list.getString(R.string.new_known_target_customer), title(details));
        save(details, "Customers");
        // Pausing and resuming stands in for coming back from the details screen; the assertions
        // that follow expect the list to be shown again with the new job.
        controller.pause().resume();
        assertEquals(View.GONE, list.findViewById(R.id.tvManual).getVisibility());

        // Beta AG is made before Alpha GmbH, yet the tree lists Alpha first: siblings are shown by
        // label, not by creation order.
        for (String child : new String[] {"Beta AG", "Alpha GmbH"}) {
            longPress(tree, "Customers");
            option(list, R.string.new_subcategory);
            details = follow(list);
            assertEquals(list.getString(R.string.new_sub_known_target_customer), title(details));
            save(details, child);
            controller.pause().resume();
        }
        TreeNode root = node(tree, "Customers");
        assertEquals(Arrays.asList("Customers", "Alpha GmbH", "Beta AG"), labels(nodes(tree)));
        assertEquals(Arrays.asList("Alpha GmbH", "Beta AG"), labels(root.getChildren()));
        // A child node is drawn further right than its parent, which is how the tree shows
        // nesting.
        assertTrue(node(tree, "Alpha GmbH").getBounds().left > root.getBounds().left);
        assertEquals(job("Customers").getPrimeKey(), job("Beta AG").getParentId());

        tap(tree, "Beta AG");
        details = follow(list);
        assertEquals(list.getString(R.string.edit_known_target_customer), title(details));
        assertEquals("Beta AG", ((EditText) details.findViewById(R.id.etName)).getText().toString());
        // The key is kept to prove that the rename edits the same record instead of adding a new
        // one.
        Long betaKey = job("Beta AG").getPrimeKey();
        save(details, "Beta KG");
        controller.pause().resume();
        assertEquals(betaKey, job("Beta KG").getPrimeKey());
        assertEquals(job("Customers").getPrimeKey(), job("Beta KG").getParentId());

        longPress(tree, "Alpha GmbH");
        option(list, R.string.contextmenu_delete);
        // After yes, the job leaves findAllJobs but shows up in findDeletedJobs, so deletion keeps
        // the record.
        confirm(list, "YesNoDialogFragment");
        assertEquals(Arrays.asList("Customers", "Beta KG"), labels(nodes(tree)));
        assertNull(job("Alpha GmbH"));
        assertEquals(1, jobs.findDeletedJobs().size());
    }

    @Test
    public void deletingAParentTakesItsChildrenMoveToHomeMakesARootAndSortFlipsTheOrder() {
        // Two roots with children; Clients sorts before Depot, and each child follows its parent.
        IJob depot = newJob("Depot", null);
        IJob north = newJob("North", depot.getPrimeKey());
        newJob("South", depot.getPrimeKey());
        IJob clients = newJob("Clients", null);
        newJob("Zeta", clients.getPrimeKey());
        ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
        CategoryListActivity list = controller.get();
        TreeView tree = list.findViewById(R.id.tvMain);
        assertEquals(Arrays.asList("Clients", "Zeta", "Depot", "North", "South"), labels(nodes(tree)));

        // Move North to the top level: the chooser's header stands for "Home".
        longPress(tree, "North");
        option(list, R.string.move_category);
        DialogFragment chooser = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("move");
        TreeView chooserTree = chooser.getView().findViewById(R.id.tvMain);
        // The move chooser leaves out the node being moved.
        assertFalse(labels(nodes(chooserTree)).contains("North"));
        long now = SystemClock.uptimeMillis();
        // A touch at (2, 2) lands on the chooser's header; the idle lets the move finish before
        // the parent id is checked.
        chooserTree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        ShadowLooper.idleMainLooper();
        assertNull(jobs.findJobById(north.getPrimeKey()).getParentId());
        // North is now a root and sorts after Depot, whose one remaining child South stays under
        // it.
        assertEquals(Arrays.asList("Clients", "Zeta", "Depot", "South", "North"), labels(nodes(tree)));

        // Deleting a parent soft-deletes the whole branch.
        longPress(tree, "Depot");
        option(list, R.string.contextmenu_delete);
        confirm(list, "YesNoDialogFragment");
        assertEquals(Arrays.asList("Clients", "Zeta", "North"), labels(nodes(tree)));
        // The child South is deleted along with Depot and is listed among the deleted jobs too.
        assertEquals(Arrays.asList("Depot", "South"), titles(jobs.findDeletedJobs()));

        // The sort button turns the order around and the next screen keeps it.
        list.findViewById(R.id.btSort_asc).performClick();
        // Only the roots turn around (North, Clients); Zeta stays directly under Clients.
        assertEquals(Arrays.asList("North", "Clients", "Zeta"), labels(nodes(tree)));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btSort_desc).getVisibility());
        // The screen is destroyed and built again to show that the chosen order is kept across
        // screens.
        controller.pause().stop().destroy();
        CategoryListActivity again = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        assertEquals(Arrays.asList("North", "Clients", "Zeta"), labels(nodes((TreeView) again.findViewById(R.id.tvMain))));
    }

    @Test
    public void detailsScreenStoresWhatIsTypedAndAcceptsAnEmptyName() {
        // Without a primeKey extra the details screen edits a new job.
        CategoryDetailsActivity details = Robolectric.buildActivity(CategoryDetailsActivity.class).setup().get();
        // A job not saved yet offers neither delete nor images.
        assertFalse(((Toolbar) details.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_delete).isVisible());
        assertFalse(((Toolbar) details.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.images_menu).isVisible());
        ((Spinner) details.findViewById(R.id.spCategoryThreshold)).setSelection(2);
        ((Spinner) details.findViewById(R.id.sp_type)).setSelection(2);
        ((EditText) details.findViewById(R.id.etDesc)).setText("no name given");
        // The code has no check on the name: an empty one is saved as it is.
        save(details, "");
        // Worked example: threshold spinner position 2 is stored as 500, and type spinner position
        // 2 as record type code 1.
        IJob saved = job("");
        assertEquals("no name given", saved.getDescription());
        assertEquals(500, saved.getThreshold());
        assertEquals(1, saved.getRecordType().getCode());

        // The primeKey extra makes the details screen load the saved job, which now offers delete
        // and maps 500 and code 1 back to position 2.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class).putExtra("primeKey", saved.getPrimeKey());
        CategoryDetailsActivity again = Robolectric.buildActivity(CategoryDetailsActivity.class, edit).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.spCategoryThreshold)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_type)).getSelectedItemPosition());
        assertEquals("", ((EditText) again.findViewById(R.id.etName)).getText().toString());
        assertTrue(((Toolbar) again.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.action_delete).isVisible());

        CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        // The job with the empty name still appears as a tree node, with an empty label.
        assertEquals(Arrays.asList(""), labels(nodes((TreeView) list.findViewById(R.id.tvMain))));
    }

    @Test
    public void categoriesTabShowsTheTreeItsFilterSortsItAndNodesOpenTheDetailScreen() {
        IJob depot = newJob("Depot", null);
        newJob("Annex", depot.getPrimeKey());
        newJob("Clients", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bnBottmNavigation)).setSelectedItemId(R.id.action_categories);
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_import_categories).isVisible());
        assertFalse(menu.findItem(R.id.action_cars).isVisible());
        View tab = main.findViewById(R.id.nav_host_fragment);
        TreeView tree = tab.findViewById(R.id.tvMain);
        assertEquals(Arrays.asList("Clients", "Depot", "Annex"), labels(nodes(tree)));

        ((Spinner) main.findViewById(R.id.filter_fragment).findViewById(R.id.sp_sort)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Depot", "Annex", "Clients"), labels(nodes(tree)));

        // Cleared so that follow picks the screen the tap opens, not any screen started while
        // MainActivity was set up.
        shadowOf(main).clearNextStartedActivities();
        tap(tree, "Annex");
        assertEquals("Annex", ((EditText) follow(main).findViewById(R.id.etName)).getText().toString());
        longPress(tree, "Depot");
        option(main, R.string.new_subcategory);
        save(follow(main), "Hall 2");
        // A subcategory made from the tab gets Depot as its parent.
        assertEquals(depot.getPrimeKey(), job("Hall 2").getParentId());
    }

    @Test
    public void importedListFromTheImportAppBecomesCategoriesAndKnownNamesAreSkipped() throws Exception {
        // Depot exists beforehand so that the import has a known name to skip.
        newJob("Depot", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();

        // Without the import app the store page opens.
        shadowOf(main).clickMenuItem(R.id.action_import_categories);
        // With no import app installed, the menu item opens the store page instead.
        assertEquals("market://details?id=com.example.categoryimport", shadowOf(main).getNextStartedActivity().getDataString());

        PackageInfo importApp = new PackageInfo();
        importApp.packageName = "com.example.categoryimport";
        shadowOf(main.getPackageManager()).installPackage(importApp);
        shadowOf(main).clickMenuItem(R.id.action_import_categories);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.example.categoryimport.MainActivity", asked.intent.getComponent().getClassName());
        // The import app is started for a result under request code 1234, which receiveResult
        // answers below.
        assertEquals(1234, asked.requestCode);

        // The import app answers with one entry per line of the list it read.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "categories.txt");
        // Each line holds key:value fields split by "%&". A latitude of 0.0 is stored as no
        // latitude (Clinic), while a non-zero longitude such as 8.25 is kept.
        Files.write(file.toPath(), Arrays.asList(
                "id:1%&Name:Bakery Roth%&Address:Marktplatz 3, Ulm%&latitude:48.3984%&longitude:9.9916",
                "id:2%&Name:Depot%&Address:Hafenweg 1%&latitude:0.0%&longitude:0.0",
                "id:3%&Name:Clinic%&Address:Talstr. 9%&latitude:0.0%&longitude:8.25"), StandardCharsets.UTF_8);
        Intent answer = new Intent().putStringArrayListExtra("Contacts",
                new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)));
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        // The first confirmation lists every name from the answer, one per line; confirming it
        // runs the import.
        String question = confirm(main, "asdf");
        assertTrue(question, question.endsWith("Bakery Roth\nDepot\nClinic\n"));

        assertEquals(Arrays.asList("Depot", "Clinic", "Bakery Roth"), titles(jobs.findAllJobs()));
        IJob bakery = job("Bakery Roth");
        assertEquals("Marktplatz 3, Ulm", bakery.getDepartureAdress());
        assertEquals(48.3984, bakery.getDepartureLatitude(), 1e-9);
        assertEquals(9.9916, bakery.getDepartureLongitude(), 1e-9);
        // Imported jobs become top-level categories.
        assertNull(bakery.getParentId());
        IJob clinic = job("Clinic");
        assertNull(clinic.getDepartureLatitude());
        assertEquals(8.25, clinic.getDepartureLongitude(), 1e-9);
        // A second confirmation reports the names left out because a job with that title already
        // exists, here only Depot.
        String skipped = confirm(main, "asdf");
        assertTrue(skipped, skipped.contains("skipped") && skipped.endsWith("\nDepot\n"));

        // No answer from the import app: nothing is imported, the screen says so.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(3, jobs.findAllJobs().size());

        // The category list screen takes the same answer from its contacts import app.
        ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
        CategoryListActivity list = controller.get();
        PackageInfo contactsApp = new PackageInfo();
        contactsApp.packageName = "com.example.contactimport";
        shadowOf(list.getPackageManager()).installPackage(contactsApp);
        shadowOf(list).clickMenuItem(R.id.action_import);
        asked = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("Contacts", new ArrayList<>(Arrays.asList(
                "id:4%&Name:Garage Eck%&Address:Eckweg 2%&latitude:50.1%&longitude:8.6",
                "id:5%&Name:Clinic%&Address:Talstr. 9%&latitude:0.0%&longitude:8.25"))));
        // The first confirm accepts the list; the second reports Clinic as skipped, since the
        // earlier import made it.
        confirm(list, "asdf");
        assertTrue(confirm(list, "asdf").endsWith("\nClinic\n"));
        // All four jobs are roots, so the tree shows them sorted by label.
        assertEquals(Arrays.asList("Bakery Roth", "Clinic", "Depot", "Garage Eck"), labels(nodes((TreeView) list.findViewById(R.id.tvMain))));
    }

    /**
     * The tests rely on each call giving a job that saveJob stores as a new record with its own
     * primeKey, which later calls use as a parent id.
     */
    private IJob newJob(String title, Long parent) {
        IJob job = jobs.findCurrentJob();
        job.setTitle(title);
        job.setParentId(parent);
        return jobs.saveJob(job);
    }

    /**
     * Titles in the repository's order, for comparing with the deleted or imported jobs.
     */
    private static List<String> titles(List<IJob> list) {
        List<String> titles = new ArrayList<>();
        for (IJob job : list) {
            titles.add(job.getTitle());
        }
        return titles;
    }
}
