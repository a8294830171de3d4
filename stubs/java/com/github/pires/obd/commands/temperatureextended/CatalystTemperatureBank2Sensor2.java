// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperatureextended;

/** Catalyst temperature bank 2 sensor 2, PID 01 3F: (A*256 + B) / 10 - 40 degrees C. */
public class CatalystTemperatureBank2Sensor2 extends CatalystTemperatureCommand {

    public CatalystTemperatureBank2Sensor2() {
        super("01 3F");
    }

    @Override
    public String getName() {
        return "Catalyst Temperature Bank 2 Sensor 2";
    }
}
