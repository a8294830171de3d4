// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.fuel;

/** Fuel tank level input, PID 01 2F: A * 100 / 255 %. Handed on to 1.0's {@link FuelLevelCommand}. */
public class FuelLevel extends FuelLevelCommand {

    public FuelLevel() {
        super();
    }
}
