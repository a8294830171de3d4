/*
 * Implements LocationTracker with the platform LocationManager and its GPS provider. start first
 * calls stop to drop an earlier registration, then fetches the manager, creates a fresh listener
 * and, if GPS is enabled and a location permission is held, registers it. The listener forwards
 * only position changes to the LocationCallback; stop unregisters it and clears the manager
 * reference.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.route.CrashHandler;

import app.trips.LocationUtils;

public class PlatformLocationTracker implements LocationTracker
{

	private LocationManager locationManager;

	private PlatformLocationListener listener;

	private final Context context;

	private final LocationCallback callback;

	/**
	 * Minimum time in ms, and on the next field the distance in meters, between updates; both go
	 * to requestLocationUpdates.
	 */
	public final long minTimeMillis = 2000;

	public final long minDistanceMeters = 5;

	/**
	 * <p>
	 * Creates a tracker that reports GPS location updates to the given callback
	 * </p>
	 * 
	 * @param context
	 *            {@link Context}
	 * @param callback
	 *            receiver of the location updates
	 */

	public PlatformLocationTracker(Context context, LocationCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void start()
	{
		CrashHandler.log(getClass().getName() + ".startLoggerService ...");

		this.stop();

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		listener = new PlatformLocationListener();

		// With GPS disabled nothing is registered, yet the manager and listener fields are set, so
		// a later stop still calls removeUpdates on them.
		if (LocationUtils.isProviderEnabled(LocationManager.GPS_PROVIDER, context))
		{
			// From API 23 permissions are granted at run time, so the tracker returns without
			// registering when neither fine nor coarse location is granted; older versions skip
			// the check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)))
				return;

			// Without a looper argument callbacks arrive on the calling thread's looper, so start
			// must run on a thread that has one.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, listener);
		}
	}

	@Override
	public void stop()
	{
		CrashHandler.log(getClass().getName() + ".unregisterReceivers ...");
		if (locationManager != null)
		{
			CrashHandler.log(getClass().getName() + ".unregisterReceivers _gpsLocationManager != null");
			// Without a granted permission on API 23 and above this returns before removeUpdates
			// and before locationManager is cleared.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)))
				return;

			locationManager.removeUpdates(listener);
		}
		locationManager = null;
	}

	public class PlatformLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location location)
		{
			callback.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
}
