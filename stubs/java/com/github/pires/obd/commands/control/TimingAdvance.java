// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.control;

/**
 * Timing advance, PID 01 0E. Handed on to 1.0's {@link TimingAdvanceCommand}, which is a
 * PercentageObdCommand (A * 100 / 255); the project's callers read it with getPercentage().
 */
public class TimingAdvance extends TimingAdvanceCommand {

    public TimingAdvance() {
        super();
    }
}
