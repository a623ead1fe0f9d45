/*
 * Builds a feedback form from a chosen meter, the device model and OS version, the stored user
 * name, a subject and a description, and sends it as a help-desk ticket. A battery receiver keeps
 * the latest charge percentage in batteryLevel, and that value goes into the ticket sender.
 * Sending runs on a background thread, and the result string comes back through the inherited
 * handler to handleMessage, which closes the screen. onResume registers the receiver that logic()
 * creates, so logic() must have run first.
 */
package com.ellelor.iglucopro.activity.more.contactus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.HiddenAnimUtils;
import com.ellelor.iglucopro.util.Method;

public class EmailActivity extends BasicActivity {

	private LinearLayout linMeters;
	private View part1View;
	/**
	 * 0 means the meter list is collapsed and 1 means it is expanded; onClick flips it on each tap
	 * of the switch row.
	 */
	private int part1State = 0;
	/**
	 * Full height of the meter list in pixels, measured in initLayout and re-read from the view on
	 * each collapse.
	 */
	private int part1Height;

	private ImageView meterOnImage;
	private TextView selectMeterText;
	private ImageView bg5sImage, bg5Image, bg1Image;
	private TextView bg1Text, bg5Text, bg5sText;
	private LinearLayout linBg5s, linBg5, linBg1;

	private TextView phoneModelText, osVersionText;
	private TextView emailText;
	private EditText subjectEdit;
	private EditText descriptionEdit;

	/**
	 * Index passed to selectMeter: 0, 1 and 2 pick the rows shown in lin_BG5S, lin_BG5 and
	 * lin_BG1.
	 */
	private int selectedMeter = 0;
	private ZendeskTicketSender ticketSender;
	private BroadcastReceiver batteryReceiver;
	private IntentFilter batteryFilter;
	/**
	 * Stays empty until the first battery broadcast arrives, so a ticket sent before then carries
	 * no level.
	 */
	private String batteryLevel = new String();

	/**
	 * Shows the check image only on the chosen row, puts its label in dark text and the other two
	 * in grey, and copies the name into selectMeterText, which is what gets sent; any other index
	 * leaves the views unchanged.
	 */
	private void selectMeter(int meterIndex) {
		switch (meterIndex) {
		case 0:
			bg5sImage.setVisibility(View.VISIBLE);
			bg5Image.setVisibility(View.GONE);
			bg1Image.setVisibility(View.GONE);
			selectMeterText
					.setText(getString(R.string.BG5S));
			bg5sText.setTextColor(Color.parseColor("#333333"));
			bg5Text.setTextColor(Color.parseColor("#999999"));
			bg1Text.setTextColor(Color.parseColor("#999999"));
			break;
		case 1:
			bg5sImage.setVisibility(View.GONE);
			bg5Image.setVisibility(View.VISIBLE);
			bg1Image.setVisibility(View.GONE);
			selectMeterText.setText(getString(R.string.BG5));

			bg5Text.setTextColor(Color.parseColor("#333333"));
			bg5sText.setTextColor(Color.parseColor("#999999"));
			bg1Text.setTextColor(Color.parseColor("#999999"));
			break;
		case 2:
			bg5sImage.setVisibility(View.GONE);
			bg5Image.setVisibility(View.GONE);
			bg1Image.setVisibility(View.VISIBLE);
			selectMeterText.setText(getString(R.string.BG1));

			bg1Text.setTextColor(Color.parseColor("#333333"));
			bg5Text.setTextColor(Color.parseColor("#999999"));
			bg5sText.setTextColor(Color.parseColor("#999999"));
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleMessage(int msg1, int msg2, int msg3, Object obj,
			Message msg) {
		// msg.obj holds the success or failure text set by the send thread.
		String status = (String) msg.obj;
		if (MyApplication.debugEnabled)
			Log.e("", "提交反馈，退出ContactZendeskActivity！");

		// The dialog is dismissed before finishing so it does not outlive the activity; the toast
		// still shows after finish().
		LoadingDialog.dismiss();
		finish();
		Toast.makeText(EmailActivity.this, status, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_email);
		linMeters = (LinearLayout) findViewById(R.id.lin_meters);
		part1View = findViewById(R.id.view_part1);
		meterOnImage = (ImageView) findViewById(R.id.image_meters_on);
		selectMeterText = (TextView) findViewById(R.id.txt_select_meter);
		bg5sImage = (ImageView) findViewById(R.id.image_bg5s);
		bg5Image = (ImageView) findViewById(R.id.image_bg5);
		bg1Image = (ImageView) findViewById(R.id.image_bg1);

		linBg5s = (LinearLayout) findViewById(R.id.lin_BG5S);
		linBg5 = (LinearLayout) findViewById(R.id.lin_BG5);
		linBg1 = (LinearLayout) findViewById(R.id.lin_BG1);
		bg1Text = (TextView) findViewById(R.id.txt_BG1);
		bg5Text = (TextView) findViewById(R.id.txt_BG5);
		bg5sText = (TextView) findViewById(R.id.txt_BG5S);

		phoneModelText = (TextView) findViewById(R.id.txt_phonemodel);
		osVersionText = (TextView) findViewById(R.id.txt_osversion);
		emailText = (TextView) findViewById(R.id.txt_email);
		subjectEdit = (EditText) findViewById(R.id.edit_subject);
		descriptionEdit = (EditText) findViewById(R.id.eidt_discription);

		findViewById(R.id.rel_send).setOnClickListener(this);
		findViewById(R.id.rel_part1_switch).setOnClickListener(this);
		findViewById(R.id.rel_delete).setOnClickListener(this);

		// measure the meter list while visible to know its expanded height
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		linMeters.setVisibility(View.VISIBLE);
		linMeters.measure(w, h);
		part1Height = linMeters.getMeasuredHeight();
		// Hidden again after measuring so the list starts collapsed, in line with part1State 0.
		linMeters.setVisibility(View.GONE);
	}

	@Override
	protected void logic() {
		selectMeter(selectedMeter);
		phoneModelText.setText(Build.MODEL);
		osVersionText.setText("android " + Build.VERSION.RELEASE);
		emailText.setText(UserSPUtil.getUserName(EmailActivity.this));
		
		// ACTION_BATTERY_CHANGED carries level and scale; for example level 57 with scale 100
		// gives 57%, and level 3 with scale 4 gives 300 / 4 = 75%.
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", -1);
				int batterScale = intent.getIntExtra("scale", -1);
				int percentage = -1;
				
				// A missing extra (-1) or a zero scale skips the division, so batteryLevel becomes
				// "-1%" rather than dividing by zero.
				if (level >= 0 && batterScale > 0) {
					percentage = 100 * level / batterScale;
				}
				
				batteryLevel = percentage + "%";
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_part1_switch:
			// Expanding: the animation gets the measured height converted to dip, and the two
			// calls differ only in the sign of that distance.
			if (part1State == 0) {
				part1View.setVisibility(View.GONE);
				HiddenAnimUtils.newInstance(EmailActivity.this, linMeters,
						Method.px2dip(EmailActivity.this, part1Height))
						.toggle();
				meterOnImage.setImageResource(R.drawable.collapse);
				part1State = 1;

				// The row listeners are set only when the list opens, and again on each later
				// expand.
				linBg5s.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selectedMeter = 0;
						selectMeter(selectedMeter);
					}
				});

				linBg5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selectedMeter = 1;
						selectMeter(selectedMeter);
					}
				});

				linBg1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selectedMeter = 2;
						selectMeter(selectedMeter);
					}
				});
			} else {
				HiddenAnimUtils.newInstance(EmailActivity.this, linMeters,
						-Method.px2dip(EmailActivity.this, part1Height))
						.toggle();
				// Re-reads the current height so the next expand uses the height the list had on
				// screen.
				part1Height = linMeters.getHeight();
				part1View.setVisibility(View.VISIBLE);
				part1State = 0;
				meterOnImage.setImageResource(R.drawable.expand);
			}
			break;
		case R.id.rel_send:
			// Checks run in order: network, then subject, then description, and only the first
			// failure is reported.
			if (Method.isNetworkConnected(EmailActivity.this)) {
				if (!subjectEdit.getText().toString().equals("")) {

					if (!descriptionEdit.getText().toString().equals("")) {
						LoadingDialog.show(EmailActivity.this,
								getString(R.string.sending), false);
						// A new sender on each send takes the battery level as it is at that
						// moment.
						ticketSender = new ZendeskTicketSender(
								EmailActivity.this.getApplicationContext(),
								batteryLevel);
						// createTicket does blocking network I/O, so it runs off the click
						// handler's thread.
						new Thread() {

							@Override
							public void run() {
								Message msg = new Message();
								String status;
								// The description sent is the model, OS version and meter name
								// joined by commas, followed directly by the text the user typed.
								if (ticketSender.createTicket(emailText
										.getText().toString(), subjectEdit
										.getText().toString(),
										phoneModelText.getText().toString()
												+ ","
												+ osVersionText.getText()
														.toString()
												+ ","
												+ selectMeterText.getText()
														.toString()
												+ descriptionEdit.getText()
														.toString()))
									status = EmailActivity.this
											.getString(R.string.send_succ);
								else
									status = EmailActivity.this
											.getString(R.string.send_failed);
								msg.obj = status;
								handler.sendMessage(msg);
							}
						}.start();
					} else {
						// An empty field gets a red hint as well as the toast, so the user can see
						// which field is missing.
						Toast.makeText(EmailActivity.this, "description不能为空",
								Toast.LENGTH_SHORT).show();
						descriptionEdit.setHintTextColor(Color
								.parseColor("#ED6555"));
						descriptionEdit.setHint(getString(R.string.Please_tell_us));
					}
				} else {
					Toast.makeText(EmailActivity.this, "subject不能为空",
							Toast.LENGTH_SHORT).show();
					subjectEdit.setHintTextColor(Color.parseColor("#ED6555"));
					subjectEdit
							.setHint(getString(R.string.Please_enter_a_subject));
				}
			} else {
				Toast.makeText(EmailActivity.this,
						getString(R.string.Network_error), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.rel_delete:
			finish();
			break;
		default:
			break;
		}
		super.onClick(v);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(batteryReceiver);		
	}
	
	@Override
	protected void onResume() {
		// The battery broadcast is sticky, so registering here delivers the current level right
		// away, not only at the next change.
		batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, batteryFilter);
		
		super.onResume();
	}
}
