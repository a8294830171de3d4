// Replacement for an OBD command class that obd-java-api 1.0 does not ship, written for this
// project. It gives only what the project's code uses of it.
package com.github.pires.obd.commands.protocol;

/**
 * A command sent as given (e.g. the adapter's "AT ..." setup strings); the reply is kept as it
 * came. Handed on to 1.0's {@link ObdRawCommand}.
 */
public class OdbRawCommand extends ObdRawCommand {

    public OdbRawCommand(String command) {
        super(command);
    }
}
