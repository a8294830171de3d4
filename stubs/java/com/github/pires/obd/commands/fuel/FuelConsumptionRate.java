// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.fuel;

/** Engine fuel rate, PID 01 5E: (A*256 + B) / 20 L/h. Handed on to 1.0's {@link ConsumptionRateCommand}. */
public class FuelConsumptionRate extends ConsumptionRateCommand {

    public FuelConsumptionRate() {
        super();
    }
}
