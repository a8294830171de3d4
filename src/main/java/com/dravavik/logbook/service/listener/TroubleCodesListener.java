package com.dravavik.logbook.service.listener;

/**
 * A client of OdbBluetoothLEService that reads trouble codes: while isReadingTroubleCodes is true
 * the service adds the mode 03 query to every round and reports the formatted codes.
 */
public interface TroubleCodesListener {

    boolean isReadingTroubleCodes();

    /** The codes of one mode 03 reply, formatted one per line. */
    void onTroubleCodesRead(String troubleCodes);
}
