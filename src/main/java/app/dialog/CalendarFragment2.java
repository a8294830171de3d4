/*
 * Shows one page of logbook entries spanning several days, and relays the calendar's edit
 * callbacks to the activity. onCreateView binds the calendar, the day and week-sum headers and the
 * scroll view. It then calls reloadData, which fetches the page's entries from the activity,
 * builds a CalendarModel and pushes it into the headers, the calendar, the title and the subtitle.
 * The activity serves both as the data source (ScheduleRepository) and as the receiver of edit
 * callbacks (ScheduleEditor). reloadData runs again on every resume, so the page shows edits made
 * elsewhere.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.calendar.CalendarModel;
import app.ids.ResIds;
import app.logbook.layout.LogEntry;
import app.route.DateFormats;
import app.theme.AppTheme;
import schedule.ScheduleEditor;
import schedule.ScheduleRepository;

import com.dravavik.commons.calendar.Calendar;
import com.dravavik.commons.calendar.DayHeader;
import com.dravavik.commons.calendar.Glow;
import com.dravavik.commons.calendar.WeekSumHeader;

import java.util.List;

import org.joda.time.LocalDateTime;
import com.dravavik.freelogbook.R;

public class CalendarFragment2 extends CalendarFragment implements ScheduleEditor {
    private Calendar calendar;
    private WeekSumHeader weekSumHeader;
    private DayHeader dayHeader;
    private ScheduleRepository host;
    ScrollView scrollView;
    private ScheduleEditor listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // statusLineBottom is inherited; when true, the layout variant with the status line at the
        // bottom is used.
        View v = inflater.inflate(!statusLineBottom ? R.layout.calendar_page : R.layout.calendar_page_bottom_status, container, false);
        bindViews(v);
        // Both casts throw ClassCastException unless the host activity implements
        // ScheduleRepository and ScheduleEditor.
        host = (ScheduleRepository) getActivity();
        listener = (ScheduleEditor) getActivity();
        calendar = (Calendar) v.findViewById(ResIds.calendar);
        Glow gl= (Glow)v.findViewById(ResIds.glow);
        calendar.setGlow(gl);
        calendar.setOnTouchedListener(this);
        dayHeader = (DayHeader) v.findViewById(ResIds.dayHeader);
        weekSumHeader = (WeekSumHeader) v.findViewById(ResIds.weekSumHeader);
        scrollView = (ScrollView) v.findViewById(ResIds.scrollView);

        // Scroll to 6 o'clock once the layout is known
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before scrolling so the jump happens once; left
                // attached, every later layout pass would snap the view back.
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // contentHeight is multiplied by the hour here, so it serves as the height of one
                // hour row.
                scrollView.scrollTo(scrollView.getScrollX(), calendar.contentHeight * 6);
            }
        });
        // A null overlay colour means no tint; otherwise the value is a colour resource id,
        // resolved through getResources.
        Integer backColor = AppTheme.getInstance(getContext()).getOverlayColor();
        if (backColor != null) {
            weekSumHeader.setBackgroundColor(getResources().getColor(backColor));
        }
        reloadData();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            reloadData();
        }
    }

    @Override
    public void reloadData() {
        // host is set only in onCreateView, so a call before the view exists loads nothing.
        if (host == null) return;
        List<LogEntry> schedules = host.findByDate(getStartDate(), dayCount);
        CalendarModel cont = buildSchedule(schedules, getDayCount(), getStartDate());
        cont.setSundayStart(sundayStart);
        List weekDays = cont.getDays();
        dayHeader.setDays(getStartDate(), getDayCount(), sundayStart);
        weekSumHeader.setSums(getDayCount(), weekDays);
        calendar.setEntities(cont);
        String totalsWeek = getResources().getString(R.string.weekTotal);
        String totalsWeekTotal = DateFormats.getDurationFormatterHms().print(cont.getTotal().toPeriod());
        titleView.setText(formatTitle(dayCount));
        subtitleView.setText(totalsWeek + " " + totalsWeekTotal + " ");
        // Keeps the week total as a Period in the inherited field, next to the formatted text
        // shown in the subtitle.
        period = cont.getTotal().toPeriod();
        // index becomes the sum of sortOrder over the loaded entries; with no entries it is 0.
        int total = 0;
        for (LogEntry s : schedules) {
            total += s.sortOrder;
        }
        index = total;
    }

    @Override
    public void onDelete(Long itemId) {
        if(listener!=null) {
            listener.onDelete(itemId);
        }
    }

    @Override
    public void onSave() {
        if(listener!=null) {
            listener.onSave();
        }
    }

    @Override
    public void onEdit(Long itemId) {
        if(listener!=null) {
            listener.onEdit(itemId);
        }
    }

    @Override
    public void onEditEnd(LocalDateTime start) {

    }

    @Override
    public void onEditStart(LocalDateTime start) {
        if(listener!=null) {
            listener.onEditStart(start);
        }
    }
}
