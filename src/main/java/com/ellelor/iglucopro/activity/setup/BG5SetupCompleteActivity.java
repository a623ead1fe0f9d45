/*
 * Completion screen for BG5 setup, which also registers the meter with a cloud service when it
 * opens. logic() reads the mac extra, then a worker thread fills in a DeviceUpload and passes it
 * to CommCloudDevice.addDevice, together with handler. onClick either returns to a fresh
 * MainActivity task, opens one of two tutorial videos, or opens BG5MeasureActivity. The panels
 * behave the same way as on the BG5S completion screen, but here the ID comes from a different
 * extra key and is not forwarded.
 */
package com.ellelor.iglucopro.activity.setup;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.measure.BG5MeasureActivity;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.more.faq.VideoViewActivity;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * 功能：设置完成页面
 */
public class BG5SetupCompleteActivity extends BasicActivity {

	private RelativeLayout closeRel = null, bg5PlayerRel = null,
			lancingPlayerRel = null, startMeasureRel = null;

	/**
	 * Filled from the mac extra in logic(); the worker thread reads it when it builds the upload.
	 */
	private String deviceId = "";

	/**
	 * Left empty, so nothing on this screen reacts to messages passed to this callback.
	 */
	@Override
	protected void handleMessage(int threadId, int action, int status,
			Object obj, Message msg) {
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_bg5setupcomplete);

		closeRel = (RelativeLayout) findViewById(R.id.close);
		bg5PlayerRel = (RelativeLayout) findViewById(R.id.rel_bg5_player);
		lancingPlayerRel = (RelativeLayout) findViewById(R.id.rel_lancing_player);
		startMeasureRel = (RelativeLayout) findViewById(R.id.startmeasure_rel);

		closeRel.setOnClickListener(this);
		bg5PlayerRel.setOnClickListener(this);
		lancingPlayerRel.setOnClickListener(this);
		startMeasureRel.setOnClickListener(this);
	}

	/**
	 * Built on the UI thread in logic() but used only inside the worker thread.
	 */
	private CommCloudDevice cloudDevice;
	private DeviceUpload deviceUpload;

	@Override
	protected void logic() {
		deviceId = getIntent().getStringExtra("mac");

		// The context is passed in on the main thread; only the addDevice call runs on the worker
		// thread.
		cloudDevice = new CommCloudDevice(this);

		new Thread(new Runnable() {

			@Override
			public void run() {

				deviceUpload = new DeviceUpload();
				// Converts milliseconds to whole seconds by truncating division, so 12345678 ms is
				// stored as 12345.
				deviceUpload.setLastConnectTime(System.currentTimeMillis() / 1000);
				deviceUpload.setDeviceType("BG5");
				deviceUpload.setmDeviceId(deviceId);
				// Records the meter as active (1) along with the type label BG5 and the ID read
				// from the mac extra.
				deviceUpload.setIsActive(1);

				// Runs off the main thread and receives handler, which is not declared in this
				// class.
				cloudDevice.addDevice(deviceUpload, handler);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		Intent intent = null;
		switch (v.getId()) {
		case R.id.close:
			intent = new Intent(BG5SetupCompleteActivity.this,
					MainActivity.class);
			// Clears the whole task so MainActivity becomes its only activity. Unlike the BG5S
			// screen, no isFromSetup extra is added here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;

		case R.id.rel_bg5_player:
			// player 2 selects this panel's video and player 3 the lancing one; VideoViewActivity
			// reads the value.
			intent = new Intent(BG5SetupCompleteActivity.this,
					VideoViewActivity.class).putExtra("player", 2);
			startActivity(intent);
			break;

		case R.id.rel_lancing_player:
			intent = new Intent(BG5SetupCompleteActivity.this,
					VideoViewActivity.class).putExtra("player", 3);
			startActivity(intent);
			break;

		case R.id.startmeasure_rel:
			// 开始测量
			intent = new Intent(BG5SetupCompleteActivity.this,
					BG5MeasureActivity.class);
			startActivity(intent);
			break;
		}
	}

}
