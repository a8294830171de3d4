package tracking;

/**
 * The screen that hosts the trip recording: it tells whether a trip is being recorded and whether
 * recording may start, starts or stops the recording, and refreshes its logbook after a change.
 * MainActivity implements it and hands the work to its TripController.
 */
public interface TrackingHost {
    boolean isRecording();

    boolean isTrackingAllowed();

    void toggleRecording();

    void refreshLogbook();
}
