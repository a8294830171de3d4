/*
 * Builds a trip's speed profile from location fixes or stored logs and derives its statistics and
 * chart data. Fixes arrive through addSample (one sample per fix) or addSmoothedSample (one sample
 * per five fixes, with flushPending averaging a leftover of three or four). loadLogs builds
 * samples from a list of logs instead. All three paths append to one sample list and update shared
 * running totals: distance, maximum speed, speed sum and duration. markGaps then derives display
 * and segment lists that carry zero-speed gap markers, and once it has run getSamples returns the
 * display list.
 */
package app.tracking3;

import android.location.Location;

import com.dravavik.logbook.entities.OdbLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class TripTracker {

	/**
	 * Milliseconds: an interval longer than this between consecutive samples is treated as a gap
	 * by markGaps.
	 */
	float gapThreshold = 15000f;
	
	private boolean imperial = false;
	
	/**
	 * Null until markGaps runs on at least two samples; getSamples prefers it over the raw list.
	 */
	public List<SpeedSample> displaySamples;
	public List<SpeedSample> segmentSamples;
    private List<SpeedSample> samples = new ArrayList<SpeedSample>();
    
    /**
     * Fixes waiting to be averaged by addSmoothedSample; cleared each time a sample is made from
     * them.
     */
    private List<Location> pendingLocations = new ArrayList<Location>();
    private final int windowSize = 5;
    /**
     * Previous fix, used to add the straight-line meters to the next one.
     */
    private Location lastLocation = null; 
    
    private Float maxSpeed = 0f;
    /**
     * Summed per sample and divided by the sample count in getAverageSpeed.
     */
    private float speedSum = 0;
    private Float distance = 0f;
    public UnitSystem units;
    private Duration duration = new Duration(0);
    
    /**
     * Time of the first fix and the zero point for every elapsed duration; null until the first
     * fix arrives.
     */
    Long startTime = null;
     
    
    /**
     * Only these two exact strings select imperial units; a null country throws at equals. The
     * speed factor turns m/s into display units, e.g. 10 m/s gives 36 km/h or about 22.4 mph.
     */
    public TripTracker(String country) {
    	UnitSystem sys = null;
 
    	if (country.equals("United States") || country.equals("United Kingdom")) {
    		imperial = true;
    		sys = new UnitSystem(1609.344f, 2.2369363f, "mph", "mile");
    	} else {
    		sys = new UnitSystem(1000f, 3.6f, "km/h", "km");
    	}
    	
    	units = sys;
    }
	
	/**
	 * Add new speed sample to computation.
	 * 
	 * @param speed
	 *            - speed in m/s
	 * @param time
	 *            - timestamp of sample
	 * @param lat
	 *            - point latitude
	 * @param lng
	 *            - point longitude
	 */
	public void addSample(Float speed, Long time, Double lat, Double lng) {
		
		// When time is null the fix keeps the Location's default time, and elapsed time is then
		// measured from that.
		Location tmpLoc = new Location("");
		tmpLoc.setLatitude(lat);
		tmpLoc.setLongitude(lng);
		tmpLoc.setSpeed(speed);
		
		if(time!=null)
		{
			tmpLoc.setTime(time);
		}
		
		// accumulate distance from the last point
		if (lastLocation != null) {
			this.distance += lastLocation.distanceTo(tmpLoc);
		}
		
		// store first point for duration measurement
		if (startTime == null) {
			startTime = tmpLoc.getTime();
		}
		
		// update data
		lastLocation = tmpLoc;
		if (speed > maxSpeed)
			maxSpeed = speed;
		
		// compute trip duration so far
		duration = new Duration(tmpLoc.getTime() - startTime);
		
    	Duration intervalDuration = new Duration(0);
		// Interval is elapsed time minus the previous sample's elapsed time, e.g. fixes at 1000,
		// 4000 and 9000 ms give elapsed 0, 3000, 8000 and intervals 0, 3000, 5000; the first
		// sample always gets 0.
		if (samples.size() > 0) {
			SpeedSample lastSample = samples.get(samples.size() - 1);
			intervalDuration = new Duration(duration.getMillis() - lastSample.getElapsed().getMillis());
		}
		
		// add speed sample
    	samples.add(new SpeedSample(speed,distance,intervalDuration,duration));
    	
    	speedSum += speed;		
	}
	
	/**
	 * Add new speed sample to computation.
	 * 
	 * @param speedParam
	 *            - speed in m/s
	 * @param time
	 *            - timestamp of sample
	 * @param lat
	 *            - point latitude
	 * @param lng
	 *            - point longitude
	 */
	public void addSmoothedSample(Float speedParam, Long time, Double lat, Double lng) {
		
		Location tmpLoc = new Location("");
		tmpLoc.setLatitude(lat);
		tmpLoc.setLongitude(lng);
		tmpLoc.setSpeed(speedParam);
		if(time!=null)
		{
			tmpLoc.setTime(time);
		}
		
		// accumulate distance from the last point
		if (lastLocation != null) {
			// Distance still grows on every fix, so a smoothed sample records the distance reached
			// at the last fix of its window.
			this.distance += lastLocation.distanceTo(tmpLoc);
		}
		
		// store first point for duration measurement
		if (startTime == null) {
			startTime = tmpLoc.getTime();
		}
		
		// update data
		lastLocation = tmpLoc;
		
		// add point to pending list of samples
		pendingLocations.add(tmpLoc);
		
		// if pending list meets the window size, average the last n points
		if (pendingLocations.size() == windowSize) {
			// Plain mean of the window's speeds, e.g. 10, 12, 14, 16 and 18 m/s give one sample at
			// 14 m/s.
			Float speed = 0f;
			for (Location l : pendingLocations) {
				speed += l.getSpeed();
			}
			
			speed = speed / pendingLocations.size();
			
			if (speed > maxSpeed)
				maxSpeed = speed;
		
			// compute trip duration so far
			duration = new Duration(tmpLoc.getTime() - startTime);
			
			// store intermittent duration
	    	Duration intervalDuration = new Duration(0);
			if (samples.size() > 0) {
				SpeedSample lastSample = samples.get(samples.size() - 1);
				intervalDuration = new Duration(duration.getMillis() - lastSample.getElapsed().getMillis());
			}
			else {
				// Unlike addSample, the first smoothed sample's interval is the time from the
				// first fix to this window's last fix, not zero.
				intervalDuration = new Duration(pendingLocations.get(pendingLocations.size()-1).getTime() - startTime);
			}
			
			// add speed sample
	    	samples.add(new SpeedSample(speed,distance,intervalDuration,duration));
	    	
	    	speedSum += speed;
			
	    	// remove all pending locations
			pendingLocations.clear();
		}
	}
	
	public void flushPending() {
		// Three or four fixes are averaged into a final sample; one or two are left pending and
		// add nothing.
		if (pendingLocations.size() > 2) {
			Float speed = 0f;
			
			for (Location l : pendingLocations) {
				speed += l.getSpeed();
			}
			
			speed = speed / pendingLocations.size();
			
			if (speed > maxSpeed)
				maxSpeed = speed;
		
			// compute trip duration so far
			duration = new Duration(pendingLocations.get(pendingLocations.size()-1).getTime() - startTime);
			
			// store intermittent duration
	    	Duration intervalDuration = new Duration(0);
			if (samples.size() > 0) {
				SpeedSample lastSample = samples.get(samples.size() - 1);
				intervalDuration = new Duration(duration.getMillis() - lastSample.getElapsed().getMillis());
			}
			else {
				intervalDuration = new Duration(pendingLocations.get(pendingLocations.size()-1).getTime() - startTime);
			}
			
			// add speed sample
	    	samples.add(new SpeedSample(speed,distance,intervalDuration,duration));
	    	
	    	speedSum += speed;
			
	    	// remove all pending locations
			pendingLocations.clear();
		}
	}
	
	public void loadLogs(List<OdbLog> logs) {
		
		// One log or none gives no samples, and the running totals stay untouched.
		if(logs == null || logs.size() <= 1) {
			return;
		}
		
		OdbLog first = logs.get(0);
		OdbLog last = logs.get(logs.size()-1);
		
		if(first.getDistance() == null || last.getDistance() == null)
		{
			
		}else{
			// The difference in distance readings between the last and first logs is multiplied by
			// 1000 and replaces the accumulated distance.
			this.distance = (last.getDistance() - first.getDistance())*1000f;
		}
	
		
		this.duration = new Duration(first.getTime().toDateTime(DateTimeZone.UTC),last.getTime().toDateTime(DateTimeZone.UTC));
		
		// store last point for duration measurement
		OdbLog lastLog = null; 
		
		// Logs with null speed are skipped entirely and do not become the previous log for the
		// next interval.
		for(OdbLog log: logs) {
			
			// skip unknown speed
			if(log.getSpeed() == null)
				continue;
			
			// convert speed to imperial units if needed
			Integer speed = log.getSpeed();
			// Integer division by 1.609344 truncates, e.g. 100 becomes 62.
			if (imperial)
				speed = Integer.valueOf((int) (speed / 1.609344f));
			
			if (speed > maxSpeed)
				maxSpeed = speed.floatValue();
			
			// compute distance since first point
			double distancePoint = -1;
			// A sample whose own or first distance is missing gets -1 as its distance.
			if(first.getDistance() != null && log.getDistance() != null) {
				distancePoint = (log.getDistance() - first.getDistance())*1000f;
			}
			
			// store intermittent duration
			Duration ptDurationFst = new Duration(first.getTime().toDateTime(DateTimeZone.UTC),log.getTime().toDateTime(DateTimeZone.UTC));
	    	// For the first kept log this is the time from the first log, zero when that log is
	    	// the first in the list.
	    	Duration intervalDuration = ptDurationFst;
			if (lastLog != null) {
				intervalDuration = new Duration(lastLog.getTime().toDateTime(DateTimeZone.UTC),log.getTime().toDateTime(DateTimeZone.UTC));
			}
			
			
			// add speed sample
	    	SpeedSample sample = new SpeedSample(speed.floatValue(), (float) distancePoint,intervalDuration,ptDurationFst);
	    	samples.add(sample);
	    	
	    	// Zero speeds are left out of the sum but still count as samples, so they pull down
	    	// getAverageSpeed.
	    	if (log.getSpeed() != 0)
	    		speedSum += speed.floatValue();
			
			// set reference for last point
			lastLog = log;
		}
		
	}
	
	public float getAverageSpeed() {
		// With no samples the float division yields NaN.
		return speedSum / samples.size();
	}
	
	public List<SpeedSample> getSamples() {
		
		if (displaySamples != null)
			return displaySamples;
		else
			return samples;
	}
	
	public float getSpeedScaleMax() {
		// Drops to the lower multiple of ten and adds ten, e.g. 47.3 gives 50 and exactly 50 gives
		// 60.
		return ((int) (maxSpeed / 10)) * 10 + 10;
	}
	
	public Duration getDuration() {
		return duration;
	}
	
	/**
	 * Pairs the zero-speed marker samples for one gap with the index, in the raw sample list, of
	 * the sample that ends it.
	 */
	class GapMarker {
		public SpeedSample gapStart;
		public SpeedSample gapEnd;
		public int index;
		
		public GapMarker(SpeedSample start, SpeedSample end, int indx) {
			gapStart = start;
			gapEnd = end;
			index = indx;
		}
	}
	
	public void markGaps() {
		
		if (samples == null || samples.size() <= 1)
			return;
		
		displaySamples = new ArrayList<TripTracker.SpeedSample>();
		segmentSamples = new ArrayList<TripTracker.SpeedSample>();
		
		SpeedSample currSample;
		
		List<GapMarker> gaps = new ArrayList<GapMarker>();

		for (int i = 0; i < samples.size(); i++) {
			
			currSample = samples.get(i);
			displaySamples.add(currSample);
			segmentSamples.add(currSample);

			if (i == 0) continue;
			
			long intdur = currSample.getInterval().getMillis();
			if (gapThreshold < intdur) {
				SpeedSample last = samples.get(i-1);
				// Each marker copies distance, interval and elapsed time from a real sample but
				// has speed 0 and the gap flag, so it sits at the same position on a distance or
				// time axis.
				SpeedSample gapStart = new SpeedSample(0f, last.getDistance(), last.getInterval(), true, last.getElapsed());
				SpeedSample gapEnd = new SpeedSample(0f, currSample.getDistance(), currSample.getInterval(), true, currSample.getElapsed());
				gaps.add(new GapMarker(gapStart, gapEnd, i));
			}

		}
		
		int counter = 0;
		for (GapMarker gr : gaps) {
			// Each earlier gap has already added two entries, hence the offset of two per counter.
			// Adding gapEnd and then gapStart at the same index leaves gapStart first, both just
			// before the sample that ends the gap. For example, gaps at 3 and 7 put markers at
			// positions 3, 4 and 9, 10.
			displaySamples.add(gr.index + counter*2, gr.gapEnd);
			displaySamples.add(gr.index + counter*2, gr.gapStart);
			
			counter++;
		}
		
		counter = 0;
		for (GapMarker gr : gaps) {
			// The segment list gets only the end marker, so each earlier gap shifts the later
			// insert points by one.
			segmentSamples.add(gr.index + counter, gr.gapEnd);
			counter++;
		}

	}
	
	/**
	 * Representation of a single speed sample
	 *
	 */
	public class SpeedSample {
		
		// speed of the sample
		private float speed;
		
		// distance so far
		private float distanceSoFar;
		
		// interval duration
		private Duration interval;
		
		// elapsed duration
		private Duration elapsed;
		
		/**
		 * True only for markers made by markGaps.
		 */
		public boolean gap = false;
		
		public SpeedSample(float speed, float distance, Duration interval, Duration elapsed) {
			this.speed = speed;
			this.distanceSoFar = distance;
			this.interval = interval;
			this.elapsed = elapsed;
		}

		public SpeedSample(float speed, float distance, Duration interval, boolean gap, Duration elapsed) {
			this.speed = speed;
			this.distanceSoFar = distance;
			this.interval = interval;
			this.elapsed = elapsed;
			this.gap = gap;
		}
		
		public float getDistance() {
			return distanceSoFar;
		}
		
		public float getSpeed() {
			return speed;
		}
		
		public Duration getInterval() {
			return interval;
		}
		
		public Duration getElapsed() {
			return elapsed;
		}
	}

	public class UnitSystem {
		
		/**
		 * Meters in one display distance unit, e.g. 1609.344 for miles.
		 */
		Float metersPerUnit;
		Float speedFactor;
		
		String speedLabel;
		private String distanceLabel;
		
		public UnitSystem(Float metersPerUnit, Float speedFactor, String speedLabel, String distanceLabel) {
			this.metersPerUnit = metersPerUnit;
			this.speedFactor = speedFactor;
			this.speedLabel = speedLabel;
			this.distanceLabel = distanceLabel;
		}
		
		public String getSpeedLabel() {
			return speedLabel;
		}
		
		public Float getSpeedFactor() {
			return speedFactor;
		}
	}
	
}
