/*
 * Turns one fuel expense into the display strings of a report row, or holds three preformatted
 * strings for a summary row. The expense constructor formats each non-null field with its own
 * NumberFormat or date formatter and keeps empty strings for null ones. It also looks up the car
 * through the data session to build the car info text.
 */
package app.report;

import app.dao.TimeDao;
import app.data2.FuelExpense;
import app.data3.DataSession;
import app.route.DateFormats;
import app.route.DistanceFormatter;
import car.Car2;

import java.text.NumberFormat;

public class FuelEntryRow {

    private String time = "";
    private String costPerLiter = "";
    private String cost = "";
    private String liter = "";
    private String carInfo = "";
    private String description = "";
    NumberFormat literFormat = DistanceFormatter.twoDecimalFormat();
    NumberFormat costPerLiterFormat = DistanceFormatter.threeDecimalFormat();
    NumberFormat costFormat = DistanceFormatter.twoDecimalFormat();
    /**
     * Unlike the other strings, mileage has no default and stays null unless the expense supplies
     * one.
     */
    private String mileage;

    public String getCarInfo() {
        return this.carInfo;
    }

    /**
     * Used for the summary row: time, car info and description keep their empty defaults and
     * mileage stays null.
     */
    public FuelEntryRow(String costPerLiter, String liter, String cost) {
        this.costPerLiter = costPerLiter;
        this.liter = liter;
        this.cost = cost;
    }

    public String getCost() {
        return cost;
    }

    public String getCostPerLiter() {
        return costPerLiter;
    }

    public String getDescription() {
        return description;
    }

    public String getLiter() {
        return liter;
    }

    public String getMileage() {
        return mileage;
    }

    public String getTime() {
        return time;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public FuelEntryRow(FuelExpense fuelExpense, TimeDao timeDao, DataSession db, DistanceFormatter distanceFormatter) {

        if (fuelExpense.getTime() != null) {
            time = DateFormats.formatShortDateTime(fuelExpense.getTime());
        }
        if (fuelExpense.getMileage() != null) {
            mileage = distanceFormatter.formatInt(fuelExpense.getMileage());
        }
        if (fuelExpense.getCostPerLiter() != null) {
            costPerLiter = costPerLiterFormat.format(fuelExpense.getCostPerLiter());
        }
        if (fuelExpense.getLiter() != null) {
            liter = literFormat.format(fuelExpense.getLiter());
        }
        if (fuelExpense.getCost() != null) {
            cost = costFormat.format(fuelExpense.getCost());
        }
        if (fuelExpense.getDescription() != null) {
            description = fuelExpense.getDescription();
        }

        // Car info is built only when timeDao is non-null and the expense has a car id, and db
        // must then be non-null. Each present part is followed by a space, so brand X and plate Y
        // give "X Y ".
        if (timeDao != null && fuelExpense.getCarId() != null) {
            Car2 car2 = db.loadById(fuelExpense.getCarId());
            if (car2 != null) {
                StringBuilder builder = new StringBuilder();

                if (car2.getBrand() != null) {
                    builder.append(car2.getBrand());
                    builder.append(" ");
                }
                if (car2.getLicencePlate() != null) {
                    builder.append(car2.getLicencePlate());
                    builder.append(" ");
                }
                setCarInfo(builder.toString());
            }
        }

        if (getCarInfo() == null) {
            setCarInfo("");
        }
    }
}
