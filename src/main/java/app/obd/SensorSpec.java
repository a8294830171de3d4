/*
 * Holds one sensor's display bounds: unit, min, max, a decimals count and an optional description.
 * Fields are private and have only getters, so values are fixed once a constructor returns.
 * decimals stays at 10 under the three-argument constructor, and description stays null unless the
 * five-argument constructor is used.
 */
package app.obd;

/**
 * Class to hold min, max details ,other stuff for EOBD sensors
 */
public class SensorSpec {

    private int decimals = 10;
    private String unit = "";
    private String description;
    private Double min = 0.0;
    private Double max = 100.0;

    public String getDescription() {
        return description;
    }

    public Double getMax() {
        return max;
    }

    public Double getMin() {
        return min;
    }

    public int getDecimals() {
        return decimals;
    }

    public String getUnit() {
        return unit;
    }


    public boolean isPercentRange() {
        // Double.equals compares exact values: 0 to 100 gives true, while a min of -25 gives
        // false, whatever the unit.
        return (getMin().equals(0.0) && getMax().equals(100.0));
    }

    public SensorSpec(String unit, double min, double max) {
        this.unit = unit;
        this.min = min;
        this.max = max;
    }

    public SensorSpec(String unit,double min ,double max,int decimals ){
        this.unit = unit;
        this.min = min;
        this.max = max;
        this.decimals = decimals;

    }

    public SensorSpec(String unit, int min, double max, int decimals,String descripton)  {
        // The int min widens to double in this delegation, so 0 is stored as 0.0 and still matches
        // isPercentRange.
        this(unit,min,max,decimals);
        this.description = descripton;
    }


}
