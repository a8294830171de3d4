// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.protocol;

import com.github.pires.obd.commands.ObdCommand;

/**
 * Monitor status since DTCs cleared, PID 01 01 (no 1.0 class reads the monitor bits). The reply
 * holds four data bytes A, B, C, D after "41 01":
 * <ul>
 * <li>A: bit 7 MIL on, bits 0-6 number of confirmed emission DTCs (not used here);</li>
 * <li>B: bit 3 set for compression ignition (diesel); bits 0-2 say which continuous monitors
 * (misfire, fuel system, components) the vehicle has, bits 4-6 which of them are incomplete;</li>
 * <li>C: which non-continuous monitors the vehicle has, D: which of them are incomplete. For
 * spark ignition all eight bits are monitors; for compression ignition bits 2 and 4 are
 * reserved.</li>
 * </ul>
 * The result is the number of monitors the vehicle has, and how many of them have completed.
 */
public class ActiveMonitorCount extends ObdCommand {

    private static final int SPARK_NON_CONTINUOUS = 0xFF;
    private static final int COMPRESSION_NON_CONTINUOUS = 0xEB; // bits 2 and 4 reserved

    private int available = 0;
    private int incomplete = 0;

    public ActiveMonitorCount() {
        super("01 01");
    }

    @Override
    protected void performCalculations() {
        // buffer[0] = 0x41 (mode 01 reply), buffer[1] = 0x01, then A B C D
        int b = buffer.get(3);
        int c = buffer.get(4);
        int d = buffer.get(5);

        int continuousAvailable = b & 0x07;
        int continuousIncomplete = (b >> 4) & 0x07 & continuousAvailable;

        int mask = (b & 0x08) != 0 ? COMPRESSION_NON_CONTINUOUS : SPARK_NON_CONTINUOUS;
        int nonContinuousAvailable = c & mask;
        int nonContinuousIncomplete = d & nonContinuousAvailable;

        available = Integer.bitCount(continuousAvailable) + Integer.bitCount(nonContinuousAvailable);
        incomplete = Integer.bitCount(continuousIncomplete) + Integer.bitCount(nonContinuousIncomplete);
    }

    @Override
    public String getFormattedResult() {
        return String.format("%d monitors, %d complete, %d incomplete",
                available, available - incomplete, incomplete);
    }

    /** The number of monitors the vehicle has. */
    @Override
    public String getCalculatedResult() {
        return String.valueOf(available);
    }

    @Override
    public String getName() {
        return "Active Monitor Count";
    }
}
