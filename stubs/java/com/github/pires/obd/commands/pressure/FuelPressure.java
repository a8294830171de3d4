// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.pressure;

/** Fuel pressure (gauge), PID 01 0A: 3 * A kPa. Handed on to 1.0's {@link FuelPressureCommand}. */
public class FuelPressure extends FuelPressureCommand {

    public FuelPressure() {
        super();
    }
}
