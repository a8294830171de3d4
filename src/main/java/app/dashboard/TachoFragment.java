/*
 * Shows vehicle speed and engine RPM on two dial gauges fed by each live log. Ranges and decimals
 * come from new SpeedCommand and RPMCommand specs, and speed is converted to the user's distance
 * unit before display.
 */
package app.dashboard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.dravavik.commons.speedometer.Speedometer;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.OdbLog;

import app.obd.SensorSpec;

public class TachoFragment extends LogFragment {


    Speedometer speedGauge;
    Speedometer rpmGauge;

    /**
     * Takes no arguments, because both gauges are fixed.
     */
    public static Fragment newInstance() {
        TachoFragment fragment = new TachoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater localInflater = inflater.cloneInContext(getActivity());

        LinearLayout view = (LinearLayout) localInflater.inflate(R.layout.tacho_fragment, null);

        if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
            view.setOrientation(LinearLayout.VERTICAL);
        } else {
            view.setOrientation(LinearLayout.HORIZONTAL);
        }

        SpeedCommand speedCommand = new SpeedCommand();
        SensorSpec speedSpec = speedCommand.getCommandConfig();
        this.speedGauge = (Speedometer) view.findViewById(R.id.speedometer);
        // settings comes from ObdFragment.onCreate, so it must have run before this. The speed unit
        // follows settings, while RPM uses a fixed label.
        this.speedGauge.configure(settings.getSpeedUnitSymbol(getActivity()),speedSpec.getMin(),speedSpec.getMax(), speedSpec.getDecimals(),null);
        // Both gauges show the numeric value and fit a square; only the RPM gauge is highlighted.
        this.speedGauge.showValue=true;
        this.speedGauge.radiusDivisor = 2.2f;
        this.speedGauge.fitToSquare = true;

        RPMCommand rpmCommand= new RPMCommand();
        SensorSpec rpmSpec = rpmCommand .getCommandConfig();
        this.rpmGauge = (Speedometer) view.findViewById(R.id._rpmMeter);
        this.rpmGauge.configure("rpm",rpmSpec.getMin(),rpmSpec.getMax(), rpmSpec.getDecimals(),rpmSpec.getDescription());
        this.rpmGauge.highlighted=true;
        this.rpmGauge.showValue=true;
        this.rpmGauge.radiusDivisor = 2.2f;
        this.rpmGauge.fitToSquare = true;


        return view;
    }

    @Override
    public void updateWithLog(OdbLog log) {
        // A null reading leaves the gauge at its previous value.
        if (log.getRpm()!=null) {
            rpmGauge.setValue(log.getRpm().intValue());
        }

        if (log.getSpeed()!=null) {
            if (log.getSpeed().equals(0)) {
                speedGauge.setValue(log.getSpeed().intValue());
            } else {
                // Speed is truncated to an int and then divided by metersPerUnit/1000. Example:
                // with 1609.344 meters per unit the divisor is about 1.609, so 100 shows as about
                // 62.1; with 1000 the value is unchanged.
                speedGauge.setValue(log.getSpeed().intValue()/(settings.getMetersPerUnit()/1000f));
            }
        }

    }
}
