/*
 * Shows the start screen of a control-solution test and opens the testing activity for the device
 * type given in the deviceType extra. For a BG5S, getBg5sDeviceId looks through the locally stored
 * devices. It supplies the BG5S id only when that meter is the one connected most recently.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.common.BasicActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StartCSTTestingActivity extends BasicActivity
{

    private RelativeLayout closeLayout;
    private RelativeLayout startLayout;
    private String deviceType;

    @Override
    protected void handleMessage(int msgWhat, int msgArg1, int msgArg2, Object client, Message msg)
    {

    }

    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_csttesting);
        closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
        startLayout = (RelativeLayout) findViewById(R.id.startcst);
        startLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    @Override
    protected void logic()
    {
        // The start button compares this value with BG1, BG5 and BG5S. Any other value makes the
        // button do nothing.
        deviceType = getIntent().getStringExtra("deviceType");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.close_rel:
                finish();
                break;
            case R.id.startcst:
                Intent intent;
                if (deviceType.equals("BG1"))
                {
                    intent = new Intent(this, BG1ControlSolutionTestingActivity.class);
                    startActivity(intent);
                } else if (deviceType.equals("BG5"))
                {
                    intent = new Intent(this, BG5ControlSolutionTestingActivity.class);
                    startActivity(intent);
                } else if (deviceType.equals("BG5S"))
                {
                    intent = new Intent(this, BG5SControlSolutionTestingActivity.class);
                    intent.putExtra("DeviceId", getBg5sDeviceId());
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Sorts the stored devices into BG5, BG1 and every other type. Only the first BG5 and the
     * first BG1, in database order, are added to the others, and the combined list is then sorted
     * by last connect time, newest first. If the newest entry is a BG5S its id is returned.
     * Otherwise an empty string is returned, which is also the result when the database is empty.
     */
    private String getBg5sDeviceId()
    {
        List<DeviceUpload> bg5DevicesList = new ArrayList<>();
        List<DeviceUpload> devicesListFromDB = new ArrayList<>();
        List<DeviceUpload> bgDevicesList = new ArrayList<>();
        List<DeviceUpload> meterDevicesList = new ArrayList<>();
        CommCloudDevice deviceList = new CommCloudDevice();
        devicesListFromDB = CommCloudDevice.getDevicesListFromDB();
        if (devicesListFromDB.size() > 0)
        {
            for (DeviceUpload device : devicesListFromDB)
            {
                if (device.getDeviceType().equals("BG5"))
                {
                    bg5DevicesList.add(device);
                } else if (device.getDeviceType().equals("BG1"))
                {
                    bgDevicesList.add(device);
                } else
                {
                    meterDevicesList.add(device);
                }
            }
            // At this point each stored device is in one of the three lists, and one BG5 and one
            // BG1 are carried over when present, so the merged list always has an element for
            // get(0) below.
            if (bg5DevicesList.size() > 0)
            {
                meterDevicesList.add(bg5DevicesList.get(0));
            }
            if (bgDevicesList.size() > 0)
            {
                meterDevicesList.add(bgDevicesList.get(0));
            }
            Collections.sort(meterDevicesList, new Comparator<DeviceUpload>()
            {
                @Override
                public int compare(DeviceUpload o1, DeviceUpload o2)
                {
                    // Sorts in descending order: with times 100 and 200, compare(100, 200) returns
                    // 100, so the device at 200 sorts first.
                    return (int) (o2.getLastConnectTime() - o1.getLastConnectTime());
                }
            });
            if (meterDevicesList.get(0).getDeviceType().equals("BG5S"))
            {
                return meterDevicesList.get(0).getmDeviceId();
            }
        }
        return "";
    }
}
