/*
 * Finds nearby BG5S meters and then walks the user through a single measurement on the chosen one.
 * When logic() runs, a BG5SManager starts scanning with a ConnectionHandler. Each found ID is
 * added to deviceList and shown in the ListView. Tapping a row destroys the scanning manager,
 * switches to the measure layout and builds a new manager for that one device, with messageHandler
 * as its callback. After that, the numeric msg.what codes in ConnectionHandler drive which step
 * panel is visible, the battery bar and the measuring countdown, and measureState records the
 * current step so code 12 can redraw it.
 */
package com.ellelor.iglucopro.activity.setup;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.WaveView;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;
import com.ellelor.iglucopro.util.Method;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SManager;

import java.util.ArrayList;

/**
 * 功能：搜索设备，及测量功能
 */
public class BG5sSearchAndMeasureActivity extends BasicActivity {

	/**
	 * Backed by deviceList, and rebuilt through refreshDeviceList whenever a scan result arrives.
	 */
	private ListView nearbyDevicesList = null;// 已搜索到的设备列表
	private TextView connectingTxt = null, step1Txt = null, activityTitle = null, measuringTxt = null, doNotRemoveTxt = null, measureCountdown = null;
	private RelativeLayout step1Rel = null, step2Rel = null, step3Rel = null, searchRel = null, measureRel = null;// 底部的3个步骤的背景
	private WaveView waveView = null;// 已搜索的动画
	private ImageView stripImg = null, bg5sWithStripImg = null, measuringImg = null;
	private ProgressBar batteryBar = null;
	private RelativeLayout batteryRel = null;
	private TranslateAnimation stripAnimation = null, bloodAnimation = null;
	private RelativeLayout waitConnectRel = null, stripInRel = null, waitBloodRel = null,
			measuringRel = null;
	/**
	 * Every ID appears here only once; case 0 of ConnectionHandler skips any device whose ID is
	 * already in the list.
	 */
	private ArrayList<Data_TB_DeviceBG5S> deviceList = new ArrayList<Data_TB_DeviceBG5S>();
	private DeviceListAdapter deviceAdapter = null;
	private BG5SManager bg5sManager = null;
	/**
	 * Stays -1 until a row is tapped; reinitManagerWithDevices reads it, so it may only run after
	 * a click has set it.
	 */
	private int selectedIndex = -1;
	/**
	 * Saved by message code 1 but shown only when code 3 arrives, so a reading that comes early
	 * waits until the strip step.
	 */
	private int batteryLevel;
	/**
	 * Changed only by codes 2, 3 and 4. Code 12 reads it to redraw the matching step, and code 5
	 * shows the strip UI without changing it.
	 */
	private int measureState = 0;// 测量状态，0-连接中 1-插入测试片 2-等待采血

	/**
	 * Created in logic() after initManager, which gives the scanning manager its own separate
	 * handler; only the per-device manager uses this one.
	 */
	private ConnectionHandler messageHandler = null;

	/**
	 * 功能：显示连接状态UI
	 */
	@SuppressLint("NewApi")
	private void showConnectingState() {
		// Exactly one of the four step panels is shown here. The other show*State methods switch
		// the same panels, so the last method called decides which one is on screen.
		waitConnectRel.setVisibility(View.VISIBLE);
		stripInRel.setVisibility(View.GONE);
		waitBloodRel.setVisibility(View.GONE);
		measuringRel.setVisibility(View.GONE);

		connectingTxt.setVisibility(View.VISIBLE);
		step1Txt.setVisibility(View.VISIBLE);
		connectingTxt.setText(getResources().getString(R.string.connecting));
		step1Txt.setText(getResources().getString(
				R.string.connecting_content));
		step1Rel.setBackground(getResources().getDrawable(
				R.drawable.shape_corner_left_blue));
		// The three step bars act as a progress indicator: only the first is blue here, the middle
		// bar turns blue at the strip step, and the right bar turns blue at the blood step.
		step2Rel.setBackgroundColor(Color.parseColor("#f4f4f4"));
		step3Rel.setBackground(getResources().getDrawable(
				R.drawable.shape_corner_right_gray));
	}

	/** 更新电量 **/
	private void updateBatteryLevel(int level) {
		// 255 and any value of 0 or below are ignored, so the bar keeps its current visibility.
		// For example, 10 is shown in red and 40 in gray.
		if (level != 255 && level > 0) {
			batteryRel.setVisibility(View.VISIBLE);
			batteryBar.setProgress(level);

			int tmpColor;
			if (level < 15) {
				tmpColor = ActivityCompat.getColor(this, R.color.igluco_red);
			}else {
				tmpColor = ActivityCompat.getColor(this, R.color.gray);
			}

			// Tints with DrawableCompat on API levels above LOLLIPOP and uses an SRC_IN colour
			// filter otherwise; either way only the colour of the progress drawable changes.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				Drawable drawable = batteryBar.getProgressDrawable();
				DrawableCompat.setTint(drawable, tmpColor);
			} else {
				batteryBar.getProgressDrawable().setColorFilter(tmpColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/** 显示测试片插入状态的UI **/
	@SuppressLint("NewApi")
	private void showInsertStripState() {
		waitConnectRel.setVisibility(View.GONE);
		stripInRel.setVisibility(View.VISIBLE);
		waitBloodRel.setVisibility(View.GONE);
		measuringRel.setVisibility(View.GONE);

		connectingTxt.setVisibility(View.VISIBLE);
		step1Txt.setVisibility(View.VISIBLE);
		connectingTxt.setText(getResources().getString(R.string.insert_strip));
		step1Txt.setText(getResources().getString(R.string.insert_strip_content));
		step1Rel.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		step2Rel.setBackgroundColor(Color.parseColor("#22a0f9"));
		step3Rel.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
		// Starts the strip animation. Its listener restarts it 2 s after each run ends, so it
		// keeps looping.
		stripImg.startAnimation(stripAnimation);
	}

	/** 显示就绪状态的UI **/
	@SuppressLint("NewApi")
	private void showCollectBloodState() {
		waitConnectRel.setVisibility(View.GONE);
		stripInRel.setVisibility(View.GONE);
		waitBloodRel.setVisibility(View.VISIBLE);
		measuringRel.setVisibility(View.GONE);

		connectingTxt.setVisibility(View.VISIBLE);
		step1Txt.setVisibility(View.GONE);
		connectingTxt.setText(getResources().getString(R.string.collect_blood_sample));
		step1Rel.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		step2Rel.setBackgroundColor(Color.parseColor("#22a0f9"));
		step3Rel.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
		// Like the strip animation, this one restarts 2 s after each run; showMeasuringState stops
		// it with clearAnimation.
		bg5sWithStripImg.startAnimation(bloodAnimation);
	}

	/** 显示测量中的状态 **/
	@SuppressLint("NewApi")
	private void showMeasuringState() {
		waitConnectRel.setVisibility(View.GONE);
		stripInRel.setVisibility(View.GONE);
		// The blood panel stays visible, and measuringRel is shown on top of it;
		// MeasureCountdownTimer hides it again.
		waitBloodRel.setVisibility(View.VISIBLE);
		measuringRel.setVisibility(View.VISIBLE);

		connectingTxt.setVisibility(View.VISIBLE);
		step1Txt.setVisibility(View.GONE);
		connectingTxt.setText(getResources().getString(R.string.collect_blood_sample));
		step1Rel.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
		step2Rel.setBackgroundColor(Color.parseColor("#22a0f9"));
		step3Rel.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));

		bg5sWithStripImg.clearAnimation();
		Glide.with(context).load(R.drawable.measuring).into(measuringImg);

		// A new timer is created each time this state is shown; it runs for 6 s and then hides
		// measuringRel.
		MeasureCountdownTimer timer = new MeasureCountdownTimer();
		timer.start();
	}

	/** 【限制】拔试片 **/
	private void showUnplugMeterState() {
		// Only the header texts change here; the step panel that was visible stays on screen until
		// another state is shown.
		connectingTxt.setVisibility(View.VISIBLE);
		step1Txt.setVisibility(View.VISIBLE);
		connectingTxt.setText(getResources().getString(R.string.unplug_the_meter));
		step1Txt.setText(getResources().getString(R.string.unplug_the_meter_content));
	}

	/** 隐藏电量显示的progressbar **/
	private void hideBatteryBar() {
		batteryRel.setVisibility(View.GONE);
	}

	/** 刷新搜索到的设备列表 */
	private void refreshDeviceList() {
		// A new adapter is made for each refresh, but all of them share the same deviceList
		// object.
		deviceAdapter = new DeviceListAdapter(deviceList);
		nearbyDevicesList.setAdapter(deviceAdapter);
	}

	/** 初始化BG5S对象 **/
	private void initManager() {
		ConnectionHandler handler = new ConnectionHandler();
		// Passes the current bg5sManager, which is still null at this point, along with a
		// ConnectionHandler created just for this scanning manager.
		bg5sManager = BG5SManager.getInstance(BG5sSearchAndMeasureActivity.this,
				bg5sManager, handler, true, false);
	}

	/** 初始化动画效果 **/
	private void initAnimations() {
		// The wave animation lasts 5000 ms and is filled in light blue; it is restarted every time
		// a device row is tapped.
		waveView.setDuration(5000);
		waveView.setStyle(Paint.Style.FILL);
		waveView.setColor(Color.parseColor("#7ec4ec"));
		waveView.setInterpolator(new LinearOutSlowInInterpolator());
		waveView.start();

		// 显示测试片的动画
		stripAnimation = (TranslateAnimation) AnimationUtils
				.loadAnimation(BG5sSearchAndMeasureActivity.this,
						R.anim.bg5s_step_1);
		stripAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Uses the handler declared outside this class to restart the same animation after
				// 2000 ms.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						stripImg.startAnimation(stripAnimation);
					}
				}, 2000);
			}
		});

		// 显示吹血的动画
		bloodAnimation = (TranslateAnimation) AnimationUtils
				.loadAnimation(BG5sSearchAndMeasureActivity.this,
						R.anim.bg5s_step_2);
		bloodAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						bg5sWithStripImg.startAnimation(bloodAnimation);
					}
				}, 2000);
			}
		});
	}

	/** 设置指定设备进行连接 **/
	private void reinitManagerWithDevices() {
		// Builds the connecting manager with messageHandler and the device tapped in the list.
		ArrayList<Data_TB_DeviceBG5S> selectedDevices = new ArrayList<Data_TB_DeviceBG5S>();
		// Wraps the tapped device in a one-element list so the new manager works with only that
		// meter.
		selectedDevices.add(deviceList.get(selectedIndex));
		bg5sManager = BG5SManager.getInstance(BG5sSearchAndMeasureActivity.this,
				bg5sManager, messageHandler, true, false, selectedDevices);
	}

	@Override
	protected void handleMessage(int whichHandler, int msg, int arg, Object obj, Message message) {
	}

	@Override
	protected void onDestroy() {
		// bg5sManager is null if initManager never ran, so the check avoids calling destroy on
		// null.
		if (bg5sManager != null) {
			bg5sManager.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_bg5ssearchandmeasure);

		nearbyDevicesList = (ListView) findViewById(R.id.nearbydevices_list);// 搜索到的设备的列表
		searchRel = (RelativeLayout) findViewById(R.id.search_rel);// 搜索设备的layout
		measureRel = (RelativeLayout) findViewById(R.id.measure_rel);// 测量layout
		measureCountdown = (TextView) findViewById(R.id.measure_countdown);// 测量倒计时
		activityTitle = (TextView) findViewById(R.id.activitytitle);// activity标题
		measuringRel = (RelativeLayout) findViewById(R.id.measuring_rel);
		measuringTxt = (TextView) findViewById(R.id.measuring_txt);
		doNotRemoveTxt = (TextView) findViewById(R.id.donot_remove_txt);

		step1Rel = (RelativeLayout) findViewById(R.id.step_1);// step1
		step2Rel = (RelativeLayout) findViewById(R.id.step_2);// step2
		step3Rel = (RelativeLayout) findViewById(R.id.step_3);// step3

		waitConnectRel = (RelativeLayout) findViewById(R.id.waitconnect_rel);
		stripInRel = (RelativeLayout) findViewById(R.id.stripin_rel);
		waitBloodRel = (RelativeLayout) findViewById(R.id.waitblood_rel);

		waveView = (WaveView) findViewById(R.id.wave_view);// 已连接的动画
		connectingTxt = (TextView) findViewById(R.id.connecting_txt);
		step1Txt = (TextView) findViewById(R.id.step1_txt);

		activityTitle.setTypeface(MyApplication.typefaceMedium);
		connectingTxt.setTypeface(MyApplication.typefaceMedium);
		step1Txt.setTypeface(MyApplication.typefaceLight);
		measuringTxt.setTypeface(MyApplication.typefaceMedium);
		doNotRemoveTxt.setTypeface(MyApplication.typefaceMedium);

		stripImg = (ImageView) findViewById(R.id.strip_img);
		bg5sWithStripImg = (ImageView) findViewById(R.id.bg5s_with_strip);
		measuringImg = (ImageView) findViewById(R.id.measuring_img);

		batteryBar = (ProgressBar) findViewById(R.id.battery);
		batteryRel = (RelativeLayout) findViewById(R.id.battery_rel);
		hideBatteryBar();// 默认隐藏电量显示progressbar

		searchRel.setVisibility(View.VISIBLE);// 显示找血糖仪的layout
		measureRel.setVisibility(View.GONE);// 隐藏测量的layout
	}

	@Override
	protected void logic() {
		initManager();// 初始化BG5S
		messageHandler = new ConnectionHandler();
		// 列表点击事件
		nearbyDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stops the scanning manager before reinitManagerWithDevices creates the one for
				// the selected device.
				bg5sManager.destroy();

				selectedIndex = position;
				searchRel.setVisibility(View.GONE);
				measureRel.setVisibility(View.VISIBLE);

				// Sets up the animations before showConnectingState and the later state methods
				// use them.
				initAnimations();
				showConnectingState();

				reinitManagerWithDevices();// 设置指定设备进行连接
			}
		});
	}

	/** 功能：展示搜索到的设备列表的Adapter **/
	class DeviceListAdapter extends BaseAdapter {

		private ArrayList<Data_TB_DeviceBG5S> devices;
		private LayoutInflater inflater = null;

		public DeviceListAdapter(ArrayList<Data_TB_DeviceBG5S> devices) {
			this.devices = devices;
			inflater = LayoutInflater.from(BG5sSearchAndMeasureActivity.this);
		}

		public int getCount() {
			return devices.size();
		}

		public Object getItem(int position) {
			return devices.get(position);
		}

		public long getItemId(int position) {
			// Returns 0 for every row; the click listener works from the position, not the ID.
			return 0;
		}

		public class ViewHolder {
			TextView deviceIdText = null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_nearbydevices, parent, false);
				holder = new ViewHolder();
				holder.deviceIdText = (TextView) convertView.findViewById(R.id.deviceid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 显示设备ID的后6位
			String deviceId = "Gluco+"
					+ devices.get(position).getDeviceID()
					.substring(devices.get(position).getDeviceID().length() - 6,
							devices.get(position).getDeviceID().length());
			holder.deviceIdText.setText(deviceId);
			holder.deviceIdText.setTypeface(MyApplication.typefaceMedium);

			return convertView;
		}
	}

	/** 功能：连接的回调的handler */
	private class ConnectionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:// 搜索到设备，obj为设备ID
				String deviceAddress = (String) msg.obj;
				// The entry is built before the duplicate check, using the timestamp from
				// Method.getTS(); it is kept only if the ID is new.
				Data_TB_DeviceBG5S bg5SDevice = new Data_TB_DeviceBG5S(deviceAddress, Method.getTS());
				boolean isContained = false;
				if (deviceList.size() > 0) {
					for (int i = 0; i < deviceList.size(); i++) {
						if (deviceAddress.equals(deviceList.get(i).getDeviceID())) {
							isContained = true;
						}
					}
				}
				if (!isContained) {
					deviceList.add(bg5SDevice);
				}
				// The list is refreshed even when the device was already in it.
				refreshDeviceList();
				break;

			case 1:// 获取电量
				// msg.arg1 -- 电量
				batteryLevel = msg.arg1;
				break;

			case 2:// 回到连接中状态
				// Going back to connecting also hides the battery bar, because its reading belongs
				// to the meter that just dropped.
				measureState = 0;
				showConnectingState();
				hideBatteryBar();// 隐藏电量progress bar
				break;

			case 3:// 插入试纸
				measureState = 1;
				showInsertStripState();
				updateBatteryLevel(batteryLevel);// 更新电量
				break;

			case 4:// 等待采血
				measureState = 2;
				showCollectBloodState();
				break;

			case 5:// 显示插入试纸的UI
				showInsertStripState();
				break;

			case 6:// 测量中
				// The measuring UI and its 6 s countdown start 2000 ms after code 6 arrives, not
				// right away.
				messageHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showMeasuringState();
					}
				}, 2000);
				break;

			case 8:// 错误信息
				// Shows the raw error number from arg1; for example, arg1 = 4 appears as "error :
				// 4".
				Toast.makeText(context, "error : " + msg.arg1, Toast.LENGTH_SHORT).show();
				break;

			case 11:
			case 16:// 【限制】提示拔出血糖仪
				showUnplugMeterState();
				break;

			case 12:// 恢复当前步骤的UI
				// Any measureState other than 0, 1 or 2 leaves the UI unchanged.
				switch (measureState) {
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
			}
		}
	}

	/** 测量中的计时器 */
	private class MeasureCountdownTimer extends CountDownTimer {

		public MeasureCountdownTimer() {
			// Runs for 6000 ms with a tick every 1000 ms.
			super(6000, 1000);
		}

		@Override
		public void onFinish() {
			measuringRel.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Truncating division drops any partial second, so 5400 ms remaining is shown as 5.
			measureCountdown.setText("" + millisUntilFinished / 1000);
			if (millisUntilFinished / 1000 == 0) {
				measuringRel.setVisibility(View.GONE);
			}
		}
	}
}
