/*
 * Builds a trip with one pause directly through the session's repositories, then opens the trip
 * details screen, lists the pauses, edits the single pause in its dialog and checks both the
 * stored pause and a freshly built list row. Each click is followed by idling the main looper so
 * that posted work and fragment transactions finish before the next view or fragment lookup.
 */
package app.pause;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.TripPause;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import app.route.AppSettings;
import app.route.DistanceFormatter;
import repository.DataAccess;

/** The pauses of a trip: listed in the trip's details and edited in the pause dialog. */
@RunWith(RobolectricTestRunner.class)
public class TripPauseTest {

    @Test
    public void pauseOfTheTripIsListedAndEditedInTripDetails() {
        LogbookApplication app = (LogbookApplication) RuntimeEnvironment.getApplication();
        DataAccess session = app.getSession();
        // With kilometres active, the dialog's float field works in whole kilometres while the
        // stored mileage is a thousand times larger, so 12090 typed in becomes 12_090_000.
        AppSettings.setActiveUnit(app, DistanceFormatter.DistanceUnit.Km);
        Car car = new Car();
        car.setBrand("Golf");
        TimeRecord trip = new TimeRecord();
        // Inserting the car first gives the trip a real car id to point at.
        trip.setCarId(session.getSettings().insert(car).getPrimeKey());
        trip.setStart(new LocalDateTime(2026, 3, 2, 8, 0));
        trip.setEnd(new LocalDateTime(2026, 3, 2, 11, 0));
        trip.setkmStart(12_000_000);
        trip.setKmStop(12_180_000);
        // The record returned here, not trip itself, supplies the primary key that the pause and
        // the details screen's TRIP_ID refer to.
        ITimeRecord saved = session.getTimeRecordDao().findPreviousVersion(trip);
        TripPause pause = new TripPause();
        pause.setStart(new LocalDateTime(2026, 3, 2, 9, 30));
        pause.setEnd(new LocalDateTime(2026, 3, 2, 10, 0));
        pause.setTimeRecordId(saved.getPrimeKey());
        session.getPauseRepository().savePause(pause);

        Intent open = new Intent(app, TripDetailsActivity.class).putExtra("TRIP_ID", saved.getPrimeKey());
        TripDetailsActivity details = Robolectric.buildActivity(TripDetailsActivity.class, open).setup().get();
        details.findViewById(R.id.llPauses).performClick();
        // Idling lets the fragment transaction started by the click run, so findFragmentById finds
        // the pause list.
        ShadowLooper.idleMainLooper();
        Fragment shown = details.getSupportFragmentManager().findFragmentById(R.id.fragment_detail);
        ListView list = shown.getView().findViewById(R.id.lvData);
        assertEquals(1, list.getAdapter().getCount());

        // A row built with a null convertView still carries the click handler that opens the pause
        // dialog.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowLooper.idleMainLooper();
        PauseDialogFragment dialog = (PauseDialogFragment) details.getSupportFragmentManager().findFragmentByTag("PauseDialogFragment");
        dialog.description.setText("Mittagspause");
        dialog.startKm.setFloat(12090f);
        dialog.okButton.performClick();
        ShadowLooper.idleMainLooper();

        TripPause edited = session.getPauseRepository().findPauseById(pause.getPrimeKey());
        assertEquals("Mittagspause", edited.getDescirption());
        assertEquals(Integer.valueOf(12_090_000), edited.getKmStart());
        // The end time stays as saved and the trip still holds one pause, which shows the dialog
        // updated the existing pause instead of adding a new one.
        assertEquals(new LocalDateTime(2026, 3, 2, 10, 0), edited.getEnd());
        assertEquals(1, session.getTimeRecordDao().findRecordById(saved.getPrimeKey()).getPauses().size());
        // A row built after the edit shows the new description, so the list's data follows the
        // stored change.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tvDesc);
        assertEquals("Mittagspause", row.getText().toString());
    }
}
