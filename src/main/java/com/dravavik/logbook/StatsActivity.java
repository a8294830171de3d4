/*
 * Shows the share of logged trips as a pie chart, a bar chart and a table, grouped by trip type or
 * by car. The spinner picks the grouping. Position 0 uses trip distance, position 1 trip duration,
 * and position 2 per-car duration. refreshStats asks one of the two collectors for a
 * TotalsAccumulator, turns each entry into a ChartRow, and feeds the same rows to every view. The
 * optional DateFilter is shared state. The filter dialog replaces it, and both collectors read it
 * to limit and clip the records they query.
 */
package com.dravavik.logbook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;

import car.Car2;

import app.chart.ChartData;
import app.chart.ChartRow;

import app.export.dialogs.DiagramFilterDialog;

import app.route.AppPreferences;
import app.route.DateFilter;
import app.route.DateFormats;
import app.route.DistanceFormatter;

import app.theme.AppTheme;

import app.trip.BaseTripActivity;

import app.trips.TotalsAccumulator;
import app.trips.TripStats;

import com.dravavik.commons.stats.BarChart;
import com.dravavik.commons.stats.PieChart;
import com.dravavik.commons.stats.StatsTable;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.enums.RecordType;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.List;
import java.util.Random;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.PeriodFormatter;

import androidx.core.app.NavUtils;

public class StatsActivity extends BaseTripActivity {

	private LinearLayout mainLayout;
	private StatsTable statsTable;
	Spinner typeSpinner;
	PieChart pieChart;
	BarChart barChart;
    /**
     * Null until the filter dialog returns one; while it is null both collectors query without
     * date bounds.
     */
    DateFilter filter;
    private DistanceFormatter unitHelper;
    private PeriodFormatter periodFormatter;

    /**
     * Rebuilds every view from scratch for the current spinner position. Only the branch matching
     * the selected position runs, and the title is then taken from whatever accumulator that
     * branch produced.
     */
    private void refreshStats(){
        ChartData data = new ChartData();

        TotalsAccumulator total = null;

        // Distance share: the entry total is divided by the overall total. For example, 30.7 km
        // out of 120 km gives 30.7 / 120 * 100 = 25.58.
        if (typeSpinner.getSelectedItemPosition()==0){
            total = collectTripStats(true);
            for ( TripStats t : total.entries) {
                ChartRow row = new ChartRow(t.total.doubleValue() / total.totalValue.doubleValue() * 100.0, t.index, t.label, (unitHelper.formatIntDistance(t.total, this)), periodFormatter.print(t.duration.toPeriod()));
                data.rows.add(row);
            }
        }

        if (typeSpinner.getSelectedItemPosition()==1){
            // Duration share: entry milliseconds over the accumulator's total milliseconds. For
            // example, 45 min out of 3 h gives 2,700,000 / 10,800,000 * 100 = 25.
            total = collectTripStats(false);
            for ( TripStats t : total.entries) {
                ChartRow row = new ChartRow((double) t.duration.getMillis() / total.total.getMillis() * 100.0, t.index, t.label, (unitHelper.formatIntDistance(t.total, this)), periodFormatter.print(t.duration.toPeriod()));
                data.rows.add(row);
            }
        }

        if (typeSpinner.getSelectedItemPosition()==2){
            // Per-car rows also use the duration share, while the detail column still shows each
            // car's summed distance.
            total = collectCarStats();
            for ( TripStats t : total.entries) {
                ChartRow row = new ChartRow((double) t.duration.getMillis() / total.total.getMillis() * 100.0, t.index, t.label, (unitHelper.formatIntDistance(t.total, this)), periodFormatter.print(t.duration.toPeriod()));
                data.rows.add(row);
            }
        }

        // Both charts and the table receive the same ChartData, so their colors and percentages
        // stay consistent with each other.
        pieChart.setData(data);
        barChart.setData(data);
        // Old rows are removed first; without this every refresh would append a second copy of the
        // table.
        statsTable.removeAllViews();
        for ( ChartRow r : (List<ChartRow>) data.rows){
            statsTable.addRow(r.getColor(), r.getTitle(), r.getCategory(), r.getDetail(), r.getPercentText());
        }
        statsTable.invalidate();

        // The title always shows the overall distance (totalValue), even when the percentages are
        // based on duration.
        setTitle(getString(R.string.Overall) + ' ' + unitHelper.formatFloatDistance(total.totalValue, this));
    }

    /**
     * The dialog is seeded with the current filter, which may be null. On confirm, the listener
     * stores the new filter before recomputing, so refreshStats and the collectors see it.
     */
    private void showFilterDialog(){
        DiagramFilterDialog dlg = DiagramFilterDialog.newInstance(this.filter);
        dlg.listener = new DiagramFilterDialog.DiagramFilterListener(){

            @Override
            public void onFilter(DateFilter f) {
                StatsActivity.this.filter = f;
                refreshStats();
            }

        };

        dlg.show(getSupportFragmentManager(), "FilterDialogFragment");
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = findViewById(R.id.llMain);

        // The distance unit is read from preferences only here, so a unit change shows up after
        // the activity is created again.
        unitHelper = new DistanceFormatter(AppPreferences.getActiveUnit(this));
        periodFormatter = DateFormats.getDurationFormatterHm();

		pieChart = findViewById(R.id.statsMain);
		barChart = findViewById(R.id.barChart);

        statsTable = findViewById(R.id.statsTable);
		typeSpinner = findViewById(R.id.spType);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.stats_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);

        // Any selection change recomputes everything. A Spinner also reports its initial selection
        // once laid out, and that first callback is what fills the charts the first time.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                refreshStats();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });


        // setup() has to run before addTab when the TabHost is obtained through findViewById
        // rather than a TabActivity.
        TabHost tabHost = findViewById(R.id.tabHost1);
		tabHost.setup();

		TabHost.TabSpec spec1 = tabHost.newTabSpec("Pie");
		spec1.setIndicator(getResources().getString(R.string.chart_popup_tab1Header));
		spec1.setContent(R.id.statsMain);

		TabHost.TabSpec spec2 = tabHost.newTabSpec("Bar");
		spec2.setIndicator(getResources().getString(R.string.chart_popup_tab2Header));
		spec2.setContent(R.id.barChart);

		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
        // A value of -1 is treated as "no theme color". Any other value is used as a drawable
        // resource id for each tab's background.
        int color = AppTheme.getInstance(this).getStatusBarColor();
        if (color!=-1) {
            ViewGroup tabWidget = tabHost.getTabWidget();

            for (int i = 0; i < tabWidget.getChildCount(); i++) {

                View view = tabWidget.getChildAt(i);
                //change the color here
                view.setBackgroundDrawable(getResources().getDrawable(color));

            }
        }
	}

    /**
     * Builds one TripStats per car from that car's time records. The label is the licence plate,
     * the index is the car's color, and duration and distance are summed from the records.
     */
    public TotalsAccumulator collectCarStats() {
        TotalsAccumulator total = new TotalsAccumulator();
        List<Car2> cars = getComponent().getSettings().listAll();
        for (Car2 c : cars){
            // Cars whose prime key is in the filter's excludedDays set are left out entirely.
            if (this.filter!=null) {
                if (this.filter.excludedDays.contains(c.getPrimeKey())) continue;
            }

            List<ITimeRecord> recs;

            if (this.filter==null){
                recs = getComponent().getTimeRecordDao().findBetweenDates(null, null, c.getPrimeKey());
            }else{
                LocalDateTime dtStart = filter.startDate.toLocalDateTime(LocalTime.MIDNIGHT);
                // The end bound is midnight after endDate, so the last filtered day counts in
                // full. Records crossing a bound are trimmed in place, so a record from 23:00
                // before the start day to 01:00 on it becomes 00:00–01:00.
                LocalDateTime dtEnd = filter.endDate.plusDays(1).toLocalDateTime(LocalTime.MIDNIGHT);
                recs = getComponent().getTimeRecordDao().findBetweenDates(dtStart, dtEnd, c.getPrimeKey());
                for (ITimeRecord r : recs){
                    if (r.getEnd().compareTo(dtEnd) > 0) r.setEnd(dtEnd);
                    if (r.getStart().compareTo(dtStart) < 0) r.setStart(dtStart);
                }
            }
            TripStats stats = new TripStats();
            stats.setLabel(c.getLicencePlate());
            if (c.getColor()!=null) {
                stats.setIndex(c.getColor());
            } else {
                // cars without a color get a random opaque one
                Random random = new Random();
                // A fresh Random color is drawn on every refresh, so a car without a color can
                // change color between refreshes.
                stats.setIndex(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
            for ( ITimeRecord tt : recs){
                stats.addDuration(tt.getDuration());
                stats.addCount(tt.getDistance());
            }

            total.addIfPositive(stats);
        }
        return total;
    }

	/**
	 * Sums records into four fixed trip-type buckets. The distance flag only decides whether gap
	 * records are counted. Date bounds and clipping work as in collectCarStats, but all active
	 * records are queried at once instead of per car.
	 */
	public TotalsAccumulator collectTripStats(boolean distance){
		TotalsAccumulator total = new TotalsAccumulator();
        List<ITimeRecord> trips;

        if (this.filter==null){
            trips = getComponent().getTimeRecordDao().findActiveBetween(null, null);
        }else{
            LocalDateTime dtStart = filter.startDate.toLocalDateTime(LocalTime.MIDNIGHT);
            LocalDateTime dtEnd = filter.endDate.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1);
            trips = getComponent().getTimeRecordDao().findActiveBetween(dtStart, dtEnd);
            for (ITimeRecord t : trips){
                if (t.getEnd().compareTo(dtEnd) > 0) t.setEnd(dtEnd);
                if (t.getStart().compareTo(dtStart) < 0) t.setStart(dtStart);
            }
        }

        // Each bucket's index is its color from preferences; it becomes the row and chart color.
        TripStats tripPrivate = new TripStats();
        tripPrivate.setLabel(getString(R.string.private_trip));
        tripPrivate.setIndex(AppPreferences.getPrivateColor(this));
        TripStats tripBusiness = new TripStats();
        tripBusiness.setLabel(getString(R.string.bussiness_trip));
        tripBusiness.setIndex(AppPreferences.getBusinessColor(this));
        TripStats tripToWork = new TripStats();
        tripToWork.setLabel(getString(R.string.to_office_trip));
        tripToWork.setIndex(AppPreferences.getToWorkColor(this));
        TripStats tripFromWork = new TripStats();
        tripFromWork.setLabel(getString(R.string.from_office_trip));
        tripFromWork.setIndex(AppPreferences.getFromWorkColor(this));

        for (ITimeRecord tt : trips){
            // Gap records are counted in distance mode but skipped for duration statistics.
            if (tt.getIsGab() && !distance) continue;
            // Records for which the dialog's matches test returns true are excluded; a null filter
            // is passed through as is.
            if (DiagramFilterDialog.matches(tt, filter)) continue;

            // A record with no type cannot fall into any bucket, and getCode() would fail on it.
            if (tt.getRecordType() == null) continue;
            if (tt.getRecordType().getCode()== RecordType.Private.getCode()){
                tripPrivate.addDuration(tt.getDuration());
                tripPrivate.addCount(tt.getDistance());
            }
            if (tt.getRecordType().getCode()== RecordType.Bussiness.getCode()){
                tripBusiness.addDuration(tt.getDuration());
                tripBusiness.addCount(tt.getDistance());
            }
            if (tt.getRecordType().getCode()== RecordType.FromOffice.getCode()){
                tripFromWork.addDuration(tt.getDuration());
                tripFromWork.addCount(tt.getDistance());
            }
            if (tt.getRecordType().getCode()== RecordType.ToOffice.getCode()){
                tripToWork.addDuration(tt.getDuration());
                tripToWork.addCount(tt.getDistance());
            }
        }

        // Buckets are offered in a fixed order (private, business, from office, to office), and
        // that order sets the row order in the charts and the table.
        total.addIfPositive(tripPrivate);
        total.addIfPositive(tripBusiness);
        total.addIfPositive(tripFromWork);
        total.addIfPositive(tripToWork);

        return total;
	}

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_stats;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stats, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_filter:
            // While isDrawerEnabled() is true, the filter item is consumed without opening the
            // dialog.
            if (isDrawerEnabled()) return true;
            showFilterDialog();
			return true;

        case android.R.id.home:
            NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
