/*
 * Holds fields shared by expense and refuel DTOs: owner ids, a time string, cost, mileage,
 * journey, and place with coordinates.
 */
package com.dravavik.logbook.net.DTOs;

public abstract class ExpensesBaseData extends DtoBase {
    public Long CarId;
    public Long UserId;
    public String Time;
    public String Description;
    public Float Cost;
    public Integer Mileage;

    public Long JourneyId;

    public String PlaceId;
    public String PlaceName;
    public String Adress;
    public Double Latitude;
    public Double Longitude;
    public Double Altitude;
}
