package com.dravavik.logbook.net.DTOs;

/**
 * Plain holder for an int id, a user id and two change strings.
 */
public class ChangeData {
    public int Id;
    public String UserId;
    public String LastChange;
    public String ChangeString;

}
