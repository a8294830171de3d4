/*
 * Declares the accessors of a job entity that takes part in sync (SyncEntity) and has an identity
 * (Identified): title, description, the parent TripCategory by object or by id, destination and
 * departure positions, motion readings, record type, direction and threshold, plus sync
 * bookkeeping such as remote id, local prime key, version, deletion flag and data version since
 * last sync. Most getters return boxed wrappers, so callers must allow for null.
 */
package com.dravavik.logbook.entities.interfaces;

import android.location.Location;

import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.entities.enums.CategoryDirection;
import com.dravavik.logbook.entities.enums.RecordType;

import sync.SyncEntity;

import schedule.Identified;

public interface IJob extends SyncEntity, Identified {

    /**
     * Redeclared as public with an IJob return type, so callers can copy a job without casting
     * from Object.
     */
    public IJob clone();

    public Long getRemoteId();

    public String getTitle();

    public String getDescription();

    public TripCategory getParent();

    public String getAdress();

    public Double getLatitude();

    public Double getLongitude();

    public Float getSpeed();

    public Double getAltitute();

    public RecordType getRecordType();

    public Boolean getIsDeleted();

    public Long getVersion();

    public Long getTime();

    void setRemoteId(Long remoteId);

    public Location getLocation();

    void setTitle(String title);

    void setDescription(String description);

    void setParent(TripCategory parent);

    void setParentId(Long id);

    void setAdress(String adress);

    void setLatitude(Double latitude);

    void setLongitude(Double longitude);

    void setSpeed(Float speed);

    void setAltitute(Double altitute);

    void setRecordType(RecordType recordType);

    void setVersion(Long version);

    void setIsDeleted(Boolean isDeleted);

    void setTime(Long time);

    Long getParentId();

    public void setDataVersionSinceLastSync(Long dataVersion);

    public Long getDataVersionSinceLastSync();

    public void setPrimeKey(Long id);

    public Long getPrimeKey();

    public CategoryDirection getDirection();

    public void setDirection(CategoryDirection direction);

    public String getDepartureAdress();

    public Double getDepartureLatitude();

    public Double getDepartureLongitude();

    public void setDepartureAdress(String departureAdress);

    /**
     * The departure getters return Double but these setters take primitive doubles, so passing a
     * null Double unboxes and throws NullPointerException.
     */
    public void setDepartureLatitude(double departureLatitude);

    public void setDepartureLongitude(double departureLongitude);

    public int getThreshold();

    public void setThreshold(int threshold);

    public Location getDepartureLoacation();

}
