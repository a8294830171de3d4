/*
 * Converts geotagged images between ITimeImage and a DTO holding primitive position, bearing and
 * GPS time plus an image type code. Inbound, only position, bearing, GPS time, type and a non-null
 * time are set on a new TimeImage. Id, TimeRecordId, User_id, ImageUrl and Version are copied in
 * neither direction.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.TimeImage;
import com.dravavik.logbook.entities.interfaces.ITimeImage;

public class TimeImageData {
    public long Id;
    public double Latitude;
    public double Longitude;
    public double Altitude;
    public float Bearing;
    public long GpsTime;
    /**
     * Private and zero by default, so a DTO whose type was never set converts through
     * ImageType.fromInteger(0).
     */
    private int imageTypeCode;
    public String Time;
    public long TimeRecordId;
    public String User_id;
    public String ImageUrl;
    public Long Version;

    public static ITimeImage convert(TimeImageData dto) {
        TimeImage timeImage = new TimeImage();

        timeImage.setLatitude(dto.Latitude);
        timeImage.setLongitude(dto.Longitude);
        timeImage.setAltitude(dto.Altitude);
        timeImage.setBearing(dto.Bearing);
        timeImage.setGpsTime(dto.GpsTime);
        timeImage.setImageType(TimeImage.ImageType.fromInteger(dto.imageTypeCode));

        if (dto.Time != null)
            timeImage.setTime(TripData.convertStringToLocalDateTime(dto.Time));

        return timeImage;
    }

    public static TimeImageData convert(ITimeImage timeImage) {
        TimeImageData dto = new TimeImageData();


        // A null getter leaves the primitive at 0, so a missing latitude and a real 0.0 look the
        // same on the DTO; Time is never set outbound.
        if (timeImage.getLatitude() != null)
            dto.Latitude = timeImage.getLatitude();

        if (timeImage.getLongitude() != null)
            dto.Longitude = timeImage.getLongitude();

        if (timeImage.getAltitude() != null)
            dto.Altitude = timeImage.getAltitude();

        if (timeImage.getBearing() != null)
            dto.Bearing = timeImage.getBearing();

        if (timeImage.getGpsTime() != null)
            dto.GpsTime = timeImage.getGpsTime();

        if (timeImage.getImageType() != null)
            dto.imageTypeCode = timeImage.getImageType().getCode();

        return dto;
    }
}
