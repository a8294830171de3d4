/*
 * Shows one OBD value, picked by command class name, as a percent bar updated from each live log.
 * The getter read from every log has the same name as the command class's simple name, and the
 * value is truncated to an int percent.
 */
package app.dashboard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.commons.PercentBar.PercentBar;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;

import app.route.AppPreferences;
import app.route.DistanceFormatter;
import car.Car2;

import java.lang.reflect.Method;

public class PercentBarFragment extends LogFragment {


    private PercentBar bar;
    private ObdCommand command;
    private String commandClass;

    public static ObdFragment newInstance3(Car2 car, String commandClassName ) {
        PercentBarFragment fragment = new PercentBarFragment();
        Bundle args = new Bundle();
        args.putString("commandName", commandClassName);

        // The car id is stored only for a non-null car.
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

        LinearLayout view = (LinearLayout) localInflater.inflate(R.layout.single_percent_command_fragment, null);

        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            view.setOrientation(LinearLayout.VERTICAL);
        } else {
            view.setOrientation(LinearLayout.HORIZONTAL);
        }



        bar = (PercentBar) view.findViewById(R.id.percentBar);

        // Any failure is swallowed and command stays null; the bar still updates, because
        // updateWithLog needs only commandClass.
        try {
            command = (ObdCommand) Class.forName(commandClass).newInstance();
        } catch (Exception e) {

        }

        return view;
    }


    @Override
    public void updateWithLog(OdbLog log) {
        if (commandClass==null) return;
        // Example: "x.y.RPMCommand" becomes "RPMCommand", which is looked up as a public
        // no-argument method on the log's class.
        String methodName = commandClass.substring(commandClass.lastIndexOf(".")+1);
        try {
            Method method = log.getClass().getMethod(methodName);
            Double value = ReflectValues.readNumber(log, method);
            // readNumber gives 0.0 for a null or unsupported value, and intValue truncates, so
            // 57.9 shows as 57.
            bar.setPercent(value.intValue());


        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }
}
