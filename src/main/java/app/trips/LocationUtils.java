package app.trips;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

import app.route.AppPreferences;
import app.route.CrashHandler;

/**
 * Location helpers: whether a location provider is switched on, and the street address of a fix
 * (reverse geocoding). Address lookups are free up to the stored number of free lookups; with the
 * geocoding subscription they are unlimited.
 */
public abstract class LocationUtils {

    /**
     * False also when the device has no location service.
     */
    public static boolean isProviderEnabled(String provider, Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(provider);
    }

    /**
     * The address of the location as one line, its address lines joined by ", ". Null when no
     * geocoder is present, the lookup fails, nothing is found, or no free lookup is left without the geocoding
     * subscription; each found address uses up one free lookup. Runs a blocking lookup, so it
     * must not be called on the main thread.
     */
    public static String getAddress(Location location, Context context) {
        boolean subscribed = AppPreferences.isGeocodingBought(context);
        int freeLookups = AppPreferences.getGeocodingFree(context);
        if (!subscribed && freeLookups <= 0) {
            return null;
        }
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }

        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            // No network or the geocoding service failed.
            CrashHandler.logException(e);
            return null;
        }
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(line);
        }
        if (text.length() == 0) {
            return null;
        }

        if (!subscribed) {
            AppPreferences.setGeocodingFree(freeLookups - 1, context);
        }
        return text.toString();
    }
}
