package app.images;

import android.content.Context;

import com.dravavik.logbook.entities.interfaces.ITimeRecord;

/**
 * Starts and stops the recording of a trip and gives the record being recorded.
 */
public interface ImageRepository {
    void stopCurrent(Context context);

    void startAutomatically(Context context, ITimeRecord newRecord, boolean startTrackService);

    ITimeRecord getCurrentRecord();

    ITimeRecord startStopwatch(Context context, ITimeRecord newRecord, boolean startTrackService);

    void stopStopwatch(Context context, ITimeRecord timeRecord);
}
