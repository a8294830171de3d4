/*
 * Stores a named record with image, colour and sync data as an ORMLite table row and exposes it
 * through the CarSummary interface. Each annotated field is a column; the overridden getters and
 * setters read and write those fields directly with no checks, and forename and surename are extra
 * accessors outside the interface. New instances start at version 0, sync data version 0 and not
 * deleted.
 */
package com.dravavik.logbook.entities;

import com.j256.ormlite.field.DatabaseField;

import car.CarSummary;

public class AppUser extends ImageBaseObject implements CarSummary {

    @Override
    public String getImageUrl() {
        return _imageUrl;
    }

    @Override
    public Long getPrimeKey() {
        return _primeKey;
    }

    @Override
    public Long getRemoteId() {
        return _remoteId;
    }

    @Override
    public Long getVersion() {
        return _version;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getRemoteImageUrl() {
        return _remoteImageUrl;
    }

    @Override
    public Boolean getIsDeleted() {
        return _isDeleted;
    }

    @Override
    public void setImageUrl(String value) {
        _imageUrl = value;
    }

    @Override
    public void setPrimeKey(Long value) {
        _primeKey = value;
    }

    @Override
    public void setRemoteId(Long value) {
        _remoteId = value;
    }

    @Override
    public void setVersion(Long value) {
        _version = value;
    }

    @Override
    public void setName(String value) {
        _name = value;
    }

    @Override
    public void setRemoteImageUrl(String value) {
        _remoteImageUrl = value;
    }

    @Override
    public void setIsDeleted(Boolean value) {
        _isDeleted = value;
    }

    @Override
    public Integer getColor() {
        return _color;
    }

    @Override
    public void setColor(Integer value) {
        _color = value;
    }

    /**
     * Generated by the database on insert, so it stays null for an object that has never been
     * stored.
     */
    @DatabaseField(generatedId = true)
    private Long _primeKey;

    @DatabaseField
    private String _name;

    @DatabaseField
    private String _imageUrl;

    @DatabaseField
    private Long _remoteId;

    @DatabaseField
    private Integer _color;

    @DatabaseField
    private String _foreName;

    @DatabaseField
    private String _sureName;

    public String getForename() {
        return _foreName;
    }

    public void setForename(String value) {
        _foreName = value;
    }

    public String getSurename() {
        return _sureName;
    }

    public void setSurename(String value) {
        _sureName = value;
    }

    @DatabaseField
    private String _remoteImageUrl;

    /**
     * Public and defaulting to false, so a new record counts as not deleted until setIsDeleted
     * changes it.
     */
    @DatabaseField
    public Boolean _isDeleted = false;

    @Override
    public Long getDataVersionSinceLastSync() {
        return _dataVersionSinceLastSync;
    }

    @Override
    public void setDataVersionSinceLastSync(Long value) {
        _dataVersionSinceLastSync = value;
    }

    @Override
    public void setDarkerColor(int darkerColor) {
        _darkerColor = darkerColor;
    }

    @Override
    public void setHighContrastColor(int highContrastColor) {
        _highContrastColor = highContrastColor;
    }

    @DatabaseField
    public Long _version;

    /**
     * Starts at 0, like _version, which the constructor sets; both are public, so other classes
     * can change them without the accessors.
     */
    @DatabaseField
    public Long _dataVersionSinceLastSync =  0L;

    @DatabaseField
    private Integer _darkerColor;

    @DatabaseField
    private Integer _highContrastColor;


    public AppUser() {
        super();
        this._version = 0L;
    }

    /**
     * Returns the name, or an empty text when none is set, so a null name never shows as the word
     * null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (this._name != null) {
            sb.append(this._name);
        }

        return sb.toString();
    }


}
