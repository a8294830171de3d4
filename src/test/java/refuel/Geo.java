package refuel;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The geocoder of the refuel tests: answers every reverse lookup with the one address the test
 * set (the app makes a new Geocoder per lookup, which Robolectric's own shadow does not answer).
 */
@Implements(Geocoder.class)
public class Geo {

    static String address;

    @Resetter
    public static void reset() {
        address = null;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (address != null) {
            Address result = new Address(Locale.GERMANY);
            result.setAddressLine(0, address);
            result.setLatitude(latitude);
            result.setLongitude(longitude);
            found.add(result);
        }
        return found;
    }
}
