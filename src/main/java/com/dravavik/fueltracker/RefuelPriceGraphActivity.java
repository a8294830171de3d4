/*
 * Shows a chart of fuel price per liter over time for the stored refuels. onCreate loads refuels
 * from a window around today, sorts them by time, keeps those with a nonzero price, and derives
 * the y-axis maximum and ten price labels from them. Each kept refuel becomes a GraphPoint whose x
 * value is its time offset from the earliest refuel. The series goes to the SpeedChart and the
 * labels go to the SpeedHeader. With fewer than two refuels, the no-data label replaces the chart.
 */
package com.dravavik.fueltracker;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.graph.SpeedChart;
import com.dravavik.commons.graph.SpeedHeader;

import app.base.BaseDrawerActivity;
import app.base.LayoutIds;
import app.chart.GraphPoint;
import app.chart.GraphSeries;
import app.data2.FuelExpense;
import app.route.AppPreferences;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import com.dravavik.freelogbook.R;

public class RefuelPriceGraphActivity extends BaseDrawerActivity {
    private DistanceFormatter settings;

    private String chartTitle;
    /**
     * Fallback symbol, replaced in onCreate by the default locale's currency symbol when that
     * locale's country has a currency.
     */
    String currencySymbol = "€";
    /**
     * Number of y-axis labels, and the divisor that turns the maximum price into the label step.
     */
    public int priceSteps = 10;

    private Context getContextSelf() {
        return this;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_refuel_price_graph;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new DistanceFormatter(AppPreferences.getActiveUnit(getContextSelf()));
        try {
            currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol();
        } catch (IllegalArgumentException e) {
            // The locale has no supported country, so the default symbol is kept.
        }
        // Gather all Refillings from database
        List<FuelExpense> allRefills = getAppComponent().getTimeDao().findBetween(LocalDate.now().minusDays(999), LocalDate.now().plusDays(999));

        // Get views
        TextView tViewEmpty = (TextView) findViewById(R.id.tvNoData);
        LinearLayout lLayoutData = (LinearLayout) findViewById(R.id.llData);

        // if there is not enough data, show label
        if (allRefills.size() < 2) {
            // At least two refuels are needed to span a period; the count includes refuels that
            // have no price.
            tViewEmpty.setVisibility(View.VISIBLE);
            lLayoutData.setVisibility(View.GONE);
            return;
        }

        SpeedChart _plotter;
        // Sorting ascending by time makes the first and last entries the start and end of the
        // period read below, and the filtered list built next keeps this order.
        Collections.sort(allRefills, new TimeComparator());

        // Get maximum price per liter
        float _yMax = 2;
        // Refuels with a null or zero price are left out of the points and of the maximum, but
        // they still define the period's start and end.
        List<FuelExpense> filterdRefills = new ArrayList<FuelExpense>();
        for (FuelExpense item : allRefills) {
            if (item.getCostPerLiter() != null && !item.getCostPerLiter().equals(0.0F)) {
                filterdRefills.add(item);
                if (item.getCostPerLiter() > _yMax) {
                    _yMax = item.getCostPerLiter();
                }
            }
        }

        // Prepare data to display
        List<String> _yAxisValues = new ArrayList<String>();

        // Labels (y axis)
        float _currentLabelValue = 0;
        // The maximum starts at 2, so lower prices get a fixed scale. Example: a highest price of
        // 1.85 keeps _yMax at 2, giving a step of 0.2 and labels 0.0 to 1.8.
        float _yStep = _yMax / priceSteps;
        for (int i = 0; i < priceSteps; i++) {
            // String.format uses the default locale, so the decimal separator follows it; the top
            // label is nine steps up, which is 90% of the maximum.
            _yAxisValues.add(String.format("%.1f", (float) _currentLabelValue) + currencySymbol + "/l");
            _currentLabelValue += _yStep;
        }

        // prepare time period
        LocalDateTime startTime = allRefills.get(0).getTime();
        LocalDateTime endTime = allRefills.get(allRefills.size() - 1).getTime();
        // The period ends and every point are converted in UTC, so x offsets are plain elapsed
        // time with no daylight-saving shifts.
        DateTimeZone dateTimeZone = DateTimeZone.UTC;
        DateTime start = startTime.toDateTime(dateTimeZone);
        DateTime end = endTime.toDateTime(dateTimeZone);

        // Chart title
        chartTitle = getString(R.string.period) + ": " + DateFormats.getLongDateFormatter().print(startTime) + " - " + DateFormats.getLongDateFormatter().print(endTime);

        // convert to plotter objects
        Duration dur = new Duration(start, end);
        // The series covers the span from the first to the last refuel, with _yMax as its vertical
        // limit.
        GraphSeries graphSeries = new GraphSeries(dur, _yMax);
        // values
        for (FuelExpense item : filterdRefills) {
            String curLabel = DateFormats.getShortDateFormatter().print(item.getTime());
            // The x value is the elapsed time from the first refuel to this one, and the short
            // date string becomes the point's label.
            GraphPoint point = new GraphPoint(new Duration(start, item.getTime().toDateTime(DateTimeZone.UTC)), item.getCostPerLiter(), curLabel + "");
            graphSeries.points.add(point);
        }


        // show plotter
        _plotter = (SpeedChart) findViewById(R.id.speedChart);
        _plotter.showTimeLabels = false;
        _plotter.scale = .001f;
        SpeedHeader _header = (SpeedHeader) findViewById(R.id.speedHeader);
        _plotter.setData(graphSeries);
        _header.setLabels(_yAxisValues);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(LayoutIds.menu_refuel_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Orders refuels by ascending time through LocalDateTime.compareTo; a null time throws a
     * NullPointerException.
     */
    class TimeComparator implements Comparator<FuelExpense> {
        public int compareTimes(FuelExpense a, FuelExpense b) {
            return a.getTime().compareTo(b.getTime());
        }

        @Override
        public int compare(FuelExpense a, FuelExpense b) {
            return compareTimes(a, b);
        }
    }

}
