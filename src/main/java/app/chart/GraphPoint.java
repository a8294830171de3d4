package app.chart;

import org.joda.time.Duration;

/**
 * One point of a GraphSeries: its time from the start of the series, its value and an optional
 * label drawn under it.
 */
public class GraphPoint {

    public Duration time;
    public Float value;
    public String label;

    public GraphPoint(Duration time, float value) {
        this(time, value, null);
    }

    public GraphPoint(Duration time, Float value, String label) {
        this.time = time;
        this.value = value;
        this.label = label;
    }
}
