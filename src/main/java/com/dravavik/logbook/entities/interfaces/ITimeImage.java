/*
 * Declares the data of an image tied to a time record by id: capture time as a LocalDateTime and a
 * GPS timestamp, image URL and type, position, bearing and speed, and sync ids such as remote id,
 * prime key and data version.
 */
package com.dravavik.logbook.entities.interfaces;

import com.dravavik.logbook.entities.TimeImage;

import org.joda.time.LocalDateTime;

public interface ITimeImage {

    public void setTimeRecordId(Long id);

    public Long getTimeRecordId();

    public LocalDateTime getTime();

    public Long getGpsTime();

    /**
     * As with setAltitude, this takes a primitive while the getter returns a wrapper, so a null
     * value read from the getter cannot be passed back in unchecked.
     */
    public void setGpsTime(long gpsTime);

    public void setImageUrl(String url);

    public String getImageUrl();

    public Double getLatitude();

    public void setLatitude(Double latitude);

    public Double getLongitude();

    public void setLongitude(Double longitude);

    public Double getAltitude();

    public void setAltitude(double altidude);

    public void setSpeed(float speed);

    public void setBearing(Float bearing);

    public Float getBearing();

    public Long getRemoteId();

    public void setRemoteId(Long remoteId);

    public Long get_primeKey();

    public void setPrimeKey(Long primeKey);

    public void setDataVersionSinceLastSync(Long dataVersion);

    public void setTime(LocalDateTime imageTime);

    public String toString();

    public String toString2();

    public TimeImage.ImageType getImageType();

    public void setImageType(TimeImage.ImageType imageType);
}
