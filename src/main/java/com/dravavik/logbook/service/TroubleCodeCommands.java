package com.dravavik.logbook.service;

import com.dravavik.logbook.entities.OdbLog;
import com.github.pires.obd.commands.ObdCommand;

import app.obd.logger.ObdLogger;

/**
 * The trouble code screen's side of the OBD service: its listener and the command that clears
 * the stored codes (mode 04).
 */
public abstract class TroubleCodeCommands {

    /**
     * A client of OdbBluetoothService that reads trouble codes. While it is active the command
     * loop adds the trouble code queries (mode 03 and the code count) to every round, and each
     * finished round's log is handed to onLogReceived.
     */
    public interface Listener extends ObdCommandRunner.ObdRunnerListener {
        void onLogReceived(OdbLog log);

        /** Whether the client records the logs it receives. */
        boolean isRecording();

        /** Whether the client wants the trouble codes read. */
        boolean isActive();

        @Override
        default void onLog(OdbLog log) {
            onLogReceived(log);
        }

        @Override
        default boolean wantsAvailableCommands() {
            return false;
        }

        @Override
        default boolean hasTroubleCodes() {
            return isActive();
        }
    }

    /** The mode 04 request that clears the stored trouble codes. */
    public static ObdCommand createClearCodesCommand() {
        return ObdLogger.resetTroubleCodesCommand();
    }
}
