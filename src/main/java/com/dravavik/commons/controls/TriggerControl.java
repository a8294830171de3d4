/*
 * Compound view that lets the user pick a device through DevicePickerFragment, shows its address
 * and name, and for a Wifi device its IP and port read from AppPreferences. The pick button checks
 * the Bluetooth connect permission on API 31 and above, opens the picker with the scanForLe
 * setting, and routes the chosen device through setDeviceInfo before notifying changeListener. The
 * clear button resets the view through setDeviceInfo(null). The hosting context must be an
 * AppCompatActivity, because the picker, the permission request and getSupportFragmentManager all
 * cast to it.
 */
package com.dravavik.commons.controls;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import androidx.core.app.ActivityCompat;
import app.dialog.DevicePickerFragment;
import app.dialog.InfoDialogFragment;
import app.ids.ResIds;
import app.route.AppPreferences;
import app.route.DistanceFormatter;
import device.DeviceInfo;
import schedule.ScheduleSource;
import com.dravavik.freelogbook.R;

public class TriggerControl extends LinearLayout {
    private boolean scanForLe = false;
    /**
     * Read only when the pick button is tapped, so a change affects the next picker opened.
     */
    public void setScanForLe(boolean leScan){
        scanForLe = leScan;
    }
    public EditText ssidField, numberField;
    private LinearLayout wifiLayout;
    public TextView titleLabel;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private ImageButton clearButton;
    private DeviceInfo deviceInfo;
    public DeviceInfo getDeviceInfo(){
        return deviceInfo;
    }
    /**
     * Null clears both labels and hides the clear button and Wifi row. A device shows its address
     * as primary and its name as secondary; only a Wifi device touches the Wifi row, so for other
     * types its visibility stays as the caller left it.
     */
    public void setDeviceInfo(DeviceInfo device){
        deviceInfo = device;
        if(device == null){
            secondaryLabel.setText("");
            primaryLabel.setText("");
            clearButton.setVisibility(GONE);
            wifiLayout.setVisibility(GONE);
        }else{
            String idKey = device.getAddress();
            String readableName = device.getName();
            primaryLabel.setText(idKey);
            secondaryLabel.setText(readableName);
            clearButton.setVisibility(VISIBLE);
            if(device.getConnectionType().equals(DeviceInfo.ConnectionType.Wifi)){
                wifiLayout.setVisibility(VISIBLE);
                ssidField.setText(AppPreferences.getObdWifiIp(getContext()));
                numberField.setText(String.valueOf(AppPreferences.getObdWifiPort(getContext())));
            }
        }
    }
    /**
     * Throws ClassCastException when the context is not an AppCompatActivity.
     */
    public FragmentManager getSupportFragmentManager() {
        return ((AppCompatActivity) getContext()).getSupportFragmentManager();
    }

    private InfoDialogFragment deviceScanner;
    DistanceFormatter preferences;

    private void initView(Context context) {
        preferences = new DistanceFormatter(AppPreferences.getActiveUnit(getContext()));
        deviceScanner = InfoDialogFragment.newInstance();


        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater localInflater = mInflater.cloneInContext(getContext());
        LinearLayout myView =
                (LinearLayout) localInflater.inflate(R.layout.trigger_control, null, false);
        addView(myView);

        titleLabel = (TextView) myView.findViewById(ResIds.triggerTitleLabel);
        primaryLabel = (TextView) myView.findViewById(ResIds.triggerPrimaryLabel);
        secondaryLabel = (TextView) myView.findViewById(ResIds.triggerSecondaryLabel);
        clearButton = (ImageButton) myView.findViewById(ResIds.triggerClearButton);

        // Looked up on this control rather than myView, which works because myView was already
        // added.
        wifiLayout = (LinearLayout) findViewById(ResIds.triggerWifiLayout);
        ssidField = (EditText) findViewById(ResIds.triggerWifiIpField);
        numberField = (EditText) findViewById(ResIds.triggerWifiPortField);
        ImageButton pickButton = (ImageButton) myView.findViewById(ResIds.triggerPickButton);
        pickButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without BLUETOOTH_CONNECT it requests the permission with request code 112 and
                // returns without opening the picker, so the user must tap again once it is
                // granted.
                if(Build.VERSION.SDK_INT >= 31){
                    if (androidx.core.content.ContextCompat.checkSelfPermission(
                            getContext(),
                            android.Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                (AppCompatActivity) getContext(),
                                new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                                112
                        );
                        return;
                    }
                }
                ScheduleSource source = new ScheduleSource() {
                    @Override
                    public void setListener(DeviceInfo device) {
                        setDeviceInfo(device);
                    }
                };
                DevicePickerFragment picker = DevicePickerFragment.newInstance();
                picker.setDiscoveryEnabled(scanForLe);
                // Assumes a non-null device; it sets the Wifi row visibility itself because
                // setDeviceInfo only ever shows that row.
                picker.listener = new ScheduleSource() {
                    @Override
                    public void setListener(DeviceInfo device) {
                        if(device.getConnectionType().equals(DeviceInfo.ConnectionType.Wifi)){
                            wifiLayout.setVisibility(VISIBLE);
                        }else{
                            wifiLayout.setVisibility(GONE);
                        }
                        setDeviceInfo(device);
                        if(changeListener != null){
                            changeListener.onChanged();
                        }
                    }
                };
                picker.show(
                        ((AppCompatActivity)
                                getContext()).getSupportFragmentManager(), "tag");
            }
        });

        // Clearing does not call changeListener, so listeners hear only of picks.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiLayout.setVisibility(GONE);
                setDeviceInfo(null);
            }
        });
    }

    /**
     * Optional; when null, picks are not reported.
     */
    public OnDeviceChangeListener changeListener;
    public interface OnDeviceChangeListener{
        void onChanged();
    }

    /**
     * Child views exist right after construction, so setDeviceInfo can be called immediately.
     */
    public TriggerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
}
