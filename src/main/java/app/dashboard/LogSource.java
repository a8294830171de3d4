package app.dashboard;

import java.util.List;

/**
 * A screen that holds the OBD logs of a trip (TripDetailsActivity); the graph fragments read them
 * from their host through this.
 */
public interface LogSource {

    /** The OdbLog entries to chart, in time order; null or empty when there are none. */
    List getObdData();
}
