// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperatureextended;

/** Catalyst temperature bank 2 sensor 1, PID 01 3D: (A*256 + B) / 10 - 40 degrees C. */
public class CatalystTemperatureBank2Sensor1 extends CatalystTemperatureCommand {

    public CatalystTemperatureBank2Sensor1() {
        super("01 3D");
    }

    @Override
    public String getName() {
        return "Catalyst Temperature Bank 2 Sensor 1";
    }
}
