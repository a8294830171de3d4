// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.fuel;

/**
 * Holder of the four fuel trim commands, PIDs 01 06 to 01 09: (A - 128) * 100 / 128 %. Each
 * nested class is 1.0's {@link FuelTrimCommand} for one {@link com.github.pires.obd.enums.FuelTrim}
 * bank; its name is the bank's text, e.g. "Short Term Fuel Trim Bank 1".
 */
public final class FuelTrim {

    private FuelTrim() {
    }

    /** Short term fuel trim bank 1, PID 01 06. */
    public static class FuelTrimCommandShortBank1 extends FuelTrimCommand {
        public FuelTrimCommandShortBank1() {
            super(com.github.pires.obd.enums.FuelTrim.SHORT_TERM_BANK_1);
        }
    }

    /** Long term fuel trim bank 1, PID 01 07. */
    public static class FuelTrimCommandLongBank1 extends FuelTrimCommand {
        public FuelTrimCommandLongBank1() {
            super(com.github.pires.obd.enums.FuelTrim.LONG_TERM_BANK_1);
        }
    }

    /** Short term fuel trim bank 2, PID 01 08. */
    public static class FuelTrimCommandShortBank2 extends FuelTrimCommand {
        public FuelTrimCommandShortBank2() {
            super(com.github.pires.obd.enums.FuelTrim.SHORT_TERM_BANK_2);
        }
    }

    /** Long term fuel trim bank 2, PID 01 09. */
    public static class FuelTrimCommandLongBank2 extends FuelTrimCommand {
        public FuelTrimCommandLongBank2() {
            super(com.github.pires.obd.enums.FuelTrim.LONG_TERM_BANK_2);
        }
    }
}
