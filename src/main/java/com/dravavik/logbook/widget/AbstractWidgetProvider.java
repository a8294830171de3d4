/*
 * Runs home-screen widgets that start and stop a timed recording and redraw themselves from stored
 * preferences. Each click arrives as a broadcast, and onReceive matches its action string. It then
 * changes a preference or starts or stops the stopwatch, and calls refreshWidgets, which re-runs
 * onUpdate for every instance of the concrete provider class. For each widget, onUpdate themes a
 * fresh RemoteViews and passes it to bindRecord when a recording id is stored, or to bindIdle
 * otherwise; fillRecord sets car and trip type just before a recording starts. A lazily created
 * static WidgetState shares the data session and decoded bitmaps across calls, and the theme field
 * is never assigned here, so it must be set before onUpdate runs.
 */
package com.dravavik.logbook.widget;

import repository.DataAccess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.LocationTrackerService;

import app.theme.AppTheme;

import app.route.CrashHandler;

import app.trips.LocationUtils;
import app.route.AppPreferences;

import app.trip.TripApplication;

import app.clock.ClockFace;

public abstract class AbstractWidgetProvider extends AppWidgetProvider {

    /**
     * Action strings that the widget's click PendingIntents route back into onReceive. Every
     * PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, so only the differing
     * action keeps one button's intent apart from another's, and each string must stay unique.
     */
    protected static final String CUSTOM_ACTION_UPDATE = "com.dravavik.logbook.widget.MY_WIDGET_UPDATE";

    protected static final String CUSTOM_ACTION_INTERNAL_BACKWARD = "WIDGET_INTERNAL_PREV";

    protected static final String CUSTOM_ACTION_INTERNAL_START_STOP = "com.dravavik.logbook.widget.WIDGET_INTERNAL_START_STOP";

    protected static final String CUSTOM_ACTION_INTERNAL_FORWARD = "WIDGET_INTERNAL_NEXT";

    protected static final String CUSTOM_ACTION_TRIP_TYPE = "WIDGET_TRIP_TYPE";

    protected static final String CUSTOM_ACTION_TRIP_TYPE_BUSINESS = "WIDGET_TRIP_TYPE_BUsiness";

    protected static final String CUSTOM_ACTION_TRIP_TYPE_TO_OFFICE = "WIDGET_TRIP_TYPE_TO_OFFICE";

    protected static final String CUSTOM_ACTION_TRIP_TYPE_FROM_OFFICE = "WIDGET_TRIP_TYPE_FROM_OFFICE";

    protected static final String CUSTOM_ACTION_WIDGETWITHWAY = "com.dravavik.logbook.widget.WIDGET_WITH_WAY";

    /**
     * Static, so the session and decoded bitmaps outlive a single provider call within the
     * process; getState creates it on first use.
     */
    static WidgetState sharedState;
    protected AppTheme theme;

    /**
     * Set only when a start is refused because GPS is off. onReceive clears it before handling
     * each broadcast, and onUpdate reads it on the same instance right after, so the warning shows
     * for that one redraw.
     */
    protected boolean showGpsWarning = false;


    /**
     * Holds the data session, the clock bitmaps and a clock drawing helper, which the subclasses
     * receive through bindRecord, fillRecord and bindIdle.
     */
    protected class WidgetState {
        public DataAccess services;
        public Context appContext;
        public Bitmap clockIcon;
        public Bitmap clockPressedIcon;
        public Bitmap clockBlank;
        private Bitmap clockPressedBlank;
        public ClockFace tripHelper;

        public WidgetState(Context context) {
            // The application object must be a TripApplication; its session supplies the record,
            // settings and stopwatch access used by both start/stop handling and binding.
            services = ((TripApplication) context.getApplicationContext()).getSession();
            this.appContext = context;
            clockIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackplainclock);
            clockPressedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackplainclock_pressed);
            // Empty ARGB_8888 bitmaps sized to match the normal and pressed clock icons.
            clockBlank = Bitmap.createBitmap(clockIcon.getWidth(), clockIcon.getHeight(), Bitmap.Config.ARGB_8888);
            clockPressedBlank = Bitmap.createBitmap(clockPressedIcon.getWidth(), clockPressedIcon.getHeight(), Bitmap.Config.ARGB_8888);

            tripHelper = new ClockFace(context);
            // The clock helper is configured to omit seconds.
            tripHelper.showSeconds = false;
        }

    }

    /**
     * Redraws every instance of the concrete class (found through getClass, not this base type) by
     * calling onUpdate directly instead of waiting for a system update.
     */
    protected void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName())));
    }

    /**
     * Lazily creates the shared state, and the context passed on the first call is the one kept.
     * Callers here pass the application context, so the stored reference is not tied to a single
     * broadcast.
     */
    protected WidgetState getState(Context context) {
        if (sharedState == null) {
            sharedState = new WidgetState(context);
        }
        return sharedState;
    }

    /**
     * Binds the clicks that both the idle and the recording layout need: the tower image opens the
     * main screen, and the start/stop button broadcasts back to this provider class.
     */
    protected void bindCommonClicks(Context context, RemoteViews views) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and drops the activities stacked
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.iv_tower, pendingIntent);

        Intent configIntentStartStop = new Intent(context, this.getClass());
        configIntentStartStop.setAction(CUSTOM_ACTION_INTERNAL_START_STOP);
        PendingIntent configPendingIntentStartStop = PendingIntent.getBroadcast(context, 0, configIntentStartStop, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tvStartStopp, configPendingIntentStartStop);
    }

    /**
     * Layout resource inflated for each widget instance on every redraw.
     */
    abstract int getLayoutId();

    /**
     * Fills the views while a recording runs; the record is loaded from the stored recording id.
     */
    abstract void bindRecord(Context context, RemoteViews views, ITimeRecord record, WidgetState state);

    /**
     * Called on a fresh TimeRecord just before the stopwatch starts, so the subclass can set car
     * and trip type from widget preferences.
     */
    abstract void fillRecord(ITimeRecord record, Context context, WidgetState state);

    /**
     * Fills the views and their click targets when nothing is recording.
     */
    abstract void bindIdle(Context context, RemoteViews views, WidgetState state);

    /**
     * Runs when the last instance of this provider is removed, and clears the widget's car
     * selection so a newly added widget starts without one.
     */
    @Override
    public void onDisabled(Context context) {
        AppPreferences.setWidgetCar(context, null);

        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider dispatch the standard widget broadcasts, such as update, to
        // onUpdate before the custom actions are checked.
        super.onReceive(context, intent);

        showGpsWarning = false;
        try {
            // Toggles whether the next recording also tracks the route; the checkbox icon shows
            // the new value on the redraw that follows.
            if (intent.getAction().equals(CUSTOM_ACTION_WIDGETWITHWAY)) {
                AppPreferences.setWidgetWithWay(context, !AppPreferences.isWidgetWithWay(context));

                refreshWidgets(context);

                return;
            }

            // Only redraws; no preference or recording state changes.
            if (intent.getAction().equals(CUSTOM_ACTION_UPDATE)) {
                refreshWidgets(context);
                return;
            }

            if (intent.getAction().equals(CUSTOM_ACTION_INTERNAL_START_STOP)) {
                WidgetState state = getState(context.getApplicationContext());
                // -1 is the stored value that means no recording is running; any other value is
                // the id of the running record.
                Long timeRecordId = AppPreferences.getRecordingTimerecordId(context);


                if (timeRecordId.equals(-1L)) {
                    boolean withWay = AppPreferences.isWidgetWithWay(context);
                    // Tracking the way needs GPS; show a warning instead of starting without it
                    if (withWay && !LocationUtils.isProviderEnabled(LocationManager.GPS_PROVIDER, context)) {
                        showGpsWarning = true;
                        refreshWidgets(context);
                        return;
                    }

                    // The subclass gives the new record its car and trip type before the stopwatch
                    // starts it with the route-tracking flag.
                    TimeRecord record = new TimeRecord();
                    fillRecord(record, context, state);
                    state.services.getImageRepository().startStopwatch(context,record,withWay);


                } else {

                    // Loads the running record by its stored id so the stopwatch can stop it.
                    ITimeRecord record = state.services.getTimeRecordDao().findRecordById(timeRecordId);
                    state.services.getImageRepository().stopStopwatch(context,record);

                }

                // Redraws so the button label switches between start and stop and the branch in
                // onUpdate follows the new state.
                refreshWidgets(context);
                return;
            }
        } catch (Exception e) {
            CrashHandler.logException(e);
        }
    }

    /**
     * Builds a new RemoteViews for each widget id, so nothing set during an earlier redraw carries
     * over. It applies theme colors, then the recording or idle state, then the common clicks, and
     * pushes the result.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Resources resources;
        int i;
        WidgetState state = getState(context.getApplicationContext());
        for (int i2 : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
            // theme must be set by now. Dark and light differ in background color, tower and car
            // icons, and text color.
            if (theme.isDark()) {
                views.setInt(R.id.widget_root, "setBackgroundColor", context.getResources().getColor(R.color.color_dart_material));
                views.setImageViewResource(R.id.iv_tower, R.drawable.farbauswahl_white);
                views.setImageViewResource(R.id.ivIcon, R.drawable.nocar_white);
                resources = context.getResources();
                i = R.color.white;
            } else {
                views.setInt(R.id.widget_root, "setBackgroundColor", context.getResources().getColor(R.color.color_light_material));
                views.setImageViewResource(R.id.iv_tower, R.drawable.farbauswahl);
                views.setImageViewResource(R.id.ivIcon, R.drawable.nocar);
                resources = context.getResources();
                i = R.color.black;
            }
            // i holds the color resource chosen above, and that same color is applied to every
            // text label.
            int textColor = resources.getColor(i);
            views.setTextColor(R.id.tvTitle, textColor);
            views.setTextColor(R.id.tvCar, context.getResources().getColor(i));
            views.setTextColor(R.id.tvPrivate, context.getResources().getColor(i));
            views.setTextColor(R.id.tvBusiness, context.getResources().getColor(i));
            views.setTextColor(R.id.tvToOffice, context.getResources().getColor(i));
            views.setTextColor(R.id.tvFromOffice, context.getResources().getColor(i));
            views.setTextColor(R.id.tvTrackWay, context.getResources().getColor(i));
            // The warning starts hidden; only the idle branch shows it again, and only when
            // showGpsWarning is set.
            views.setViewVisibility(R.id.tv_widget_warning, View.GONE);

            views.setInt(R.id.tvStartStopp, "setBackgroundColor", context.getResources().getColor(AppTheme.getInstance(context).getAccentColor()));


            // The same sentinel as in onReceive: -1 means idle.
            Long timeRecordId = AppPreferences.getRecordingTimerecordId(context);
            if (!timeRecordId.equals(-1L)) {
                ITimeRecord timeRecord = state.services.getTimeRecordDao().findRecordById(timeRecordId);

                views.setTextViewText(R.id.tvStartStopp, context.getString(R.string.stopwatch_stop));

                // While recording, the route checkbox is drawn disabled and shows whether the
                // location tracker service is running rather than the stored preference. This
                // branch binds no click to it.
                views.setImageViewResource(R.id.cbTrackWay, theme.isDark() ?
                        (LocationTrackerService.running ?
                                R.drawable.bt_checkbox_checked_disabled_white
                                : R.drawable.bt_checkbox_unchecked_disabled_white)

                        : (LocationTrackerService.running ?
                        R.drawable.bt_checkbox_checked_disabled :
                        R.drawable.bt_checkbox_unchecked_disabled)

                );

                bindRecord(context, views, timeRecord, state);
            } else {
                if (showGpsWarning) {
                    views.setViewVisibility(R.id.tv_widget_warning, View.VISIBLE);
                }

                views.setTextViewText(R.id.tvStartStopp, context.getString(R.string.stopwatch_start));
                // The route toggle is clickable only when idle, and the checkbox and its label
                // send the same broadcast.
                Intent configIntentWithWay = new Intent(context, this.getClass());
                configIntentWithWay.setAction(CUSTOM_ACTION_WIDGETWITHWAY);
                PendingIntent configPendingIntentWithWay = PendingIntent.getBroadcast(context, 0, configIntentWithWay, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.cbTrackWay, configPendingIntentWithWay);
                views.setOnClickPendingIntent(R.id.tvTrackWay, configPendingIntentWithWay);

                int trackWayIcon;
                // The icon shows the stored route-tracking preference, so a toggle broadcast
                // followed by a redraw flips it.
                if (AppTheme.getInstance(context).isDark()) {
                    trackWayIcon = AppPreferences.isWidgetWithWay(context) ? R.drawable.bt_checkbox_checked_white : R.drawable.bt_checkbox_unchecked_white;
                } else {
                    trackWayIcon = AppPreferences.isWidgetWithWay(context) ? R.drawable.bt_checkbox_checked : R.drawable.bt_checkbox_unchecked;
                }
                views.setImageViewResource(R.id.cbTrackWay, trackWayIcon);


                bindIdle(context, views, state);
            }


            // Common clicks are bound after the state-specific binding, for both states.
            bindCommonClicks(context, views);

            // Pushes the complete view set, replacing what the widget showed before.
            appWidgetManager.updateAppWidget(i2, views);
        }
    }
}
