/*
 * Places a gauge or a bar for each OBD command chosen for the car, in two columns in portrait and
 * three otherwise, then updates them from each live log. Commands whose SensorSpec is a percent
 * range get a BarView and the others a GaugeView, while commands with a null spec are left out.
 * updateWithLog matches every public getter of the log's class against each view's command text
 * and pushes the value read, truncated to an int.
 */
package app.dashboard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;

import app.obd.SensorSpec;
import car.Car2;
import widgets.BarView;
import widgets.GaugeView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SpeedometersFragment extends LogFragment {




    private LinearLayout container;
    private Car2 car;
    /**
     * This is null when the activity is not a SpeedometerHost, and the views then get a null
     * listener.
     */
    private SpeedometerHost listener;
    /**
     * Both lists are replaced in populateColumns and stay null until the view is built, which
     * updateWithLog checks.
     */
    List<GaugeView> gauges;
    List<BarView> bars;

    public static Fragment newInstance(Long activeCarPointer) {
        SpeedometersFragment fragment = new SpeedometersFragment();
        Bundle args = new Bundle();

        args.putLong("carId", activeCarPointer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof SpeedometerHost) {
            listener = (SpeedometerHost) getActivity();
        }
        car = getDataAccess().getSettings().loadById(getArguments().getLong("carId"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = inflater
                .cloneInContext(getActivity());

        LinearLayout v = (LinearLayout) localInflater.inflate(
                R.layout.multi_speedometers_fragment, null);
        this.container = (LinearLayout) v.findViewById(R.id.llSmeters);


        populateColumns(((Car) car).getDesiredCommandObjectsForGraphAndDisplays());
        return v;
    }

    private void populateColumns(List<ObdCommand> commands) {

        container.removeAllViews();
        gauges = new ArrayList<>();
        bars = new ArrayList<>();

        List<LinearLayout> columns = new ArrayList<>();
        columns.add(createColumn());
        columns.add(createColumn());

        // All columns are added to the container, left to right, before any view is placed in
        // them.
        if (getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT) {
            columns.add(createColumn());
        }

        for (LinearLayout column:columns) {
            container.addView(column);
        }

        int i = 0;
        // Round-robin: in landscape, 5 commands put indexes 0 and 3 in the first column, 1 and 4
        // in the second and 2 in the third; in portrait, even indexes go left and odd ones right.
        for (ObdCommand command:commands) {
            LinearLayout column;
            if (getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT) {
                switch (i % 3) {
                    case 0:
                        column = columns.get(0);
                        break;
                    case 1:
                        column = columns.get(1);
                        break;
                    default:
                        column = columns.get(2);
                }
            } else {
                if (i%2!=0) {
                    column = columns.get(1);
                } else {
                    column = columns.get(0);
                }
            }

            SensorSpec sensorSpec = command.getCommandConfig();
            if (sensorSpec!=null) {
             if (sensorSpec.isPercentRange()) {
                 BarView bar = new BarView(getActivity(), command, listener);
                 column.addView(bar);
                 bars.add(bar);
             } else {
                 GaugeView gauge = new GaugeView(getActivity(), command, listener);
                 column.addView(gauge);
                 gauges.add(gauge);
             }
            }
            // i advances even for a skipped command, so a null spec leaves a gap in the rotation
            // instead of shifting later views.
            i++;
        }

    }

    private LinearLayout createColumn() {
        // Each column has weight 1, so the columns share the container equally.
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        columnParams.weight=1;
        LinearLayout column = new LinearLayout(getActivity());
        column.setLayoutParams(columnParams);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return column;

    }


    /**
     * The activity implements this to hear which gauge or bar was selected; the listener is handed
     * to each GaugeView and BarView.
     */
    public interface SpeedometerHost {
        public void onGaugeSelected(ObdCommand command);
        public void onBarSelected(ObdCommand command);
    }



    @Override
    public void updateWithLog(OdbLog log) {
        Class classType = (Class) log.getClass();
        Method[] methods = classType.getMethods();

        for (Method method : methods ) {
            if (gauges!=null) {
                for (GaugeView view : gauges) {
                    // Matching uses the command's toString text, not its class name as
                    // GraphsFragment does. Every view whose text contains the method name gets
                    // that value, once per matching method.
                    if (view.getCommand().toString().contains(method.getName())) {
                        Double value = ReflectValues.readNumber(log, method);
                        view.setValue(value.intValue());
                    }
                }
            }

            if (bars!=null) {
                for (BarView view : bars) {
                    if (view.getCommand().toString().contains(method.getName())) {
                        Double value = ReflectValues.readNumber(log, method);
                        view.setValue(value.intValue());
                    }
                }
            }

        }
    }
}
