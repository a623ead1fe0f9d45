/*
 * Offers the meters that a control-solution test can use and starts the flow for the one the user
 * taps. When the screen opens, logic shows a notice that no meter is set up yet. A BG5S tap leads
 * to SearchBG5SActivity and a BG5 tap leads to SetupBG5Activity, and both need the fine location
 * permission. A BG1 tap needs the record-audio permission, saves a BG1 device row and opens
 * BG1ControlSolutionTestingActivity. A permission request answers later and separately, so onClick
 * stores the chosen meter in pendingDeviceType and onRequestPermissionsResult reads it back to
 * pick the screen.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.setup.SearchBG5SActivity;
import com.ellelor.iglucopro.activity.setup.SetupBG5Activity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

public class CSTAddDeviceActivity extends BasicActivity
{
    /**
     * The one dialog that showDialog opens, kept so that a later call can dismiss the dialog
     * already showing before it builds a new one.
     */
    private MessageDialog dialog;
    private TextView titleText = null;
    private TextView meterText = null;
    private TextView deviceNameText = null;
    private TextView bg5sText = null;
    private TextView glucoseText = null;
    private TextView bg5Text = null;
    private TextView glucoText = null;
    private TextView bg1Text = null;
    private TextView alignText = null;
    private RelativeLayout bg5sLayout = null;
    private RelativeLayout bg5Layout = null;
    private RelativeLayout bg1Layout = null;
    private RelativeLayout backLayout = null;
    /**
     * These three are created again on each saveDeviceRecord call, and the thread started there
     * reads them to send the BG1 record to the cloud.
     */
    private CommCloudDevice commCloudDevice;
    private DataBaseTools dataBaseTools;
    private DeviceUpload deviceUpload;
    /**
     * Cleared to 0 when the BG5 screen starts directly or after a location grant arrives. A denied
     * request or a BG1 tap leaves it unchanged.
     */
    private int pendingDeviceType = 0; // 1: BG5S, 2: BG5


    @Override
    protected void handleMessage(int msgWhat, int msgArg1, int msgArg2, Object client, Message msg)
    {

    }

    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_cstadddevice);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.activitytitle);
        meterText = (TextView) findViewById(R.id.meter_txt);
        deviceNameText = (TextView) findViewById(R.id.devicename_txt);
        bg5sText = (TextView) findViewById(R.id.bg5s_txt);
        glucoseText = (TextView) findViewById(R.id.glucos_txt);
        bg5Text = (TextView) findViewById(R.id.bg5_txt);
        glucoText = (TextView) findViewById(R.id.gluco_txt);
        bg1Text = (TextView) findViewById(R.id.bg1_txt);
        alignText = (TextView) findViewById(R.id.align_txt);
        bg5sLayout = (RelativeLayout) findViewById(R.id.bg5s_rel);
        bg5Layout = (RelativeLayout) findViewById(R.id.bg5_rel);
        bg1Layout = (RelativeLayout) findViewById(R.id.bg1_rel);
        titleText.setTypeface(MyApplication.bodyTypeface);
        meterText.setTypeface(MyApplication.bodyTypeface);
        deviceNameText.setTypeface(MyApplication.emphasisTypeface);
        bg5sText.setTypeface(MyApplication.emphasisTypeface);
        glucoseText.setTypeface(MyApplication.bodyTypeface);
        bg5Text.setTypeface(MyApplication.emphasisTypeface);
        glucoText.setTypeface(MyApplication.bodyTypeface);
        bg1Text.setTypeface(MyApplication.emphasisTypeface);
        alignText.setTypeface(MyApplication.bodyTypeface);
        // The BG5S row is shown only when the stored BG5S status is exactly 1. Any other value
        // hides it and takes it out of the layout, so it cannot be tapped.
        if (UserSPUtil.getBg5sStatus(this) == 1)
        {
            bg5sLayout.setVisibility(View.VISIBLE);
        } else
        {
            bg5sLayout.setVisibility(View.GONE);
        }
        // All four rows send their clicks to this activity's onClick, which picks the action from
        // the view id.
        bg5sLayout.setOnClickListener(this);
        bg5Layout.setOnClickListener(this);
        bg1Layout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    @Override
    protected void logic()
    {
        // Runs each time the screen starts. It tells the user there is no meter yet and asks them
        // to add one, using the dialog tracked in the dialog field.
        showDialog(getResources().getString(R.string.you_do_not_have_a_meter),
                getResources().getString(R.string.add_the_device));
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.bg5s_rel:
                // Set before the permission check, so that if a request is needed,
                // onRequestPermissionsResult knows to start the BG5S search.
                pendingDeviceType = 1;
                int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                // Without the permission, an explanation dialog is shown first, and the system
                // request is made only after the user taps its button.
                if (permission != PackageManager.PERMISSION_GRANTED)
                {
                    final MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(getResources().getString(R.string.gps_permission));
                    messageDialog.setMessage(getResources().getString(R.string.gps_permission_msg));
                    messageDialog.setPositiveButton(getResources().getString(R.string.i_understand), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            messageDialog.dismiss();

                            // Checked again because the permission may have been granted while the
                            // dialog was open. Request code 5 is shared with the BG5 path, and
                            // pendingDeviceType tells the two apart.
                            int permission = ActivityCompat.checkSelfPermission(CSTAddDeviceActivity.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permission != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(CSTAddDeviceActivity.this, new String[]
                                        {
                                                Manifest.permission.ACCESS_FINE_LOCATION
                                        }, 5);
                            } else
                            {
                                startSearchBG5S();
                            }
                        }
                    });
                    messageDialog.setButtonColor(Color.parseColor("#4EC5A7"));
                    messageDialog.show();
                } else
                {
                    startSearchBG5S();
                }
                break;
            case R.id.bg5_rel:
                pendingDeviceType = 2;
                // Bluetooth must be on before the location permission is checked. If it is off, a
                // dialog asks the user to turn it on, no request is made, and pendingDeviceType
                // stays 2.
                if (Method.isBluetoothEnabled())
                {
                    permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permission == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent intent = new Intent(this, SetupBG5Activity.class);
                        intent.putExtra("isFromCST", true);
                        startActivity(intent);
                        // The BG5 screen has started, so no later permission result should start
                        // it again.
                        pendingDeviceType = 0;
                    } else
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
                    }
                } else
                {
                    showDialog(getResources().getString(R.string.turn_on_bluetooth),getResources().getString(R.string.turn_on_bluetooth_msg));
                }

                break;
            case R.id.bg1_rel:
                // The BG1 path uses the record-audio permission and request code 6, and it leaves
                // pendingDeviceType alone.
                permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                if (permission == PackageManager.PERMISSION_GRANTED)
                {
                    saveDeviceRecord();
                    startActivity(new Intent(this, BG1ControlSolutionTestingActivity.class));
                } else
                {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
                    ActivityCompat.requestPermissions(this, new String[]
                            {
                                    Manifest.permission.RECORD_AUDIO
                            }, 6);
                }
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void startSearchBG5S()
    {
        startActivity(new Intent(this, SearchBG5SActivity.class));
    }

    /**
     * Dismisses any dialog still held in the field, then tracks the new one. The title must not be
     * null because equals is called on it, and an empty title leaves the dialog with no title. The
     * OK button only closes the dialog.
     */
    private void showDialog(String title,String text)
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
        dialog = new MessageDialog(this);
        if (!title.equals(""))
        {
            dialog.setTitle(title);
        }
        dialog.setMessage(text);
        dialog.setPositiveButton(getString(R.string.OK), new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty permissions array, which Android sends when the request is interrupted, is
        // ignored before grantResults[0] is read.
        if (permissions.length == 0)
        {
            return;
        }
        switch (requestCode)
        {
            // Code 6 answers the BG1 request. A grant does the same as a direct BG1 tap: it saves
            // the record, then opens the BG1 testing screen. A denial shows a short toast.
            case 6:
                if (permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveDeviceRecord();
                    startActivity(new Intent(this, BG1ControlSolutionTestingActivity.class));
                } else
                {
                    Toast.makeText(this,
                            getResources().getString(R.string.permission_record_audio),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                if (permissions.length > 0)
                {
                    // Only the first entry is checked, because each request made here asks for
                    // exactly one permission.
                    if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // pendingDeviceType picks the screen: 1 starts the BG5S search and 2 opens
                        // BG5 setup with isFromCST. Any other value starts nothing, but it is
                        // still reset to 0.
                        if (pendingDeviceType == 1)
                        {
                            startSearchBG5S();
                        } else if (pendingDeviceType == 2)
                        {
                            Intent intent = new Intent(this, SetupBG5Activity.class);
                            intent.putExtra("isFromCST", true);
                            startActivity(intent);
                        }
                        pendingDeviceType = 0;
                    } else
                    {
                        Toast.makeText(this,
                                getResources().getString(R.string.gps_permission_msg),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Keeps one local row per user for the BG1 meter, with the id "BG1" followed by the user id (a
     * user id of 42 gives BG142), and stamps it with the current time in seconds. A missing row is
     * inserted, then sent with addDevice. An existing row gets only DEVICE_LAST_CONNECTTIME
     * updated, then is sent with updateDevice. A null cursor skips both.
     */
    private void saveDeviceRecord()
    {
        commCloudDevice = new CommCloudDevice(this);
        dataBaseTools = new DataBaseTools(this);
        deviceUpload = new DeviceUpload();
        // Stored in seconds, not milliseconds: 12345 ms becomes 12.
        deviceUpload.setLastConnectTime(System.currentTimeMillis() / 1000);
        deviceUpload.setDeviceType("BG1");
        deviceUpload.setmDeviceId("BG1" + UserSPUtil.getUserID(this));
        deviceUpload.setIsActive(1);

        String selection = "DEVICE_ID = '" + deviceUpload.getmDeviceId() + "'";
        Cursor mCursor = dataBaseTools.selectData("TABLE_TB_DEVICE", null, selection);
        if (mCursor != null)
        {
            if (mCursor.getCount() == 0)
            {
                boolean addDevice = dataBaseTools.addData("TABLE_TB_DEVICE", deviceUpload);
                // The cloud call is made only when the local write reports success, so a failed
                // insert sends nothing.
                if (addDevice)
                {
                    // The network request runs on a new thread off the UI thread and reports back
                    // through the activity's handler.
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            commCloudDevice.addDevice(deviceUpload, handler);
                        }
                    });
                    thread.start();
                }
            } else
            {
                String updateString = "DEVICE_LAST_CONNECTTIME = " + deviceUpload.getLastConnectTime();
                boolean update = dataBaseTools.updateData("TABLE_TB_DEVICE", updateString,
                        "DEVICE_ID='" + deviceUpload.getmDeviceId() + "'");
                if (update)
                {
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            commCloudDevice.updateDevice(deviceUpload, handler);
                        }
                    });
                    thread.start();
                }
            }
            mCursor.close();
        }
    }
}
