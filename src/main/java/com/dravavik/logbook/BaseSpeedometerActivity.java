package com.dravavik.logbook;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.service.ObdCommandRunner;

import app.dashboard.LogFragment;
import app.dashboard.NoCarFragment;
import app.dashboard.TachoFragment;
import app.trip.BaseTripActivity;

/**
 * Base of a live OBD screen over a bound adapter service: the car panel, the tacho in the detail
 * pane and the listener that hands each finished log to it. Subclasses bind to their service,
 * give the car it reads and send the first command once a car is shown.
 */
public abstract class BaseSpeedometerActivity extends BaseTripActivity {

    /** A car picked on this screen; it takes precedence over the service's car. */
    protected Car selectedCar;

    /** True between onResume and onPause; binding is only tried while it is set. */
    protected boolean _isVisible = false;

    protected Handler handler = new Handler();

    private Fragment detailFragment;
    private TextView carNameView;
    private TextView carDetailsView;
    private LinearLayout navigationLayout;
    private LinearLayout noMenuView;

    /** The car whose data is shown, or null while none is known. */
    public abstract Car getCar();

    /** Sends the first command to the service once a car is shown. */
    public abstract void sendInitialCommand();

    /** Detaches from the service; called when the screen is paused. */
    public abstract void unbindObdService();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_speedometer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDrawer();
        carNameView = (TextView) findViewById(R.id.tvCar);
        carDetailsView = (TextView) findViewById(R.id.tvCarDetails);
        navigationLayout = (LinearLayout) findViewById(R.id.llNavigation);
        noMenuView = (LinearLayout) findViewById(R.id.tvNoMenu);
        updateCar(getCar());
    }

    /**
     * Shows the car's name and VIN and the tacho, then sends the first command; without a car
     * the no-car message is shown.
     */
    protected void updateCar(Car car) {
        if (car == null) {
            setTitle("OBDII");
            navigationLayout.setVisibility(View.GONE);
            noMenuView.setVisibility(View.VISIBLE);
            detailFragment = NoCarFragment.newMessage(getString(R.string.speedometer_no_car), getString(R.string.obd_link));
        } else {
            setTitle(getResources().getString(R.string.Tacho));
            carNameView.setText(car.getName());
            if (car.getVin() != null) {
                carDetailsView.setText("VIN: " + car.getVin());
                carDetailsView.setVisibility(View.VISIBLE);
            } else {
                carDetailsView.setVisibility(View.GONE);
            }
            navigationLayout.setVisibility(View.VISIBLE);
            noMenuView.setVisibility(View.GONE);
            detailFragment = TachoFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_detail, detailFragment)
                .commitAllowingStateLoss();
        if (car != null) {
            sendInitialCommand();
        }
    }

    /**
     * The listener the bound service calls with each finished round; the log goes to the detail
     * fragment on the main thread.
     */
    protected ObdCommandRunner.ObdRunnerListener getObdListener() {
        return new ObdCommandRunner.ObdRunnerListener() {
            @Override
            public void onLog(final OdbLog log) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (detailFragment instanceof LogFragment) {
                            ((LogFragment) detailFragment).dispatchLog(log);
                        }
                    }
                });
            }

            @Override
            public boolean wantsAvailableCommands() {
                return false;
            }

            @Override
            public boolean hasTroubleCodes() {
                return false;
            }
        };
    }

    @Override
    protected void onPause() {
        _isVisible = false;
        unbindObdService();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isVisible = true;
    }
}
