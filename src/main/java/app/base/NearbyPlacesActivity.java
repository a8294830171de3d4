/*
 * Finds a place near the device and exposes it to subclasses as selectedPlace. Tapping refresh
 * runs startLocationUpdates, which requests network-provider fixes and shows a progress bar. The
 * first fix reaches LocationUpdateListener, which stores it in location, runs fetchPlaces on a
 * background AsyncTask and removes itself. A single search result is shown directly and several go
 * to an ItemPickerDialog, while the locate button opens a PlacePicker whose result returns through
 * onActivityResult. onResume and onPause toggle isResumed so results arriving while paused are
 * dropped, and onPause also stops updates.
 */
package app.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.route.AppSettings;
import app.trips.LocationUtils;
import app.route.PlacesClient;
import app.dialog.ItemPickerDialog;
import app.ui.list.ItemAdapter;
import model.Named;

import services.ServicesRepairException;
import services.ServicesUnavailableException;
import places.PlacePicker;

import java.util.Arrays;
import java.util.List;
import com.dravavik.freelogbook.R;

public abstract class NearbyPlacesActivity extends BaseDrawerActivity {

    protected Location location;

    /**
     * Null until a place is chosen; it is set by a single search result, a pick in the dialog, or
     * a PlacePicker result.
     */
    protected Named selectedPlace = null;

    private LocationUpdateListener locationListener;

    private LocationManager locationManager;
    /**
     * Cleared before super.onPause, so an AsyncTask that finishes during pause opens no dialog.
     */
    private boolean isResumed = false;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private ImageButton locateButton;
    private ImageButton refreshButton;
    protected TextView placeText;
    private TextView infoText;
    private Button settingsButton;

    private Context getActivityContext() {
        return this;
    }

    private void showContent() {
        progressBar.setVisibility(ProgressBar.GONE);
        contentLayout.setVisibility(LinearLayout.VISIBLE);
        refreshButton.setEnabled(true);
    }

    /**
     * The refresh button stays enabled in both states, so a new lookup can start while one is
     * still in progress.
     */
    private void showProgress() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        contentLayout.setVisibility(LinearLayout.GONE);
        refreshButton.setEnabled(true);
    }

    /**
     * If the builder throws either services exception, nothing is launched.
     */
    private void launchPlacePicker() {
        try {
            Intent intent = new PlacePicker.PlacePickerBuilder(1).build(this);

            // result arrives in onActivityResult with request code 321
            startActivityForResult(intent, 321);

        } catch (ServicesUnavailableException e) {
        } catch (ServicesRepairException e) {
        }
    }

    /**
     * Formats the place as name, newline, description, and hides the progress bar first through
     * showContent.
     */
    private void showPlace(Named place) {
        showContent();

        StringBuilder resultFormat = new StringBuilder();
        resultFormat.append(place.getName());
        resultFormat.append("\n");
        resultFormat.append(place.getDescription());
        placeText.setText(resultFormat.toString());
    }

    private void fetchPlaces(Location location) {
        (new AsyncTask<Void, Void, List>() {

            // Coordinates and the radius from AppSettings are passed as strings; any exception,
            // including one from the network call, returns null.
            @Override
            protected List doInBackground(Void... voids) {
                try {
                    Double lati = location.getLatitude();
                    Double longi = location.getLongitude();

                    PlacesClient placesClient = new PlacesClient();

                    Integer radius = AppSettings.getPlaceRadius(NearbyPlacesActivity.this);

                    List result = placesClient.searchNearby(lati.toString(), longi.toString(), radius.toString());

                    return result;
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List result) {
                super.onPostExecute(result);

                // Runs before the checks, so the progress bar is hidden even when the result is
                // null or the activity is paused.
                showContent();

                if (!isResumed || result == null) {
                    return;
                }

                int size = result.size();
                // Any other size, including an empty list, opens the picker with result as its
                // items.
                if (size == 1) {
                    PlacesClient.Place place = (PlacesClient.Place) result.get(0);
                    showPlace(place);
                    selectedPlace = place;
                } else {
                    final ItemPickerDialog picker = new ItemPickerDialog();
                    // This listener both serves the list and handles the choice: the tapped place
                    // is shown and stored, and the dialog is dismissed.
                    picker.dataSource = new ItemAdapter.ItemSelectionListener() {

                        @Override
                        public void onItemSelected(PlacesClient.Place item) {
                            showPlace(item);
                            selectedPlace = item;
                            picker.dismiss();
                        }

                        @Override
                        public List getItems() {
                            return result;
                        }
                    };

                    picker.show(getSupportFragmentManager(), "PlacesList");
                }
            }
        }).execute();
    }

    /**
     * Returns without effect if startLocationUpdates never set a manager, or, on API 23 and later,
     * if neither fine nor coarse location permission is granted.
     */
    public void stopLocationUpdates() {
        if (locationManager == null || locationListener == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivityContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivityContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        locationManager.removeUpdates(locationListener);


    }

    /**
     * Only the network provider is checked. When it is off, the settings button is shown. When it
     * is on, the button is hidden before the permission check, so a missing permission returns
     * with the button hidden and no progress shown.
     */
    public void startLocationUpdates() {
        Boolean isLocationTrackingEnabled = LocationUtils.isProviderEnabled(LocationManager.NETWORK_PROVIDER, getActivityContext());

        if (isLocationTrackingEnabled) {
            settingsButton.setVisibility(Button.GONE);

            try {
                locationManager = (LocationManager) getActivityContext().getSystemService(Context.LOCATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivityContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivityContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }

                // Fixes are requested at most every 5000 ms and after 10 m of movement, but the
                // listener removes itself after the first one.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);

                showProgress();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            showContent();
            settingsButton.setVisibility(Button.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 321 matches the request code used in launchPlacePicker; other codes are ignored here.
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                Named place = PlacePicker.getPlace(this, data);

                selectedPlace = place;

                showPlace(place);

                // The place title is rendered as HTML in infoText. An empty title hides the view
                // and clears its text, so text from an earlier pick does not linger.
                CharSequence attributions = place.getTitle();

                if (!TextUtils.isEmpty(attributions)) {
                    infoText.setText(Html.fromHtml(attributions.toString()));
                    infoText.setVisibility(TextView.VISIBLE);
                } else {
                    infoText.setVisibility(TextView.GONE);
                    infoText.setText("");
                }
            } else if (resultCode == 2) {
                // Result code 2 logs the picker status and leaves the selection unchanged.
                Log.e("asdf", "Error: Status = " + PlacePicker.getStatus(this, data).toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locateButton = (ImageButton) findViewById(R.id.locateButton);
        refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        placeText = (TextView) findViewById(R.id.placeText);
        infoText = (TextView) findViewById(R.id.infoText);
        settingsButton = (Button) findViewById(R.id.settingsButton);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPlacePicker();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLocationUpdates();
            }
        });

        // Created here, before any refresh tap can reach startLocationUpdates, which hands it to
        // the LocationManager.
        locationListener = new LocationUpdateListener();

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                getActivityContext().startActivity(settingsIntent);
            }
        });

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);

        // The spinner is placed on the entry whose text equals the stored radius: a stored 500
        // looks for "500". A value missing from the array makes indexOf return -1, and that is
        // what gets passed.
        List<String> items = Arrays.asList(getResources().getStringArray(ProviderArrayIds.stringArrayId));
        spinner.setSelection(items.indexOf(AppSettings.getPlaceRadius(this).toString()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each entry must parse as an integer, because the selected text goes through
                // parseInt and is saved as the new radius.
                Integer radius = Integer.parseInt(spinner.getSelectedItem().toString());
                AppSettings.setPlaceRadius(NearbyPlacesActivity.this, radius);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
        // Stopping after super.onPause removes the listener, so no fixes are delivered while the
        // activity is in the background.
        stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Used as a one-shot listener; the provider and status callbacks do nothing.
     */
    public class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            NearbyPlacesActivity.this.location = location;

            fetchPlaces(location);

            // Removing updates after the first fix makes each refresh a single lookup.
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String arg0)
        {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }

    }
}
