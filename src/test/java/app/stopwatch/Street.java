package app.stopwatch;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The geocoder of the tests: a small street book that the test fills, answering reverse lookups
 * with the street within 50 m of the point and forward lookups with the street's point.
 * (Robolectric's own ShadowGeocoder answers only the one Geocoder instance the test holds, while
 * the app makes a new Geocoder per lookup.)
 */
@Implements(Geocoder.class)
public class Street {

    private static final Map<String, double[]> BOOK = new LinkedHashMap<>();

    public static void add(String street, double latitude, double longitude) {
        BOOK.put(street, new double[]{latitude, longitude});
    }

    @Resetter
    public static void reset() {
        BOOK.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Map.Entry<String, double[]> entry : BOOK.entrySet()) {
            float[] metres = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, entry.getValue()[0], entry.getValue()[1], metres);
            if (metres[0] < 50 && found.size() < maxResults) {
                found.add(address(entry.getKey(), entry.getValue()));
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (BOOK.containsKey(name) && maxResults > 0) {
            found.add(address(name, BOOK.get(name)));
        }
        return found;
    }

    private static Address address(String street, double[] point) {
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, street);
        address.setLatitude(point[0]);
        address.setLongitude(point[1]);
        return address;
    }
}
