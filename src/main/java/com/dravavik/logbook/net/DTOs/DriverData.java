/*
 * Converts drivers between CarSummary and a DTO. Inbound, it builds an AppUser, keeps the Id as
 * its prime key and derives muted and contrasting shades from the parsed colour.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.AppUser;

import app.route.ColorUtils;

import car.CarSummary;

public class DriverData extends DtoBase {
    public String Name;
    public String Color;

    public static DriverData convert(CarSummary appUser) {
        DriverData driverData = new DriverData();

        driverData.Name = appUser.getName();
        // A null colour becomes an empty string; outbound conversion does not copy Id.
        driverData.Color = appUser.getColor() == null ? "" : "#" + Integer.toHexString(appUser.getColor());
        driverData.IsDeleted = appUser.getIsDeleted();
        driverData.Version = appUser.getVersion();

        return driverData;
    }

    public static CarSummary convert(DriverData driverData) {
        AppUser appUser = new AppUser();
        appUser.setPrimeKey(driverData.Id);
        appUser.setName(driverData.Name);

        // An empty or malformed colour makes parseColor throw; the catch logs it and leaves the
        // colour and its shades unset.
        try {
            appUser.setColor(android.graphics.Color.parseColor(driverData.Color));
            if (appUser.getColor() != null) {
                appUser.setDarkerColor(ColorUtils.getMutedColor(appUser.getColor()));
                appUser.setHighContrastColor(ColorUtils.getContrastingColor(appUser.getColor()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        appUser.setIsDeleted(driverData.IsDeleted);
        appUser.setVersion(driverData.Version);

        return appUser;
    }
}
