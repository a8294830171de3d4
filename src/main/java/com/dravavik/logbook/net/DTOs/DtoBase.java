package com.dravavik.logbook.net.DTOs;

/**
 * Common Id, deletion flag, version and image URL for the DTOs.
 */
public class DtoBase {
    public Long Id;
    public boolean IsDeleted;
    public Long Version;

    public String ImageUrl;
}
