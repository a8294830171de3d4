/*
 * Shows the history of one OBD value as a scrolling line chart. The command class name given to
 * newInstance2 sets the sensor range, through an instance created by reflection in onCreateView.
 * It also sets the log getter, whose name must equal the class's simple name. onCreateView draws
 * an empty chart with labels, and onResume or any later updateWithLogs call feeds the host's logs
 * through ChartData.buildSeries into it.
 */
package app.dashboard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.commons.graph.SpeedChart;
import com.dravavik.commons.graph.SpeedHeader;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;

import app.obd.SensorSpec;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import app.chart.GraphSeries;

import java.lang.reflect.Method;
import java.util.List;

public class GraphFragment extends LogListFragment {

    /**
     * Both views are set in onCreateView, and updateChart reads chart, so updates must come after
     * the view exists.
     */
    SpeedChart chart;
    SpeedHeader header;

    public static ObdFragment newInstance2(String commandClassName ) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();

        args.putString("commandName", commandClassName);
        fragment.setArguments(args);
        return fragment;
    }

    private LogSource host;
    private String commandClass;

    @Override
       public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.density = getResources().getDisplayMetrics().density;
        this.settings = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));

        commandClass = getArguments().getString("commandName");

        // host stays null when the activity does not implement LogSource, and onResume then skips
        // the refresh.
        if (getActivity() instanceof LogSource) {
            host = (LogSource) getActivity();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater localInflater = inflater.cloneInContext(getActivity());

        LinearLayout view = (LinearLayout) localInflater.inflate(R.layout.single_graph__command_fragment, null);

        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            view.setOrientation(LinearLayout.VERTICAL);
        } else {
            view.setOrientation(LinearLayout.HORIZONTAL);
        }

        chart = (SpeedChart) view.findViewById(R.id.graph);
        header = (SpeedHeader) view.findViewById(R.id.graphHeader);

        // The class name must name an ObdCommand with a public no-argument constructor; its
        // SensorSpec sets the labels and the empty series' range.
        ObdCommand command = null;
        try {
            command = (ObdCommand) Class.forName(commandClass).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SensorSpec sensorSpec = command.getCommandConfig();
        GraphSeries graph = ChartData.emptySeries(sensorSpec);
        List<String> labels = ChartData.buildAxisLabels(sensorSpec);
        header.setLabels(labels);
        // The grid line count equals the label count.
        chart.gridLines = labels.size();
        chart.setData(graph);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host!=null) {
            List<? extends OdbLog> logs = host.getObdData();
            if (logs!=null) {
                updateWithLogs(logs);
            }
        }
    }

    @Override
    public void updateWithLogs(List<? extends OdbLog> logs) {
        if (logs==null) return;
        if (commandClass==null) return;
        if (logs.isEmpty()) return;


        ObdCommand command;
        // Example: "x.y.RPMCommand" gives "RPMCommand", which the log class must declare as a
        // public no-argument method; otherwise the exception is printed and the chart is left as
        // is.
        String methodName = commandClass.substring(commandClass.lastIndexOf(".")+1);
        try {
            command = (ObdCommand) Class.forName(commandClass).newInstance();
            Class classType = logs.get(0).getClass();
            Method method = classType.getMethod(methodName);
            updateChart(logs, method, command);
        } catch (NoSuchMethodException | ClassNotFoundException | java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }


    }

    public void updateChart(List<? extends OdbLog>  logPoints, Method method, final ObdCommand command ) {

        final SpeedChart chart2 = this.chart;

        // The chart's parent must be a HorizontalScrollView. The widths are read before the new
        // data is set, so the test compares against the old content width.
        final HorizontalScrollView scroll = (HorizontalScrollView) chart2.getParent();
        final Integer contentWidth = chart2.getWidth();
        int viewWidth = scroll.getWidth();
        int scrollX = scroll.getScrollX();
        boolean scrollToEnd = false;
        // If the visible right edge already reaches the content end (scrollX 500 plus width 400 is
        // at least content 900), the flag stays false and the chart is scrolled to its new end;
        // otherwise the user's position is kept.
        if (scrollX + viewWidth >= contentWidth) {
            scrollToEnd = false;
        } else {
            scrollToEnd = true;
        }

        GraphSeries graphSeries = ChartData.buildSeries(method.getName(), logPoints, command.getCommandConfig());
        chart2.setData(graphSeries);
        chart2.requestLayout();
        if (!scrollToEnd) {
            // Posted so the scroll runs after the requested layout has given the chart its new
            // width.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                int scrollX = chart2.getWidth();
                scroll.scrollTo(scrollX, scroll.getTop());
                }
            });
        }
    }


}
