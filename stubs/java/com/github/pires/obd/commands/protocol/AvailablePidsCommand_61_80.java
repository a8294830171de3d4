// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.protocol;

/**
 * Supported PIDs 61 to 80, PID 01 60: a 32-bit bitmap, highest bit first. Reading and the result
 * (the reply's hex data after "4160") are 1.0's {@link AvailablePidsCommand}.
 */
public class AvailablePidsCommand_61_80 extends AvailablePidsCommand {

    public AvailablePidsCommand_61_80() {
        super("01 60");
    }

    @Override
    public String getName() {
        return "Available PIDs 61-80";
    }
}
