// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.pressure;

/** Intake manifold absolute pressure, PID 01 0B: A kPa. Handed on to 1.0's {@link IntakeManifoldPressureCommand}. */
public class IntakeManifoldPressure extends IntakeManifoldPressureCommand {

    public IntakeManifoldPressure() {
        super();
    }
}
