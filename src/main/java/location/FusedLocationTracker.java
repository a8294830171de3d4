/*
 * Implements LocationTracker on a GoogleApiClient with the LocationServices API. start builds the
 * client with connection and failure callbacks and calls connect, which returns before the
 * connection exists; onConnected then registers a listener forwarding each position to the
 * LocationCallback. Connection failures are logged and passed to onError, and stop removes the
 * listener and disconnects.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.GoogleApiClient;

import app.route.CrashHandler;

import com.google.android.gms.location.LocationListener;

import com.google.android.gms.location.LocationServices;

/**
 * Reports positions through a Play services client; updates are requested only from the connected
 * callback onConnected.
 */
public class FusedLocationTracker implements LocationTracker
{

	private Context context;
	private final LocationCallback callback;
	private GoogleApiClient client;
	/**
	 * Package-private; written in onConnected and read by stop to decide whether updates need
	 * removing.
	 */
	LocationListener locationCallback;

	public FusedLocationTracker(Context context, LocationCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void start()
	{
		client = new GoogleApiClient.Builder(context) //
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
				{
					@Override
					public void onConnectionSuspended(int cause)
					{
						// Reconnects straight away; onConnected then runs again and stores a fresh
						// listener in locationCallback.
						client.connect();
					}

					@Override
					public void onConnected(Bundle bundle)
					{
						// Returns when neither fine nor coarse location permission is granted; no
						// updates are requested and onError is not called, so the caller simply
						// receives nothing.
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
							return;

						locationCallback = new LocationListener()
						{
							@Override
							public void onLocationChanged(Location location)
							{
								callback.onLocationChanged(location);
							}
						};
						
						// Asks for an update about every 4000 ms, never more often than every 2000
						// ms, at high accuracy.
						LocationRequest request = new LocationRequest();
						request.setInterval(4000);
						request.setFastestInterval(2000);
						request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

						LocationServices.FusedLocationApi.requestLocationUpdates(client, request, locationCallback);
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
				{
					public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult)
					{
						CrashHandler.log(connectionResult.toString());
						callback.onError(connectionResult.getErrorMessage());
					}
				})
				.addApi(LocationServices.API)
				.build();
		client.connect();
	}

	@Override
	public void stop()
	{
		try
		{
			// locationCallback stays null until onConnected has run, so nothing is removed if the client
			// never got that far.
			if(client !=null)
			{
				if(locationCallback !=null && client.isConnected())
					LocationServices.FusedLocationApi.removeLocationUpdates(client, locationCallback);
				client.disconnect();
			}
		}
		catch (Exception e)
		{
			// Any failure while stopping is logged, not thrown to the caller.
			CrashHandler.logException(e);
		}
	}
}
