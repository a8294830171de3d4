/*
 * Persists a user-selectable category with title, description, color, icon and the sync fields
 * shared with the other entities. The icon is stored as an index, not an id: setIcon converts an
 * id to its index through IdIndexMap.indexById, and getIcon converts back through idByIndex. The
 * image, name and thumbnail methods required by the interfaces are empty or return null.
 */
package com.dravavik.logbook.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;

import java.util.Map;

import app.data2.ListItem;

import app.model.IdIndexMap;

import entity.LogbookEntity;

/**
 * Kategorie mit Icon zur Auswahl durch den Benutzer
 */
public class Category
        implements ListItem, LogbookEntity
{

    // ************************************************************************
    // Prime

    @DatabaseField(generatedId = true)
    private Long    _primeKey;

    // ************************************************************************
    // Eigenschaften

    @DatabaseField
    private String  _title;

    @DatabaseField
    private String  _description;

    @DatabaseField
    public Integer _color;

    @DatabaseField
    public Integer _icon;

    @DatabaseField
    public Boolean _isDeleted = false;

    @DatabaseField
    public Long _version;
    
    /**
     * The chained assignment starts both _version and this counter at 0 for a new object.
     */
    @DatabaseField
    public Long _dataVersionSinceLastSync = _version = 0L;

    // ************************************************************************
    // Getter und Setter

    @Override
    public Long getPrimeKey()
    {
        return _primeKey;
    }

    /**
     * Liefert Name der Kategorie
     * 
     * @return String
     */
    @Override
    public String getTitle()
    {
        return _title;
    }

    /**
     * Liefert Beschreibung
     * 
     * @return String
     */
    @Override
    public String getDescription()
    {
        return _description;
    }

    /**
     * Liefert Icon, bei unbekanntem Index das Icon an Position 3
     * 
     * @return Integer
     */
    @Override
    public Integer getIcon()
    {
        // The raw Map result is cast to Integer, so idByIndex must hold Integer ids for the lookup
        // to succeed.
        Map idByIndex = IdIndexMap.idByIndex;
        return (Integer) (!idByIndex.containsKey(_icon) ? IdIndexMap.ids.get(3) : idByIndex.get(_icon));
    }
    
    /**
     * Stores the value directly as an index and skips the id-to-index lookup in setIcon, so
     * callers must pass an index, not an icon id.
     */
    public void repairIcon(int newIconIndex){
        _icon=newIconIndex;
    }

    @Override
    public void setPrimeKey(Long primeKey)
    {
        _primeKey = primeKey;
    }

    /**
     * Setzt Name der Kategorie
     */
    @Override
    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * Setzt Beschreibung
     */
    @Override
    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Setzt Icon, unbekannte Icons werden auf Index 3 abgebildet
     */    
    @Override
    public void setIcon(Integer icon)
    {
         // Expects an icon id. The raw lookup is cast to Integer, so indexById must map ids to
         // Integer indexes.
         Map indexById = IdIndexMap.indexById;
         _icon = !indexById.containsKey(icon) ? Integer.valueOf(3) : (Integer) indexById.get(icon);
    }

    /**
     * Liefert Löschflag
     * 
     * @return Boolean
     */
    @Override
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
        this._isDeleted=isDirty;
    }

    @Override
    public Long getDataVersionSinceLastSync() {
        return _dataVersionSinceLastSync;
    }

    @Override
    public void setDataVersionSinceLastSync(Long dataVersionSinceLastSync) {
        this._dataVersionSinceLastSync = dataVersionSinceLastSync;
    }

    @Override
    public Long getRemoteId() {
        return _remoteId;
    }

    @Override
    public void setRemoteId(Long remoteId) {
        this._remoteId = remoteId;
    }

    @Override
    public Long getVersion() {
        return _version;
    }

    @Override
    public void setVersion(Long version) {
        this._version = version;
    }

    /**
     * Stubs required by the interfaces: a category keeps no image, name, thumbnail or remote
     * image, and the matching setters discard their argument.
     */
    @Override
    public String getImageUrl() {
        return null;
    }

    public Bitmap getThumb(Context mContext) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setImageUrl(String url) {
        
    }

    /**
     * Server-side id exposed through getRemoteId and setRemoteId; null until set.
     */
    @DatabaseField
    private Long _remoteId;

    public void createThumbnail(int dimension, int filterId) {
        
    }

    @Override
    public void setColor(Integer c) {
        this._color =  c;
    }

    @Override
    public String getRemoteImageUrl() {
        return null;
    }

    @Override
    public void setRemoteImageUrl(String url) {
        
    }

    @Override
    public Integer getColor() {
        return this._color;
    }

}
