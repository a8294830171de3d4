/*
 * Immutable chart row holding a numeric value, a color and three text columns: title, category and
 * detail.
 */
package app.chart;

public class ChartRow {

    private double value;
    private int color;
    private String title;
    private String category;
    private String detail;

    public int getColor() {
        return color;
    }

    public String getCategory() {
        return category;
    }

    public String getDetail() {
        return detail;
    }

    public Double getValue() {
        return value;
    }

    /**
     * The raw value is printed as the percentage, with two decimals and the default locale: 12.5
     * gives "12.50%", and the decimal mark may be a comma.
     */
    public String getPercentText() {
        return String.format("%.2f", getValue()) + "%";
    }

    public ChartRow(double value, int color, String title, String category, String detail) {
        this.value = value;
        this.color = color;
        this.title = title;
        this.category = category;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

}
