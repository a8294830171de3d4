/*
 * Plain holder pairing an unlock code string with an integer id; it has no behaviour.
 */
package com.dravavik.logbook.net.DTOs;

public class UnlockCodes {
    public String UnlockCode;
    public int Id;
}
