/*
 * Shows the current trip's recorded route on a Google map next to a speed chart fragment, and also
 * supplies the data and settings for that fragment. The map is ready only after an asynchronous
 * callback creates the RouteDrawer. Until then, refreshMap re-posts itself every 5 seconds for as
 * long as the activity stays visible. Each incoming GPS point moves the map position and reloads
 * the speed fragment, while an OBD log only reloads the fragment. getSpeedData builds a
 * TripTracker from the record's OBD logs when there are any, and from its stored waypoint speeds
 * otherwise.
 */
package app.trip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.fragments.SpeedFragment;

import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.RouteDrawer;
import app.tracking3.TripTracker;
import app.tracking2.BaseTrackingActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLiveMapActivity extends BaseTrackingActivity implements SpeedFragment.SpeedDataSource, SpeedFragment.SpeedSettings {

	/**
	 * Set only inside the map-ready callback, so it stays null until the map has loaded; callers
	 * check it first.
	 */
	RouteDrawer mapController;
	/**
	 * Returned by isInverse for the speed fragment; it starts false and no shown code changes it.
	 */
	protected boolean live = false;

	@Override
	public boolean isInverse() {
		return live;
	}

	@Override
	public int getSegmentCount() {
		return 5;
	}

	@Override
	public TripTracker getSpeedData() {
        // A null record means no current trip, and the tracker is returned with no samples.
        ITimeRecord logRecord = getComponent().getImageRepository().getCurrentRecord();
		// The country name is in English whatever the display language, so a German locale gives
		// "Germany".
		String countryCode = getResources().getConfiguration().locale.getDisplayCountry(java.util.Locale.ENGLISH);
        TripTracker tripTracker = new TripTracker(countryCode);
		if (logRecord == null)
			return tripTracker;
        try {
            // OBD data takes precedence: when the record has related OBD logs, only those feed the
            // tracker and the waypoints are not read.
            logRecord.setObdData(getComponent().getOdbLogRepository().findRelatedRecords(logRecord));
            if (logRecord.getObdData() != null && !logRecord.getObdData().isEmpty()) {
                List<OdbLog> odbLogs = getComponent().getOdbLogRepository().findRelatedRecords(logRecord);
                tripTracker.loadLogs(odbLogs);
            } else {
                // Fallback path: each waypoint with a non-null speed becomes one sample, with its
                // speed multiplied by the tracker's unit factor; waypoints without a speed are
                // skipped.
                logRecord.setWayPoints(getComponent().getTimeWayRepository().findWays(logRecord));
                if (logRecord.getWayPoints() != null && !logRecord.getWayPoints().isEmpty()) {
                    for (TimeWay way : logRecord.getWayPoints()) {
                        if (way.getSpeed() != null)
                            tripTracker.addSample(
                                    way.getSpeed() * tripTracker.units.getSpeedFactor()
                                    , way.getTime()
                                    , way.getLatitude()
                                    , way.getLongitude()
                            );
                    }
                }
            }
            // markGaps runs after samples from either source are loaded; an exception anywhere in
            // this block is swallowed and the tracker comes back with whatever samples were added
            // before it.
            tripTracker.markGaps();
        } catch (Exception e) {
        }
		return tripTracker;
	}

    /**
     * Created when the activity is constructed, so refreshRunnable runs on that thread's looper.
     */
    Handler handler = new Handler();
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // visible comes from the base class; once the activity is hidden, the runnable returns
            // without refreshing, which ends the retry chain.
            if (!visible)
                return;
            refreshMap();
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map and speed chart are stacked vertically in portrait and placed side by side in
		// landscape.
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llMap);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		else
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mMap);
		// The RouteDrawer, built with the preferred map type and zoom 16, exists only after this
		// callback fires.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mapController = new RouteDrawer(googleMap, AbstractLiveMapActivity.this, AppPreferences.getMapType(AbstractLiveMapActivity.this), 16.0F);
			}
		});
		// May be null when the layout lacks the fragment; refreshSpeed checks for that.
		speedFragment = (SpeedFragment) getSupportFragmentManager().findFragmentById(R.id.speedFragment);
	}

	private SpeedFragment speedFragment;

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_maplive;
    }

    @Override
	protected void onGpsConnected()
	{
		// If the map is not ready yet, refreshMap schedules a retry instead of drawing.
		refreshMap();
	}

	@Override
	protected void onObdLog(OdbLog odbLog)
	{
		refreshSpeed();
	}

	@Override
	protected void onTimeWay(TimeWay point)
	{
		// A point that arrives before the map is ready is dropped, and the speed chart is not
		// refreshed for it.
		if (mapController == null)
			return;
		mapController.updatePosition(point.getLatitude(), point.getLongitude());
		refreshSpeed();
	}

	protected void refreshMap() {
        // The retry runs refreshMap again, so it repeats every 5000 ms until the controller exists
        // or the activity is no longer visible.
        if (mapController == null) {
            handler.postDelayed(refreshRunnable, 5000);
            return;
        }
        double[] latitudes, longitudes;
        long[] times;
        Float[] speeds;
        ITimeRecord logRecord = getComponent().getImageRepository().getCurrentRecord();

        if (logRecord == null)
            return;

        // Every stored waypoint of the current record is copied by index into parallel arrays of
        // latitude, longitude, time and speed.
        List<TimeWay> timeWays = getComponent().getTimeWayRepository().findWays(logRecord);
        if (timeWays == null)
            timeWays = new ArrayList<>();

        if (timeWays.size() > 0) {
            latitudes = new double[timeWays.size()];
            longitudes = new double[timeWays.size()];
            times = new long[timeWays.size()];
            speeds = new Float[timeWays.size()];

            for (int i = 0; i < timeWays.size(); i++) {
                latitudes[i] = timeWays.get(i).getLatitude();
                longitudes[i] = timeWays.get(i).getLongitude();
                times[i] = timeWays.get(i).getTime();
                speeds[i] = timeWays.get(i).getSpeed();
            }
        } else {
            // With no waypoints, times and speeds stay null while the coordinates become empty
            // arrays below, so drawRoute gets zero-length coordinates.
            latitudes = null;
            longitudes = null;
            times = null;
            speeds = null;
        }

        if (latitudes == null || longitudes == null) {
            latitudes = new double[0];
            longitudes = new double[0];
        }

        // Uses the map_start string when the record has no start address; the second drawRoute
        // argument is always null here.
        String startAddress = logRecord.getStartAdress();
        if (startAddress == null || startAddress.isEmpty())
            startAddress = getContext().getResources().getString(R.string.map_start);
        mapController.drawRoute(startAddress, null, latitudes, longitudes, times, speeds);
	}

	protected void refreshSpeed()
	{
		// Does nothing when the layout has no speed fragment.
		if (speedFragment != null) {
			CrashHandler.log("refreshSpeed _speedFragment != null");
			speedFragment.reloadAndScrollToEnd();
		}
	}
}
