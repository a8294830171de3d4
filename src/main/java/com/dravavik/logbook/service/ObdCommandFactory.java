package com.dravavik.logbook.service;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.engine.RPMCommand;

/**
 * Commands the OBD screens send on their own.
 */
public abstract class ObdCommandFactory {

    /**
     * The first request a screen sends once it is bound: the engine speed, whose reply tells the
     * service whether the engine runs (and a trip is to be recorded).
     */
    public static ObdCommand createStartCommand() {
        return new RPMCommand();
    }
}
