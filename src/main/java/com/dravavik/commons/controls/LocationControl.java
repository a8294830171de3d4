/*
 * Compound view that tracks the device position through the network provider and, when enabled,
 * GPS, shows the coordinates of each accepted fix, then reverse-geocodes it in the background and
 * replaces the coordinates with up to two address lines. startUpdates registers one shared
 * listener, whose accepted fixes flow through setCoordinatesAndStartLoadingAdress to
 * showCoordinates and loadAddress, and stopUpdates removes it. The status row reports searching,
 * GPS-off or address-unavailable states. bestAccuracy and lastLocation carry state between fixes,
 * so a refresh stops updates and clears bestAccuracy before starting again.
 */
package com.dravavik.commons.controls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ids.ResIds;
import app.trips.LocationUtils;

import java.util.List;
import com.dravavik.freelogbook.R;

public class LocationControl extends LinearLayout {

    /**
     * The location is taken from the enclosing parameter, not passed through execute(), so
     * doInBackground ignores its varargs.
     */
    private void loadAddress(Location mLocation){
        final Geocoder geocoder = new Geocoder(getContext());

        new AsyncTask<Location, Void, String>() {

            @Override
            protected String doInBackground(Location... voids) {
                // result stays null unless a non-empty text is built, and null steers
                // onPostExecute to the unavailable message.
                String result = null;
                List<Address> addressList = null;
                try {
                    StringBuilder sb = new StringBuilder();

                    // Asks for at most one match; any failure lands in the empty catch below and
                    // also leaves result null.
                    addressList = geocoder.getFromLocation(
                            mLocation.getLatitude(), mLocation.getLongitude(), 1);
                    if (addressList.size() > 0) {
                        sb.append(addressList.get(0).getAddressLine(0));
                        // Joins the first two address lines with a newline, so a street line and a
                        // city line become two rows; a one-line address is used alone.
                        if (addressList.get(0).getAddressLine(1) != null) {
                            sb.append("\n");
                            sb.append(addressList.get(0).getAddressLine(1));
                        }
                    }
                    if (sb.length() > 0) {
                        result = sb.toString();
                    }
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the main thread, so touching views is allowed here; without an address
                // the coordinates stay and the status row shows the unavailable text without a
                // spinner.
                if (result != null) {
                    setAdressToMainLabel(result);
                } else {
                    showStatus(getContext().getResources().getString(R.string.addressUnavailable), false);
                }
            }
        }.execute();
    }

    private ProgressBar progressBar;
    private TextView statusLabel;
    private LinearLayout statusLayout;
    private Button settingsButton;
    private ImageButton refreshButton;
    private EditText addressField;
    /**
     * Every view field starts null, so this must run before any other method; the constructor
     * calls it first.
     */
    private void initView(Context context){
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout myView =
                (LinearLayout) mInflater.inflate(R.layout.location_control, null, false);
        addView(myView);

        progressBar = (ProgressBar) myView.findViewById(ResIds.locationProgressBar);
        statusLabel = (TextView) myView.findViewById(ResIds.locationStatusLabel);
        statusLayout = (LinearLayout) myView.findViewById(ResIds.locationStatusLayout);

        settingsButton = (Button) myView.findViewById(ResIds.locationSettingsButton);
        // Opens the system location-source settings; startUpdates shows this button only while the
        // network provider is off.
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getContext().startActivity(myIntent);
            }
        });


        refreshButton = (ImageButton) findViewById(ResIds.locationRefreshButton);
        // Clearing bestAccuracy makes the next fix count as a first fix, exactly as after a fresh
        // start.
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                stopUpdates();
                bestAccuracy = null;
                startUpdates();
            }
        });
        addressField = (EditText) myView.findViewById(ResIds.locationAddressField);

        // One listener serves both providers, so a single removeUpdates call ends both.
        listener = new LocationChangeListener();
    }

    /**
     * Longitude comes before latitude, each after its label on its own row; latitude 48.2 and
     * longitude 16.37 give the longitude label with 16.37, then the latitude label with 48.2.
     */
    private void showCoordinates(Double latitude, Double longitude){
        addressField.setVisibility(VISIBLE);
        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getResources().getString(R.string.longitudeLabel)).append(String.valueOf(longitude)).append("\n");
        builder.append(getContext().getResources().getString(R.string.latitudeLabel)).append(String.valueOf(latitude)).append("\n");
        addressField.setText(builder.toString());
    }

    /**
     * Without text it falls back to the same two-row layout as showCoordinates; otherwise the text
     * is shown verbatim and the coordinates are ignored.
     */
    private void showLocationText(Double latitude, Double longitude, String locationText){
        StringBuilder builder = new StringBuilder();
        if(locationText == null) {
            builder.append(getContext().getResources().getString(R.string.longitudeLabel)).append(longitude).append("\n");
            builder.append(getContext().getResources().getString(R.string.latitudeLabel)).append(latitude).append("\n");
        }else{
            builder.append(locationText);
        }
        addressField.setText(builder.toString());
    }

    /**
     * showProgressbar is a boxed Boolean, so null would throw on unboxing; every caller here
     * passes a literal.
     */
    private void showStatus(String message, Boolean showProgressbar) {
        statusLayout.setVisibility(VISIBLE);
        statusLabel.setVisibility(VISIBLE);

        statusLabel.setText(message);
        if(showProgressbar){
            progressBar.setVisibility(VISIBLE);
        }else{
            progressBar.setVisibility(GONE);
        }
    }

    public class LocationChangeListener implements LocationListener {
        public LocationChangeListener() {}

        @Override
        public void onLocationChanged(Location location) {

            // take the first fix, then only a more accurate one, which also ends the updates
            if(bestAccuracy == null){
                // The first fix is always shown and becomes the accuracy baseline, but updates
                // keep running and the status row stays visible.
                lastLocation = location;
                setCoordinatesAndStartLoadingAdress(location);
                bestAccuracy = location.getAccuracy();
            }else{
                // getAccuracy is a radius in metres, so smaller is better: with a 50 m baseline a
                // 30 m fix is accepted and ends updates, while a 60 m fix is ignored.
                if(bestAccuracy > location.getAccuracy()){
                    lastLocation = location;
                    setCoordinatesAndStartLoadingAdress(location);
                    bestAccuracy = location.getAccuracy();
                    stopUpdates();
                }
                // Every fix after the first hides the status row, whether or not it was more
                // accurate.
                statusLayout.setVisibility(GONE);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Does nothing if startUpdates never obtained the manager, and on API 23 and above returns
     * before removeUpdates when neither location permission is granted.
     */
    public void stopUpdates(){
        if(locationManager != null) {
            if (listener != null) {
                if (Build.VERSION.SDK_INT >= 23 &&
                        getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                locationManager.removeUpdates(listener);
            }
        }
    }

    /**
     * With null text the coordinates are shown and the status row adds the address-unavailable
     * note.
     */
    public void showLocation(Double latitude, Double longitude, String testLocation) {
        showLocationText(latitude, longitude, testLocation);
        if(testLocation == null) {
            showStatus(getContext().getResources().getString(R.string.addressUnavailable), false);
        }
    }

    /**
     * null means no fix accepted yet; each accepted fix sets it and refresh resets it.
     */
    private Float bestAccuracy = null;
    private LocationManager locationManager;
    LocationChangeListener listener;

    /**
     * With the network provider off, the field shows the network-disabled text; the -1.0
     * coordinates never appear because that text is non-null.
     */
    public void startUpdates() {
        Boolean isNetworkProviderEnabled = LocationUtils.isProviderEnabled(LocationManager.NETWORK_PROVIDER, getContext());
        if(isNetworkProviderEnabled) {
            settingsButton.setVisibility(GONE);
            try {
                locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSProviderEnabled = false;
                // On API 23 and above, lacking both fine and coarse permission returns silently:
                // no updates and no status message.
                if (Build.VERSION.SDK_INT >= 23 &&
                        getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Updates arrive at most every 5000 ms and 10 m; GPS gets the same limits only
                // when enabled, and only then does the spinner run.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, listener);
                isGPSProviderEnabled = LocationUtils.isProviderEnabled(LocationManager.GPS_PROVIDER, getContext());
                if (isGPSProviderEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener);
                    showStatus(getContext().getResources().getString(R.string.searchingLocation), true);
                } else {
                    showStatus(getContext().getResources().getString(R.string.gpsDisabled), false);
                }
            } catch (Exception ex) {
                // A failure such as a SecurityException is printed and shown in a long toast.
                ex.printStackTrace();
                Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_LONG).show();
            }
        }else{
            showLocation(-1.0, -1.0, getContext().getResources().getString(R.string.networkDisabled));
            settingsButton.setVisibility(VISIBLE);
        }
    }

    public Location lastLocation;
    public LocationControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Concatenating with "" would turn null into the text "null"; loadAddress passes only non-null
     * results.
     */
    private void setAdressToMainLabel(String newAdressValue){
        addressField.setText("" + newAdressValue);
    }

    /**
     * Returns whatever the field holds: coordinates, an address, the network-disabled text or user
     * edits.
     */
    public String getResolvedAdress(){
        return addressField.getText().toString();
    }

    /**
     * Coordinates show at once and are replaced later only if geocoding succeeds.
     */
    public void setCoordinatesAndStartLoadingAdress(Location location){
        if(location == null) return;
        showCoordinates(location.getLatitude(), location.getLongitude());
        loadAddress(location);
    }
}
