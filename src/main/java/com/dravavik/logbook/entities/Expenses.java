/*
 * Persists one expense with description, place, coordinates, time, cost and mileage, and links it
 * by id to a category, journey, user and car. Beside those ids it holds the related category,
 * journey and car objects. These objects carry no DatabaseField, so ORMLite does not write them;
 * callers attach them with setCagegoryId(ListItem), setJourney and setCar. Mileage is read and
 * written as an Integer, and a Float column is copied into it only by
 * convertDistanceAndMileageFloatsToInts.
 */
package com.dravavik.logbook.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;

import app.data2.Expense;
import app.data2.ListItem;
import app.data2.Schedule;

import car.Car2;

import org.joda.time.LocalDateTime;

/**
 * Ausgabe
 */
public class Expenses
        implements
        Expense
{

    // ************************************************************************
    // Prime

    @DatabaseField(generatedId = true)
    private Long _primeKey;

    // ************************************************************************
    // Gemeinsame Eigenschaften

    @DatabaseField
    private String _desc;

    @DatabaseField
    private String _address;

    @DatabaseField
    private String _placeId;

    @DatabaseField
    private String _placeName;

    @DatabaseField
    private Double _latitude;

    @DatabaseField
    private Double _longitude;

    @DatabaseField
    private Double _altitude;

    @DatabaseField(persisterClass = MyDatePersister.class)
    private LocalDateTime _time;

    @DatabaseField
    private Long _categoryId;

    @DatabaseField
    private Long _userId;

    @DatabaseField
    private Long _journeyId;

    @DatabaseField
    private Long _carId;

    /**
     * Float mileage, the source for _iMileage in convertDistanceAndMileageFloatsToInts; the
     * mileage getter and setter neither read nor write it.
     */
    @DatabaseField
    private Float _mileage;

    @DatabaseField
    private Float _cost;

    @DatabaseField
    private String _imageUrl;

    /**
     * Kilometerstand als Ganzzahl
     */
    @DatabaseField
    private Integer _iMileage;

    @DatabaseField
    private String _remoteImageUrl;

    @DatabaseField
    public Boolean _isDeleted = false;

    @DatabaseField
    public Long _version;
    
    /**
     * The chained assignment starts both _version and this counter at 0 for a new object.
     */
    @DatabaseField
    public Long _dataVersionSinceLastSync = _version = 0L;

    @DatabaseField
    private Long _remoteId;

    // ************************************************************************
    // Nicht gemeinsame Eigenschaften

    ListItem     _category;

    /**
     * Not persisted. This field and the category and car objects are filled only through their
     * setters, so an object loaded from the database has them null until they are set again.
     */
    Schedule     _journey;

    Car2        _car;

    public Expenses()
    {
    }

    /**
     * Truncates toward zero, so 1234.9 becomes 1234. A null float leaves the integer mileage
     * unchanged.
     */
    public void convertDistanceAndMileageFloatsToInts()
    {
        if (_mileage != null)
            this._iMileage = _mileage.intValue();
    }

    /**
     * Overload taking the category object. It sets only _category and does not touch _categoryId,
     * which only the Long overload sets.
     */
    public void setCagegoryId(ListItem category)
    {
        this._category = category;
    }

    public void setJourney(Schedule journey)
    {
        this._journey = journey;
    }

    public void setCar(Car2 car)
    {
        this._car = car;
    }

    @Override
    public String getAdress()
    {
        return _address;
    }

    public Double getAltitute()
    {
        return _altitude;
    }

    @Override
    public Long getCarId()
    {
        return _carId;
    }

    @Override
    public Float getCost()
    {
        return _cost;
    }

    @Override
    public String getDescription()
    {
        return _desc;
    }

    @Override
    public String getImageUrl()
    {
        return _imageUrl;
    }

    @Override
    public Long getJourneyId()
    {
        return _journeyId;
    }

    public Double getLatitude()
    {
        return _latitude;
    }

    public Double getLongitude()
    {
        return _longitude;
    }

    /**
     * Returns the integer column only. A value held only in _mileage shows up here after
     * convertDistanceAndMileageFloatsToInts.
     */
    @Override
    public Integer getMileage()
    {
        return _iMileage;
    }

    public String getPlaceId()
    {
        return _placeId;
    }

    @Override
    public String getPlaceName()
    {
        return _placeName;
    }

    @Override
    public Long getPrimeKey()
    {
        return _primeKey;
    }

    @Override
    public LocalDateTime getTime()
    {
        return _time;
    }

    @Override
    public void setAdress(String address)
    {
        this._address = address;
    }

    @Override
    public void setAltitute(Double altitude)
    {
        this._altitude = altitude;
    }

    @Override
    public void setCarId(Long carId)
    {
        this._carId = carId;
    }

    @Override
    public void setCost(Float cost)
    {
        this._cost = cost;
    }

    @Override
    public void setDescription(String description)
    {
        this._desc = description;
    }

    @Override
    public void setImageUrl(String imageUrl)
    {
        this._imageUrl = imageUrl;
    }

    @Override
    public void setJourneyId(Long journeyId)
    {
        this._journeyId = journeyId;
    }

    @Override
    public void setLatitude(Double latitude)
    {
        this._latitude = latitude;
    }

    @Override
    public void setLongitude(Double longitude)
    {
        this._longitude = longitude;
    }

    @Override
    public void setMileage(Integer mileage)
    {
        this._iMileage = mileage;
    }

    @Override
    public void setPlaceId(String placeId)
    {
        this._placeId = placeId;
    }

    @Override
    public void setPlaceName(String placeName)
    {
        this._placeName = placeName;
    }

    @Override
    public void setPrimeKey(Long primeKey)
    {
        this._primeKey = primeKey;
    }

    @Override
    public void setTime(LocalDateTime time)
    {
        this._time = time;
    }

    /**
     * Liefert Löschflag
     * 
     * @return Boolean
     */
    public Boolean getIsDeleted()
    {
        return _isDeleted;
    }

    /**
     * Setzt Löschflag
     * 
     * @param isDirty
     */
    @Override
    public void setIsDeleted(Boolean isDirty)
    {
        this._isDeleted = isDirty;
    }

    @Override
    public Long getDataVersionSinceLastSync()
    {
        return _dataVersionSinceLastSync;
    }

    @Override
    public void setDataVersionSinceLastSync(Long dataVersionSinceLastSync)
    {
        this._dataVersionSinceLastSync = dataVersionSinceLastSync;
    }

    @Override
    public Long getRemoteId()
    {
        return _remoteId;
    }

    @Override
    public void setRemoteId(Long remoteId)
    {
        this._remoteId = remoteId;
    }

    @Override
    public Long getVersion()
    {
        return _version;
    }

    @Override
    public void setVersion(Long version)
    {
        this._version = version;
    }

    /**
     * Returns the attached object, which can be null even when getCategoryId returns an id.
     */
    @Override
    public ListItem getCategory()
    {
        return _category;
    }

    public Schedule getJourney()
    {
        return _journey;
    }

    @Override
    public Car2 getCar()
    {
        return _car;
    }

    @Override
    public Long getCategoryId()
    {
        return _categoryId;
    }

    @Override
    public void setCagegoryId(Long categoryId)
    {
        this._categoryId = categoryId;
    }

    @Override
    public String getRemoteImageUrl()
    {
        return _remoteImageUrl;
    }

    /**
     * Stubs: an expense keeps no name, thumbnail or color, and createThumbnail does nothing.
     */
    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void setRemoteImageUrl(String url)
    {
        this._remoteImageUrl = url;
    }

    public void createThumbnail(int dimension, int finallColorID)
    {

    }

    public Bitmap getThumb(Context mContext)
    {
        return null;
    }


    public Integer getColor() {
        return null;
    }
}
