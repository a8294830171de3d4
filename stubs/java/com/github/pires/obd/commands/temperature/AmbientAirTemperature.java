// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperature;

/** Ambient air temperature, PID 01 46: A - 40 degrees C. Handed on to 1.0's {@link AmbientAirTemperatureCommand}. */
public class AmbientAirTemperature extends AmbientAirTemperatureCommand {

    public AmbientAirTemperature() {
        super();
    }
}
