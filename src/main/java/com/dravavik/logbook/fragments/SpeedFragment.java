/*
 * Shows a speed-over-time chart for a trip with a labelled speed scale, or a no-data view when
 * there is nothing to show. The host activity must implement SpeedDataSource and may also
 * implement SpeedSettings. onCreate reads the settings, onCreateView inflates the normal or
 * inverse layout based on them, and onResume fetches TripTracker data once and draws it through
 * refreshChart. reloadAndScrollToEnd always refetches, then redraws and scrolls the chart to its
 * right end.
 */
package com.dravavik.logbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dravavik.commons.graph.SpeedChart;
import com.dravavik.commons.graph.SpeedHeader;
import com.dravavik.freelogbook.R;

import app.theme.AppTheme;

import app.route.AppPreferences;
import app.route.DistanceFormatter;

import app.export.dialogs.BaseFragment;

import app.tracking3.TripTracker;

import app.chart.GraphSeries;
import app.chart.GraphPoint;

import java.util.ArrayList;
import java.util.List;

public class SpeedFragment extends BaseFragment {
    private DistanceFormatter gateway;
    /**
     * Public so a caller can supply data before onResume, which only fetches data while this field
     * is still null.
     */
    public TripTracker speedData;

    public interface SpeedDataSource {
        TripTracker getSpeedData();
    }

    public interface SpeedSettings {
        boolean isInverse();

        int getSegmentCount();
    }

    private SpeedDataSource dataSource;
    private SpeedSettings settings;
    LinearLayout rootLayout;
    SpeedChart speedChart;
    SpeedHeader speedHeader;
    private View noDataView;

    public int segmentCount = 10;
    public boolean inverseLayout = false;
    private HorizontalScrollView scrollView;

    public static SpeedFragment newInstance() {
        SpeedFragment f = new SpeedFragment();
        return f;
    }

    private void refreshChart() {
        // With no data the chart is left as it was, and only the no-data view and the
        // accent-coloured vColor view are updated.
        if (speedData == null) {
            noDataView.setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.vColor).setBackgroundColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
            return;
        }

        noDataView.setVisibility(View.GONE);
        List<String> labels = new ArrayList<String>();
        // This is the step between labels; for example, a scale max of 120 with 10 segments gives
        // a step of 12, so the labels read 0, 12, 24 … 108 and the max itself is never labelled.
        float labelCount = speedData.getSpeedScaleMax() / segmentCount;
        float currentLabel = 0.0f;
        for (int i = 0; i < segmentCount; i++) {
            String labelText;
            // small scales get one decimal place, larger ones whole numbers
            if (speedData.getSpeedScaleMax() > 12)
                labelText = Integer.valueOf(Math.round(currentLabel)).toString();
            else
                labelText = String.format("%.1f", currentLabel);

            // String.format uses the default locale, so the decimal separator varies by device;
            // for example, a scale max of 10 gives a step of 1 and labels 0.0, 1.0 … 9.0, each
            // followed by the unit suffix.
            labelText += speedData.units.getSpeedLabel();
            labels.add(labelText);
            currentLabel += labelCount;
        }

        // The series spans the trip duration on one axis and the same scale max used for the
        // labels on the other.
        GraphSeries series = new GraphSeries(speedData.getDuration(), speedData.getSpeedScaleMax());

        for (TripTracker.SpeedSample speed : speedData.getSamples()) {
            series.points.add(new GraphPoint(speed.getElapsed(), speed.getSpeed()));
        }

        // The grid line count equals segmentCount so that each grid line lines up with one header
        // label.
        speedChart.gridLines = segmentCount;

        speedChart.setData(series);
        speedHeader.setLabels(labels);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host activity does not implement
        // SpeedDataSource, whereas the settings below are optional and type-checked first.
        dataSource = (SpeedDataSource) getActivity();

        if (getActivity() instanceof SpeedFragment.SpeedSettings) {
            settings = (SpeedFragment.SpeedSettings) getActivity();
            // These must be read here, before onCreateView runs, because the layout choice there
            // depends on inverseLayout.
            inverseLayout = settings.isInverse();
            segmentCount = settings.getSegmentCount();
        }

        gateway = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (inverseLayout) {
            LayoutInflater localInflater = inflater.cloneInContext(getActivity());
            rootLayout = (LinearLayout) localInflater.inflate(R.layout.speed_fragment_inverse, null);
        } else {
            LayoutInflater localInflater = inflater.cloneInContext(getActivity());
            rootLayout = (LinearLayout) localInflater.inflate(R.layout.speed_fragment, null);
        }

        noDataView = rootLayout.findViewById(R.id.lvNoData);

        speedChart = (SpeedChart) rootLayout.findViewById(R.id.timeChart);
        speedHeader = (SpeedHeader) rootLayout.findViewById(R.id.timeHeader);

        scrollView = (HorizontalScrollView) rootLayout.findViewById(R.id.scrollview);

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (speedData == null)
            speedData = dataSource.getSpeedData();

        refreshChart();
    }

    public void reloadAndScrollToEnd() {
        speedData = dataSource.getSpeedData();
        refreshChart();

        // Posted so the scroll runs after the redrawn chart has been laid out and its width is
        // known.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int width = speedChart.getWidth();
                scrollView.scrollTo(width, scrollView.getTop());
            }
        });

    }
}
