package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;

import f1.e_2;

import app.route.CrashHandler;

import w1.c_2;

import w1.d_2;

/**
 * Reports positions through a Play services client; updates are requested only from the connected
 * callback q.
 */
public class FusedLocationTracker implements LocationTracker
{

	private Context context;
	private final LocationCallback callback;
	private e_2 client;
	c_2 locationCallback;

	public FusedLocationTracker(Context context, LocationCallback callback)
	{
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void start()
	{
		client = new e_2.a_2(context) //
				.b(new e_2.b_2()
				{
					@Override
					public void c(int cause)
					{
						// On suspension, repeats the call start makes after building the client.
						client.c();
					}

					@Override
					public void q(Bundle bundle)
					{
						// Without location permission no updates are requested, and the callback
						// gets no error.
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
							return;

						// Held in a field so stop can remove this exact instance later.
						locationCallback = new c_2()
						{
							@Override
							public void onLocationChanged(Location location)
							{
								callback.onLocationChanged(location);
							}
						};
						
						LocationRequest request = new LocationRequest();
						request.i(4000);
						request.h(2000);
						request.j(LocationRequest.PRIORITY_HIGH_ACCURACY);

						d_2.b.a(client, request, locationCallback);
					}
				})
				.c(new e_2.c_2()
				{
					// Connection failures are logged and passed to the callback as text.
					public void j(e1.a_2 connectionResult)
					{
						CrashHandler.log(connectionResult.toString());
						callback.onError(connectionResult.h());
					}
				})
				.a(d_2.a)
				.d();
		client.c();
	}

	@Override
	public void stop()
	{
		try
		{
			// locationCallback stays null until q has run, so nothing is removed if the client
			// never got that far.
			if(client !=null && locationCallback !=null)
				if(client.j())
				{
					d_2.b.b(client, locationCallback);
					client.f();
				}
		}
		catch (Exception e)
		{
			// Failures while stopping are logged and not passed to the caller.
			CrashHandler.logException(e);
		}
	}
}
