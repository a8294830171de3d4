// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperatureextended;

/** Catalyst temperature bank 1 sensor 2, PID 01 3E: (A*256 + B) / 10 - 40 degrees C. */
public class CatalystTemperatureBank1Sensor2 extends CatalystTemperatureCommand {

    public CatalystTemperatureBank1Sensor2() {
        super("01 3E");
    }

    @Override
    public String getName() {
        return "Catalyst Temperature Bank 1 Sensor 2";
    }
}
