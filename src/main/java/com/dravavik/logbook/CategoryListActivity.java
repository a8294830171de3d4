/*
 * Shows all jobs as an expandable tree and routes the user's actions on it. TreeView reports
 * clicks and long presses through the callback methods. A click opens the details screen, while a
 * long press opens one of two OptionsFragment menus whose ids go to handleMenuAction, which acts
 * on selectedJob. Contacts can be imported from a separate app through onActivityResult. After
 * every change reloadTree rebuilds the tree, and TreePreferences keeps the sort order and expanded
 * nodes: onPause stores them and onResume restores the sort order.
 */
package com.dravavik.logbook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.commons.treeview.TreeView;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.interfaces.IJob;

import app.category.CategoryChooserFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.OptionsFragment;
import app.logbook.ui.TimeListDialog;
import app.route.ThemeAttrs;
import app.theme.AppTheme;
import app.tree.TreePreferences;
import app.trip.BaseTripActivity;
import app.trips.JobTreeBuilder;

import java.util.ArrayList;
import java.util.List;

public class CategoryListActivity extends BaseTripActivity implements TreeView.TreeViewCallback {

    private TreeView treeView;
    private View emptyHint;
    private View categoryScroll;
    /**
     * Screen density, passed to JobTreeBuilder on each rebuild.
     */
    private float density;
    private ImageButton sortAscButton;
    private ImageButton sortDescButton;

    private OptionsFragment newMenu;
    private OptionsFragment itemMenu;

    /**
     * Job chosen by the last node long press. Every action in the item menu reads it, so the item
     * menu is only shown after it has been set.
     */
    private IJob selectedJob;
    /**
     * These are constant ints so they can serve as case labels in handleMenuAction; ids 1 to 6
     * only need to differ from each other across the two menus.
     */
    private final int menuIdEdit = 1;
    private final int menuIdDelete = 2;
    private final int menuIdNewSub = 3;
    private final int menuIdNew = 4;
    private final int menuIdMove = 5;
    private final int menuIdShowTrips = 6;

    /**
     * Sort flag handed to JobTreeBuilder. The two sort buttons toggle it, and it is kept across
     * visits under the TreePreferences tree-enabled setting.
     */
    boolean sortDescending = false;

    /**
     * Menu for the header and the empty background; it holds only the new-category entry.
     */
    private void setupNewMenu() {
        newMenu = new OptionsFragment();
        newMenu.createItem(getResources(), R.string.bt_new, ThemeAttrs.getThemeResourceId(this, R.attr.ctx_add_job), menuIdNew);
        newMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                handleMenuAction(id);
            }
        });
    }

    /**
     * Menu for a long-pressed node; all five of its entries act on selectedJob.
     */
    private void setupItemMenu() {
        itemMenu = new OptionsFragment();
        itemMenu.createItem(getResources(), R.string.new_subcategory, ThemeAttrs.getThemeResourceId(this, R.attr.ctx_add_job), menuIdNewSub);
        itemMenu.createItem(getResources(), R.string.contextmenu_edit, ThemeAttrs.getThemeResourceId(this, R.attr.ctx_edit), menuIdEdit);
        itemMenu.createItem(getResources(), R.string.show_trips, ThemeAttrs.getThemeResourceId(this, R.attr.ctx_show), menuIdShowTrips);
        itemMenu.createItem(getResources(), R.string.move_category, ThemeAttrs.getThemeResourceId(this, R.attr.move), menuIdMove);
        itemMenu.createItem(getResources(), R.string.contextmenu_delete, ThemeAttrs.getThemeResourceId(this, R.attr.ctx_delete), menuIdDelete);
        itemMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                handleMenuAction(id);
            }
        });
    }

    @Override
    public void onNodeLongClick(final Long id) {
        selectedJob = getComponent().getJobRepository().findJobById(id);
        itemMenu.show(getSupportFragmentManager(), "Contextmenu");
    }

    @Override
    public void onNodeClick(final Long id) {
        CategoryDetailsActivity.startEdit(CategoryListActivity.this, id);
    }

    @Override
    public void onHeaderClick() {
    }

    @Override
    public void onHeaderLongClick() {
        newMenu.show(getSupportFragmentManager(), "Contextmenu");
    }

    @Override
    public void onBackgroundLongPress() {
        newMenu.show(getSupportFragmentManager(), "Contextmenu");
    }

    /**
     * Runs the action for a menu id coming from either options menu; unknown ids do nothing.
     */
    public void handleMenuAction(final int id) {
        switch (id) {
            case menuIdNew:
                CategoryDetailsActivity.startNew(CategoryListActivity.this);
                break;
            case menuIdNewSub:
                CategoryDetailsActivity.startWithParent(CategoryListActivity.this, selectedJob.getPrimeKey());
                break;
            case menuIdEdit:
                CategoryDetailsActivity.startEdit(CategoryListActivity.this, selectedJob.getPrimeKey());
                break;
            case menuIdMove:
                // The chooser leaves out the job being moved. Picking the entry with key -1 clears
                // the parent, making the job a top-level node; any other pick makes it a child of
                // that job. The tree is rebuilt after saving.
                final CategoryChooserFragment categoryChooser = CategoryChooserFragment.newInstanceExcluding(selectedJob.getPrimeKey());
                categoryChooser.jobSelectedListener = new CategoryChooserFragment.JobSelectionListener() {
                    @Override
                    public void onJobSelected(IJob job) {
                        if(job.getPrimeKey() == -1){
                            selectedJob.setParentId( null );
                        } else {
                            selectedJob.setParentId( job.getPrimeKey() );
                        }
                        getComponent().getJobRepository().saveJob(selectedJob);
                        reloadTree();
                    }

                    @Override
                    public void onJobNamed(Long jobId, String jobName) {
                    }
                };
                categoryChooser.show(getSupportFragmentManager(), "move");
                break;
            case menuIdShowTrips:
                TimeListDialog tripDialog = TimeListDialog.newCategoryInstance(selectedJob.getPrimeKey());
                tripDialog.show(getSupportFragmentManager(), "TripList");
                break;
            // Deletion waits for confirmation; only onYes deletes the job and rebuilds the tree.
            case menuIdDelete:
                ConfirmCheckDialogFragment confirmFragment = ConfirmCheckDialogFragment.newResInstance(R.string.delete_really_title, R.string.delete_really_message, R.string.dialog_yes, R.string.dialog_cancel);
                confirmFragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                    @Override
                    public void onYes() {
                        getComponent().getJobRepository().deleteJob(selectedJob);
                        reloadTree();
                    }

                    @Override
                    public void onNo() {

                    }
                };
                confirmFragment.show(getSupportFragmentManager(), "YesNoDialogFragment");
        }
    }



    @Override
    protected int getLayoutResId() {
        return R.layout.activity_category;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the list returned by the contact import app. Each entry is split on "%&" and
        // needs at least five fields: id, name, address, latitude and longitude, each with its key
        // prefix removed. Example: "id:7%&Name:Ann%&Address:Main St
        // 1%&latitude:0.0%&longitude:12.5" gives title Ann, departure address Main St 1, no
        // latitude and longitude 12.5, because the text "0.0" is left unset.
        if(requestCode == importRequestCode){
            if(data == null) {
                ConfirmDialog.newInstance(R.string.info, R.string.no_data_received).show(getSupportFragmentManager(), "");
                return;
            }
            List<String> myList=data.getExtras().getStringArrayList("Contacts");
            StringBuilder namesString = new StringBuilder("");
            List<IJob> jobs = new ArrayList<IJob>();
            for(String s: myList){
                // Each contact becomes a job from findCurrentJob that is only collected here;
                // nothing is stored until the user confirms.
                IJob job = getComponent().getJobRepository().findCurrentJob();

                // fields are separated by "%&" and prefixed with their key
                String[] ab = s.split("%&");

                ab[0].replace("id:","");
                job.setTitle(ab[1].replace("Name:",""));
                job.setDepartureAdress(ab[2].replace("Address:",""));
                String latitude = ab[3].replace("latitude:","");
                String longitude = ab[4].replace("longitude:","");
                if(!latitude.equals("0.0")) {
                    job.setDepartureLatitude(Double.parseDouble(latitude));
                }
                if(!longitude.equals("0.0"))  {
                    job.setDepartureLongitude(Double.parseDouble(longitude));
                }

                jobs.add(job);
                namesString.append(job.getTitle() + "\n");
            }


            ConfirmCheckDialogFragment confirmFragment = ConfirmCheckDialogFragment.newTextInstance("Contacts","Do you really want to import the following contacts? \n\n" + namesString.toString(),"yes","no");
            confirmFragment.show(getSupportFragmentManager(), "asdf");
            final List<String> skippedTitles = new ArrayList<>();
            confirmFragment.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {

                    // A contact whose title equals the title of any existing job is skipped and
                    // its title is listed; only contacts with no match are saved.
                    List<IJob> existingJobs = getComponent().getJobRepository().findAllJobs();

                    for(IJob job: jobs) {
                        boolean found = true;
                        for(IJob existingJob : existingJobs){
                            if(job.getTitle().equals(existingJob.getTitle())){
                                skippedTitles.add(existingJob.getTitle());
                                found = false;
                            }
                        }
                        if(found){
                            getComponent().getJobRepository().saveJob(job);
                        }
                    }
                    // The skipped titles are only known once the user has confirmed.
                    if(!skippedTitles.isEmpty()) {
                        StringBuilder skippedString = new StringBuilder();
                        for (String title : skippedTitles) {
                            skippedString.append(title + "\n");
                        }
                        ConfirmCheckDialogFragment importSkippedFragment = ConfirmCheckDialogFragment.newTextYesInstance("Contacts", "The following contacts have been skipped? \n\n" + skippedString.toString(), "ok");
                        importSkippedFragment.show(getSupportFragmentManager(), "asdf");
                    }

                    reloadTree();

                }

                @Override
                public void onNo() {

                }
            };

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Density is read once here and used for later tree builds.
        density = getResources().getDisplayMetrics().density;

        treeView = findViewById(R.id.tvMain);
        emptyHint = findViewById(R.id.tvManual);
        categoryScroll = findViewById(R.id.m_svCategories);
        treeView.setTreeViewCallback(this);
        setupItemMenu();
        setupNewMenu();

        FloatingActionButton fab = findViewById(R.id.myFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryDetailsActivity.startNew(CategoryListActivity.this);
            }
        });

        // The two sort buttons toggle the same flag and swap visibility, so only the button for
        // the current order is shown.
        sortAscButton = (ImageButton) findViewById(R.id.btSort_asc);
        sortAscButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDescending = !sortDescending;
                reloadTree();
                sortAscButton.setVisibility(View.GONE);
                sortDescButton.setVisibility(View.VISIBLE);
            }
        });
        sortDescButton = (ImageButton) findViewById(R.id.btSort_desc);
        sortDescButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortDescending = !sortDescending;
                reloadTree();
                sortAscButton.setVisibility(View.VISIBLE);
                sortDescButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_categories_menu, menu);
        return true;
    }

    
    /**
     * Returns false when the package manager does not know the package name, and true otherwise.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Request code shared by startActivityForResult in the import action and the check in
     * onActivityResult.
     */
    int importRequestCode = 1234;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_frequentlyusedadresses) {
            Intent i = new Intent(this, AddressStatisticActivity.class);
            startActivity(i);
            return true;
        }

        if (id == R.id.action_addNew) {
            CategoryDetailsActivity.startNew(CategoryListActivity.this);
            return true;
        }


        // When the contact import app is installed, launches its main activity for a result and
        // passes the current theme key; otherwise opens its store page through a market link.
        if (id == R.id.action_import) {

            String appId = "com.example.contactimport";

            if(isPackageInstalled(appId, this)){
                // open app
                ComponentName cn=new ComponentName("com.example.contactimport","com.example.contactimport.MainActivity");

                Intent in=new Intent();
                in.setComponent(cn);
                in.putExtra("theme", AppTheme.getInstance(this).getThemeKey());
                startActivityForResult(in,importRequestCode );
            } else {
                // show marketplace
                final String appPackageName = appId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + appPackageName));
                startActivity(i);
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole tree from the repository with the current sort flag, then hands the
     * builder's roots and complete values to the tree view, with the home icon as header. The
     * empty hint replaces the list only when roots is a non-null, empty list.
     */
    private void reloadTree() {
        JobTreeBuilder jobTreeBuilder = new JobTreeBuilder(density, getComponent().getJobRepository(), this, sortDescending);
        jobTreeBuilder.build();
        treeView.setHeaderNode(jobTreeBuilder.roots, jobTreeBuilder.complete, ThemeAttrs.getThemeResourceId(this, R.attr.home));
        if(jobTreeBuilder.roots == null || !jobTreeBuilder.roots.isEmpty()) {
            emptyHint.setVisibility(View.GONE);
            categoryScroll.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.VISIBLE);
            categoryScroll.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored flag sets the sort order, and which sort button is visible, before the first
        // rebuild.
        sortDescending = TreePreferences.isTreeEnabled(this);
        if(sortDescending){
            sortAscButton.setVisibility(View.GONE);
            sortDescButton.setVisibility(View.VISIBLE);
        } else {
            sortAscButton.setVisibility(View.VISIBLE);
            sortDescButton.setVisibility(View.GONE);
        }
        reloadTree();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Expanded node ids and the sort flag are saved only once the tree view exists.
        if(treeView != null){
            TreePreferences.saveTreeIds(this, treeView.expandedIds);
            TreePreferences.setTreeEnabled(this, sortDescending);
        }
    }
}
