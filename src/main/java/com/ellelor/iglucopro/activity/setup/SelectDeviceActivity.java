/*
 * Shows the supported meter types and starts the pairing flow for the one the user taps. Each
 * choice first checks the permission it needs. The BG1 choice needs RECORD_AUDIO and uses request
 * code 6. The BG5 and BG5S choices need ACCESS_FINE_LOCATION and use request code 5, and BG5 also
 * needs Bluetooth switched on. Because both location flows share code 5, pendingAction records
 * which screen to open once the permission result comes back. The BG5S row appears only when the
 * stored BG5S status is 1.
 */
package com.ellelor.iglucopro.activity.setup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.measure.BG1SetupCompleteActivity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

/**
 * 选择要配对的设备
 */
public class SelectDeviceActivity extends BasicActivity {

    private TextView titleText = null, meterText = null, deviceNameText = null;
    private TextView bg5sText = null, glucoseText = null, bg5Text = null;
    private TextView glucoText = null, bg1Text = null, alignText = null;
    private RelativeLayout bg5sLayout = null, bg5Layout = null, bg1Layout = null, backLayout = null;
    private MessageDialog dialog;
    // 1: BG5S search pending, 2: BG5 setup pending, 0: nothing pending
    private int pendingAction = 0;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_selectdevice);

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

        titleText.setTypeface(MyApplication.typefaceMedium);
        meterText.setTypeface(MyApplication.typefaceMedium);
        deviceNameText.setTypeface(MyApplication.typefaceLight);
        bg5sText.setTypeface(MyApplication.typefaceLight);
        glucoseText.setTypeface(MyApplication.typefaceMedium);
        bg5Text.setTypeface(MyApplication.typefaceLight);
        glucoText.setTypeface(MyApplication.typefaceMedium);
        bg1Text.setTypeface(MyApplication.typefaceLight);
        alignText.setTypeface(MyApplication.typefaceMedium);
        bg5sLayout.setOnClickListener(this);
        bg5Layout.setOnClickListener(this);
        bg1Layout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        // Any stored value other than 1 hides the BG5S row completely, so its click case cannot be
        // reached.
        bg5sLayout.setVisibility(UserSPUtil.getBg5sStatus(this) == 1? View.VISIBLE : View.GONE);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void logic() {
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, and the meter-specific routing follows.
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.bg1_rel:
                // When the permission is granted, the setup-complete screen opens directly.
                // Otherwise the request uses code 6, and onRequestPermissionsResult opens the
                // screen after a grant.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, BG1SetupCompleteActivity.class);
                    startActivity(intent);
                } else {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                }
                break;
            case R.id.bg5_rel:
                // This is set before the Bluetooth and permission checks. When either check
                // blocks, the value stays at 2, so a later code 5 grant knows to open the BG5
                // setup screen.
                pendingAction = 2;
                if (!Method.isBluetoothEnabled()) {
                    // With Bluetooth off, only a dialog is shown and no permission request is
                    // made.
                    showDialog(getResources().getString(R.string.turn_on_bluetooth), getResources().getString(R.string.turn_on_bluetooth_msg));
                } else {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(this, SetupBG5Activity.class);
                        startActivity(intent);
                        // This is cleared only once a screen has actually been started.
                        pendingAction = 0;
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
                    }
                }
                break;
            case R.id.bg5s_rel:
                // This marks the BG5S search as pending, so a code 5 grant after the explanation
                // dialog opens SearchBG5SActivity.
                pendingAction = 1;
                if (ActivityCompat.checkSelfPermission(SelectDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // This local dialog is separate from the dialog field, so showDialog neither
                    // dismisses nor replaces it.
                    final MessageDialog dialog = new MessageDialog(SelectDeviceActivity.this);
                    dialog.setTitleText(getResources().getString(R.string.gps_permission));
                    dialog.setMessageText(getResources().getString(R.string.gps_permission_msg));
                    dialog.setPositiveButton(getResources().getString(R.string.i_understand), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                            // Permission is checked again on confirmation because it may have been
                            // granted while the dialog was open. If it is still missing, the
                            // request goes out and the search screen waits for the result
                            // callback.
                            if (ActivityCompat.checkSelfPermission(SelectDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SelectDeviceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
                                return;
                            }
                            Intent intent = new Intent(SelectDeviceActivity.this, SearchBG5SActivity.class);
                            // isSetup true makes the search screen send the picked device to
                            // SetupBG5SActivity rather than to measurement.
                            intent.putExtra("isSetup", true);
                            startActivity(intent);
                            pendingAction = 0;
                        }
                    });
                    dialog.setButtonColor(Color.parseColor("#4EC5A7"));
                    dialog.showDialog();
                    // The method returns so the direct launch below is skipped while the
                    // explanation dialog is showing.
                    return;
                }
                Intent intent = new Intent(this, SearchBG5SActivity.class);
                intent.putExtra("isSetup", true);
                startActivity(intent);
                pendingAction = 0;
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Only one OK-style dialog is kept: any previous one is dismissed before the new one is built.
     * An empty title leaves the dialog's default title unchanged.
     */
    private void showDialog(String title, String context) {
        if (dialog != null) {
            dialog.dismissDialog();
        }
        dialog = new MessageDialog(this);
        if (!title.equals("")) {
            dialog.setTitleText(title);
        }
        dialog.setMessageText(context);
        dialog.setPositiveButton(getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.showDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, as delivered for a cancelled request, is ignored, so the
        // index-0 reads below always have an element.
        if (permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case 6:
                // Only the first requested permission is checked, which matches the single-element
                // arrays sent with code 6.
                if (permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(SelectDeviceActivity.this, BG1SetupCompleteActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(SelectDeviceActivity.this, getResources().getString(R.string.permission_record_audio), Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                if (permissions.length <= 0) {
                    return;
                }
                if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingAction decides the destination: 2 opens BG5 setup, 1 opens the BG5S
                    // search in setup mode, and 0 opens nothing.
                    if (pendingAction == 2) {
                        Intent intent = new Intent(this, SetupBG5Activity.class);
                        startActivity(intent);
                    } else if (pendingAction == 1) {
                        Intent intent = new Intent(this, SearchBG5SActivity.class);
                        intent.putExtra("isSetup", true);
                        startActivity(intent);
                    }
                    // Reset after every grant, so a later unrelated grant does not reopen a
                    // screen.
                    pendingAction = 0;
                } else {
                    // On denial, pendingAction keeps its value, and a later grant resumes the same
                    // choice.
                    Toast.makeText(this, getResources().getString(R.string.gps_permission_msg), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
