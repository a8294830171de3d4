/*
 * Turns logged sensor readings into chart data and axis labels. buildSeries reads one numeric
 * getter, chosen by name, from every log through ReflectValues and places each reading at its time
 * offset from the first log. Each value is shifted up by minus the sensor minimum so the lowest
 * reading sits at zero, and emptySeries sizes the vertical range the same way.
 */
package app.dashboard;

import com.dravavik.logbook.entities.OdbLog;

import app.obd.SensorSpec;
import app.route.CrashHandler;
import app.chart.GraphPoint;
import app.chart.GraphSeries;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public abstract class ChartData {

    public static GraphSeries buildSeries(String methodName, List<? extends OdbLog> logs, SensorSpec sensorSpec) {
        GraphSeries graph = emptySeries(sensorSpec);

        // An empty list returns the zero-length series from emptySeries before logs.get(0) is
        // touched.
        if (logs.size()<1) {
            return graph;
        }

        DateTime startTime = logs.get(0).getTime().toDateTime(DateTimeZone.UTC);
        DateTime stopTime = logs.get(logs.size()-1).getTime().toDateTime(DateTimeZone.UTC);
        graph.duration  = new Duration(startTime,stopTime);
        for ( OdbLog logPoint : logs) {

            Object value = 0.0;
            // A missing getter leaves value at 0.0 and unshifted, so that point sits at the bottom
            // of the axis; otherwise a reading of 20 with a minimum of -40 is stored as 60.
            try {
                Method method = logPoint.getClass().getMethod(methodName);
                value = ReflectValues.readNumber(logPoint,method);
                //values that below zero are shifted
                value = (Double) value + (-1.0 * sensorSpec.getMin());
            } catch (Exception e) {
                e.printStackTrace();
                CrashHandler.log(e.toString());
            }

            // X is the time elapsed since the first log, not wall-clock time.
            Duration x = new Duration(startTime,logPoint.getTime().toDateTime(DateTimeZone.UTC));
            GraphPoint point = new GraphPoint(x,((Double)value).floatValue());
            graph.points.add(point);

        }

        return graph;


    }

    public static List<String> buildAxisLabels(SensorSpec sensorSpec) {
        List<String> axisLabels = new ArrayList<>();
        int decimals = sensorSpec.getDecimals();
        //values that below zero are shifted
        Double delta = (sensorSpec.getMax() + (-1 * sensorSpec.getMin())) / decimals;
        Double nextValue =  sensorSpec.getMin();
        for (int i=0;i<decimals;i++) {
            String text = nextValue.intValue() +sensorSpec.getUnit();
            axisLabels.add(text);
            nextValue = nextValue + delta;

        }
        return axisLabels;

    }

    public static GraphSeries emptySeries(SensorSpec sensorSpec2) {
        Double max;
        if (sensorSpec2!=null) {
            //values that below zero are shifted
            max = sensorSpec2.getMax() + (-1 * sensorSpec2.getMin());
        } else {
            max=-1.0;
        }
        // Example: min -40 and max 120 give a top of 160, matching the shift applied in
        // buildSeries.
        GraphSeries graph = new GraphSeries(new Duration(0), max.floatValue());
        return graph;
    }


}
