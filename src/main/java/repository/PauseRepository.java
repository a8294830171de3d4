/*
 * Saves, deletes and looks up trip pauses by key, and lists the pauses that belong to one time
 * record.
 */
package repository;

import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;

public interface PauseRepository {
    void deletePause(TripPause pauseId);

    TripPause savePause(TripPause wrapped);


    List findPauses(ITimeRecord recordId);

    TripPause findPauseById(long pauseId);
}
