// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.pressure;

/** Absolute barometric pressure, PID 01 33: A kPa. Handed on to 1.0's {@link BarometricPressureCommand}. */
public class BarometricPressure extends BarometricPressureCommand {

    public BarometricPressure() {
        super();
    }
}
