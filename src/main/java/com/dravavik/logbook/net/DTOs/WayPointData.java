/*
 * Network form of one recorded point. fromWayData copies latitude, longitude, altitude, speed and
 * time from a TimeWay into the five short fields, and toWayData copies them back into a new
 * TimeWay. Only these five values travel, so anything else on the TimeWay, such as its time record
 * id, is left unset by toWayData.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.TimeWay;

public class WayPointData {
    public double La;
    public double Lo;
    public double Al;
    public float S;
    public long T;

    public static WayPointData fromWayData(TimeWay tw) {
        WayPointData wpd = new WayPointData();

        wpd.La = tw.getLatitude();
        wpd.Lo = tw.getLongitude();
        wpd.Al = tw.getAltitute();
        wpd.S = tw.getSpeed();
        wpd.T = tw.getTime();

        return wpd;
    }

    public static TimeWay toWayData(WayPointData wpd) {
        TimeWay tw = new TimeWay();

        tw.setLatitude(wpd.La);
        tw.setLongitude(wpd.Lo);
        tw.setAltitute(wpd.Al);
        tw.setSpeed(wpd.S);
        tw.setTime(wpd.T);

        return tw;
    }
}
