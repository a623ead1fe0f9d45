/*
 * Pairs a BG5 meter over Bluetooth and moves on after the link succeeds. logic reads the entry
 * flag, loads the stored device list and starts a BG5Manager, whose PairHandler receives message
 * 17 to show a "Connecting" spinner and message 18 once paired. On message 18, the stored pairing
 * and manual flags are reset to 0 and the manual status is sent through CommCloudConfig. The
 * screen then opens either control-solution testing or the setup-complete screen and finishes.
 * onDestroy always tears the manager down through stopManager.
 */
package com.ellelor.iglucopro.activity.setup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.control_solution_testing.BG5ControlSolutionTestingActivity;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.bgmanager.bg5.BG5Manager;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SetupBG5Activity extends BasicActivity {

	private TextView pairText = null, step1Text = null, step2Text = null;
	private RelativeLayout backLayout = null;
	private PairHandler handler = null;
	private BG5Manager bg5Manager = null;
	/**
	 * True when opened with the "isFromCST" extra; a successful pair then leads to
	 * control-solution testing instead of the setup-complete screen.
	 */
	private boolean isFromCst = false;
    private CommCloudDevice mCommCloudDevice;
    private ArrayList<DeviceUpload> devices;

    @Override
	protected void initLayout() {
		setContentView(R.layout.activity_setupbg5);

		pairText = (TextView) findViewById(R.id.pair_txt);
		step1Text = (TextView) findViewById(R.id.step1_txt);
		step2Text = (TextView) findViewById(R.id.step2_txt);
		backLayout = (RelativeLayout) findViewById(R.id.back_rel);

		pairText.setTypeface(MyApplication.typefaceMedium);
		step1Text.setTypeface(MyApplication.typefaceLight);
		step2Text.setTypeface(MyApplication.typefaceLight);

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void handleMessage(int what, int arg1, int  arg2, Object obj, Message msg) {
	}

	@Override
	protected void logic() {
		isFromCst = getIntent().getBooleanExtra("isFromCST", false);
		handler = new PairHandler();
        mCommCloudDevice = new CommCloudDevice(this);
        devices = mCommCloudDevice.getDevicesListFromDB();
        Collections.sort(devices, new Comparator<DeviceUpload>() {
            @Override
            public int compare(DeviceUpload o1, DeviceUpload o2) {
                // Orders by last connect time, newest first. For example, times 200 and 100 give
                // 100 - 200 = -100 for (100, 200), so 200 sorts first.
                return (int) (o2.getLastConnectTime() - o1.getLastConnectTime());
            }
        });
		startManager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopManager();
	}

	private void startManager() {
		Logger.d("init bg5");
		// Without location permission the manager is not created and the method returns after the
		// request. This activity has no result callback that starts it later.
		if (ActivityCompat.checkSelfPermission(SetupBG5Activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 5);
			return;
		}
		// The existing manager, null on the first call, is passed back to getInstance along with
		// the pairing handler.
		bg5Manager = BG5Manager.getInstance(this, bg5Manager, handler, true, 0);
	}

	private void stopManager() {
		// The null check and the reset make repeated calls harmless. Both the CST branch and
		// onDestroy can call this after one pairing.
		if(bg5Manager != null) {
			bg5Manager.destroy();
			bg5Manager = null;
		}
	}

	private class PairHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
                case 17:
                    // false is passed as the third argument to showLoading; its effect is not
                    // visible here.
                    LoadingDialog.showLoading(SetupBG5Activity.this, "Connecting", false);
                    break;
				case 18:
					LoadingDialog.dismissLoading();
					// The MAC address is read from the message bundle under "mac" and forwarded to
					// the setup-complete screen.
					String mac = msg.getData().getString("mac");
                    UserSPUtil.setPairBg5Status(SetupBG5Activity.this, 0);
                    UserSPUtil.setManualStatus(SetupBG5Activity.this, 0);
                    // The CommCloudConfig update runs on a new thread instead of the handler's
                    // thread, so the handler returns right away.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CommCloudConfig commCloudConfig = new CommCloudConfig(SetupBG5Activity.this);
                            commCloudConfig.updateManualStatus(0);
                        }
                    }).start();
					if (isFromCst) {
						// The manager is released before control-solution testing starts. Without
						// this step it would stay alive until this activity's onDestroy.
						stopManager();
						Intent intent = new Intent(SetupBG5Activity.this, BG5ControlSolutionTestingActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(SetupBG5Activity.this, BG5SetupCompleteActivity.class);
						intent.putExtra("mac", mac);
						startActivity(intent);
					}
					// Both branches finish this screen, so back navigation skips pairing.
					// onDestroy then calls stopManager, which is a no-op if the manager is already
					// null.
					finish();
					break;

				default:
					break;
			}
		}
	}
}
