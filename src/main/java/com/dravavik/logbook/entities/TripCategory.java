/*
 * Describes a place or category node as an ORMLite row exposed through IJob: arrival and departure
 * coordinates, addresses, a direction, a record type and a distance threshold. Direction and
 * record type are stored as integer codes and converted to enums in the getters and setters, with
 * fallbacks when the code is null. Rows form a tree: _parentId is persisted, while the parent
 * object and the Children list are kept only in memory. Sync bookkeeping lives in _isDeleted,
 * _version and _dataVersionSinceLastSync.
 */
package com.dravavik.logbook.entities;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.dravavik.logbook.entities.enums.CategoryDirection;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.IJob;

import java.util.ArrayList;
import java.util.List;

public class TripCategory implements IJob {

	public TripCategory() {
	}

	@DatabaseField
	private String _adress;

	@DatabaseField
	private Double _altitude;

	/**
	 * Not annotated for persistence; after loading, only _parentId is set, and this reference
	 * stays null until setParent is called.
	 */
	private TripCategory _category;

	@DatabaseField
	private String _departureAdress;

	@DatabaseField
	private Double _departureLatitude;

	@DatabaseField
	private Double _departureLongitude;

	@DatabaseField
	private String _description;

	/**
	 * Holds CategoryDirection.getCode(); null reads back as Arrival.
	 */
	@DatabaseField
	private Integer _direction;

	@DatabaseField
	private Double _latitude;
	@DatabaseField
	private Double _longitude;
	@DatabaseField
	private Long _parentId;
	@DatabaseField(generatedId = true)
	private Long _primKey;
	@DatabaseField
	private Integer _recordType;
	@DatabaseField
	private Long _remoteId;
	@DatabaseField
	private Float _speed;

	@DatabaseField
	private Long _time;

	@DatabaseField
	private String _title;

	/**
	 * The same default is returned by getThreshold when the stored value is null, so a fresh
	 * instance and a row with a null column both give 100.
	 */
	@DatabaseField
	private Integer _threshold = 100;

	@DatabaseField
	public Boolean _isDeleted = false;
	@DatabaseField
	public Long _version = (long) 0;
	@DatabaseField
	public Long _dataVersionSinceLastSync = (long) 0;

	/**
	 * Not annotated for persistence and starts empty on every instance, including clones; callers
	 * fill it in memory.
	 */
	public List<TripCategory> Children = new ArrayList<TripCategory>();

	@Override
	public TripCategory clone() {
		final TripCategory result = new TripCategory();
		result.setTitle(this.getTitle());
		result.setDescription(this.getDescription());
		result.setLatitude(this.getLatitude());
		result.setLongitude(this.getLongitude());
		// Assigned directly because the departure setters take a primitive double, and unboxing a
		// null getter result would throw NullPointerException.
		result._departureLatitude = this.getDepartureLatitude();
		result._departureLongitude = this.getDepartureLongitude();
		result.setDepartureAdress(this.getDepartureAdress());
		result.setTime(this.getTime());
		result.setPrimeKey(this.getPrimeKey());
		result.setAltitute(this.getAltitute());
		result.setSpeed(this.getSpeed());

		return result;
	}

	@Override
	public String getAdress() {
		return _adress;
	}

	@Override
	public Double getAltitute() {
		return _altitude;
	}

	@Override
	public Long getDataVersionSinceLastSync() {
		return _dataVersionSinceLastSync;
	}

	@Override
	public String getDepartureAdress() {
		return _departureAdress;
	}

	@Override
	public Double getDepartureLatitude() {
		return _departureLatitude;
	}

	@Override
	public Location getDepartureLoacation() {
		Location returnValue = null;
		if (_departureLatitude != null && _departureLongitude != null) {
			returnValue = new Location("");
			returnValue.setLatitude(_departureLatitude);
			returnValue.setLongitude(_departureLongitude);
		}

		return returnValue;
	}

	@Override
	public Double getDepartureLongitude() {
		return _departureLongitude;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public CategoryDirection getDirection() {
		// A missing code defaults to Arrival, and fromInteger also maps any code other than 0 and
		// 1 to Arrival: 0 gives Departure, 5 gives Arrival.
		if (_direction == null) {
			return CategoryDirection.Arrival;
		}

		return CategoryDirection.fromInteger(_direction);
	}

	@Override
	public Boolean getIsDeleted() {
		return _isDeleted;
	}

	@Override
	public Double getLatitude() {
		return this._latitude;
	}

	@Override
	public Location getLocation() {
		Location returnValue = null;
		if (_latitude != null && _longitude != null) {
			returnValue = new Location("");
			returnValue.setLatitude(_latitude);
			returnValue.setLongitude(_longitude);
		}

		return returnValue;
	}

	@Override
	public Double getLongitude() {
		return this._longitude;
	}

	@Override
	public TripCategory getParent() {
		return _category;
	}

	@Override
	public Long getParentId() {
		return _parentId;
	}

	@Override
	public Long getPrimeKey() {
		return this._primKey;
	}

	@Override
	public RecordType getRecordType() {
		// Null is passed through rather than decoded, so callers must handle a missing record
		// type.
		if (_recordType == null) {
			return null;
		}

		return RecordType.fromInteger(_recordType);
	}

	@Override
	public Long getRemoteId() {
		return _remoteId;
	}

	@Override
	public Float getSpeed() {
		return this._speed;
	}

	@Override
	public int getThreshold() {
		// Guards against unboxing null into the int return value.
		if (_threshold == null) {
			return 100;
		}

		return _threshold;
	}

	@Override
	public Long getTime() {
		return this._time;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public Long getVersion() {
		return _version;
	}

	@Override
	public void setAdress(final String address) {
		this._adress = address;
	}

	@Override
	public void setAltitute(final Double value) {
		this._altitude = value;
	}

	@Override
	public void setDataVersionSinceLastSync(final Long dataVersionSinceLastSync) {
		_dataVersionSinceLastSync = dataVersionSinceLastSync;
	}

	@Override
	public void setDepartureAdress(final String departureAdress) {
		this._departureAdress = departureAdress;

	}

	@Override
	public void setDepartureLatitude(final double value) {
		this._departureLatitude = value;

	}

	@Override
	public void setDepartureLongitude(final double value) {
		this._departureLongitude = value;

	}

	@Override
	public void setDescription(final String value) {
		this._description = value;

	}

	@Override
	public void setDirection(final CategoryDirection direction) {
		// Null clears the column, which getDirection then reports as Arrival.
		this._direction = direction != null ? direction.getCode() : null;

	}

	@Override
	public void setIsDeleted(final Boolean isDeleted) {
		this._isDeleted = isDeleted;

	}

	@Override
	public void setLatitude(final Double value) {
		this._latitude = value;
	}

	@Override
	public void setLongitude(final Double value) {
		this._longitude = value;

	}

	@Override
	public void setParent(final TripCategory value) {
		this._category = value;

	}

	@Override
	public void setParentId(final Long value) {
		this._parentId = value;

	}

	@Override
	public void setPrimeKey(final Long value) {
		this._primKey = value;

	}

	@Override
	public void setRecordType(final RecordType value) {
		this._recordType = value != null ? value.getCode() : null;

	}

	@Override
	public void setRemoteId(final Long value) {
		this._remoteId = value;

	}

	@Override
	public void setSpeed(final Float value) {
		this._speed = value;

	}

	@Override
	public void setThreshold(final int value) {
		this._threshold = value;
	}

	@Override
	public void setTime(final Long value) {
		this._time = value;

	}

	@Override
	public void setTitle(final String value) {
		this._title = value;

	}

	@Override
	public void setVersion(final Long version) {
		_version = version;
	}

	@Override
	public String toString() {
		return _title + "\n" + _description + "\n" + "Longitude: " + _longitude + "Latitude: " + _latitude;
	}

}
