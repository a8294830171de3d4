// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.engine;

/** Calculated engine load, PID 01 04: A * 100 / 255 %. Handed on to 1.0's {@link LoadCommand}. */
public class EngineLoad extends LoadCommand {

    public EngineLoad() {
        super();
    }
}
