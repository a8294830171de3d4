/*
 * Maps expenses between the Expenses entity and a DTO. The time goes through TripData's string and
 * date-time helpers, and cost, mileage, place and coordinates are copied field by field. Neither
 * direction fills CategoryId, CarId, UserId or JourneyId.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.Expenses;

public class ExpenseData extends ExpensesBaseData {
    public Long CategoryId;


    public static Expenses convert(ExpenseData expensesData){
        Expenses expenses = new Expenses();
        // Time is passed to the helper even when null, so what a missing time becomes depends on
        // that helper.
        expenses.setTime(TripData.convertStringToLocalDateTime(expensesData.Time));
        expenses.setDescription(expensesData.Description);
        expenses.setCost(expensesData.Cost);
        expenses.setMileage(expensesData.Mileage);

        expenses.setIsDeleted(expensesData.IsDeleted);
        expenses.setVersion(expensesData.Version);

        expenses.setPlaceId(expensesData.PlaceId);
        expenses.setPlaceName(expensesData.PlaceName);
        expenses.setAdress(expensesData.Adress);
        expenses.setLatitude(expensesData.Latitude);
        expenses.setLongitude(expensesData.Longitude);
        expenses.setAltitute(expensesData.Altitude);
        return expenses;
    }

    public static ExpenseData convert(Expenses expenses){
        ExpenseData data = new ExpenseData();
        // The outbound DTO gets no Id; its deletion flag and version come from the entity's
        // getters.
        data.Time = TripData.convertToMyTimeFormat(expenses.getTime());
        data.Description = expenses.getDescription();
        data.Cost = expenses.getCost();
        data.Mileage = expenses.getMileage();

        data.IsDeleted = expenses.getIsDeleted();
        data.Version = expenses.getVersion();

        data.PlaceId = expenses.getPlaceId();
        data.PlaceName = expenses.getPlaceName();
        data.Adress = expenses.getAdress();
        data.Latitude = expenses.getLatitude();
        data.Longitude = expenses.getLongitude();
        data.Altitude = expenses.getAltitute();

        return data;
    }

}
