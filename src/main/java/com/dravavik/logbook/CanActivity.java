/*
 * Runs a CAN monitor screen that attaches to the running OdbBluetoothService only while the
 * activity is visible, then streams each received and transmitted BusData into a
 * CanMonitorFragment on the UI thread. onResume sets the visibility flag, shows the one-time CAN
 * warning and binds; the bind either succeeds through serviceConnection or retries every five
 * seconds until the service runs. Once connected, the service is set inactive and the screen shows
 * either the selected car's panel with the monitor fragment or a no-car prompt. Spinner choices
 * and debug-only buttons persist settings and send ELM AT command strings through the bound
 * service. onPause clears the visibility flag and unbinds, setting the service active again.
 */
package com.dravavik.logbook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.service.OdbBluetoothService;

import can.BusData;
import can.CanConnection;
import car.Car2;
import app.dashboard.PlaceholderFragment;
import app.dashboard.NoCarFragment;
import app.dialog.ConfirmCheckDialogFragment;
import app.export.dialogs.CanMonitorFragment;
import app.route.CrashHandler;
import app.trip.BaseTripActivity;
import app.trip.TripApplication;
import app.route.AppPreferences;

/**
 * Everything that touches views or the service runs on the main thread; service callbacks are
 * moved there with runOnUiThread.
 */
public class CanActivity extends BaseTripActivity {

    private Spinner protocolSpinner;
    private ImageView carIcon;
    private TextView carNameView;
    private TextView carDetailsView;
    private View colorView;
    private LinearLayout navigationLayout;
    private LinearLayout noMenuLayout;
    private Spinner baudSpinner;

    /**
     * Parallel to the baud_rates_strings entries shown in baudSpinner; a saved spinner position
     * indexes into this array to get the value sent to the adapter.
     */
    private String[] baudRateValues;
    /**
     * Fallback image used when the car has no thumbnail.
     */
    public int noCarIcon = R.drawable.nocar;

    // Demo mode uses the first stored car instead of the service's car
    boolean demoMode = false;

    /**
     * Created while the activity is being built on the main thread, so retries posted through it
     * run there too.
     */
    Handler handler = new Handler();

    // Fragment shown in the detail container
    Fragment detailFragment;

    // Keeps track of the visibility of the Activity
    private boolean isVisible = false;

    /**
     * Non-null only between onServiceConnected and the next unbind or disconnect; every use checks
     * it for null.
     */
    private OdbBluetoothService service;
    /**
     * Holds bindService's result so that unbindService is only called for a binding that was
     * actually made.
     */
    private boolean bound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            CrashHandler.log(CanActivity.this.getClass().getName() + ".onServiceConnected");

            // The cast works only because the service returns its LocalBinder in the same process.
            OdbBluetoothService.LocalBinder b = (OdbBluetoothService.LocalBinder) binder;
            service = b.getService();

            // Both callbacks post to the UI thread, since the fragment's views may only be changed
            // there, whatever thread the service reports from.
            service.monitorListener = new CanConnection.Listener() {
                @Override
                public void onRx(final BusData busData) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // detailFragment is read when the posted task runs, not when the data
                            // arrived, so a fragment swapped in between is respected; isResumed
                            // drops entries while the monitor is not on screen.
                            if (detailFragment != null && detailFragment instanceof CanMonitorFragment) {
                                CanMonitorFragment monitor = (CanMonitorFragment) detailFragment;
                                if (monitor.isResumed) {
                                    // Monitor the BT data
                                    monitor.appendLogEntry(busData);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onTx(final BusData busData) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (detailFragment != null && detailFragment instanceof CanMonitorFragment) {
                                CanMonitorFragment monitor = (CanMonitorFragment) detailFragment;
                                if (monitor.isResumed) {
                                    // Monitor the BT data
                                    monitor.appendLogEntry(busData);
                                }
                            }
                        }
                    });
                }
            };
            // Kept false while this screen holds the binding; unbindObdService and
            // onServiceDisconnected set it back to true.
            service.setActive(false);

            // Before this point service was null, so the car panel could only have shown the
            // no-car state; now selectedCar is reachable.
            showCarInfo(getCurrentCar());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            CrashHandler.log(CanActivity.this.getClass().getName() + ".onServiceDisconnected");

            // Undoes the setActive(false) from onServiceConnected before the reference is dropped.
            service.setActive(true);
            service = null;
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_can;
    }

    private Car getCurrentCar() {
        // In demo mode the first stored entry is used; otherwise the service's selectedCar, or
        // null while not bound.
        return (Car) (demoMode ? getComponent().getSettings().listAll().get(0) : (service != null ? service.selectedCar : null));
    }

    /**
     * Starts a bind only if the screen is visible and not yet connected. Flags 0 (no
     * BIND_AUTO_CREATE) mean it can only attach to a service that is already running, so when
     * OdbBluetoothService.running is false it schedules bindRetryTask instead.
     */
    public void bindToObdService() {

        CrashHandler.log("bindToObdService _isVisible=" + isVisible);

        // Do not even try if we are not visible
        if (!isVisible) return;

        if (service == null) {
            if (!OdbBluetoothService.running) {
                // Each failed attempt posts exactly one retry; the retry calls back here, forming
                // a five-second polling loop that ends once the service runs or the screen is
                // hidden.
                handler.postDelayed(bindRetryTask, 5000);
                return;
            }

            // Bind to service
            if (OdbBluetoothService.running) {
                Intent intent = new Intent(this, OdbBluetoothService.class);
                // The connection arrives later through serviceConnection; this only records
                // whether the system accepted the bind.
                bound = bindService(intent, serviceConnection, 0);
            }
        }
    }

    /**
     * Rechecks visibility because onPause may have run during the five-second delay; the pending
     * post itself is not removed.
     */
    Runnable bindRetryTask = new Runnable() {
        @Override
        public void run() {

            if (!isVisible) return;

            bindToObdService();
        }
    };

    /**
     * With no car, the navigation panel is hidden and the detail area gets a message: no stored
     * cars gives the no-car text, stored cars with non-empty settings give the OBD adapter text,
     * and anything else falls back to an empty placeholder. With a car, each panel field is shown
     * only when it has a value, then the monitor fragment is installed.
     */
    private void showCarInfo(Car2 car) {

        // Show the correct fragments with Car info etc
        if (car == null) {

            setTitle(getResources().getString(R.string.can_monitor));

            // Show the Prompt message
            navigationLayout.setVisibility(View.GONE);
            noMenuLayout.setVisibility(View.VISIBLE);

            // Any message?
            detailFragment = null;
            int noCarMessage;

            if (getComponent().getSettings().listAll().isEmpty()) {
                noCarMessage = R.string.speedometer_no_car;
                detailFragment = NoCarFragment.newMessage(getString(noCarMessage), getString(R.string.obd_link));
            } else if (!getComponent().getSettings().isEmpty()) {
                noCarMessage = R.string.speedometer_no_car_has_obdii_adapter;
                detailFragment = NoCarFragment.newMessage(getString(noCarMessage), getString(R.string.obd_link));
            }

            // Default empty contents
            if (detailFragment == null) detailFragment = new PlaceholderFragment();

            // Make sure the right container for fragment is active
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.fragment_detail, detailFragment);
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
            // state is saved, which can happen because this also runs from the service connection
            // callback; the cost is that the transaction may be lost on restore.
            t.commitAllowingStateLoss();

        } else {

            // Info from selected Car
            if (car.getVin() != null) {
                // Hidden rather than left with stale text when the car has no VIN.
                carDetailsView.setText("VIN: " + car.getVin());
                carDetailsView.setVisibility(View.VISIBLE);
            } else {
                carDetailsView.setVisibility(View.GONE);
            }

            if (car.getColor() != null) {
                // getColor yields a nullable object, checked above, and is unboxed to the int
                // colour here.
                colorView.setBackgroundColor(car.getColor());
                colorView.setVisibility(View.VISIBLE);
            } else {
                colorView.setVisibility(View.GONE);
            }

            if (!isNullOrEmpty(car.getName())) {
                carNameView.setText(car.getName());
                carNameView.setVisibility(View.VISIBLE);
            } else {
                carNameView.setVisibility(View.GONE);
            }
            // A null thumbnail falls back to noCarIcon so the previous car's image is not left
            // showing.
            Bitmap bitmap = car.getThumb(this);
            if (bitmap != null) {
                carIcon.setImageBitmap(bitmap);
            } else {
                carIcon.setImageResource(noCarIcon);
            }

            // Swaps the prompt for the navigation panel, the reverse of the null-car branch.
            navigationLayout.setVisibility(View.VISIBLE);
            noMenuLayout.setVisibility(View.GONE);

            // Selected car, fragment
            showMonitorFragment(getCurrentCar());
        }
    }

    /**
     * Builds a new CanMonitorFragment on every call and assigns detailFragment before the
     * transaction, so the monitor listener targets the new instance straight away.
     */
    private void showMonitorFragment(Car car) {

        detailFragment = CanMonitorFragment.newInstance();

        // Page title
        setTitle(getResources().getString(R.string.can_monitor));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.replace(R.id.fragment_detail, detailFragment);
        t.commitAllowingStateLoss();
    }

    /**
     * Shown on each resume until the user accepts; accepting stores the flag so later resumes skip
     * the dialog, while cancelling finishes the activity.
     */
    private void showCanWarning() {

        if (!AppPreferences.isCanWarningAccepted(this)) {

            ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newResInstance(
                    R.string.warning, R.string.can_warn, R.string.accept, R.string.bt_Cancel);
            dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
                @Override
                public void onYes() {
                    // Ok
                    AppPreferences.setCanWarningAccepted(CanActivity.this, true);
                }

                @Override
                public void onNo() {
                    // Nok, close this screen
                    CanActivity.this.finish();
                }
            };
            dialog.show(getSupportFragmentManager(), "AcceptCanWarning");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loaded before any spinner listener can run, since the baud listener indexes into it.
        baudRateValues = getResources().getStringArray(R.array.baud_rates_values);

        setupDrawer();

        // Spinner
        protocolSpinner = (Spinner) findViewById(R.id.spProtocol);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.elm_protocols, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(adapter);
        // No listener is attached yet (that happens in onResume), so restoring the saved position
        // here sends no command.
        protocolSpinner.setSelection(AppPreferences.getSelectedElmProtocol(this));

        // Car Panel
        carIcon = (ImageView) findViewById(R.id.ivIcon);
        carNameView = (TextView) findViewById(R.id.tvCar);
        carDetailsView = (TextView) findViewById(R.id.tvCarDetails);
        colorView = findViewById(R.id.vColor);
        navigationLayout = (LinearLayout) findViewById(R.id.llNavigation);
        noMenuLayout = (LinearLayout) findViewById(R.id.tvNoMenu);

        // Spinner
        baudSpinner = (Spinner) findViewById(R.id.spBaudrate);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.baud_rates_strings, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudSpinner.setAdapter(adapter);
        baudSpinner.setSelection(AppPreferences.getSelectedBaudRate(this));

        // Test buttons
        // Header
        Button btHeadersOn = (Button) findViewById(R.id.btHeadersOn);
        Button btHeadersOff = (Button) findViewById(R.id.btHeadersOff);
        btHeadersOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT H1");
            }
        });
        btHeadersOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT H0");
            }
        });
        // Linefeeds
        Button btLineFeedOn = (Button) findViewById(R.id.btLineFeedOn);
        Button btLineFeedOff = (Button) findViewById(R.id.btLineFeedOff);
        btLineFeedOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT L1");
            }
        });
        btLineFeedOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT L0");
            }
        });
        // Echoes
        Button btEchoOn = (Button) findViewById(R.id.btEchoOn);
        Button btEchoOff = (Button) findViewById(R.id.btEchoOff);
        btEchoOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT E1");
            }
        });
        btEchoOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT E0");
            }
        });
        // Spaces
        Button btSpacesOn = (Button) findViewById(R.id.btSpacesOn);
        Button btSpacesOff = (Button) findViewById(R.id.btSpacesOff);
        btSpacesOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT S1");
            }
        });
        btSpacesOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT S0");
            }
        });
        // Protocol
        Button btSelectedProtocol = (Button) findViewById(R.id.btSelectedProtocol);
        Button btSelectedProtocolNumber = (Button) findViewById(R.id.btSelectedProtocolNumber);
        btSelectedProtocol.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // DP asks the adapter to describe its current protocol, DPN for the protocol's
                // number.
                sendCommand2("AT DP");
            }
        });
        btSelectedProtocolNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("AT DPN");
            }
        });
        // Monitor All
        Button btMonitorAll = (Button) findViewById(R.id.btMonitorAll);
        btMonitorAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Puts the adapter into monitor-all mode, whose output reaches the monitor
                // fragment through onRx.
                sendCommand2("AT MA");
            }
        });
        // Reset
        Button btReset = (Button) findViewById(R.id.btReset);
        btReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ATZ resets the adapter and ATD restores its defaults.
                sendCommand2("ATZ");
            }
        });
        Button btDefaults = (Button) findViewById(R.id.btDefaults);
        btDefaults.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCommand2("ATD");
            }
        });

        // The buttons for sending test commands
        LinearLayout llTestButtons = (LinearLayout) findViewById(R.id.llTestButtons);
        // Shown only in debuggable builds; otherwise the layout's own visibility stays.
        if (TripApplication.debuggable) llTestButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_can, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        // The drawer toggle gets the item first, so the home icon opens the drawer; home only
        // finishes the screen when the toggle does not consume it.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Send a command to the OBD2 Service
    public void sendCommand2(String command) {

        // Commands are silently dropped while not bound.
        CrashHandler.logDebug("CanActivity", "sendCommand()");

        if (service != null) service.displayMessage(command);
    }

    /**
     * Sets the service active again before dropping the reference, clears monitorListener so the
     * service stops calling into this activity, unbinds only if bind succeeded, and nulls service
     * in every case so later calls treat the screen as disconnected.
     */
    public void unbindObdService() {

        if (service != null) service.setActive(true);

        if (serviceConnection != null) {
            if (service != null) {

                // Remove listeners
                service.monitorListener = null;
            }
            if (bound) {
                // Unbind
                unbindService(serviceConnection);
                bound = false;
            }
            service = null;
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so a pending bindRetryTask or a late bind attempt returns without binding.
        isVisible = false;
        unbindObdService();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Must be set before bindToObdService, which returns early while invisible.
        isVisible = true;
        showCanWarning();
        bindToObdService();


        // Each global-layout listener removes itself on its first call, so the spinner listeners
        // are attached once per resume, after layout.
        ViewTreeObserver vto = protocolSpinner.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = protocolSpinner.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        // Saves the position, then sends it back as the protocol number; choosing
                        // position 3 stores 3 and sends "AT SP 3".
                        AppPreferences.setSelectedElmProtocol(CanActivity.this, pos);

                        if (service != null)
                            service.displayMessage("AT SP " + AppPreferences.getSelectedElmProtocol(CanActivity.this));
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });

        vto = baudSpinner.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = baudSpinner.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                baudSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        // The position indexes baudRateValues; choosing position 2 stores 2 and
                        // sends "AT BRD " followed by baudRateValues[2], so that array needs at
                        // least as many entries as the spinner shows.
                        AppPreferences.setSelectedBaudRate(CanActivity.this, pos);

                        if (service != null)
                            service.displayMessage("AT BRD " + baudRateValues[AppPreferences.getSelectedBaudRate(CanActivity.this)]);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        });

        // Usually shows the no-car state, since service is still null here unless demo mode is on;
        // the real car panel follows in onServiceConnected.
        showCarInfo(getCurrentCar());
    }

    /**
     * Only null and "" count as empty; a string of spaces is still shown as a name.
     */
    boolean isNullOrEmpty(String value) {

        return value == null ? true : value.equals("") ? true : false;
    }
}
