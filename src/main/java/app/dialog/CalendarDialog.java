/*
 * Shows one month of logged entries as a grid. The hosting context must implement both
 * ScheduleRepository and ScheduleEditor. onCreateView binds the month grid and week header and
 * captures the host. onResume then calls reloadData, which queries entries for the month's day
 * count from the start date and builds a CalendarModel. It feeds that model's day map to the grid
 * and sets the title, the duration subtitle, period and index. Save and end-of-edit events are
 * forwarded to the host.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.calendar.CalendarModel;
import app.ids.ResIds;
import app.logbook.layout.LogEntry;
import app.route.DateFormats;
import com.dravavik.commons.calendar.Month;
import com.dravavik.commons.calendar.MonthWeekHeader;
import schedule.ScheduleEditor;
import schedule.ScheduleRepository;

import java.util.List;

import org.joda.time.LocalDateTime;
import com.dravavik.freelogbook.R;

public class CalendarDialog extends CalendarFragment implements ScheduleEditor {

    private ScheduleRepository host;

    @Override
    public void onSave() {
        // Goes to the context captured in onCreateView, so this must not run before the view is
        // created.
        callbacks.onSave();
    }

    @Override
    public void onEdit(Long id) {

    }

    @Override
    public void onDelete(Long id) {

    }

    @Override
    public void onEditStart(LocalDateTime date) {

    }

    @Override
    public void onEditEnd(LocalDateTime date) {
        callbacks.onEditEnd(date);
    }

    private Month month;
    private MonthWeekHeader weekHeader;
    private LinearLayout container2;

    private ScheduleEditor callbacks;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both casts throw ClassCastException unless the hosting context implements
        // ScheduleRepository and ScheduleEditor.
        host = (ScheduleRepository) getContext();
        callbacks = (ScheduleEditor) getContext();
        View v = inflater.inflate(R.layout.fragment_month, container, false);
        this.bindViews(v);
        month = (Month) v.findViewById(ResIds.month);
        weekHeader = (MonthWeekHeader) v.findViewById(ResIds.weekHeader);
        container2 = (LinearLayout) v.findViewById(ResIds.monthContainer);
        // Grid touches arrive back here as ScheduleEditor events.
        month.setTouchCallback(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while detached, because reloadData needs getResources.
        if (this.isAdded()) reloadData();
    }

    @Override
    public void reloadData() {
        // host stays null until onCreateView runs, so earlier calls do nothing.
        if (host == null) return;
        // Number of days in the start date's month, for example 29 for a leap-year February; the
        // query covers that many days from the start date.
        int days = getStartDate().dayOfMonth().getMaximumValue();
        List items = host.findByDate(getStartDate(), days);
        CalendarModel data = buildSchedule(items, days, getStartDate());
        data.setSundayStart(this.sundayStart);
        month.setData(data.getDayMap(), getStartDate(), this.sundayStart);
        weekHeader.setDate(getStartDate(), this.sundayStart);

        String prefix = getResources().getString(R.string.durationLabel);
        String single = DateFormats.getDurationFormatterHms().print(data.getTotal().toPeriod());
        titleView.setText(formatTitle(dayCount));
        subtitleView.setText(prefix + " " + single + " ");
        this.period = data.getTotal().toPeriod();

        int score = 0;
        // index becomes the sum of every entry's sortOrder; entries with 1, 2 and 4 give 7. Each
        // item must be a LogEntry or the cast fails.
        for (LogEntry entry : (List<LogEntry>) items) score += entry.sortOrder;
        this.index = score;
    }

}
