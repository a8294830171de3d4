// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperatureextended;

/** Catalyst temperature bank 1 sensor 1, PID 01 3C: (A*256 + B) / 10 - 40 degrees C. */
public class CatalystTemperatureBank1Sensor1 extends CatalystTemperatureCommand {

    public CatalystTemperatureBank1Sensor1() {
        super("01 3C");
    }

    @Override
    public String getName() {
        return "Catalyst Temperature Bank 1 Sensor 1";
    }
}
