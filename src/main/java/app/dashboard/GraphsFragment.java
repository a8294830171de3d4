/*
 * Stacks one CommandGraph per OBD command chosen for the car and feeds them the host's log list.
 * onCreate loads the car by the id from newInstance, and onCreateView builds the graphs from the
 * car's desired commands. onResume then passes the host's logs to updateWithLogs, which hands each
 * graph every log getter whose name appears in its command's class name.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;

import app.obd.ObdCommandRegistry;
import car.Car2;
import widgets.CommandGraph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GraphsFragment extends LogListFragment {




    private Car2 car;
    private LinearLayout container;
    private LogSource host;
    private GraphHost listener;
    private List<CommandGraph> graphViews;

    public static GraphsFragment newInstance(Long activeCarPointer) {
        GraphsFragment fragment = new GraphsFragment();
        Bundle args = new Bundle();
        args.putLong("carId", activeCarPointer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        car = getDataAccess().getSettings().loadById(getArguments().getLong("carId"));

        // listener and host stay null when getActivity() does not implement their interface. CommandGraph
        // then gets a null listener, and onResume skips its refresh.
        if (getActivity() instanceof GraphHost) {
            listener = (GraphHost) getActivity();
        }

        if (getActivity() instanceof LogSource) {
            host = (LogSource) getActivity();
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = inflater
                .cloneInContext(getActivity());

        LinearLayout v = (LinearLayout) localInflater.inflate(
                R.layout.multi_graphs_fragment, null);

        this.container = (LinearLayout) v.findViewById(R.id.llGraphs);

        rebuildGraphs(((Car) car).getDesiredCommandObjectsForGraphAndDisplays());

       return v;
    }

    /**
     * This is read only while graphs are built, so changing it affects only graphs made by a later
     * rebuildGraphs call.
     */
    public boolean showValues = true;

    private void rebuildGraphs(List<ObdCommand> commands) {
        container.setVisibility(View.VISIBLE);
        // Old graphs are removed and graphViews is replaced, so updates reach only the current
        // set.
        container.removeAllViews();
        graphViews = new ArrayList<>();

        // A null list falls back to the commands ObdCommandRegistry.createCommands returns.
        if (commands==null) {
            commands = ObdCommandRegistry.createCommands();
        }

        for (ObdCommand command : commands) {
            CommandGraph graphCommand = new CommandGraph(getActivity(), command, listener);
            graphCommand.showValues = showValues;
            container.addView(graphCommand);
            graphViews.add(graphCommand);
        }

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

    public interface GraphHost {

        void onCommandSelected(ObdCommand command);
    }

    @Override
    public void updateWithLogs(List<? extends OdbLog> logs) {
        // Logs arriving before onResume finishes or after onPause are dropped; onResume's own call
        // still passes because ObdFragment sets resumed before it.
        if (!resumed) {
            return;
        }

        if (logs==null) return;
        if (logs.isEmpty()) return;

        Class classType = logs.get(0).getClass();
        Method[] methods = classType.getMethods();



        for (Method method : methods ) {
            if (graphViews!=null) {
                for (CommandGraph graph : graphViews) {
                    // This is a substring match on the fully qualified class name: a getter named
                    // "SpeedCommand" matches "x.y.SpeedCommand". A graph is updated once for each
                    // method name its class name contains.
                    if (graph.getCommand().getClass().getName().contains(method.getName())) {
                        graph.update(logs,method);
                    }
                }
            }
        }

    }
}
