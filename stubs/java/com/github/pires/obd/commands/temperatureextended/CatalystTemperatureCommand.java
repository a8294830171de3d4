// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.temperatureextended;

import com.github.pires.obd.commands.ObdCommand;

/**
 * Catalyst temperature, PIDs 01 3C to 01 3F (no 1.0 class reads these). The reply holds two data
 * bytes A and B after "41 3x": temperature = (A*256 + B) / 10 - 40 degrees C, so it spans
 * -40 to 6513.5 C in steps of 0.1 C.
 */
public abstract class CatalystTemperatureCommand extends ObdCommand {

    private float temperature = 0.0f;

    protected CatalystTemperatureCommand(String command) {
        super(command);
    }

    @Override
    protected void performCalculations() {
        // buffer[0] = 0x41 (mode 01 reply), buffer[1] = the PID, then A and B
        int a = buffer.get(2);
        int b = buffer.get(3);
        temperature = (a * 256 + b) / 10.0f - 40.0f;
    }

    /** Degrees Celsius, 0 before a response. */
    public float getTemperature() {
        return temperature;
    }

    private float getFahrenheit() {
        return temperature * 1.8f + 32.0f;
    }

    @Override
    public String getFormattedResult() {
        return String.format("%.1f%s", useImperialUnits ? getFahrenheit() : temperature, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(useImperialUnits ? getFahrenheit() : temperature);
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? "F" : "C";
    }
}
