// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.fuel;

/**
 * Fuel type, PID 01 51: A is the fuel type code. Reading and the description text
 * (getFormattedResult) are 1.0's {@link FindFuelTypeCommand}; this class adds the code as an int.
 */
public class FuelType extends FindFuelTypeCommand {

    public FuelType() {
        super();
    }

    /** The fuel type code (com.github.pires.obd.enums.FuelType value), 0 before a response. */
    public int getIntResult() {
        return Integer.parseInt(getCalculatedResult());
    }
}
