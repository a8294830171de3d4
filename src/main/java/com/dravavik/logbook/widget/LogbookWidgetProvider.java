/*
 * Runs the concrete logbook widget, which lets the user pick a car and a trip type before starting
 * a recording and shows the running recording's car and type. Back and forward arrows step through
 * the car list sorted by brand. Four radio buttons store the trip type as a number from 0 to 3,
 * and both choices live in AppPreferences rather than in fields. onReceive loads the theme,
 * handles these actions itself and passes every other action to the base class, whose onUpdate
 * then calls bindIdle or bindRecord here. While recording, the arrows and radio buttons are drawn
 * disabled, and bindRecord binds no clicks for them.
 */
package com.dravavik.logbook.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.CrashHandler;
import app.theme.AppTheme;

import app.route.AppPreferences;

import app.trip.TripApplication;

import car.Car2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogbookWidgetProvider extends AbstractWidgetProvider {

    // Moves the widget's selected car one step forward or back in brand order, wrapping at the ends.
    private void selectAdjacentCar(boolean next, Context context) {
        List<Car2> cars = ((TripApplication) context.getApplicationContext()).getSession().getSettings().listAll();
        // Sorting fixes the order the arrows walk, whatever order listAll returns.
        Collections.sort(cars, new BrandComparator());
        // -2 marks "not found". If the stored car id matches none of the cars, as when it is -1,
        // targetIndex stays -2 and the selection is left unchanged.
        int targetIndex = -2;
        int selected = -1;
        Long castId = AppPreferences.getWidgetCar(context);
        for (int i = 0; i < cars.size(); i++) {
            Car2 car = cars.get(i);
            if (!car.getPrimeKey().equals(castId)) {
                continue;
            }
            if (next) {
                targetIndex = i + 1;
            } else {
                targetIndex = i - 1;
            }
            break;
        }
        Car2 value = null;
        if (targetIndex != -2) {
            if (next) {
                // Wraps past either end. With cars A, B, C sorted and C selected (index 2),
                // forward gives 3, which equals size and becomes 0 (A); back from A gives -1,
                // which becomes 2 (C). With a single car, both directions land on it again.
                selected = targetIndex == cars.size() ? 0 : targetIndex;
            } else {
                selected = targetIndex < 0 ? cars.size() - 1 : targetIndex;
            }
            value = cars.get(selected);
        }

        if (value != null) {
            AppPreferences.setWidgetCar(context, value.getPrimeKey());
        }
    }

    /**
     * Draws the four trip-type radio buttons with one checked for a known type. editable picks the
     * enabled checked drawable over the disabled one, and the unchecked drawable depends only on
     * the theme. A null type falls through to all four unchecked in either mode; a non-null type
     * that is none of the four returns without setting any icon.
     */
    private void setTripTypeIcons(Context context, RemoteViews views, RecordType type, boolean editable) {
        int ununChecked = !theme.isDark() ? R.drawable.radiobutton_unchecked : R.drawable.radiobutton_unchecked_white;
        if (!editable) {
            int checked = !theme.isDark() ? R.drawable.radiobutton_checked_disabled : R.drawable.radiobutton_checked_disabled_white;
            if (type != null) {
                if (type.equals(RecordType.Private)) {
                    views.setImageViewResource(R.id.rbPrivate, checked);
                    views.setImageViewResource(R.id.rbBusiness, ununChecked);
                    views.setImageViewResource(R.id.rbToOffice, ununChecked);
                    views.setImageViewResource(R.id.rbFromOffice, ununChecked);
                }
                if (type.equals(RecordType.Bussiness)) {
                    views.setImageViewResource(R.id.rbBusiness, checked);
                    views.setImageViewResource(R.id.rbPrivate, ununChecked);
                    views.setImageViewResource(R.id.rbToOffice, ununChecked);
                    views.setImageViewResource(R.id.rbFromOffice, ununChecked);
                }
                if (type.equals(RecordType.ToOffice)) {
                    views.setImageViewResource(R.id.rbToOffice, checked);
                    views.setImageViewResource(R.id.rbPrivate, ununChecked);
                    views.setImageViewResource(R.id.rbBusiness, ununChecked);
                    views.setImageViewResource(R.id.rbFromOffice, ununChecked);
                }
                if (type.equals(RecordType.FromOffice)) {
                    views.setImageViewResource(R.id.rbFromOffice, checked);
                    views.setImageViewResource(R.id.rbPrivate, ununChecked);
                    views.setImageViewResource(R.id.rbBusiness, ununChecked);
                    views.setImageViewResource(R.id.rbToOffice, ununChecked);
                }
                return;
            }
        } else if (type != null) {
                int checked = !theme.isDark() ? R.drawable.radiobutton_checked : R.drawable.radiobutton_checked_white;
                if (type.equals(RecordType.Private)) {
                    views.setImageViewResource(R.id.rbPrivate, checked);
                    views.setImageViewResource(R.id.rbBusiness, ununChecked);
                    views.setImageViewResource(R.id.rbToOffice, ununChecked);
                    views.setImageViewResource(R.id.rbFromOffice, ununChecked);
                }
                if (type.equals(RecordType.Bussiness)) {
                    views.setImageViewResource(R.id.rbBusiness, checked);
                    views.setImageViewResource(R.id.rbPrivate, ununChecked);
                    views.setImageViewResource(R.id.rbToOffice, ununChecked);
                    views.setImageViewResource(R.id.rbFromOffice, ununChecked);
                }
                if (type.equals(RecordType.ToOffice)) {
                    views.setImageViewResource(R.id.rbToOffice, checked);
                    views.setImageViewResource(R.id.rbPrivate, ununChecked);
                    views.setImageViewResource(R.id.rbBusiness, ununChecked);
                    views.setImageViewResource(R.id.rbFromOffice, ununChecked);
                }
                if (type.equals(RecordType.FromOffice)) {
                    views.setImageViewResource(R.id.rbFromOffice, checked);
                    views.setImageViewResource(R.id.rbPrivate, ununChecked);
                    views.setImageViewResource(R.id.rbBusiness, ununChecked);
                    views.setImageViewResource(R.id.rbToOffice, ununChecked);
                }
            return;
        }
        views.setImageViewResource(R.id.rbPrivate, ununChecked);
        views.setImageViewResource(R.id.rbBusiness, ununChecked);
        views.setImageViewResource(R.id.rbToOffice, ununChecked);
        views.setImageViewResource(R.id.rbFromOffice, ununChecked);
    }

    /**
     * Shows the car's label, color strip and thumbnail. A car without a color gets the transparent
     * color, and one without a thumbnail gets the plain no-car drawable.
     */
    private void bindCarInfo(Context context, RemoteViews views, Car2 car) {
        views.setTextViewText(R.id.tvCar, car.toString());
        views.setInt(R.id.vColor, "setBackgroundColor", car.getColor() != null ? car.getColor() : context.getResources().getColor(R.color.transparentColor));
        Bitmap pic = car.getThumb(context);
        if (pic != null) {
            views.setImageViewBitmap(R.id.ivIcon, pic);
        } else {
            views.setImageViewResource(R.id.ivIcon, R.drawable.nocar);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.widget;
    }

    /**
     * A record with no car id leaves the car area as onUpdate themed it. If the record's car no
     * longer loads, the widget selection is reset to -1, so bindIdle picks a car again once the
     * recording ends.
     */
    @Override
    protected void bindRecord(Context context, RemoteViews views, ITimeRecord record, WidgetState state) {
        if (record.getCarId() != null) {
            Car2 car = state.services.getSettings().loadById(record.getCarId());
            if (car != null) {
                bindCarInfo(context, views, car);
            } else {
                AppPreferences.setWidgetCar(context, -1L);
            }
        }
        // The arrows and trip-type buttons are shown disabled and, unlike in bindIdle, get no
        // click intents, so tapping them does nothing while recording.
        views.setImageViewResource(R.id.m_ibtBack, R.drawable.bt_links_disabled);
        views.setImageViewResource(R.id.m_ibtForward, R.drawable.bt_rechts_disabled);
        setTripTypeIcons(context, views, record.getRecordType(), false);
    }

    @Override
    void fillRecord(ITimeRecord record, Context context, WidgetState state) {
        // Copies the widget's chosen car and trip type onto the new record. If the stored car id
        // loads nothing, the record's car id stays unset while the type is still set.
        Car2 car = state.services.getSettings().loadById(AppPreferences.getWidgetCar(context));

        if (car != null) {
            record.setCarId(car.getPrimeKey());
        }
        record.setRecordType(RecordType.fromInteger(AppPreferences.getWidgetIsBusiness(context)));
    }

    @Override
    protected void bindIdle(Context context, RemoteViews views, WidgetState state) {
        // -1 means no car is chosen, so the first car listAll returns is taken and stored. On an
        // empty list the id stays -1.
        long carId = AppPreferences.getWidgetCar(context);
        if (carId == -1) {
            List<Car2> cars = state.services.getSettings().listAll();

            if (!cars.isEmpty()) {
                carId = cars.get(0).getPrimeKey();
                AppPreferences.setWidgetCar(context, carId);
            }
        }

        // Covers both a stale stored id and the empty-list case: when nothing loads, the
        // preference is set to -1 and the car area keeps the look from onUpdate.
        Car2 car = state.services.getSettings().loadById(carId);
        if (car != null) {
            bindCarInfo(context, views, car);
        } else {
            AppPreferences.setWidgetCar(context, -1L);
        }
        // Here the radio buttons are editable and show the stored trip type.
        setTripTypeIcons(context, views, RecordType.fromInteger(AppPreferences.getWidgetIsBusiness(context)), true);

        views.setImageViewResource(R.id.m_ibtBack, R.drawable.bt_links);
        views.setImageViewResource(R.id.m_ibtForward, R.drawable.bt_rechts);

        // Each trip-type label and its radio button share one PendingIntent. These explicit
        // intents to this class come back through onReceive below.
        Intent configIntentPrivat = new Intent(context, LogbookWidgetProvider.class);
        configIntentPrivat.setAction(CUSTOM_ACTION_TRIP_TYPE);
        PendingIntent configPendingIntentPrivat = PendingIntent.getBroadcast(context, 0, configIntentPrivat, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tvPrivate, configPendingIntentPrivat);
        views.setOnClickPendingIntent(R.id.rbPrivate, configPendingIntentPrivat);

        Intent configIntentBusiness = new Intent(context, LogbookWidgetProvider.class);
        configIntentBusiness.setAction(CUSTOM_ACTION_TRIP_TYPE_BUSINESS);
        PendingIntent configPendingIntentBusiness = PendingIntent.getBroadcast(context, 0, configIntentBusiness, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tvBusiness, configPendingIntentBusiness);
        views.setOnClickPendingIntent(R.id.rbBusiness, configPendingIntentBusiness);

        Intent configIntentToOffice = new Intent(context, LogbookWidgetProvider.class);
        configIntentToOffice.setAction(CUSTOM_ACTION_TRIP_TYPE_TO_OFFICE);
        PendingIntent configPendingIntentToOffice = PendingIntent.getBroadcast(context, 0, configIntentToOffice, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tvToOffice, configPendingIntentToOffice);
        views.setOnClickPendingIntent(R.id.rbToOffice, configPendingIntentToOffice);

        Intent configIntentFromOffice = new Intent(context, LogbookWidgetProvider.class);
        configIntentFromOffice.setAction(CUSTOM_ACTION_TRIP_TYPE_FROM_OFFICE);
        PendingIntent configPendingIntentFromOffice = PendingIntent.getBroadcast(context, 0, configIntentFromOffice, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tvFromOffice, configPendingIntentFromOffice);
        views.setOnClickPendingIntent(R.id.rbFromOffice, configPendingIntentFromOffice);

        // This class does not handle the route toggle itself; its onReceive passes the action on,
        // and the base onReceive flips the preference.
        Intent configIntentWithWay = new Intent(context, LogbookWidgetProvider.class);
        configIntentWithWay.setAction(CUSTOM_ACTION_WIDGETWITHWAY);
        PendingIntent configPendingIntentWithWay = PendingIntent.getBroadcast(context, 0, configIntentWithWay, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.cbTrackWay, configPendingIntentWithWay);
        views.setOnClickPendingIntent(R.id.tvTrackWay, configPendingIntentWithWay);

        // The back and forward arrows step through the brand-sorted car list through
        // selectAdjacentCar.
        Intent configIntentBack = new Intent(context, LogbookWidgetProvider.class);
        configIntentBack.setAction(CUSTOM_ACTION_INTERNAL_BACKWARD);
        PendingIntent configPendingIntentBack = PendingIntent.getBroadcast(context, 0, configIntentBack, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.m_ibtBack, configPendingIntentBack);

        Intent configIntentForward = new Intent(context, LogbookWidgetProvider.class);
        configIntentForward.setAction(CUSTOM_ACTION_INTERNAL_FORWARD);
        PendingIntent configPendingIntentForward = PendingIntent.getBroadcast(context, 0, configIntentForward,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.m_ibtForward, configPendingIntentForward);

        if (showGpsWarning) {
            views.setViewVisibility(R.id.tv_widget_warning, View.VISIBLE);
        }
    }

    /**
     * Orders cars by the natural order of their brand values. It is a raw Comparator, so it casts
     * both arguments to Car2 before comparing.
     */
    public class BrandComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareBrand((Car2) o1, (Car2) o2);
        }

        public int compareBrand(Car2 c1, Car2 c2) {
            return c1.getBrand().compareTo(c2.getBrand());
        }
    }

    /**
     * Handles this widget's own actions and forwards the rest to the base class. The theme is
     * loaded first on every broadcast because the base onUpdate reads it. Each branch writes one
     * preference and then redraws all instances.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            theme = AppTheme.loadTheme(context);
            // Clears any warning left from an earlier refused start; the base onReceive clears it
            // again for the actions it handles.
            showGpsWarning = false;
            intent.getAction();
            intent.getExtras();


            if (intent.getAction().equals(CUSTOM_ACTION_TRIP_TYPE)) {
                // The private, business, to-office and from-office buttons store 0, 1, 2 and 3.
                // fillRecord and bindIdle turn this number back into a RecordType through
                // fromInteger.
                AppPreferences.setWidgetIsBusiness(context, 0);

                refreshWidgets(context);

                return;
            }

            if (intent.getAction().equals(CUSTOM_ACTION_TRIP_TYPE_BUSINESS)) {
                AppPreferences.setWidgetIsBusiness(context, 1);

                refreshWidgets(context);

                return;
            }

            if (intent.getAction().equals(CUSTOM_ACTION_TRIP_TYPE_TO_OFFICE)) {
                AppPreferences.setWidgetIsBusiness(context, 2);

                refreshWidgets(context);

                return;
            }

            if (intent.getAction().equals(CUSTOM_ACTION_TRIP_TYPE_FROM_OFFICE)) {
                AppPreferences.setWidgetIsBusiness(context, 3);

                refreshWidgets(context);

                return;
            }


            // The arrows only change the stored car; the redraw then shows it through bindIdle.
            if (intent.getAction().equals(CUSTOM_ACTION_INTERNAL_BACKWARD)) {
                selectAdjacentCar(false, context);

                refreshWidgets(context);

                return;
            }

            if (intent.getAction().equals(CUSTOM_ACTION_INTERNAL_FORWARD)) {
                selectAdjacentCar(true, context);
                refreshWidgets(context);

                return;
            }

            // Every other action goes to the base onReceive: start/stop, route toggle, update
            // requests and the standard widget broadcasts.
            super.onReceive(context, intent);
        } catch (Exception e) {
            // Failures are logged and not propagated, as in the base class.
            CrashHandler.logException(e);
        }
    }
}
