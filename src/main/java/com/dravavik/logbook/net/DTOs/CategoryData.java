/*
 * Maps trip categories between TripCategory entities and a DTO that can nest child categories.
 * Inbound conversion recurses through Children and so builds the whole tree. Outbound conversion
 * copies only the node itself, sets Id from the remote id and leaves Children empty. Direction and
 * record type travel as integer codes, and a null code leaves the matching value unset on either
 * side. None of these converters reads or writes Parent, ParentObject, UserId or TimeRecords.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.TripCategory;
import com.dravavik.logbook.entities.enums.CategoryDirection;
import com.dravavik.logbook.entities.enums.RecordType;

import java.util.ArrayList;
import java.util.List;

public class CategoryData {
    public Long Id;
    public String Title;
    public String Description;
    public boolean IsDeleted;
    public Long Version;
    public String Adress;
    public Double Latitude;
    public Double Longitude;
    private String DepartureAdress;
    public Double DepartureLatitude;
    public Double DepartureLongitude;
    public Double Altitude;
    public Float Speed;
    public Long Time;

    public CategoryData ParentObject;
    public Long Parent;
    public String UserId;
    /**
     * Starts as an empty list, so a new instance converts with no children; convert still checks
     * for null in case the field is replaced.
     */
    public CategoryDataList Children = new CategoryDataList();
    public TimeRecordDataList TimeRecords = new TimeRecordDataList();
    /**
     * Integer codes for CategoryDirection and RecordType; null means not set.
     */
    public Integer directionCode;
    public Integer recordTypeCode;

    public static TripCategory convert(CategoryData data) {
        TripCategory category = new TripCategory();
        category.setTitle(data.Title);
        category.setDescription(data.Description);
        category.setAdress(data.Adress);
        category.setLatitude(data.Latitude);
        category.setLongitude(data.Longitude);
        // The entity's setters take a primitive, so a category without a departure keeps its null.
        if (data.DepartureLatitude != null) category.setDepartureLatitude(data.DepartureLatitude);
        if (data.DepartureLongitude != null) category.setDepartureLongitude(data.DepartureLongitude);
        category.setDepartureAdress(data.DepartureAdress);
        category.setAltitute(data.Altitude);
        category.setSpeed(data.Speed);
        category.setTime(data.Time);
        if (data.directionCode != null) {
            category.setDirection(CategoryDirection.fromInteger(data.directionCode));
        }

        if (data.recordTypeCode != null) {
            category.setRecordType(RecordType.fromInteger(data.recordTypeCode));
        }

        // The deletion flag and version go straight into the entity's fields, not through setters.
        category._isDeleted = data.IsDeleted;
        category._version = data.Version;
        // Each child runs through this same method, so a nested tree is copied to any depth,
        // keeping list order.
        if (data.Children != null) {
            for (CategoryData child : data.Children) {
                category.Children.add(CategoryData.convert(child));
            }
        }


        return category;
    }

    public static CategoryData convert(TripCategory category) {
        CategoryData data = new CategoryData();
        data.Id = category.getRemoteId();
        data.Title = category.getTitle();
        data.Description = category.getDescription();
        data.Adress = category.getAdress();
        data.Latitude = category.getLatitude();
        data.Longitude = category.getLongitude();
        data.DepartureLatitude = category.getDepartureLatitude();
        data.DepartureLongitude = category.getDepartureLongitude();
        data.DepartureAdress = category.getDepartureAdress();
        data.Altitude = category.getAltitute();
        data.Speed = category.getSpeed();
        data.Time = category.getTime();
        data.IsDeleted = category._isDeleted;
        data.Version = category._version;
        if (category.getRecordType() != null) {
            data.recordTypeCode = category.getRecordType().getCode();
        }

        if (category.getDirection() != null) {
            data.directionCode = category.getDirection().getCode();
        }

        return data;
    }

    /**
     * Converts every item in order; an empty list gives an empty result, and a null list throws
     * NullPointerException at the loop.
     */
    public static List<TripCategory> convert2(CategoryDataList list){
        List<TripCategory> cats = new ArrayList<>();

        for (CategoryData categoryData : list){
            cats.add(convert(categoryData));
        }

        return cats;
    }

    @Override
    public String toString() {
        // Shows the category by its title, which may be null.
        return this.Title;
    }
}
