/*
 * Dialog that lists Bluetooth devices supplied by the host activity and returns the one the user
 * taps. The host must be a ScheduleView: when its isEmpty2 returns true, each device from
 * getEntries becomes a DeviceInfo of type Bt in the list; otherwise an unavailable message is
 * shown. Each row stores its DeviceInfo as the view tag, and the click listener reads that tag,
 * passes it to listener.setListener and closes the dialog.
 */
package app.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ids.ResIds;

import device.DeviceInfo;

import schedule.ScheduleSource;
import schedule.ScheduleView;

import java.util.ArrayList;
import java.util.List;
import com.dravavik.freelogbook.R;

public class DevicePickerFragment extends BaseFragment {
    public ScheduleSource listener ;
    private TextView headerView;
    private LinearLayout rootView;
    private DeviceAdapter adapter;
    private ListView deviceList;
    private ListView pairedList;
    private TextView emptyView;
    /**
     * Read only in onCreateView, so setDiscoveryEnabled has an effect only when called before the
     * view is created.
     */
    private boolean discoveryEnabled=false;

    public static DevicePickerFragment newInstance(){
        DevicePickerFragment fragment = new DevicePickerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.cloneInContext(getActivity()).inflate(R.layout.device_picker, null);
        emptyView = (TextView) rootView.findViewById(ResIds.emptyText);
        headerView=(TextView) rootView.findViewById(ResIds.headerText);


        deviceList=(ListView)rootView.findViewById(ResIds.deviceList);
        pairedList=(ListView)rootView.findViewById(ResIds.pairedList);

        // The cast throws ClassCastException if the host activity is not a ScheduleView.
        ScheduleView activity=(ScheduleView) getActivity();

        if(activity.isEmpty2()) {
            List<DeviceInfo> infos=new ArrayList<>();

            // getEntries is cast to a set of BluetoothDevice, so it must hold only such devices.
            for (BluetoothDevice device:(java.util.Set<BluetoothDevice>) activity.getEntries()){
                DeviceInfo info=new DeviceInfo();
                info.setName(device.getName());
                info.setAddress(device.getAddress());
                info.setConnectionType(DeviceInfo.ConnectionType.Bt);
                infos.add(info);
            }

            this.adapter = new DeviceAdapter(this.getActivity(), R.layout.device_item, infos);

            this.deviceList.setAdapter(this.adapter);

            this.deviceList.setOnItemClickListener(itemClickListener);

            // The empty-list message shows only when the host returned no devices.
            emptyView.setVisibility(infos.isEmpty()?View.VISIBLE:View.GONE);

            // The scan listener is registered only when discovery was enabled and the device runs
            // Android O or later.
            if (discoveryEnabled&&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ScheduleView.Callback scanner = new ScheduleView.Callback() {
                };
                activity.setScheduleListener(scanner);
            }
        }else{
            ((TextView)rootView.findViewById(ResIds.unavailableText)).setVisibility(View.VISIBLE);
        }

        Button okButton = (Button) rootView.findViewById(ResIds.buttonClose);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DevicePickerFragment.this.dismiss();
            }
        });

        this.setupWindow();

        return this.rootView;
    }

    private class DeviceAdapter extends ArrayAdapter {
        public DeviceAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when the list passes none.
            View itemView = convertView;

            try {
                if (itemView == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)DevicePickerFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    itemView = vi.inflate(R.layout.device_item, null);
                }
                DeviceInfo item = (DeviceInfo) this.getItem(position);
                if(item != null){
                    // The tag is what itemClickListener reads back, so a row is only selectable
                    // after getView has set it.
                    itemView.setTag(item);

                    TextView titleView = (TextView) itemView.findViewById(ResIds.itemTitle);
                    TextView fileView = (TextView) itemView.findViewById(ResIds.itemSubtitle);

                    titleView.setText(item.getName());
                    fileView.setText(item.getAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }


    public void setDiscoveryEnabled(boolean value){
        this.discoveryEnabled=value;
    }

    /**
     * Reads the DeviceInfo from the tapped row's tag, not from the adapter by position; with no
     * listener the tap only closes the dialog.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int pos, long id) {

            DeviceInfo deviceInfo=(DeviceInfo)view.getTag();

            if (listener!=null) {
                listener.setListener(deviceInfo);
            }
            DevicePickerFragment.this.dismiss();
        }
    };
}
