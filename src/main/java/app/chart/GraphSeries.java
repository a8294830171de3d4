package app.chart;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

/**
 * A line series over time for SpeedChart: the time span it covers, the value that reaches the top
 * of the chart, and its GraphPoints in drawing order.
 */
public class GraphSeries {

    public Duration duration;
    public Float maxValue;
    public List points = new ArrayList();

    public GraphSeries(Duration duration, float maxValue) {
        this.duration = duration;
        this.maxValue = maxValue;
    }
}
