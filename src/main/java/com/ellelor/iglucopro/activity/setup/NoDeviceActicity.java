/*
 * Screen shown when no meter was found, offering a way forward. initLayout applies the app
 * typefaces to the texts and registers this activity as the click listener on four panels. onClick
 * then opens SelectDeviceActivity or ManualInputActivity, or finishes on back. logic() does
 * nothing.
 */
package com.ellelor.iglucopro.activity.setup;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.ManualInputActivity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * 功能：【搜素不到设备】页面
 */
public class NoDeviceActicity extends BasicActivity {

	/**
	 * Each of these texts gets either MyApplication's medium or light typeface in initLayout and
	 * is never changed afterwards.
	 */
	private TextView activityTitle = null, youDontHaveTxt = null, setupMeterTxt = null,
			takeToStoreTxt = null, manualInputTxt = null;
	private RelativeLayout setupRel = null, manualRel = null;
	private RelativeLayout backRel = null;
	/**
	 * Clicks on this panel arrive in onClick through the listener that initLayout sets.
	 */
	private RelativeLayout takeToStoreRel = null;// 去商城


	/**
	 * Left empty, so this screen ignores messages delivered to this callback.
	 */
	@Override
	protected void handleMessage(int threadId, int action, int status, Object obj, Message msg) {
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_nodevice);

		activityTitle = (TextView) findViewById(R.id.activitytitle);
		youDontHaveTxt = (TextView) findViewById(R.id.youdonthave_txt);
		setupMeterTxt = (TextView) findViewById(R.id.setupmeter_txt);
		takeToStoreTxt = (TextView) findViewById(R.id.takemetostore_txt);
		manualInputTxt = (TextView) findViewById(R.id.manualinput);

		setupRel = (RelativeLayout) findViewById(R.id.setup_rel);
		manualRel = (RelativeLayout) findViewById(R.id.manual_rel);
		backRel = (RelativeLayout) findViewById(R.id.back);
		takeToStoreRel = (RelativeLayout) findViewById(R.id.taketostore_rel);

		activityTitle.setTypeface(MyApplication.typefaceMedium);
		youDontHaveTxt.setTypeface(MyApplication.typefaceLight);
		setupMeterTxt.setTypeface(MyApplication.typefaceMedium);
		takeToStoreTxt.setTypeface(MyApplication.typefaceMedium);
		manualInputTxt.setTypeface(MyApplication.typefaceLight);

		// All four panels share this activity as their listener, and onClick tells them apart by
		// view ID.
		setupRel.setOnClickListener(this);
		manualRel.setOnClickListener(this);
		backRel.setOnClickListener(this);
		takeToStoreRel.setOnClickListener(this);
	}

	@Override
	protected void logic() {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		Intent intent = null;
		switch (v.getId()) {
		case R.id.setup_rel:
			// The screen that opens stays on top of this one, so pressing back there returns here.
			intent = new Intent(NoDeviceActicity.this, SelectDeviceActivity.class);
			startActivity(intent);
			break;

		case R.id.manual_rel:
			intent = new Intent(NoDeviceActicity.this, ManualInputActivity.class);
			startActivity(intent);
			break;

		case R.id.taketostore_rel:
			intent = new Intent(NoDeviceActicity.this, ManualInputActivity.class);
			startActivity(intent);
			break;

		case R.id.back:
			// Only closes this screen and starts nothing, so the user returns to whatever screen
			// opened it.
			finish();
			break;
		}
	}

}
