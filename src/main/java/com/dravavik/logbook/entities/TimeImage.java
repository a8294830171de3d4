/*
 * Stores one image tied to a time record through _timeRecordId, with its local URL, capture time,
 * GPS position, bearing, speed and an image kind, as an ORMLite-mapped row behind the ITimeImage
 * interface. The kind lives in an integer column and is converted to and from the nested ImageType
 * enum on each access. Several interface members ignore their argument or return null instead of
 * touching stored fields: the remote URL, the version and the key as read through getPrimeKey. The
 * stored key is read through get_primeKey, while setPrimeKey writes it.
 */
package com.dravavik.logbook.entities;

import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;
import com.dravavik.logbook.entities.interfaces.ITimeImage;

import org.joda.time.LocalDateTime;

public class TimeImage extends ImageBaseObject implements ITimeImage {

    @DatabaseField(generatedId = true)
	private Long _primKey;
    @DatabaseField
	private String _imageUrl;
    @DatabaseField
	private Long _timeRecordId;
    /**
     * New objects take the local time at construction; a loaded row replaces it with the stored
     * value.
     */
    @DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _time = new LocalDateTime();

    @DatabaseField
    private Long _remoteId;

    @DatabaseField
	public Long _version = 0L;

    @DatabaseField
	public Long _dataVersionSinceLastSync = 0L;

    @DatabaseField
	public Boolean _isDeleted = false;

    @DatabaseField
	private Double _latitude;

    @DatabaseField
	private Double _longitude;

    @DatabaseField
	private Double _altitude;

    @DatabaseField
	private Float _bearing;

    @DatabaseField
	private Float _speed;

    @DatabaseField
	private Long _gpsTime;

    /**
     * Integer code of the ImageType; 0, which decodes to Trip, on new objects.
     */
    @DatabaseField
	private int _imageType = 0;

    /**
     * Each constant carries the integer written to the _imageType column, so reordering constants
     * leaves stored data intact, while changing a code would not.
     */
    public static enum ImageType{
	Trip(0),
	Driver(1),
	Category(2),
	Car(3);

	private int code = 0;

	private ImageType(int code){
	    this.code = code;
	}

	/**
	 * Maps a stored code back to a constant; any unknown code, e.g. 7 or -1, falls back to Trip
	 * instead of failing.
	 */
	public static ImageType fromInteger(int code) {
	    switch (code) {
	    case 0:
		return Trip;
	    case 1:
		return Driver;
	    case 2:
		return Category;
	    case 3:
		return Car;
	    }
	    return Trip;
	}

	public int getCode(){
	    return code;
	}
    }

    @Override
    public Double getAltitude() {
	return _altitude;
    }

    @Override
    public Float getBearing() {
	return _bearing;
    }

    @Override
    public Long getGpsTime() {
	return _gpsTime;
    }

    /**
     * Decodes the column with the same mapping as ImageType.fromInteger, so an unexpected stored
     * value such as 9 also reads as Trip.
     */
    @Override
    public ImageType getImageType(){
	if(_imageType == 1){
	    return ImageType.Driver;
	}else if(_imageType == 3){
	    return ImageType.Car;
	}else if(_imageType == 2){
	    return ImageType.Category;
	}else{
	    return ImageType.Trip;
	}
    }

    @Override
    public String getImageUrl() {
	return _imageUrl;
    }

    @Override
    public Double getLatitude() {
	return _latitude;
    }

    @Override
    public Double getLongitude() {
	return _longitude;
    }

    @Override
    public Long get_primeKey() {
	return _primKey;
    }

    @Override
    public Long getDataVersionSinceLastSync() {
	return _dataVersionSinceLastSync;
    }

    /**
     * Returns null even when the row has a key; get_primeKey returns the stored one.
     */
    @Override
    public Long getPrimeKey() {
	return null;
    }

    @Override
    public String getName() {
	return null;
    }

    @Override
    public String getRemoteImageUrl() {
	return null;
    }

    @Override
    public LocalDateTime getTime() {
	return _time;
    }

    @Override
    public Long getTimeRecordId() {
	return _timeRecordId;
    }

    @Override
    public Long getVersion() {
	return null;
    }

    @Override
    public Long getRemoteId() {
        return _remoteId;
    }

    @Override
    public void setAltitude(double altiude) {
	_altitude = altiude;
    }

    @Override
    public void setBearing(Float  bearing) {
	_bearing = bearing;
    }

    @Override
    public void setGpsTime(long  gpsTime) {
	_gpsTime = gpsTime;
    }

    /**
     * type must not be null, since reading its code from null throws a NullPointerException.
     */
    @Override
    public void setImageType(ImageType  type) {
	_imageType = type.code;
    }

    @Override
    public void setImageUrl(String _imageUrl) {
	this._imageUrl = _imageUrl;
    }

    @Override
    public void setLatitude(Double _latitude) {
	this._latitude = _latitude;
    }

    @Override
    public void setLongitude(Double _longitude) {
	this._longitude = _longitude;
    }

    @Override
    public void setDataVersionSinceLastSync(Long _dataVersionSinceLastSync) {
	this._dataVersionSinceLastSync = _dataVersionSinceLastSync;
    }

    @Override
    public void setPrimeKey(Long _primeKey) {
	this._primKey = _primeKey;
    }

    @Override
    public void setRemoteId(Long remoteId) {
        this._remoteId = remoteId;
    }

    /**
     * Leaves the object unchanged, matching getRemoteImageUrl, which returns null; setVersion
     * below behaves the same way.
     */
    @Override
    public void setRemoteImageUrl(String _remoteImageUrl) {
    }

    @Override
    public void setTime(LocalDateTime _time) {
	this._time = _time;
    }

    @Override
    public void setTimeRecordId(Long _timeRecordId) {
	this._timeRecordId = _timeRecordId;
    }

    @Override
    public void setVersion(Long _version) {
    }

    /**
     * Fields are joined without separators, e.g. key 5, record 7 and URL a.jpg give "Id: 5TimeId:
     * 7Url: a.jpg"; null fields print as "null".
     */
    @Override
    public String toString(){
	String returnString = "";

	returnString += "Id: " + _primKey;

	returnString += "TimeId: " + _timeRecordId;

	returnString += "Url: " + this.getImageUrl();

	return returnString;
    }

    /**
     * Multi-line location summary; any missing value prints as "null".
     */
    @Override
    public String toString2(){
	String returnString = "";

	returnString += "Latitude: " + getLatitude();

	returnString += "\nLongitude: " + getLongitude();

	returnString += "\nAltitude: " + getAltitude();

	returnString += "\nBearing: " + getBearing();

	return returnString;
    }

    @Override
    public void setSpeed(float speed) {
	_speed = speed;
    }

    @Override
    public Integer getColor() {
        return null;
    }
}
