/*
 * Shows a control-solution testing guide whose start button leads into a test flow. initLayout()
 * sets the layout, wires the buttons and reads the last used device type once through
 * CommCloudDevice's static getter. onClick picks the next screen from that stored value: a
 * matching device opens its test screen, and no stored device opens the add-device screen.
 */
package com.ellelor.iglucopro.activity.more.faq;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.control_solution_testing.BG1ControlSolutionTestingActivity;
import com.ellelor.iglucopro.activity.more.control_solution_testing.BG5ControlSolutionTestingActivity;
import com.ellelor.iglucopro.activity.more.control_solution_testing.CSTAddDeviceActivity;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.common.BasicActivity;

public class HowtoCSTActivity extends BasicActivity {
    /**
     * This value is cached when the layout is set up, so a device change made while the screen is
     * open is not seen until the activity is created again.
     */
    private String lastDeviceType;
    /**
     * Built from this activity in initLayout, while the device type itself is read through a
     * static method.
     */
    private CommCloudDevice commCloudDevice = null;
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_cst_faq);
        findViewById(R.id.rel_back).setOnClickListener(this);
        findViewById(R.id.rel_start_test).setOnClickListener(this);

        // The instance is created before the device type is logged and read below.
        commCloudDevice = new CommCloudDevice(this);
        Log.d("zw","最后设备 = "+CommCloudDevice.getLastDeviceType());
        lastDeviceType  = CommCloudDevice.getLastDeviceType();
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, android.os.Message msg) {

    }

    @Override
    protected void logic() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_start_test:
                Intent intent;
                // Example: "BG1" opens the BG1 test and "BG5" opens the BG5 test. Any other
                // non-empty value, such as "BG5S", matches neither branch and starts nothing. A
                // null value would throw here, because equals is called on it.
                if (!lastDeviceType.equals("")){
                    //已有上次使用的设备
                    if(lastDeviceType.equals("BG1")){
                        intent = new Intent(this, BG1ControlSolutionTestingActivity.class);
                        startActivity(intent);
                    }else if(lastDeviceType.equals("BG5")){
                        intent = new Intent(this, BG5ControlSolutionTestingActivity.class);
                        startActivity(intent);
                    }
                }else{
                    //没有上次使用的设备
                    intent = new Intent(this, CSTAddDeviceActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rel_back:
                finish();
                break;
            default:
                break;
        }
        // The base class gets the tap after the local switch has handled it.
        super.onClick(v);
    }
}
