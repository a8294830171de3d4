/*
 * Receives positions from both trackers; only FusedLocationTracker calls onError.
 */
package location;

import android.location.Location;

public interface LocationCallback {
	void onLocationChanged(Location location);
	
	void onError(String error);
}
