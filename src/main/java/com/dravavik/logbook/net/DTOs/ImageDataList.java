package com.dravavik.logbook.net.DTOs;

import java.util.ArrayList;

/**
 * Named ArrayList holding TimeImageData entries, adding no members of its own.
 */
public class ImageDataList extends ArrayList<TimeImageData> {
}
