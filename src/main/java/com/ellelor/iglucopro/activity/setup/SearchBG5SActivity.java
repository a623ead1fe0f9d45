/*
 * Scans for nearby BG5S meters and lists each newly seen device ID, so the user can pick one for
 * setup or measurement. startScan creates a BG5SManager with a ScanHandler. Each message with what
 * 0 carries a device ID, which is added to the shared devices list unless already present, and a
 * fresh DeviceListAdapter is then bound over that list. Tapping a row stops the scan and opens
 * SetupBG5SActivity or BG5SMeasureActivity, chosen by the "isSetup" extra, passing the chosen ID
 * as "DeviceId".
 */
package com.ellelor.iglucopro.activity.setup;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.measure.BG5SMeasureActivity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;
import com.ellelor.iglucopro.util.Method;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SManager;

import java.util.ArrayList;

public class SearchBG5SActivity extends BasicActivity {

    private RelativeLayout backLayout = null;
    private TextView titleText = null, nearbyDevicesText = null;
    private TextView deviceIdText = null, makeSureText = null;
    private ListView deviceList = null;
    /**
     * Shared by the scan handler, the click listener and the adapter; rows appear in the order the
     * devices were first seen.
     */
    private ArrayList<Data_TB_DeviceBG5S> devices = new ArrayList<Data_TB_DeviceBG5S>();
    private DeviceListAdapter adapter = null;
    private BG5SManager bg5sManager = null;
    /**
     * Row index of the last tapped device; -1 until a row is tapped.
     */
    private int selectedPosition = -1;
    private boolean setupMode = false;
    /**
     * Set once a row tap has already destroyed the manager, so onDestroy does not destroy it a
     * second time.
     */
    private boolean scanDestroyed = false;
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_searchbg5s);

        backLayout = (RelativeLayout) findViewById(R.id.back_rel);
        titleText = (TextView) findViewById(R.id.activitytitle);
        nearbyDevicesText = (TextView) findViewById(R.id.nearbydevices_txt);
        deviceIdText = (TextView) findViewById(R.id.deviceid_txt);
        makeSureText = (TextView) findViewById(R.id.makesure_txt);
        deviceList = (ListView) findViewById(R.id.nearbydevices_list);

        titleText.setTypeface(MyApplication.typefaceMedium);
        nearbyDevicesText.setTypeface(MyApplication.typefaceMedium);
        deviceIdText.setTypeface(MyApplication.typefaceLight);
        makeSureText.setTypeface(MyApplication.typefaceLight);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void onDestroy() {
        // Skips teardown when startScan never ran or when a row tap already stopped the scan.
        if (bg5sManager != null && !scanDestroyed) {
            bg5sManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void logic() {
        // A missing extra counts as false, so tapped devices go to measurement rather than setup.
        setupMode = getIntent().getBooleanExtra("isSetup", false);
        startScan();
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan is stopped before leaving, so no more scan messages change the list
                // while another screen uses the device.
                bg5sManager.destroy();
                scanDestroyed = true;
                selectedPosition = position;
                Intent intent;
                if(setupMode){
                    intent = new Intent(SearchBG5SActivity.this, SetupBG5SActivity.class);
                }else {
                    intent = new Intent(SearchBG5SActivity.this, BG5SMeasureActivity.class);
                }
                // The position indexes straight into devices, which the adapter displays in the
                // same order.
                intent.putExtra("DeviceId", devices.get(selectedPosition).getDeviceID());
                startActivity(intent);
            }
        });
    }

    private void bindAdapter(){
        // A new adapter is bound after every scan message, even when the ID was a duplicate, so
        // the list is redrawn each time.
        adapter = new DeviceListAdapter(devices);
        deviceList.setAdapter(adapter);
    }

    private void startScan(){
        ScanHandler scanHandler = new ScanHandler();
        // The current manager, null on the first call, is handed back to getInstance together with
        // the handler that receives scan results.
        bg5sManager = BG5SManager.getInstance(SearchBG5SActivity.this, bg5sManager, scanHandler, true, false);
    }

    private class ScanHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case  0:
                    boolean isExist = false;
                    // For what 0, obj is expected to hold the discovered device ID as a String.
                    String deviceId = (String) msg.obj;
                    // The record is built before the duplicate check and is dropped if the ID is
                    // already listed.
                    Data_TB_DeviceBG5S device = new Data_TB_DeviceBG5S(deviceId, Method.getTS());
                    if (devices.size() > 0) {
                        for (int i = 0; i < devices.size(); i ++){
                            // The match keeps scanning the rest of the list, so isExist only
                            // records whether any entry has the same ID.
                            if(deviceId.equals(devices.get(i).getDeviceID())){
                                isExist = true;
                            }
                        }
                    }

                    if (!isExist){
                        devices.add(device);
                    }

                    bindAdapter();
                    break;

                default:
                    break;
            }
        }
    }

    class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(SearchBG5SActivity.this);
        /**
         * Holds the activity's own list, not a copy, so devices added later show up on the next
         * redraw.
         */
        private ArrayList<Data_TB_DeviceBG5S> devices;

        public DeviceListAdapter(ArrayList<Data_TB_DeviceBG5S> deviceList) {
            this.devices = deviceList;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; click handling uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_nearbydevices, parent, false);
                viewHolder = new DeviceViewHolder();
                viewHolder.deviceIdText = (TextView) convertView.findViewById(R.id.deviceid);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }

            // Shows "Gluco+" plus the last six characters of the ID, so the ID needs at least six
            // characters. For example, "ABCDEF123456" is shown as "Gluco+123456".
            String name = "Gluco+" + devices.get(position).getDeviceID().substring(devices.get(position).getDeviceID().length() - 6, devices.get(position).getDeviceID().length());
            viewHolder.deviceIdText.setText(name);
            viewHolder.deviceIdText.setTypeface(MyApplication.typefaceMedium);

            return convertView;
        }

        public class DeviceViewHolder {
            TextView deviceIdText;
        }
    }
}
