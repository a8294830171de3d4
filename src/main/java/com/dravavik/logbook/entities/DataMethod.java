package com.dravavik.logbook.entities;

/**
 * Markiert Datenmethoden
 */
public @interface DataMethod {

}
