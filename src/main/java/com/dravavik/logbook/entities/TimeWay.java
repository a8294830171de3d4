/*
 * Holds one recorded position sample as an ORMLite row: latitude, longitude, altitude, speed and a
 * millisecond timestamp, linked to a time record through _timeRecordId. Instances are built either
 * empty for ORMLite or through the five-value constructor. They can be copied with clone and turn
 * their coordinates into an Android Location on demand.
 */
package com.dravavik.logbook.entities;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

public class TimeWay {

	public TimeWay() {
	}

	@DatabaseField
	private Double _altitude;
	@DatabaseField
	private Double _latitude;

	@DatabaseField
	private Double _longitude;

	/**
	 * ORMLite assigns this key when the row is created; until then it stays null, also after the
	 * five-value constructor.
	 */
	@DatabaseField(generatedId = true)
	private Long _primKey;
	@DatabaseField
	private Float _speed;
	@DatabaseField
	private Long _time;
	@DatabaseField
	private Long _timeRecordId;

	/**
	 * Leaves _primKey and _timeRecordId null, so the link to a time record is set separately
	 * through setTimeRecordId.
	 */
	public TimeWay(final double latitude, final double longitude, final float speed, final double altitude, final long time) {
		this._latitude = latitude;
		this._longitude = longitude;
		this._speed = speed;
		this._altitude = altitude;
		this._time = time;
	}

	@Override
	public TimeWay clone() {
		final TimeWay result = new TimeWay();
		result.setLatitude(this.getLatitude());
		result.setLongitude(this.getLongitude());
		result.setTime(this.getTime());
		result.setTimeRecordId(this.getTimeRecordId());
		result.setPrimeKey(this.get_primeKey());
		result.setAltitute(this.getAltitute());
		result.setSpeed(this.getSpeed());

		return result;
	}

	public Double getAltitute() {
		return _altitude;
	}

	public Double getLatitude() {
		return _latitude;
	}

	/**
	 * Returns null unless both coordinates are set; altitude, speed and time are not carried into
	 * the Location.
	 */
	public Location getLocation() {
		Location returnValue = null;
		if (_latitude != null && _longitude != null) {
			returnValue = new Location("");
			returnValue.setLatitude(_latitude);
			returnValue.setLongitude(_longitude);
		}

		return returnValue;
	}

	public Double getLongitude() {
		return _longitude;
	}

	public Float getSpeed() {
		return _speed;
	}

	public Long getTime() {
		return _time;
	}

	public Long getTimeRecordId() {
		return _timeRecordId;
	}

	public Long get_primeKey() {
		return _primKey;
	}

	public void setAltitute(final Double value) {
		this._altitude = value;

	}

	public void setLatitude(final Double value) {
		this._latitude = value;

	}

	public void setLongitude(final Double value) {
		this._longitude = value;

	}

	public void setPrimeKey(final Long value) {
		this._primKey = value;
	}

	public void setSpeed(final Float value) {
		this._speed = value;
	}

	public void setTime(final Long value) {
		this._time = value;
	}

	public void setTimeRecordId(final Long value) {
		this._timeRecordId = value;

	}

	@Override
	public String toString() {
		final StringBuilder returnValue = new StringBuilder();
		returnValue.append("Longitude: ");
		returnValue.append(_longitude);
		returnValue.append("Latitude: ");
		returnValue.append(_latitude);
		if (_time != null) {
			// The epoch milliseconds are read in the default time zone and printed as a local
			// date-time.
			returnValue.append(new DateTime(_time).toLocalDateTime());
		}
		return returnValue.toString();
	}

}
