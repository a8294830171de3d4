// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.engine;

/** Mass air flow rate, PID 01 10: (A*256 + B) / 100 g/s. Handed on to 1.0's {@link MassAirFlowCommand}. */
public class MassAirFlow extends MassAirFlowCommand {

    public MassAirFlow() {
        super();
    }
}
