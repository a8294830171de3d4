/*
 * Concrete list type the JSON mapper deserializes into, so parsed arrays yield OdbLog elements.
 */
package app.tracking;

import com.dravavik.logbook.entities.OdbLog;

import java.util.ArrayList;

public class ObdLogList extends ArrayList<OdbLog> {
}
