/*
 * Converts distances stored in meters, and speeds in meters per second or km/h, into the active
 * unit and formats them as text; it also turns typed values back into meters. Every conversion
 * goes through getMetersPerUnit, 1000 for Km and 1609.344 for Mile. Displayed distances use a
 * one-decimal, ungrouped format from the default locale. Several labels use the Km wording when
 * the default locale's country is GB, even if the unit is Mile.
 */
package app.route;

import android.content.Context;
import android.content.res.Resources;


import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import com.dravavik.freelogbook.R;

public class DistanceFormatter {

    public DistanceUnit unit;

    /**
     * value is the stored integer code; fromValue maps 0 and 1 back and returns null for any other
     * code.
     */
    public enum DistanceUnit{
        Km(0),
        Mile(1);

        private int value;

        DistanceUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DistanceUnit fromValue(int value) {
            switch (value) {
                case 0:
                    return Km;
                case 1:
                    return Mile;
                default:
                    return null;
            }
        }
    }

    public DistanceFormatter(DistanceUnit unit){
        this.unit = unit;
    }

    /**
     * A fresh formatter is built on every call, using the default locale's decimal sign and no
     * grouping, so 12345.67 prints as "12345.7" in an English locale.
     */
    public static NumberFormat oneDecimalFormat(){
        NumberFormat formaterFloat = NumberFormat.getNumberInstance();
        formaterFloat.setMinimumFractionDigits(1);
        formaterFloat.setMaximumFractionDigits(1);
        formaterFloat.setGroupingUsed(false);
        return formaterFloat;
    }

    public static NumberFormat twoDecimalFormat(){
        NumberFormat formaterFloat = NumberFormat.getNumberInstance();
        formaterFloat.setMinimumFractionDigits(2);
        formaterFloat.setMaximumFractionDigits(2);
        formaterFloat.setGroupingUsed(false);
        return formaterFloat;
    }

    public static NumberFormat threeDecimalFormat(){
        NumberFormat formaterFloat = NumberFormat.getNumberInstance();
        formaterFloat.setMinimumFractionDigits(3);
        formaterFloat.setMaximumFractionDigits(3);
        formaterFloat.setGroupingUsed(false);
        return formaterFloat;
    }

    /**
     * The symbol of the currency that the default locale's currency format uses.
     */
    public static String currencySymbol(){
        Currency cc = NumberFormat.getCurrencyInstance().getCurrency();
        return cc.getSymbol();
    }

    public String getDistanceRateLabel(Context activity){
        String countryCode = Locale.getDefault().getCountry();
        if(countryCode == null){
            countryCode = "";
        }

        // With Mile selected but the country GB, this still returns the km label followed by
        // "/km".
        if(unit.equals(DistanceUnit.Km) || countryCode.equals("GB"))
            return activity.getResources().getString(R.string.distanceLabelKm) + "/km";
        else
            return activity.getResources().getString(R.string.distanceLabelMile) + "/mile";
    }

    /**
     * Day-first pattern for Km, month-first for Mile.
     */
    public String getDateTimePattern(){
        if(unit.equals(DistanceUnit.Km))
            return "dd MMM yyyy HH:mm:ss";
        else
            return "MMM/dd/yyyy HH:mm:ss";
    }

    public String formatFloatDistance(Float meters, Context activity){
        boolean km = unit.equals(DistanceUnit.Km);
        String type = km ? activity.getResources().getString(R.string.distanceUnitKm)
                : activity.getResources().getString(R.string.distanceUnitMile);
        // Meters are divided by meters per unit: 2500 meters in Km gives 2.5, printed as "2.5", a
        // space and the unit string.
        return oneDecimalFormat().format(meters/getMetersPerUnit()) +" "+ type;
    }

    public String formatIntDistance(Integer meters, Context activity){
        boolean km = unit.equals(DistanceUnit.Km);
        String type = km ? activity.getResources().getString(R.string.distanceUnitKm)
                : activity.getResources().getString(R.string.distanceUnitMile);
        // The cast forces float division: 16093 meters in Mile is 16093 / 1609.344, about 9.9997,
        // shown as "10.0".
        return oneDecimalFormat().format((float)meters/getMetersPerUnit()) +" "+ type;
    }

    public String formatIntDistanceCompact(Integer meters, Context activity){
        boolean km = unit.equals(DistanceUnit.Km);
        String type = km ? activity.getResources().getString(R.string.distanceUnitKm)
                : activity.getResources().getString(R.string.distanceUnitMile);
        // Same as formatIntDistance but with no space before the unit string.
        return oneDecimalFormat().format((float)meters/getMetersPerUnit()) + type;
    }

    public String getDistanceUnitName(Context activity){
        boolean km = unit.equals(DistanceUnit.Km);
        return km ? activity.getResources().getString(R.string.distanceUnitKm)
                : activity.getResources().getString(R.string.distanceUnitMile);
    }

    public Float convertToUnit(Integer meters, Context activity){
        return (float)meters/getMetersPerUnit();
    }

    public String getVolumeUnitLabel(Context activity){
        String countryCode = Locale.getDefault().getCountry();
        if(countryCode == null){
            countryCode = "";
        }

        if(unit.equals(DistanceUnit.Km) || countryCode.equals("GB"))
            return activity.getResources().getString(R.string.distanceLabelKm);
        else
            return activity.getResources().getString(R.string.distanceLabelMile);
    }

    public String getSpeedUnitName(Context activity){
        String countryCode = Locale.getDefault().getCountry();
        if(countryCode == null){
            countryCode = "";
        }

        if(unit.equals(DistanceUnit.Km) || countryCode.equals("GB"))
            return activity.getResources().getString(R.string.speedLabelKm);
        else
            return activity.getResources().getString(R.string.speedLabelMile);
    }

    public String getSpeedUnitSymbol(Context activity){
        if(unit.equals(DistanceUnit.Km))
            return "km/h";
        else
            return "mph";
    }

    /**
     * An OBD-II speed (km/h) in the active unit, whole numbers with the unit symbol: 100 gives
     * "100 km/h", or "62 mph" in miles.
     */
    public String formatObdSpeed(Integer kmPerHour, Context activity){
        // Multiplying by 1000 turns km/h into meters per hour before the division by meters per
        // unit; Math.round then gives the nearest whole number.
        float speed = kmPerHour * 1000f / getMetersPerUnit();
        return Math.round(speed) + " " + getSpeedUnitSymbol(activity);
    }

    /**
     * A GPS speed (meters per second) in the active unit, whole numbers with the unit symbol: 10
     * m/s gives "36 km/h", or "22 mph" in miles.
     */
    public String formatSpeed(Float metersPerSecond, Context activity){
        // Multiplying by 3600 turns meters per second into meters per hour: 10 m/s is 36000, and
        // divided by 1000 gives 36.
        float speed = metersPerSecond * 3600f / getMetersPerUnit();
        return Math.round(speed) + " " + getSpeedUnitSymbol(activity);
    }

    public String formatFloat(Float meters){
        return oneDecimalFormat().format(meters/getMetersPerUnit());
    }

    public String formatInt(Integer meters){
        // A null distance yields an empty string rather than a number.
        if(meters == null) return "";
        return oneDecimalFormat().format((float)meters/getMetersPerUnit());
    }

    /**
     * Only Km and Mile are defined; -1 is returned for anything else.
     */
    public float getMetersPerUnit(){
        if(unit.equals(DistanceUnit.Km))
            return 1000;
        else if(unit.equals(DistanceUnit.Mile))
            return 1609.344f;
        return -1;
    }

    public Integer toBaseUnits(Float distance){
        if(distance == null){
            return null;
        }
        // intValue truncates toward zero: 2.5 miles is 4023.36 meters, stored as 4023. A null
        // distance passes through as null.
        return Float.valueOf(distance * getMetersPerUnit()).intValue();
    }

    /**
     * A plain parse is tried first; if it fails, commas become dots, so "12,5" gives 12.5. Text
     * that still fails, such as "1,234.5" turned into "1.234.5", gives null, and so does null
     * text.
     */
    public Float parseDistance(String text){
        Float result = null;
        try{
            result = Float.parseFloat(text);
        }
        catch(Exception ex){
            try {
                String corrected = text.replace(",", ".");
                result = Float.parseFloat(corrected);
            }
            catch(Exception ex2){
                result = null;
            }
        }

        return result;
    }
}
