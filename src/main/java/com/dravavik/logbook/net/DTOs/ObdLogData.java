/*
 * Maps OBD log readings between OdbLog and a DTO; inbound, any null field skips its entity setter.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.OdbLog;

public class ObdLogData {
    public Integer Rpm;
    public Integer Speed;
    public Integer Distance;
    /**
     * Defaults to an empty note, but outbound conversion overwrites it with the entity's note.
     */
    public String Note = "";
    public String Time;

    public static OdbLog convert(ObdLogData data){
        OdbLog log = new OdbLog();

        if (data.Rpm != null) {
            log.setRpm(data.Rpm);
        }

        if (data.Distance != null) {
            log.setDistance(data.Distance);
        }

        if (data.Speed != null) {
            log.set_speed(data.Speed);
        }

        log.setNote(data.Note);

        if (data.Time != null) {
            log.setTime(TripData.convertStringToLocalDateTime(data.Time));
        }

        return log;
    }

    public static ObdLogData convert(OdbLog log){
        ObdLogData data = new ObdLogData();
        data.Rpm = log.getRpm();
        data.Distance = log.getDistance();
        data.Note = log.getNote();
        data.Speed = log.getSpeed();
        // Outbound, the time is formatted with no null check, while inbound a null Time leaves the
        // entity's time unset.
        data.Time = TripData.convertToMyTimeFormat(log.getTime());
        return data;
    }
}
