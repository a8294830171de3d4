// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.engine;

/** Throttle position, PID 01 11: A * 100 / 255 %. Handed on to 1.0's {@link ThrottlePositionCommand}. */
public class ThrottlePosition extends ThrottlePositionCommand {

    public ThrottlePosition() {
        super();
    }
}
