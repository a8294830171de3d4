/*
 * Stores one fuel purchase as an ORMLite-mapped row and exposes it through the FuelExpense
 * interface: quantity, unit price, total cost, odometer, position, place, images, car and journey
 * keys, and sync counters. Only fields marked with DatabaseField are columns; the linked car,
 * journey and category objects are plain fields that callers attach with setters. getMileage reads
 * only an integer copy of the odometer, which convertDistanceAndMileageFloatsToInts refreshes from
 * the float column. Several interface members return null or a fixed value instead of stored data.
 */
package com.dravavik.logbook.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;

import app.data2.ListItem;
import app.data2.FuelExpense;
import app.data2.Schedule;

import car.Car2;

import org.joda.time.LocalDateTime;

public class Refuel implements FuelExpense {


    @DatabaseField
	private String _address;

    @Override
    public void setAdress(String _address) {
        this._address = _address;
    }

    @DatabaseField
	private Double _altitude;

	@Override
	public void setAltitute(Double _altitude) {
		this._altitude = _altitude;
	}

    /**
     * Written and read through the custom MyDatePersister, which decides how the Joda
     * LocalDateTime is kept in the column.
     */
    @DatabaseField(persisterClass = MyDatePersister.class)
	private LocalDateTime _time;

    @Override
    public LocalDateTime getTime() {
	return _time;
    }

    /**
     * ORMLite assigns this key on insert, so it is null on a new object until then; setPrimeKey
     * overwrites it directly.
     */
    @DatabaseField(generatedId = true)
   	private Long _primeKey;

    @DatabaseField
	private String _descirption;

    @DatabaseField
	private String _placeName;
    
    @DatabaseField
	private String _placeId;
    
    @DatabaseField
    private String _imageUrl;

    @DatabaseField
	private String _remoteImageUrl;

    @DatabaseField
	private Float _liter;

    @DatabaseField
	private Float _costPerLiter;

    @DatabaseField
	private Float _cost;

    /**
     * Integer odometer used by getMileage and setMileage; convertDistanceAndMileageFloatsToInts
     * overwrites it whenever the float _mileage is set.
     */
    @DatabaseField
	private Integer _iMileage;

    /**
     * Float odometer column; this class never writes it, only reads it when converting into
     * _iMileage.
     */
    @DatabaseField
	private Float _mileage;

    @DatabaseField
	private Double _latitude;

    @DatabaseField
	private Double _longitude;

    @DatabaseField
	private Long _carId;

    @Override
    public Long getCarId() {
        return _carId;
    }



    /**
     * New objects start not deleted, at version 0 and with no changes since the last sync; loaded
     * rows take the stored values instead, which may be null.
     */
    @DatabaseField
	public Boolean _isDeleted = false;

    /**
     * A null stored here still reads as true through getCompleteRefuel.
     */
    @DatabaseField
    public Boolean _completeRefuel = true;

    @DatabaseField
	public Long _version = 0L;

    @DatabaseField
	public Long _dataVersionSinceLastSync = 0L;
    
    @DatabaseField
	private Long _userId;

    @DatabaseField
    private Long _journeyId;

    /**
     * Raw fuel type code, 0 on new objects; this class applies no mapping to it.
     */
    @DatabaseField
    private Integer _fuelType = 0;

    @DatabaseField
    private Float _avgConsumption;

    @Override
    public Float getAvgConsumption() {
        return _avgConsumption;
    }

    @Override
    public void setAvgConsumption(Float avgConsumption) {
        this._avgConsumption = avgConsumption;
    }

    @Override
    public Integer getFuelType() {
        return _fuelType;
    }

    @Override
    public void setFuleType(Integer  fuleType) {
        this._fuelType = fuleType;
    }

    @Override
    public ListItem getCategory() {
        return _category;
    }

    public Schedule getJourney() {
        return _journey;
    }

    /**
     * No colour or thumbnail is kept for a refuel, so both of these return null and callers must
     * handle a missing value.
     */
    public Integer getColor() {
        return null;
    }

    public Bitmap getThumb(Context context) {
        return null;
    }

    /**
     * Linked objects have no DatabaseField, so ORMLite neither saves nor loads them; they stay
     * null until setJourney, setCar or setCagegoryId(ListItem) is called.
     */
    Schedule _journey;

    Car2 _car;

    @Override
    public Car2 getCar() {
        return _car;
    }

    public void setCar(Car2 _car) {
        this._car = _car;
    }

    public void setJourney(Schedule _journey) {
        this._journey = _journey;
    }

    /**
     * This overload keeps the category object, while the Long overload below leaves the object
     * unchanged; neither affects getCategoryId.
     */
    public void setCagegoryId(ListItem _category) {
        this._category = _category;
    }

    ListItem _category;

    @Override
    public void setCagegoryId(Long  cagegoryId) {}

    @Override
    public String getPlaceName() {
	return _placeName;
    }

    public String getPlaceId(){
        return _placeId;
    }

    @Override
    public String getImageUrl() {
	return _imageUrl;
    }

    @Override
    public String getRemoteImageUrl() {
	return _remoteImageUrl;
    }

    /**
     * Copies the float odometer into the integer field, truncating toward zero, e.g. 12345.9
     * becomes 12345; when _mileage is null the integer field keeps its current value.
     */
    public void convertDistanceAndMileageFloatsToInts() {
	if (_mileage != null)
	    _iMileage = _mileage.intValue();
    }

    @Override
    public Float getLiter() {
	return _liter;
    }

    @Override
    public Float getCostPerLiter() {
	return _costPerLiter;
    }

    @Override
    public Float getCost() {
	return _cost;
    }

    @Override
    public Integer getMileage() {
	return _iMileage;
    }

    public Double getLatitude() {
	return _latitude;
    }

    public Double getAltitute() {
	return _altitude;
    }

    public Double getLongitude() {
	return _longitude;
    }

    public Boolean getIsDeleted() {
	return _isDeleted;
    }

    /**
     * Unboxes the stored flag, treating null as a complete refuel so the primitive return never
     * throws on unboxing.
     */
    @Override
    public boolean  getCompleteRefuel() {
        if(_completeRefuel == null){
            return true;
        }
        return _completeRefuel;
    }

    @Override
    public Long getDataVersionSinceLastSync() {
	return _dataVersionSinceLastSync;
    }

    @Override
    public Long getVersion() {
	return _version;
    }

    @Override
    public void setPlaceName(String _placeName) {
	this._placeName = _placeName;
    }

    @Override
    public void setPlaceId(String placeId){
        this._placeId = placeId;
    }

    @Override
    public void setPrimeKey(Long _primeKey) {
	this._primeKey = _primeKey;
    }

    @Override
    public String getName() {
	return null;
    }

    @Override
    public void setImageUrl(String _imageUrl) {
	this._imageUrl = _imageUrl;
    }

    @Override
    public void setRemoteImageUrl(String _remoteImageUrl) {
	this._remoteImageUrl = _remoteImageUrl;
    }

    @Override
    public void setLiter(Float _liter) {
	this._liter = _liter;
    }

    @Override
    public void setCostPerLiter(Float _costPerLiter) {
	this._costPerLiter = _costPerLiter;
    }

    @Override
    public void setCost(Float _cost) {
	this._cost = _cost;
    }

    /**
     * Writes only the integer odometer; the float column _mileage stays as it was.
     */
    @Override
    public void setMileage(Integer _iMileage) {
	this._iMileage = _iMileage;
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
    public void setIsDeleted(Boolean _isDeleted) {
	this._isDeleted = _isDeleted;
    }

    @Override
    public void setCompleteRefuel(boolean _completeRefuel) {
        this._completeRefuel = _completeRefuel;
    }

    @Override
    public void setDataVersionSinceLastSync(Long _dataVersionSinceLastSync) {
	this._dataVersionSinceLastSync = _dataVersionSinceLastSync;
    }

    @Override
    public void setVersion(Long _version) {
	this._version = _version;
    }

    @Override
    public void setTime(LocalDateTime _time) {
	this._time = _time;
    }

    @Override
    public Long getPrimeKey() {
	return _primeKey;
    }

    @Override
    public void setCarId(Long _carId) {
	this._carId = _carId;
    }

    @Override
    public Long getRemoteId() {
        return _remoteId;
    }

    @Override
    public void setRemoteId(Long _remoteId) {
        this._remoteId = _remoteId;
    }

    @DatabaseField
    private Long _remoteId;

    /**
     * Public, static and not final, so assigning it changes the category id reported by every
     * Refuel at once.
     */
    public static long FACKE_CATEGORY_ID = 1234567890;

    /**
     * Returns the shared static value, not anything derived from _category or the stored row.
     */
    @Override
    public Long getCategoryId() {
        return FACKE_CATEGORY_ID;
    }

    public Refuel() {

    }

    @Override
    public String getAdress() {
        return _address;
    }

    @Override
    public Long getJourneyId() {
        return _journeyId;
    }

    @Override
    public void setJourneyId(Long _journeyId) {
        this._journeyId = _journeyId;
    }

    /**
     * Does nothing; no thumbnail is kept for a refuel.
     */
    public void createThumbnail(int widthPx, int heightPx) {
    }

    @Override
    public String getDescription() {
        return _descirption;
    }

    @Override
    public void setDescription(String _descirption) {
	this._descirption = _descirption;
    }


}
