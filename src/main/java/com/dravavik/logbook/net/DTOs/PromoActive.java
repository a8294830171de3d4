package com.dravavik.logbook.net.DTOs;

/**
 * Holds a single Active flag, with an explicit empty no-argument constructor.
 */
public class PromoActive {
    public boolean Active;

    public PromoActive() {
    }
}
