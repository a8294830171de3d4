package com.dravavik.logbook;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.AppPreferences;
import car.Car2;
import repository.DataAccess;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Starts and stops the trip recording for the main screen, adds a trip for a chosen time range,
 * and tells its listener about each change. The recording itself is done by the session's
 * stopwatch controller (DataAccess.getImageRepository); a start first has to pass the screen's
 * trial check.
 */
public class TripController {

    public interface Listener {
        void onTripStarted(String message);

        void onTripStopped();

        void onTripSaved(String message);
    }

    public Listener listener;

    private final MainActivity activity;
    /** Whether a trip was being recorded when the screen was paused; null while it is shown. */
    private Boolean recordingWhenPaused;

    /**
     * The billing helper is not kept: MainActivity creates it after this controller, so starts go
     * through MainActivity.checkTrial, which uses the activity's helper when it is called.
     */
    public TripController(MainActivity activity, purchase.BillingHelper billing) {
        this.activity = activity;
    }

    private DataAccess getData() {
        return activity.getRepository();
    }

    public boolean isRecording() {
        return getData().getImageRepository().getCurrentRecord() != null;
    }

    /**
     * Stops the running trip, or starts a new one with the car and trip type of the latest trip
     * (the first car and the first trip type when there is none). A start is refused when the
     * trial check fails or no car exists.
     */
    public void toggleRecording() {
        if (isRecording()) {
            getData().getImageRepository().stopCurrent(activity);
            if (listener != null) {
                listener.onTripStopped();
            }
            return;
        }
        if (!activity.checkTrial()) {
            return;
        }
        TimeRecord newTrip = createTrip();
        if (newTrip.getCarId() == null) {
            return;
        }
        getData().getImageRepository().startStopwatch(activity, newTrip, AppPreferences.isRecordWay(activity));
        if (listener != null) {
            listener.onTripStarted(activity.getString(R.string.stopwatch_running));
        }
    }

    /**
     * Stores a manually created trip from start to end (with the car and trip type chosen as for a
     * start) and reports it as saved.
     */
    public void addTrip(LocalDateTime start, LocalDateTime end) {
        if (!activity.checkTrial()) {
            return;
        }
        TimeRecord trip = createTrip();
        if (trip.getCarId() == null) {
            return;
        }
        trip.setStart(start);
        trip.setEnd(end);
        trip.setManuallyCreated(true);
        trip.setCreateDate(LocalDateTime.now());
        trip.setFirstCreateDate(LocalDateTime.now());
        getData().getTimeRecordDao().findPreviousVersion(trip);
        if (listener != null) {
            listener.onTripSaved(activity.getString(R.string.trip_saved));
        }
    }

    /** Remembers the recording state while the screen is not shown. */
    public void pause() {
        recordingWhenPaused = isRecording();
    }

    /**
     * A trip started or stopped elsewhere (widget, OBD adapter, notification) while the screen was
     * paused is reported to the listener now, as the screen's receiver was not registered then.
     */
    public void resume() {
        if (recordingWhenPaused == null) {
            return;
        }
        boolean recording = isRecording();
        boolean wasRecording = recordingWhenPaused;
        recordingWhenPaused = null;
        if (listener == null || recording == wasRecording) {
            return;
        }
        if (recording) {
            listener.onTripStarted(activity.getString(R.string.stopwatch_running));
        } else {
            listener.onTripStopped();
        }
    }

    /** A new trip with the car, driver and trip type of the latest trip, or with the first car. */
    private TimeRecord createTrip() {
        TimeRecord trip = new TimeRecord();
        ITimeRecord latest = getData().getTimeRecordDao().findLatest();
        Long carId = null;
        if (latest != null && latest.getCarId() != null && getData().getSettings().loadById(latest.getCarId()) != null) {
            carId = latest.getCarId();
        } else {
            List cars = getData().getSettings().listAll();
            if (cars != null && !cars.isEmpty()) {
                carId = ((Car2) cars.get(0)).getPrimeKey();
            }
        }
        trip.setCarId(carId);
        if (latest != null) {
            trip.setUserId(latest.getUserId());
        }
        if (latest != null && latest.getRecordType() != null) {
            trip.setRecordType(latest.getRecordType());
        } else {
            trip.setRecordType(RecordType.fromInteger(0));
        }
        return trip;
    }
}
