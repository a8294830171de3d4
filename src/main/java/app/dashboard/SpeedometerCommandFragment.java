/*
 * Shows one OBD value as a dial gauge. The command class name from newInstance4 is instantiated in
 * onCreateView to set the gauge's unit, range, decimals and description from its SensorSpec. Each
 * live log then supplies the value through the getter named after the class's simple name.
 */
package app.dashboard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.commons.speedometer.Speedometer;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;

import app.obd.SensorSpec;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import car.Car2;

import java.lang.reflect.Method;

public class SpeedometerCommandFragment extends LogFragment {


    Speedometer speedometer;
    private ObdCommand command;
    private String commandClass;

    public static ObdFragment newInstance4(Car2 car, String commandClassName ) {
        SpeedometerCommandFragment fragment = new SpeedometerCommandFragment();
        Bundle args = new Bundle();
        args.putString("commandName", commandClassName);

        // The car id is stored only when car is non-null.
        if (car!=null) {
            args.putLong("carId", car.getPrimeKey());
        }



        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.density = getResources().getDisplayMetrics().density;
        this.settings = new DistanceFormatter(AppPreferences.getActiveUnit(getActivity()));

        commandClass = getArguments().getString("commandName");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater localInflater = inflater.cloneInContext(getActivity());

        LinearLayout view = (LinearLayout) localInflater.inflate(R.layout.single_speedometer__command_fragment, null);

        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            view.setOrientation(LinearLayout.VERTICAL);
        } else {
            view.setOrientation(LinearLayout.HORIZONTAL);
        }

        this.speedometer = (Speedometer) view.findViewById(R.id.speedometer);
        this.speedometer.radiusDivisor = 2.2f;

        // Any failure, including an unknown class name, is swallowed and leaves the gauge
        // unconfigured.
        try {
            this.command = (ObdCommand) Class.forName(commandClass).newInstance();
            SensorSpec spec = this.command.getCommandConfig();
            speedometer.configure(spec.getUnit(),spec.getMin(),spec.getMax(), command.getCommandConfig().getDecimals(),spec.getDescription());
        } catch (Exception e) {

        }

        return view;
    }


    @Override
    public void updateWithLog(OdbLog log) {
        if (commandClass==null) return;
        // Example: "x.y.SpeedCommand" gives "SpeedCommand"; a missing getter is printed and the
        // gauge keeps its last value.
        String methodName = commandClass.substring(commandClass.lastIndexOf(".")+1);
        // A hidden gauge is skipped, which avoids the reflective lookup for each log.
        if (speedometer.getVisibility()==View.VISIBLE) {
        try {
            Method method = log.getClass().getMethod(methodName);
            Double value = ReflectValues.readNumber(log, method);

                // Values are truncated toward zero, so 12.7 shows as 12, and a failed read shows
                // 0.
                speedometer.setValue(value.intValue());

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        }
    }
}
