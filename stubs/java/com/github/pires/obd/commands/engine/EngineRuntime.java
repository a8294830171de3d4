// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.engine;

/**
 * Run time since engine start, PID 01 1F: seconds = A*256 + B. The reading and formatting are
 * done by 1.0's {@link RuntimeCommand}; this class adds the number as an int.
 */
public class EngineRuntime extends RuntimeCommand {

    public EngineRuntime() {
        super();
    }

    /** Seconds since engine start, as computed by RuntimeCommand (0 before a response). */
    public int getValue() {
        return Integer.parseInt(getCalculatedResult());
    }
}
