// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperature;

/** Engine coolant temperature, PID 01 05: A - 40 degrees C. Handed on to 1.0's {@link EngineCoolantTemperatureCommand}. */
public class EngineCoolantTemperature extends EngineCoolantTemperatureCommand {

    public EngineCoolantTemperature() {
        super();
    }
}
