/*
 * Shows a connecting animation while a BG5SManager connects to the one meter whose ID arrives in
 * the "DeviceId" extra. logic starts the wave animation and connecting UI and wraps the ID in a
 * single-entry device list. startManager then passes that list and a MeasureHandler to the
 * manager, or first asks for location permission. When that permission is granted, the result
 * callback creates the manager with the same arguments. Message 3 opens BG5SSetupCompleteActivity
 * with the same ID and closes this screen, and onDestroy releases the manager.
 */
package com.ellelor.iglucopro.activity.setup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.WaveView;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SCallback;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SManager;

import java.util.ArrayList;

public class SetupBG5SActivity extends BasicActivity {

    private WaveView waveView = null;
    private RelativeLayout waitConnectLayout = null, step1Layout = null, step2Layout = null, step3Layout = null;
    private TextView connectingText = null, step1Text = null;
    private BG5SManager bg5sManager = null;
    private MeasureHandler handler = null;
    /**
     * Holds the ID from the intent. It is the only entry in devices and is forwarded unchanged to
     * the completion screen.
     */
    private String deviceId = "";
    private ArrayList<Data_TB_DeviceBG5S> devices = new ArrayList<>();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_setupbg5s);

        waveView = (WaveView) findViewById(R.id.wave_view);
        waitConnectLayout = (RelativeLayout) findViewById(R.id.waitconnect_rel);
        connectingText = (TextView) findViewById(R.id.connecting_txt);
        step1Text = (TextView) findViewById(R.id.step1_txt);
        step1Layout = (RelativeLayout) findViewById(R.id.step_1);
        step2Layout = (RelativeLayout) findViewById(R.id.step_2);
        step3Layout = (RelativeLayout) findViewById(R.id.step_3);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void logic() {
        startWaveAnimation();
        showConnecting();
        // A one-element list limits the manager to the ID chosen on the search screen.
        Data_TB_DeviceBG5S device = new Data_TB_DeviceBG5S();
        deviceId = getIntent().getStringExtra("DeviceId");
        device.setDeviceID(deviceId);
        devices.add(device);
        handler = new MeasureHandler();
        startManager();
    }

    private void startManager(){
        // Request code 5 here matches the code checked in onRequestPermissionsResult, which
        // resumes the connection after a grant.
        if (ActivityCompat.checkSelfPermission(SetupBG5SActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 5);
            return;
        }
        bg5sManager = BG5SManager.getInstance(SetupBG5SActivity.this, bg5sManager, handler, true, false, devices);
    }

    private void startWaveAnimation() {
        // Each wave cycle runs for 5000 ms.
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(Color.parseColor("#7ec4ec"));
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();
    }

    private class MeasureHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only what 3 is handled; it sends the user to the completion screen and finishes this
            // one, which triggers stopManager through onDestroy.
            if (message.what == 3) {
                Log.d("zw", "------HANDLER_BG5S_START_MEASURE---------");
                Intent intent = new Intent(SetupBG5SActivity.this, BG5SSetupCompleteActivity.class);
                intent.putExtra("DeviceId", deviceId);
                startActivity(intent);
                finish();
            }
        }
    }

    @SuppressLint("NewApi")
    private void showConnecting() {
        waitConnectLayout.setVisibility(View.VISIBLE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.connecting));
        step1Text.setText(getResources().getString(R.string.connecting_content));
        // Step 1 is highlighted and steps 2 and 3 are greyed, marking the connecting stage.
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
    }

    private void stopManager() {
        if (bg5sManager != null) {
            bg5sManager.destroy();
            bg5sManager = null;
        }
        // Sets the static flag back to true on every teardown, even when no manager was ever
        // created.
        BG5SCallback.IS_NEED_DISCOVERY_BG5S = true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, as delivered for a cancelled request, is ignored. Only the
        // first entry is read below.
        if(permissions.length == 0)
            return;
        if (requestCode == 5) {
            if (permissions.length <= 0) {
                return;
            }
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A denial leaves bg5sManager null, so the screen stays on the connecting
                // animation.
                bg5sManager = BG5SManager.getInstance(SetupBG5SActivity.this, bg5sManager, handler, true, false, devices);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopManager();
    }
}
