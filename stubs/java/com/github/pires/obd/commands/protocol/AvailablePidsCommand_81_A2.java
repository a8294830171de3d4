// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.protocol;

/**
 * Supported PIDs 81 to A0, PID 01 80: a 32-bit bitmap, highest bit first. Reading and the result
 * (the reply's hex data after "4180") are 1.0's {@link AvailablePidsCommand}.
 */
public class AvailablePidsCommand_81_A2 extends AvailablePidsCommand {

    public AvailablePidsCommand_81_A2() {
        super("01 80");
    }

    @Override
    public String getName() {
        return "Available PIDs 81-A0";
    }
}
