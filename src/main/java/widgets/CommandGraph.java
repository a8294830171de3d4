package widgets;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.commons.graph.SpeedChart;
import com.dravavik.commons.graph.SpeedHeader;
import com.dravavik.logbook.entities.OdbLog;
import com.github.pires.obd.commands.ObdCommand;

import java.lang.reflect.Method;
import java.util.List;

import app.chart.GraphSeries;
import app.dashboard.ChartData;
import app.dashboard.GraphsFragment;
import app.dashboard.ReflectValues;
import app.obd.SensorSpec;

/**
 * One graph of the graphs page: the command's name (with its latest value when showValues is
 * set), the axis labels of its SensorSpec and a scrolling SpeedChart of the log values over
 * time. A tap hands the command to the host, which opens it alone.
 */
public class CommandGraph extends LinearLayout {

    /** Whether the title also shows the latest value. */
    public boolean showValues = true;

    private final ObdCommand command;
    private final TextView title;
    private final SpeedChart chart;
    private final HorizontalScrollView scroll;

    public CommandGraph(Context context, final ObdCommand command, final GraphsFragment.GraphHost listener) {
        super(context);
        this.command = command;
        float density = getResources().getDisplayMetrics().density;

        setOrientation(VERTICAL);
        int padding = (int) (4 * density);
        setPadding(padding, padding, padding, padding);

        title = new TextView(context);
        title.setText(command.getName());
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        SensorSpec spec = command.getCommandConfig();
        int graphHeight = (int) (120 * density);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);

        SpeedHeader header = new SpeedHeader(context, null);
        if (spec != null) {
            header.setLabels(ChartData.buildAxisLabels(spec));
        }
        row.addView(header, new LayoutParams((int) (48 * density), graphHeight));

        scroll = new HorizontalScrollView(context);
        chart = new SpeedChart(context, null);
        if (spec != null) {
            chart.gridLines = spec.getDecimals();
            chart.setData(ChartData.emptySeries(spec));
        }
        scroll.addView(chart, new LayoutParams(LayoutParams.WRAP_CONTENT, graphHeight));
        LayoutParams scrollParams = new LayoutParams(0, graphHeight);
        scrollParams.weight = 1;
        row.addView(scroll, scrollParams);

        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, graphHeight));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommandSelected(command);
                }
            }
        });
    }

    public ObdCommand getCommand() {
        return command;
    }

    /**
     * Charts the value the log getter gives for every log, keeping the view at the right end
     * when it was there, and puts the last value in the title when showValues is set.
     */
    public void update(List<? extends OdbLog> logs, Method method) {
        if (logs == null || logs.isEmpty()) return;

        boolean atEnd = scroll.getScrollX() + scroll.getWidth() >= chart.getWidth();

        GraphSeries series = ChartData.buildSeries(method.getName(), logs, command.getCommandConfig());
        chart.setData(series);

        if (showValues) {
            String value = ReflectValues.readText(logs.get(logs.size() - 1), method);
            title.setText(command.getName() + ": " + value + " " + command.getResultUnit());
        }

        if (atEnd) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.scrollTo(chart.getWidth(), 0);
                }
            });
        }
    }
}
