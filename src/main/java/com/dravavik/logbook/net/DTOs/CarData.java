/*
 * Copies car settings both ways between the Car2 model and a flat DTO. Outbound, the int colour
 * becomes a hex string, and a null fuel type becomes 0; the device type travels as an int code.
 * Inbound, a new Car is built, its colour is parsed back, and muted and contrasting shades are
 * derived through ColorUtils. IsDeleted and Version come from DtoBase and travel both ways, while
 * Id is copied in neither direction.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.Car;

import app.route.ColorUtils;

import car.Car2;

import device.DeviceInfo;

public class CarData extends DtoBase {
    public String Brand;
    public String LicencePlate;
    public String Color;
    private String BtInfo;
    private String BtAdress;
    private int FuelType;
    private String ObdiiName;
    private String ObdiiGuid;
    private int ObdiiDeviceType;
    private String DesiredCommands;
    private String AvailableCommands;
    private Integer ReferenceMileage;

    public static CarData convert(Car2 car) {
        CarData carData = new CarData();

        carData.Brand = car.getBrand();
        carData.LicencePlate = car.getLicencePlate();
        // An opaque colour such as 0xFF336699 is a negative int, so toHexString gives all eight
        // digits and the string is "#ff336699"; a null colour becomes an empty string.
        carData.Color = car.getColor() == null
                ? ""
                : "#" + Integer.toHexString(car.getColor());
        carData.FuelType = car.getFuelType() == null ? 0 : car.getFuelType();
        carData.IsDeleted = car.getIsDeleted();
        carData.Version = car.getVersion();
        // ObdiiName carries the OBDII info and ObdiiGuid the OBDII address; the inbound conversion
        // maps them back to the same two properties.
        carData.ObdiiName = car.getOBDIIInfo();
        carData.ObdiiGuid = car.getOBIIAdress();
        carData.ObdiiDeviceType = car.getDeviceType().getCode();
        carData.DesiredCommands = car.getDesiredCommands();
        carData.AvailableCommands = car.getAvailableCommands();
        carData.BtInfo = car.getBtInfo();
        carData.BtAdress = car.getBtAdress();
        carData.ReferenceMileage = car.getReferenceMileage();

        return carData;
    }

    public static Car2 convert(CarData carData) {
        Car car = new Car();
        car.setBrand(carData.Brand);
        car.setLicencePlate(carData.LicencePlate);
        car.setFuleType(carData.FuelType);
        // An empty or malformed Color makes parseColor throw; the catch prints the trace and skips
        // the colour and its shades, and the remaining fields are still copied.
        try {
            car.setColor(android.graphics.Color.parseColor(carData.Color));
            if (car.getColor() != null) {
                car.setDarkerColor(ColorUtils.getMutedColor(car.getColor()));
                car.setHighContrastColor(ColorUtils.getContrastingColor(car.getColor()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        car.setIsDeleted(carData.IsDeleted);
        car.setVersion(carData.Version);
        car.setOBDIIInfo(carData.ObdiiName);
        car.setOBDIIAdress(carData.ObdiiGuid);
        car.setDeviceType(DeviceInfo.ConnectionType.fromCode(carData.ObdiiDeviceType));
        car.setDesiredCommands(carData.DesiredCommands);
        car.setAvailableCommands(carData.AvailableCommands);
        // -1 marks an unset reference mileage
        if (carData.ReferenceMileage != null && !carData.ReferenceMileage.equals(-1)) {
            car.setReferenceMileage(carData.ReferenceMileage);
        }
        car.setBtInfo(carData.BtInfo);
        car.setBtAdress(carData.BtAdress);
        return car;
    }
}
