/*
 * Edits a single job record (shown as a category) or creates a new one, optionally under a parent.
 * The three static starters choose the mode through the "primeKey" or "parent" extras. onCreate
 * reads those extras, loads or obtains the job, and fills the title, tabs, spinners, text fields
 * and both location controls. The floating button calls saveJob, which copies the inputs back onto
 * that same job object, stores it through the repository, starts the geocoder service when an
 * address changed, and closes the screen. The options menu adds image and delete actions, which
 * stay hidden while the job has no key.
 */
package com.dravavik.logbook;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dravavik.commons.controls.LocationControl;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.service.GeocoderService;

import app.theme.AppTheme;
import app.trip.BaseTripActivity;

public class CategoryDetailsActivity extends BaseTripActivity
{
    /**
     * The job being edited. After onCreate it holds either the loaded record or the one returned
     * by findCurrentJob, and saveJob writes into it in place.
     */
    private IJob job;
    /**
     * Key of the parent job for a new subcategory, or null when there is none; onCreate copies it
     * onto the job at its end.
     */
    private Long parentId = null;


    /**
     * Opens the screen for a new job under the given parent; the key travels as the "parent"
     * extra, which onCreate reads.
     */
    public static void startWithParent(Context c, Long parent) {
        Intent i = new Intent(c, CategoryDetailsActivity.class);
        i.putExtra("parent", parent);
        c.startActivity(i);
    }

    public static void startNew(Context c)
    {
        Intent i = new Intent(c, CategoryDetailsActivity.class);
        c.startActivity(i);
    }

    /**
     * Opens the screen for an existing job; onCreate looks the job up by the "primeKey" extra.
     */
    public static void startEdit(Context c, Long primeKey)
    {
        Intent i = new Intent(c, CategoryDetailsActivity.class);
        i.putExtra("primeKey", primeKey);
        c.startActivity(i);
    }

    private EditText nameInput;
    private EditText descriptionInput;
    private Spinner typeSpinner;
    private Spinner thresholdSpinner;
    LocationControl addressControl;
    LocationControl departureControl;
    private TabHost tabHost;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_categorydetails;
    }


    public Context getActivityContext(){
        return this;
    }


    public Context getResourceContext(){
        return this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("primeKey")) {
                // Edit mode: the job comes from the repository by its key.
                job = getComponent().getJobRepository().findJobById(getIntent().getExtras().getLong("primeKey"));
            }

            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("parent")) {
                    parentId = getIntent().getExtras().getLong("parent");
                }
            }
        }
        LinearLayout rootContainer = findViewById(R.id.llMain);

        // region basic init
        FloatingActionButton fab = findViewById(R.id.myFab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveJob();
            }
        });

        // The title checks run in this order, so when both a job and a parent are present, the
        // edit title set by the second check wins.
        if (parentId != null) {
            this.toolbar.setTitle(getString(R.string.new_sub_known_target_customer));
        }
        if (job != null) {
            this.toolbar.setTitle(getString(R.string.edit_known_target_customer));
        }
        if (job == null && parentId == null) {
            this.toolbar.setTitle(getString(R.string.new_known_target_customer));
        }

        tabHost = rootContainer.findViewById(R.id.tabHost1);
        tabHost.setup();
        String tabName1 = getString(R.string.Basic);
        String tabName2 = getString(R.string.detection);
        TabHost.TabSpec spec = tabHost.newTabSpec(tabName1);
        spec.setIndicator(tabName1);
        spec.setContent(R.id.tab1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec(tabName2);
        spec2.setIndicator(tabName2);
        spec2.setContent(R.id.tab2);
        tabHost.addTab(spec);
        tabHost.addTab(spec2);
        // A theme value of -1 leaves the tab backgrounds as they are; any other value is used as a
        // drawable resource for every tab in the widget.
        Integer tabResource = AppTheme.getInstance(getResourceContext()).getStatusBarColor();

        if (tabResource != -1) {
            ViewGroup tw = tabHost.getTabWidget();
            for (int i = 0; i < tw.getChildCount(); i++) {
                tw.getChildAt(i).setBackgroundDrawable(getResources().getDrawable(tabResource));
            }
        }
        // endregion

        this.nameInput = rootContainer.findViewById(R.id.etName);
        this.descriptionInput = rootContainer.findViewById(R.id.etDesc);

        this.addressControl = rootContainer.findViewById(R.id.lcAddress);

        this.departureControl = rootContainer.findViewById(R.id.lcDeparture);

        // Address text handed in through the intent is shown with -1 for both coordinates. For an
        // existing job, onCreate later calls showJobLocations, which sets both controls again.
        if (getIntent() != null) {
            if (getIntent().hasExtra("ADDRESS")) {
                this.addressControl.showLocation((double) -1, (double) -1, getIntent().getStringExtra("ADDRESS"));
            }
            if (getIntent().hasExtra("DEPARTURE_ADDRESS")) {
                this.departureControl.showLocation((double) -1, (double) -1, getIntent().getStringExtra("DEPARTURE_ADDRESS"));
            }
        }

        typeSpinner = rootContainer.findViewById(R.id.sp_type);
        thresholdSpinner = rootContainer.findViewById(R.id.spCategoryThreshold);



            // Type position 0 means no record type, so each code is shown one position higher:
            // code 2 selects position 3. Thresholds 250, 500 and 1000 map to positions 1 to 3; any
            // other value leaves the threshold spinner where it is.
            if (job != null) {
                if (job.getRecordType() != null) {
                    typeSpinner.setSelection(job.getRecordType().getCode() + 1);
                }


                if (job.getThreshold() == 250) {
                    thresholdSpinner.setSelection(1);
                }
                if (job.getThreshold() == 500) {
                    thresholdSpinner.setSelection(2);
                }
                if (job.getThreshold() == 1000) {
                    thresholdSpinner.setSelection(3);
                }
            } else {
                typeSpinner.setSelection(0);
            }

        // Without a loaded job, a job is taken from findCurrentJob. In the subcategory case it
        // also gets the parent key, so saveJob stores it under that parent.
        if (job != null) {
            if (job.getTitle() != null) {
                nameInput.setText(job.getTitle());
            }
            if (job.getDescription() != null) {
                descriptionInput.setText(job.getDescription());
            }


            showJobLocations(job);

        } else {
            job = getComponent().getJobRepository().findCurrentJob();
            if (parentId != null) {
                job.setParentId(parentId);
            }
        }

        rootContainer.requestFocus();
    }


    /**
     * Fills both location controls from the job. Stored coordinates become the control's
     * lastLocation. Stored address text is shown directly; otherwise the control is asked to
     * resolve an address from lastLocation, which keeps its earlier value when the job has no
     * coordinates. A null job shows the no-location text in both controls.
     */
    public void showJobLocations(IJob job) {
        if (job != null) {
            if (job.getLatitude() != null && job.getLongitude() != null) {
                this.addressControl.lastLocation = new Location("");
                this.addressControl.lastLocation.setLatitude(job.getLatitude());
                this.addressControl.lastLocation.setLongitude(job.getLongitude());
            }

            if (job.getAdress() != null && !job.getAdress().isEmpty()) {
                this.addressControl.showLocation((double) -1, (double) -1, job.getAdress());
            } else {
                this.addressControl.setCoordinatesAndStartLoadingAdress(this.addressControl.lastLocation);
            }

            if (job.getDepartureLatitude() != null && job.getDepartureLongitude() != null) {
                this.departureControl.lastLocation = new Location("");
                this.departureControl.lastLocation.setLatitude(job.getDepartureLatitude());
                this.departureControl.lastLocation.setLongitude(job.getDepartureLongitude());
            }
            if (job.getDepartureAdress() != null && !job.getDepartureAdress().isEmpty()) {
                this.departureControl.showLocation((double) -1, (double) -1, job.getDepartureAdress());
            } else {
                this.departureControl.setCoordinatesAndStartLoadingAdress(this.departureControl.lastLocation);
            }
        } else {
            this.addressControl.showLocation((double) -1, (double) -1, getResourceContext().getResources().getString(R.string.no_location_attached));
            this.departureControl.showLocation((double) -1, (double) -1, getResourceContext().getResources().getString(R.string.no_location_attached));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.categorydetails_menu, menu);
        // A new job, not saved yet, has no key: nothing to delete and no key to file images under.
        if(job.getPrimeKey() == null) {
            // new entry !
            for(int i=0; i<menu.size(); i++){
                if(menu.getItem(i).getItemId() == R.id.action_delete){
                    menu.getItem(i).setVisible(false);
                }
                if(menu.getItem(i).getItemId() == R.id.images_menu){
                    menu.getItem(i).setVisible(false);
                }
            }
        }
        return true;
    }


    /**
     * Writes the form back into job, saves it and closes the screen; it runs only from the
     * floating button.
     */
    private void saveJob() {
        this.job.setTitle(nameInput.getText().toString());
        this.job.setDescription(descriptionInput.getText().toString());

        // Reverse of the mapping in onCreate: position 0 stores null, and position 3 stores
        // RecordType.fromInteger(2).
        this.job.setRecordType(typeSpinner.getSelectedItemPosition() == 0 ? null : RecordType.fromInteger(typeSpinner.getSelectedItemPosition() - 1));


        // Threshold positions 0 to 3 store 100, 250, 500 and 1000.
        if (thresholdSpinner.getSelectedItemPosition() == 0) {
            this.job.setThreshold(100);
        }
        if (thresholdSpinner.getSelectedItemPosition() == 1) {
            this.job.setThreshold(250);
        }
        if (thresholdSpinner.getSelectedItemPosition() == 2) {
            this.job.setThreshold(500);
        }
        if (thresholdSpinner.getSelectedItemPosition() == 3) {
            this.job.setThreshold(1000);
        }

        // geocoding is only needed when an address was resolved and has changed
        boolean zStartGeocoding = false;
        boolean zStartGeocodingDeparture = false;
        // A flag stays true only when the control resolved an address that differs from the stored
        // one, so the comparison must happen before setAdress overwrites the stored value.
        // Example: with "A" stored and "B" resolved, the flag is set and "B" is stored.
        if (this.addressControl.getResolvedAdress() != null) {
            zStartGeocoding = true;
            if(job.getAdress() != null) {
                if (this.addressControl.getResolvedAdress().equals(job.getAdress())) {
                    zStartGeocoding = false;
                }
            }
            this.job.setAdress(this.addressControl.getResolvedAdress());
        }
        if (this.departureControl.getResolvedAdress() != null) {
            zStartGeocodingDeparture = true;
            if(job.getDepartureAdress() != null) {
                if (this.departureControl.getResolvedAdress().equals(job.getDepartureAdress())) {
                    zStartGeocodingDeparture = false;
                }
            }
            this.job.setDepartureAdress(this.departureControl.getResolvedAdress());
        }


        // The job is stored before its key is handed to the service below.
        getComponent().getJobRepository().saveJob(this.job);

        if((this.addressControl.getResolvedAdress() != null && zStartGeocoding) || (this.departureControl.getResolvedAdress() != null && zStartGeocodingDeparture)) {
            Intent intent = new Intent(getActivityContext(), GeocoderService.class);
            intent.putExtra("JOB_ID", this.job.getPrimeKey());
            // From Android 8 on, the service is started as a foreground service, as the platform
            // requires there; older versions use startService.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                getActivityContext().startForegroundService(intent);
            } else {
                getActivityContext().startService(intent);
            }
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Opens the image list for this job, passing its key and the category image type code.
        if (id == R.id.images_menu) {
            Intent imageListIntent = new Intent(this, ImageActivity.class);
            imageListIntent.putExtra("Id", this.job.getPrimeKey());
            imageListIntent.putExtra("Type", TimeImage.ImageType.Category.getCode());
            startActivity(imageListIntent);
            return true;
        }

        // Deletes the job through the repository; the screen stays open afterwards.
        if (id == R.id.action_delete) {
            getComponent().getJobRepository().deleteJob(job);
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates of the address control when the screen leaves the foreground.
        addressControl.stopUpdates();
    }
}
