/*
 * Reads a value from a log by invoking a getter found by reflection, either as a Double for gauges
 * and charts or as text.
 */
package app.dashboard;

import com.dravavik.logbook.entities.OdbLog;

import java.lang.reflect.Method;

public abstract class ReflectValues {

    public static Double readNumber(OdbLog logPoint, Method method) {
        Double number = 0.0;
        try {

            Object value = method.invoke(logPoint);
            if (value!=null) {
                // Only the boxed Double, Float and Integer return types are converted; any other
                // type, a primitive type, a null result or a thrown exception leaves 0.0.
                if (method.getReturnType().equals(Double.class)) {
                    number = (Double) value;
                }
                if (method.getReturnType().equals(Float.class)) {
                    number = ((Float) value).doubleValue();
                }
                if (method.getReturnType().equals(Integer.class)) {
                    number = ((Integer) value).doubleValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    public static String readText(OdbLog logPoint, Method method) {
        String valueString = "";
        try {
            Object value = method.invoke(logPoint);
            if (value!=null) {
                if (method.getReturnType().equals(Double.class)) {
                    valueString = ((Double) value).toString();
                }
                if (method.getReturnType().equals(Float.class)) {
                    valueString = ((Float) value).toString();
                }
                if (method.getReturnType().equals(Integer.class)) {
                    valueString = ((Integer) value).toString();
                }
                // String is also accepted here, while other types and null give an empty string.
                if (method.getReturnType().equals(String.class)) {
                    valueString = (String) value;
                }
            }
        } catch (Exception e) {
            // A failed call returns the exception's message instead, which may be null.
            valueString = e.getMessage();
        }
        return valueString;
    }
}
