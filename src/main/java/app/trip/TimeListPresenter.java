/*
 * Calendar presenter that reacts to a time picked in the calendar and supplies the entries to
 * draw. A picked time is rounded or adjusted and stored in selectedDate, then a three-item menu is
 * shown. The menu handler reads selectedDate to create a trip at that time, list that day's
 * records, or switch to a day view starting at midnight. findByDate turns the time records in a
 * range into LogEntry items, each with three colors taken from its car or derived from a gray
 * default. The constructor casts the activity to ScheduleListener, so the activity must implement
 * it.
 */
package app.trip;

import app.route.AppPreferences;
import android.content.Intent;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.CalendarActivity;
import com.dravavik.logbook.TripDetailsActivity;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.logbook.layout.LogEntry;
import car.Car2;
import app.dialog.OptionsFragment;
import repository.DataAccess;
import app.route.ColorUtils;
import app.route.ThemeAttrs;
import schedule.ScheduleEditor;
import schedule.ScheduleListener;
import schedule.ScheduleRepository;
import trip.TripMenuFragment;
import app.route.AppSettings;
import app.logbook.ui.TimeListDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class TimeListPresenter implements ScheduleEditor, ScheduleRepository {

    /**
     * These ids are constant expressions, so they can be used as switch case labels in the menu
     * listener.
     */
    private final int createActionId = 21;
    private final int timeListActionId = 22;
    private final int dayViewActionId = 23;
    private OptionsFragment actionMenu = null;
    private BaseTripActivity activity;
    private LocalDateTime selectedDate;
    /**
     * Resolved once in the constructor and used as the first color of any entry whose car gives
     * none.
     */
    private Integer defaultColor;
    private ScheduleListener listener;

    public TimeListPresenter(BaseTripActivity activity) {
        this.activity = activity;
        setupMenu();
        // Throws ClassCastException unless the activity implements ScheduleListener.
        listener = (ScheduleListener) activity;
        defaultColor = getResources().getColor(android.R.color.darker_gray);
    }

    private AppCompatActivity getActivity() {
        return activity;
    }

    private DataAccess getComponent() {
        return activity.getComponent();
    }

    private Resources getResources() {
        return activity.getResources();
    }

    private FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    private void setupMenu() {
        actionMenu = OptionsFragment.newInstance();
        // Each item pairs a label, an icon resolved from the current theme, and one of the ids the
        // listener switches on.
        actionMenu.createItem(getResources(), R.string.action_create, ThemeAttrs.getThemeResourceId(activity, R.attr.ctx_add_time), createActionId);
        actionMenu.createItem(getResources(), R.string.TimeList, ThemeAttrs.getThemeResourceId(activity, R.attr.ctx_time_list), timeListActionId);
        actionMenu.createItem(getResources(), R.string.DayView, ThemeAttrs.getThemeResourceId(activity, R.attr.ctx_days), dayViewActionId);
        actionMenu.setListener(new OptionsFragment.ItemSelectListener() {
            @Override
            public void onItemSelected(int id) {
                switch (id) {
                    case createActionId: {
                        Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
                        // The local date-time is read as if it were UTC, so a selected 09:30 is
                        // sent as the millis of 09:30 UTC whatever the device time zone.
                        intent.putExtra("start", selectedDate.toDateTime(DateTimeZone.UTC).getMillis());
                        getActivity().startActivity(intent);
                        break;
                    }
                    case timeListActionId:
                        TimeListDialog timeListDialog = TimeListDialog.newDateInstance(selectedDate);
                        timeListDialog.show(getFragmentManager(), "TimeListDialogFragment");
                        break;
                    case dayViewActionId: {
                        // The day view starts at 00:00:00.000 of the selected day.
                        LocalDateTime midnight = selectedDate.withTime(0, 0, 0, 0);
                        listener.onStart(midnight);
                        break;
                    }
                    default:
                }
            }
        });
    }

    /**
     * Returns startDate unchanged for interval 0 and cuts it to the full hour for 60. Otherwise it
     * rounds the minute to the nearest multiple of the interval, keeping seconds. roundInterval /
     * 2 is integer division, so rest is 7 for an interval of 15. Minute 38 gives remainder 8,
     * which is greater than 7, so 7 minutes are added (:45); minute 37 gives remainder 7, so 7
     * minutes are subtracted (:30).
     */
    private LocalDateTime roundToInterval(LocalDateTime startDate, int roundInterval) {
        if (roundInterval == 0)
            return startDate;
        if (roundInterval == 60)
            return startDate.withMinuteOfHour(0);
        int currentMinute = startDate.getMinuteOfHour();
        int rest = Math.round(roundInterval / 2);
        int remainder = currentMinute % roundInterval;
        if (remainder > rest)
            return startDate.plusMinutes(roundInterval - remainder);
        else
            return startDate.minusMinutes(remainder);
    }

    @Override
    public void onDelete(Long tripId) {
        // Only opens TripDetailsActivity with the id under "TRIP_ID"; nothing is deleted in this
        // method.
        Intent intent = new Intent(getActivity(), TripDetailsActivity.class);
        intent.putExtra("TRIP_ID", tripId);
        getActivity().startActivity(intent);
    }

    @Override
    public void onEditStart(LocalDateTime time) {
        selectedDate = time;
        int roundInterval = AppPreferences.getCalendarRoundConfig(getActivity());
        // The time is rounded to the configured calendar interval before the menu appears, so
        // every menu action uses the rounded value.
        selectedDate = roundToInterval(time, roundInterval);
        actionMenu.show(getFragmentManager());
    }

    @Override
    public void onSave() {
        // Saving only forwards onCancel to the listener.
        listener.onCancel();
    }

    @Override
    public void onEdit(Long timeRecordId) {
        // Looks up a record by its previous-version id and passes its change without history to
        // the menu fragment; the change callback casts the activity to CalendarActivity.
        ITimeRecord oldRecord = getComponent().getTimeRecordDao().findByPreviousVersionId(timeRecordId);
        TripMenuFragment menuFragment = new TripMenuFragment(getActivity(), activity.getComponent().getTimeRecordDao(), oldRecord.getChangeWithoutHistory());
        menuFragment.listener = new TripMenuFragment.Listener() {
            @Override
            public void onChanged() {
                ((CalendarActivity) getActivity()).refreshFragments();
            }
        };
        menuFragment.setTripId(timeRecordId);
    }

    @Override
    public void onEditEnd(LocalDateTime time) {
        // Keeps the picked day and its minutes but replaces the hour with the current hour.
        selectedDate = time.withHourOfDay(LocalDateTime.now().getHourOfDay());
        actionMenu.show(getFragmentManager());
    }

    @Override
    public List findByDate(LocalDateTime start, int days) {
        List dateItems = new ArrayList();
        // Covers the span from start to start plus the given number of days, with null as the
        // third filter argument.
        List<ITimeRecord> results = getComponent().getTimeRecordDao().findBetweenDates(start, start.plusDays(days), null);
        for (ITimeRecord timeRecord :results) {
            LogEntry logEntry = new LogEntry();
            logEntry.setPrimKey(timeRecord.getPrimeKey());
            logEntry.setStart(timeRecord.getStart());
            logEntry.setEnd(timeRecord.getEnd());
            logEntry.setDescription(timeRecord.getDescription());
            if (timeRecord.getDistance() != null)
                logEntry.sortOrder = timeRecord.getDistance();
            logEntry.favorite = timeRecord.getIsGab();
            Car2 car = timeRecord.getCar();
            if (car != null) {
                if (car.getLicencePlate() != null)
                    logEntry.setTitle(car.getLicencePlate());
                // A color of 0 or -1 counts as unset, as does null, so the default chain below
                // fills it in.
                if (car.getColor() != null && !car.getColor().equals(0) && !car.getColor().equals(-1))
                    logEntry.setFlagOne(car.getColor());
                if (car.getDarkerColor() != null && !car.getDarkerColor().equals(0) && !car.getDarkerColor().equals(-1))
                    logEntry.setFlagTwo(car.getDarkerColor());
                if (car.getHighContrastColor() != null && !car.getHighContrastColor().equals(0) && !car.getHighContrastColor().equals(-1))
                    logEntry.setFlagThree(car.getHighContrastColor());
            }
            // Missing colors are filled in this order: first the gray default, then a muted
            // version of the first color, then a contrasting one, so both derived colors follow
            // whatever the first color ended up as.
            if (logEntry.getFlagOne() == null)
                logEntry.setFlagOne(defaultColor);
            if (logEntry.getFlagTwo() == null)
                logEntry.setFlagTwo(ColorUtils.getMutedColor(logEntry.getFlagOne()));
            if (logEntry.getFlagThree() == null)
                logEntry.setFlagThree(ColorUtils.getContrastingColor(logEntry.getFlagOne()));

            dateItems.add(logEntry);
        }
        return dateItems;
    }
}
