/*
 * Maps refuels between the Refuel entity and a DTO built on the shared expense fields. It adds
 * price per liter, liters, average consumption, a full-tank flag and fuel type. Times go through
 * TripData's string helpers. Outbound conversion also sets CarId, which inbound conversion does
 * not read, and neither side copies Id.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.Refuel;

public class RefuelData extends ExpensesBaseData {
    public Float CostPerliter;
    public Float Liter;
    public Float AvgConsumption;
    public Boolean CompleteRefuel;
    public Integer FuelType;

    /**
     * Builds a new Refuel from the DTO; the time string goes to TripData's parser even when null,
     * and CarId, UserId and JourneyId are not read.
     */
    public static Refuel convert( RefuelData refuelData){
        Refuel refuel = new Refuel();
        refuel.setTime(TripData.convertStringToLocalDateTime(refuelData.Time));
        refuel.setDescription(refuelData.Description);
        refuel.setCost(refuelData.Cost);
        refuel.setCostPerLiter(refuelData.CostPerliter);
        refuel.setLiter(refuelData.Liter);
        refuel.setAvgConsumption(refuelData.AvgConsumption);
        refuel.setCompleteRefuel(refuelData.CompleteRefuel);
        refuel.setMileage(refuelData.Mileage);

        refuel.setIsDeleted(refuelData.IsDeleted);
        refuel.setVersion(refuelData.Version);

        refuel.setPlaceId(refuelData.PlaceId);
        refuel.setPlaceName(refuelData.PlaceName);
        refuel.setAdress(refuelData.Adress);
        refuel.setLatitude(refuelData.Latitude);
        refuel.setLongitude(refuelData.Longitude);
        refuel.setAltitute(refuelData.Altitude);
        refuel.setFuleType(refuelData.FuelType);
        return refuel;
    }

    public static RefuelData convert(Refuel refuel){
        RefuelData refuelData = new RefuelData();
        refuelData.Time = TripData.convertToMyTimeFormat(refuel.getTime());
        refuelData.CarId = refuel.getCarId();

        refuelData.Description = refuel.getDescription();
        refuelData.Cost = refuel.getCost();
        refuelData.Mileage = refuel.getMileage();
        refuelData.CostPerliter = refuel.getCostPerLiter();
        refuelData.Liter = refuel.getLiter();

        // Only a finite average consumption is copied; for example, Float.POSITIVE_INFINITY or NaN
        // from the entity leaves AvgConsumption null on the DTO.
        if (refuel.getAvgConsumption() != null && !refuel.getAvgConsumption().isInfinite() && !refuel.getAvgConsumption().isNaN()) {
            refuelData.AvgConsumption = refuel.getAvgConsumption();
        }

        refuelData.CompleteRefuel = refuel.getCompleteRefuel();
        // FuelType is copied as a boxed Integer, so a missing fuel type stays null here, unlike
        // CarData, which turns null into 0.
        refuelData.FuelType = refuel.getFuelType();


        refuelData.PlaceId = refuel.getPlaceId();
        refuelData.PlaceName = refuel.getPlaceName();
        refuelData.Adress = refuel.getAdress();
        refuelData.Latitude = refuel.getLatitude();
        refuelData.Longitude = refuel.getLongitude();
        refuelData.Altitude = refuel.getAltitute();

        refuelData.IsDeleted = refuel.getIsDeleted();
        refuelData.Version = refuel.getVersion();
        return refuelData;
    }

}
