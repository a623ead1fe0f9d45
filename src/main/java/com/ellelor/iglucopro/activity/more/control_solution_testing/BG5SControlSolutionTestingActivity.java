/*
 * Drives a step-by-step control-solution test with a BG5S meter. logic() starts the wave and step
 * animations, shows the connecting screen and hands a one-device list plus a MeasureHandler to
 * BG5SManager, asking for fine-location permission first when it is missing. The manager reports
 * progress as messages whose what codes move the screen through the connecting, insert-strip,
 * collect-sample and measuring states, with the step tracked in currentStep. A result message
 * opens CSTResultActivity with the value, and error codes show dialogs through handleErrorCode.
 * The measuring flag decides whether closing needs confirmation, and releaseManager tears the
 * manager down both on close and in onDestroy.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.WaveView;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SCallback;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SManager;

import java.util.ArrayList;

public class BG5SControlSolutionTestingActivity extends BasicActivity
{
	private RelativeLayout closeLayout = null;
	private TextView connectingText = null;
	private TextView step1Text = null;
	private TextView titleText = null;
	private TextView measuringText = null;
	private TextView donotRemoveText = null;
	private TextView measureCountdownText = null;
	private RelativeLayout step1Layout = null, step2Layout = null, step3Layout = null;
	private WaveView waveView = null;
	private ImageView stripImage = null;
	private ImageView bg5sWithStripImage = null;
	private ImageView measuringImage = null;
	private ProgressBar batteryBar = null;
	private RelativeLayout batteryLayout = null;
	/**
	 * Looped by their own listeners: each is restarted 2 s after it ends, on the strip image and
	 * the meter-with-strip image respectively.
	 */
	private TranslateAnimation step1Animation = null;
	private TranslateAnimation step2Animation = null;
	
	/**
	 * Content panels for the test states; each show*State method sets which of them are visible.
	 */
	private RelativeLayout waitConnectLayout = null;
	private RelativeLayout stripInLayout = null;
	private RelativeLayout waitBloodLayout = null;
	private RelativeLayout measuringLayout = null;

	/**
	 * Filled in logic() with one entry built from the DeviceId extra, and passed to BG5SManager as
	 * its device list.
	 */
	private ArrayList<Data_TB_DeviceBG5S> devices = new ArrayList<>();

	private int currentStep = 0;//0是链接，1是插入试纸，2是取得血液样本
	/**
	 * Last level from a what=1 message; it is only drawn when a what=3 message calls
	 * updateBattery.
	 */
	private int batteryLevel;
	private BG5SManager bg5sManager = null;
	private MeasureHandler measureHandler = null;
	/**
	 * Set true by what=3 and cleared by a result or by error codes 8 and 9; while true, the close
	 * button asks for confirmation.
	 */
	private boolean measuring = false;
	/**
	 * Created in logic() and started as a cue by most progress messages; stopped if playing and
	 * released in onDestroy.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * One shared dialog slot: every method that shows a dialog dismisses the previous one first,
	 * so only one is on screen.
	 */
	private MessageDialog alertDialog;
	/**
	 * Empty until logic() reads the DeviceId extra; forwarded to CSTResultActivity with the
	 * result.
	 */
	private String deviceId = "";

	@Override
	protected void initLayout()
	{
		setContentView(R.layout.activity_bg5scontrolsolutiontest);
		this.closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
		this.measureCountdownText = (TextView) findViewById(R.id.measure_countdown);
		this.titleText = (TextView) findViewById(R.id.activitytitle);
		this.measuringLayout = (RelativeLayout) findViewById(R.id.measuring_rel);
		this.measuringText = (TextView) findViewById(R.id.measuring_txt);
		this.donotRemoveText = (TextView) findViewById(R.id.donot_remove_txt);
		this.step1Layout = (RelativeLayout) findViewById(R.id.step_1);
		this.step2Layout = (RelativeLayout) findViewById(R.id.step_2);
		this.step3Layout = (RelativeLayout) findViewById(R.id.step_3);
		this.waitConnectLayout = (RelativeLayout) findViewById(R.id.waitconnect_rel);
		this.stripInLayout = (RelativeLayout) findViewById(R.id.stripin_rel);
		this.waitBloodLayout = (RelativeLayout) findViewById(R.id.waitblood_rel);
		this.waveView = (WaveView) findViewById(R.id.wave_view);
		this.connectingText = (TextView) findViewById(R.id.connecting_txt);
		this.step1Text = (TextView) findViewById(R.id.step1_txt);
				
		this.titleText.setTypeface(MyApplication.headingTypeface);
		this.connectingText.setTypeface(MyApplication.headingTypeface);
		this.step1Text.setTypeface(MyApplication.bodyTypeface);
		this.measuringText.setTypeface(MyApplication.headingTypeface);
		this.donotRemoveText.setTypeface(MyApplication.headingTypeface);
		
		this.stripImage = (ImageView) findViewById(R.id.strip_img);
		this.bg5sWithStripImage = (ImageView) findViewById(R.id.bg5s_with_strip);
		this.measuringImage = (ImageView) findViewById(R.id.measuring_img);
		this.batteryBar = (ProgressBar) findViewById(R.id.battery);
		this.batteryLayout = (RelativeLayout) findViewById(R.id.battery_rel);
		this.hideBatteryLayout();
		// Both branches end the same way: release the manager, restart MainActivity and finish.
		// Only the confirmation step differs.
		this.closeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While a test is in progress, leaving goes through a dialog whose OK button does
				// the exit; otherwise the exit happens at once.
				if (measuring)
				{
					if (alertDialog != null)
						alertDialog.dismiss();
					alertDialog = new MessageDialog(BG5SControlSolutionTestingActivity.this);
					alertDialog.setTitle(getResources().getString(R.string.leaving_cst));
					alertDialog.setMessage(R.string.leaving_cst_msg);
					alertDialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							alertDialog.dismiss();
							// Releasing before starting MainActivity stops the manager right away.
							// onDestroy calls releaseManager again, which then finds the field
							// null and skips the destroy.
							releaseManager();
							Intent intent = new Intent(BG5SControlSolutionTestingActivity.this, MainActivity.class);
							// NEW_TASK with CLEAR_TASK drops every activity in the current task,
							// so MainActivity starts alone with isFromSetup set.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("isFromSetup", true);
							startActivity(intent);
							finish();
						}
					});
					alertDialog.show();
				}
				else
				{
					releaseManager();
					Intent intent = new Intent(BG5SControlSolutionTestingActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("isFromSetup", true);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	/**
	 * Left empty: meter events for this screen arrive through MeasureHandler instead.
	 */
	@Override
	protected void handleMessage(int arg0, int arg1, int arg2, Object arg3, Message arg4)
	{

	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	protected void logic()
	{
		// Order matters: mediaPlayer and measureHandler must exist before startBg5sManager passes
		// the handler on, because the handler's messages call mediaPlayer.start() and the step
		// animations.
		initAnimations();
		this.showConnectingState();
		this.mediaPlayer = MediaPlayer.create(context, R.raw.dew_drops);
		Data_TB_DeviceBG5S data_tb_deviceBG5S = new Data_TB_DeviceBG5S();
		deviceId = getIntent().getStringExtra("DeviceId");
		data_tb_deviceBG5S.setDeviceID(deviceId);
		this.devices.add(data_tb_deviceBG5S);
		this.measureHandler = new MeasureHandler();
		this.startBg5sManager();
	}

	private void initAnimations()
	{
		// The wave runs a 5000 ms cycle, filled with a fixed blue and eased by LinearOutSlowIn. It
		// is started once here and no method in this class stops it.
		waveView.setDuration(5000);
		waveView.setStyle(Paint.Style.FILL);
		waveView.setColor(Color.parseColor("#7ec4ec"));
		waveView.setInterpolator(new LinearOutSlowInInterpolator());
		waveView.start();

		step1Animation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg5s_step_1);
		step1Animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Replaying the same animation 2000 ms after it ends makes the strip image loop
				// with a pause, for as long as the view keeps the animation.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						stripImage.startAnimation(step1Animation);
					}
				}, 2000);
			}
		});
		step2Animation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg5s_step_2);
		step2Animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Same pause-and-repeat loop as step 1, for the meter-with-strip image;
				// showMeasuringState ends it with clearAnimation().
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						bg5sWithStripImage.startAnimation(step2Animation);
					}
				}, 2 * 1000);
			}
		});
	}

	@SuppressLint("NewApi")
	private void showConnectingState()
	{
		// Shows only the wait-connect panel. Only the left step tab is blue; the middle tab is
		// light gray and the right tab uses the gray corner shape.
		BG5SControlSolutionTestingActivity.this.waitConnectLayout.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.stripInLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.waitBloodLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.measuringLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.connectingText.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.step1Text.setVisibility(View.VISIBLE);

		BG5SControlSolutionTestingActivity.this.connectingText.setText(getResources().getString(R.string.connecting));
		BG5SControlSolutionTestingActivity.this.step1Text.setText(getResources().getString(R.string.connecting_content));
		BG5SControlSolutionTestingActivity.this.step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		BG5SControlSolutionTestingActivity.this.step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
		BG5SControlSolutionTestingActivity.this.step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
	}

	@SuppressLint("NewApi")
	private void showInsertStripState()
	{
		BG5SControlSolutionTestingActivity.this.waitConnectLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.stripInLayout.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.waitBloodLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.measuringLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.connectingText.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.step1Text.setVisibility(View.VISIBLE);

		BG5SControlSolutionTestingActivity.this.connectingText.setText(getResources().getString(R.string.insert_strip));
		BG5SControlSolutionTestingActivity.this.step1Text.setText(getResources().getString(R.string.insert_strip_content));
		BG5SControlSolutionTestingActivity.this.step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		// The middle step tab turns blue as well, marking the second step as current.
		BG5SControlSolutionTestingActivity.this.step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
		BG5SControlSolutionTestingActivity.this.step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
		// Starts the strip loop; its listener keeps it repeating after this call.
		BG5SControlSolutionTestingActivity.this.stripImage.startAnimation(step1Animation);
	}

	@SuppressLint("NewApi")
	private void showCollectBloodState()
	{
		BG5SControlSolutionTestingActivity.this.waitConnectLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.stripInLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.waitBloodLayout.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.measuringLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.connectingText.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.step1Text.setVisibility(View.GONE);

		BG5SControlSolutionTestingActivity.this.connectingText.setText(getResources().getString(R.string.collect_blood_sample));
		BG5SControlSolutionTestingActivity.this.step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		BG5SControlSolutionTestingActivity.this.step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
		// All three step tabs are blue from this state onward.
		BG5SControlSolutionTestingActivity.this.step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
		BG5SControlSolutionTestingActivity.this.bg5sWithStripImage.startAnimation(step2Animation);
	}

	@SuppressLint("NewApi")
	private void showMeasuringState()
	{
		BG5SControlSolutionTestingActivity.this.waitConnectLayout.setVisibility(View.GONE);
		BG5SControlSolutionTestingActivity.this.stripInLayout.setVisibility(View.GONE);
		// Unlike the collect-sample state, the measuring panel is made visible alongside the
		// wait-blood panel.
		BG5SControlSolutionTestingActivity.this.waitBloodLayout.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.measuringLayout.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.connectingText.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.step1Text.setVisibility(View.GONE);

		BG5SControlSolutionTestingActivity.this.connectingText.setText(getResources().getString(R.string.collect_blood_sample));
		BG5SControlSolutionTestingActivity.this.step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		BG5SControlSolutionTestingActivity.this.step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
		BG5SControlSolutionTestingActivity.this.step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
		// Ends the looping step-2 animation before Glide loads the animated measuring image into
		// its view.
		BG5SControlSolutionTestingActivity.this.bg5sWithStripImage.clearAnimation();
		Glide.with(context).load(R.drawable.measuring).into(BG5SControlSolutionTestingActivity.this.measuringImage);
		// A fresh six-second countdown is created and started each time this state is shown.
		StripCountdownTimer countdownTimer = new StripCountdownTimer();
		countdownTimer.start();
	}

	/**
	 * Only the heading and body text change; panel visibility and step tabs keep whatever the
	 * previous state set.
	 */
	private void showUnplugState()
	{
		BG5SControlSolutionTestingActivity.this.connectingText.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.step1Text.setVisibility(View.VISIBLE);

		BG5SControlSolutionTestingActivity.this.connectingText.setText(getResources().getString(R.string.unplug_the_meter));
		BG5SControlSolutionTestingActivity.this.step1Text.setText(getResources().getString(R.string.unplug_the_meter_content));
	}

	private void startBg5sManager()
	{
		// Without fine-location permission, no manager is created here. onRequestPermissionsResult
		// creates it once request code 5 comes back granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 5);
		}
		else
		{
			// The field is still null on this first call. The flags are false, true here, whereas
			// the permission-result path passes true, false.
			this.bg5sManager = BG5SManager.getInstance(this, this.bg5sManager, measureHandler, false, true, this.devices);
		}
	}

	private void hideBatteryLayout()
	{
		BG5SControlSolutionTestingActivity.this.batteryLayout.setVisibility(View.GONE);
	}

	/**
	 * Levels under 15 tint the bar red and others gray, so 14 gives red and 15 gives gray.
	 * Filtered-out values leave the battery panel as it was, which is hidden after initLayout or
	 * what=2.
	 */
	private void updateBattery(int batLevel)
	{
		// 255 and non-positive levels mean no valid battery reading
		if (batLevel == 255 || batLevel <= 0)
		{
			return;
		}
		BG5SControlSolutionTestingActivity.this.batteryLayout.setVisibility(View.VISIBLE);
		BG5SControlSolutionTestingActivity.this.batteryBar.setProgress(batLevel);
		int backgroundId = R.color.gray;
		if (batLevel < 15)
		{
			backgroundId = R.color.igluco_red;
		}
		// API 22 and above tint through DrawableCompat; API 21 and below apply an SRC_IN color
		// filter with the same color.
		if (Build.VERSION.SDK_INT > 21)
		{
			DrawableCompat.setTint(BG5SControlSolutionTestingActivity.this.batteryBar.getProgressDrawable(), ActivityCompat.getColor(this, backgroundId));
		}
		else
		{
			BG5SControlSolutionTestingActivity.this.batteryBar.getProgressDrawable().setColorFilter(ActivityCompat.getColor(this, backgroundId), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Codes 0 to 6 pick a message and break to the shared dialog at the end, and code 1 also
	 * returns to the insert-strip screen. Codes 7 and 10 show a contact dialog and reset to
	 * connecting, codes 8 and 9 get their own dialogs, and any other code is ignored without a
	 * dialog.
	 */
	private void handleErrorCode(int errCode)
	{
		String errorMessage = "";
		switch (errCode)
		{
		case 0:
			errorMessage = getResources().getString(R.string.device_authentication_error_00);
			break;
		case 1:
			showInsertStripState();
			errorMessage = getResources().getString(R.string.bg5s_error_1);
			break;
		case 2:
			errorMessage = getResources().getString(R.string.device_authentication_error_02);
			break;
		case 3:
			errorMessage = getResources().getString(R.string.bg5s_error_3);
			break;
		case 4:
			errorMessage = getResources().getString(R.string.bg5s_error_7);
			break;
		case 5:
		case 6:
			errorMessage = getResources().getString(R.string.device_authentication_error_05_06);
			break;
		case 7:
		case 10:
			// These return early, so the shared dialog at the end is skipped; currentStep keeps
			// its old value even though the connecting screen is shown.
			showDialog("", getResources().getString(R.string.contact_iHealth));
			showConnectingState();
			return;
		case 8:
			// Codes 8 and 9 play the sound, vibrate for 1000 ms and show the low or high result
			// dialog.
			mediaPlayer.start();
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
			showLowCstDialog();
			// Clearing measuring lets the close button leave without confirmation after this
			// result.
			measuring = false;
			return;
		case 9:
			mediaPlayer.start();
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(1000);
			showHighCstDialog();
			measuring = false;
			return;
		default:
			return;
		}
		showDialog("", errorMessage);
	}

	/**
	 * An empty title leaves the dialog's own title unset, which is how handleErrorCode shows
	 * message-only dialogs.
	 */
	private void showDialog(String title, String msg)
	{
		if (alertDialog != null)
		{
			this.alertDialog.dismiss();
		}

		alertDialog = new MessageDialog(this);
		if (!title.equals(""))
		{
			this.alertDialog.setTitle(title);
		}
		this.alertDialog.setMessage(msg);
		this.alertDialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
			}
		});
		this.alertDialog.show();
	}

	/**
	 * Destroys the manager and nulls the field so a second call skips it. The static discovery
	 * flag is set to true on every call, even if no manager existed.
	 */
	private void releaseManager()
	{
		if (this.bg5sManager != null)
		{
			this.bg5sManager.destroy();
			this.bg5sManager = null;
		}
		BG5SCallback.IS_NEED_DISCOVERY_BG5S = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check covers destruction before logic() created the player; playback is stopped
		// only if a sound is still playing.
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		releaseManager();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty permissions array, as delivered when the request is interrupted, is ignored.
		if (permissions.length == 0)
			return;
		if (requestCode == 5)
		{
			if (permissions.length > 0)
			{
				if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
				{
					// A denied grant creates nothing, so the screen stays in the connecting state
					// with no manager.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						this.bg5sManager = BG5SManager.getInstance(this, this.bg5sManager, measureHandler, true, false, devices);
					}
				}
			}
		}
	}

	/**
	 * "Test again" only dismisses, leaving the current screen as it is. "Exit" returns to
	 * MainActivity with CLEAR_TOP, unlike the close button, which clears the whole task and adds
	 * isFromSetup.
	 */
	private void showHighCstDialog()
	{
		if (alertDialog != null)
		{
			alertDialog.dismiss();
		}
		alertDialog = new MessageDialog(this);
		alertDialog.setTitle(getResources().getString(R.string.warning));
		alertDialog.setMessage(getResources().getString(R.string.cst_high));
		alertDialog.setPositiveButton(getResources().getString(R.string.test_again), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(getResources().getString(R.string.exit), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
				Intent intent = new Intent(BG5SControlSolutionTestingActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * Same buttons and behaviour as showHighCstDialog, with the low-result message.
	 */
	private void showLowCstDialog()
	{
		if (alertDialog != null)
		{
			alertDialog.dismiss();
		}
		alertDialog = new MessageDialog(this);
		alertDialog.setTitle(getResources().getString(R.string.warning));
		alertDialog.setMessage(getResources().getString(R.string.bg5s_cst_low));
		alertDialog.setPositiveButton(getResources().getString(R.string.test_again), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(getResources().getString(R.string.exit), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.dismiss();
				Intent intent = new Intent(BG5SControlSolutionTestingActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		alertDialog.show();
	}

	/**
	 * Maps each what code from BG5SManager to a screen change: arg1 carries the battery level or
	 * an error code, and obj carries the result value.
	 */
	private class MeasureHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
				// battery level reported by the meter
				batteryLevel = msg.arg1;
				break;
			case 2:
				// Resets the step to connecting and hides the battery panel until the next what=3
				// shows it again.
				currentStep = 0;
				showConnectingState();
				hideBatteryLayout();
				break;
			case 3:
				mediaPlayer.start();
				// From here the close button asks for confirmation, and the battery level saved by
				// what=1 is drawn now.
				measuring = true;
				currentStep = 1;
				showInsertStripState();
				updateBattery(batteryLevel);
				break;
			case 4:
				mediaPlayer.start();
				currentStep = 2;
				showCollectBloodState();
				break;
			case 5:
				mediaPlayer.start();
				// Returns to the insert-strip screen without changing currentStep.
				showInsertStripState();
				break;
			case 6:
				mediaPlayer.start();
				// Waits 1500 ms before switching to the measuring screen and starting its
				// countdown.
				measureHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showMeasuringState();
					}
				}, 1500);
				break;
			case 7:
				mediaPlayer.start();
				Intent intent = new Intent(BG5SControlSolutionTestingActivity.this, CSTResultActivity.class);
				intent.putExtra("devicetype", "BG5S");
				// msg.obj must be an Integer. The value, the fixed device type BG5S and deviceId
				// go to CSTResultActivity, and this screen finishes.
				intent.putExtra("bgvalue", ((Integer) msg.obj).intValue());
				intent.putExtra("deviceId", deviceId);
				startActivity(intent);
				finish();
				measuring = false;
				break;
			case 8:
				// arg1 holds the error code; see handleErrorCode for what each value does.
				handleErrorCode(msg.arg1);
				break;
			case 11:
			case 16:
				// Only the heading and body text change; panels and tabs stay as they were.
				showUnplugState();
				break;
			case 12:
				// show the screen of the current step again
				switch (currentStep)
				{
				// currentStep is changed only by what=2, 3 and 4. For example, after what=5 shows
				// the insert-strip screen during step 2, this branch still redraws the
				// collect-sample screen.
				case 0:
					showConnectingState();
					break;
				case 1:
					showInsertStripState();
					break;
				case 2:
					showCollectBloodState();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Counts down six seconds in one-second ticks and writes the whole seconds left into
	 * measureCountdownText. Integer division drops the fraction, so 5400 ms left shows 5 and
	 * anything under 1000 ms shows 0.
	 */
	private class StripCountdownTimer extends CountDownTimer
	{
		public StripCountdownTimer()
		{
			super(6000, 1000);
		}

		@Override
		public void onFinish()
		{
			BG5SControlSolutionTestingActivity.this.measuringLayout.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			long secondsUntilFinished = millisUntilFinished / 1000;
			BG5SControlSolutionTestingActivity.this.measureCountdownText.setText("" + secondsUntilFinished);
			// A tick that shows 0 hides the measuring panel before onFinish, which hides it again
			// in case that tick never comes.
			if (secondsUntilFinished == 0)
			{
				BG5SControlSolutionTestingActivity.this.measuringLayout.setVisibility(View.GONE);
			}
		}
	}
}
