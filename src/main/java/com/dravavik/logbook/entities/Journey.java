/*
 * Persists a journey record through ORMLite annotations: a generated key, version and sync
 * counters, a remote id, start and end times, a deletion flag, a title and a description. It
 * implements the Schedule and LogbookEntity contracts. Its name, colour and image members return
 * null or do nothing, so a journey never yields an image path or thumbnail.
 */
package com.dravavik.logbook.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.dravavik.commons.db.MyDatePersister;

import entity.LogbookEntity;

import app.data2.Schedule;

import org.joda.time.LocalDateTime;

public class Journey implements Schedule, LogbookEntity {


    /**
     * Left null on a new object until the database assigns it on insert, as generatedId asks.
     */
    @DatabaseField(generatedId = true)
    private Long _primeKey;

    /**
     * Starts at 0 rather than null, as does _dataVersionSinceLastSync, so both getters return a
     * number for a fresh journey.
     */
    @DatabaseField
    public Long _version = 0L;

    @DatabaseField
    private Long _remoteId;

    @DatabaseField
    public Long _dataVersionSinceLastSync = 0L;

    /**
     * Both times default to the local date and time at construction, so a new journey starts as a
     * span of zero length until setStart or setEnd changes it.
     */
    @DatabaseField(persisterClass = MyDatePersister.class)
    private LocalDateTime _start = new LocalDateTime();

    @DatabaseField(persisterClass = MyDatePersister.class)
    private LocalDateTime _end = new LocalDateTime();

    /**
     * Deletion is recorded in this flag, default false, which this class only reads and writes.
     */
    @DatabaseField
    public Boolean _isDeleted = false;

    public Boolean getIsDeleted() {
        return _isDeleted;
    }

    @Override
    public void setIsDeleted(Boolean isDeleted) {
        this._isDeleted = isDeleted;
    }

    @DatabaseField
    private String _title;
    @DatabaseField
    private String _description;


    public Long getPrimeKey() {
        return _primeKey;
    }

    public void setPrimeKey(Long primKey) {
        this._primeKey = primKey;
    }

    public Long getVersion() {
        return _version;
    }

    public void setVersion(Long version) {
        this._version = version;

    }

    public Long getRemoteId() {
        return _remoteId;
    }

    public void setRemoteId(Long synchronisationId) {
        this._remoteId = synchronisationId;
    }

    /**
     * Returns the name for an object.
     *
     * @return Gets the name
     */
    public String getName() {
        // No name is stored; the text a journey carries is its title.
        return null;
    }

    public Integer getColor() {
        return null;
    }


    public Long getDataVersionSinceLastSync() {
        return _dataVersionSinceLastSync;
    }

    public void setDataVersionSinceLastSync(Long dataVersionSinceLastSync) {
        this._dataVersionSinceLastSync = dataVersionSinceLastSync;
    }

    public LocalDateTime getStart() {
        return _start;
    }

    public void setStart(LocalDateTime start) {
        this._start = start;

    }

    @Override
    public LocalDateTime getEnd() {
        return _end;
    }

    @Override
    public void setEnd(LocalDateTime end) {
        this._end = end;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getTitle() {
        return _title;

    }

    /**
     * Does nothing, in line with getImageUrl returning null: a journey has no image to scale.
     */
    public void createThumbnail(int i, int i2) {

    }

    public void setTitle(String title) {
        this._title = title;

    }

    public Bitmap getThumb(Context context) {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public void setImageUrl(String imageUrl) {

    }

    public String getRemoteImageUrl() {
        return null;
    }

    public void setRemoteImageUrl(String remoteImageUrl) {

    }

    /**
     * Concatenating with "" turns a null title into the text "null" instead of throwing.
     */
    public String toString() {
        return "" + _title;
    }
}
