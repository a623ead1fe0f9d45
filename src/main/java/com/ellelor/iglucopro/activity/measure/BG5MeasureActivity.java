/*
 * Runs the step-by-step screen for taking a blood glucose reading with a BG5 meter. logic()
 * creates the sound player, the MeasureHandler and then the BG5Manager, which sends device events
 * back as Handler messages. MeasureHandler switches on each message's what code and moves the
 * screen between the pairing, turn-on-meter, insert-strip, collect-blood and measuring states.
 * Each of those states is a show...State method that sets which step layouts are visible and
 * colours the three step bars. A nonzero result opens the result page and finishes. A zero result,
 * a disconnect or a Bluetooth error returns to the turn-on state, and the single bg5Manager field
 * is released on manual input, on close and in onDestroy.
 */
package com.ellelor.iglucopro.activity.measure;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.ManualInputActivity;
import com.ellelor.iglucopro.activity.resultpage.MeasureResultPageActivity2;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.BluetoothErrorDialog;
import com.ellelor.iglucopro.customview.ConfirmDialog;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.TrendsView.TestStripDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.bgmanager.bg1.BG1Manager;
import com.ellelor.iglucopro.util.bgmanager.bg5.BG5Manager;
import com.orhanobut.logger.Logger;

/**
 * @Description: BG5的测量Activity;
 */

public class BG5MeasureActivity extends BasicActivity {

    private RelativeLayout closeLayout = null;    //关闭当前Activity
    private RelativeLayout manualInputLayout = null;    //手动输入血糖值

    private TextView titleText = null;    //测试流程标题Text

    private TextView connectingText = null;    // 测试流程标题Text
    private TextView step1Text = null;    // 测试流程内容Text
    private RelativeLayout step1Layout = null;
    private RelativeLayout step2Layout = null;
    private RelativeLayout step3Layout = null;

    private LinearLayout pairBg5Layout = null;

    private RelativeLayout turnOnMeterLayout = null;
    private RelativeLayout stripInLayout = null;
    private RelativeLayout waitBloodLayout = null;
    private RelativeLayout measuringLayout = null;

    /**
     * 测试流程动画Image
     */
    private ImageView stripImage = null;
    private ImageView bg5sWithStripImage = null;
    private ImageView measuringImage = null;

    private TextView doNotRemoveText = null;
    private TextView countdownText = null;
    private TextView measuringText = null;

    private TranslateAnimation stripStep1Animation = null;
    private TranslateAnimation stripStep2Animation = null;

    /**
     * Null before the manager is created, while the location permission request is pending, and
     * after releaseBg5Manager. The current value is passed back into BG5Manager.getInstance
     * whenever the manager is created.
     */
    private BG5Manager bg5Manager = null; // BG5 Manager

    /**
     * Set only by the manual-input click. onRestart clears it and re-creates the manager, so this
     * happens once each time the user comes back from manual input.
     */
    private boolean reinitBg5OnRestart = false;

    /**
     * Must exist before initBg5Manager runs, because it is the handler given to
     * BG5Manager.getInstance; logic() creates it first for that reason.
     */
    MeasureHandler measureHandler = null; // 设备测量结果

    /**
     * 电量显示
     */
    private ProgressBar batteryProgress = null;
    private RelativeLayout batteryLayout = null;

    /**
     * Holds the one message dialog on screen at a time; showDialog dismisses the previous one
     * before replacing it.
     */
    private MessageDialog alertDialog = null;

    /**
     * Created in logic() and played on the strip, blood-drop and result messages in
     * MeasureHandler.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * 离线计数
     */
    private RelativeLayout offlineLayout = null;
    private TextView countText = null;

    /**
     * Creates the manager only when fine location is already granted. Otherwise it asks for the
     * permission with request code 5 and returns with bg5Manager unchanged, and
     * onRequestPermissionsResult creates the manager once the user grants it.
     */
    private void initBg5Manager() {
        Logger.d("init bg5");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
            return;
        }
        this.bg5Manager = BG5Manager.getInstance(this, this.bg5Manager, this.measureHandler, true, 0);
    }

    // 释放BG5对象
    private void releaseBg5Manager() {
        // The null check and the reset to null let close, manual input, result handling and
        // onDestroy all call this in any order without destroying the same manager twice.
        if (this.bg5Manager != null) {
            this.bg5Manager.destroy();
            this.bg5Manager = null;
        }
    }

    /**
     * Device messages are handled by MeasureHandler instead, so this base-class hook does nothing
     * here.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message message) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_bg5measure);
        pairBg5Layout = (LinearLayout) findViewById(R.id.pairbg5_rel);
        closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
        manualInputLayout = (RelativeLayout) findViewById(R.id.manualinput);
        batteryProgress = (ProgressBar) findViewById(R.id.battery);
        batteryLayout = (RelativeLayout) findViewById(R.id.battery_rel);
        step1Layout = (RelativeLayout) findViewById(R.id.step_1);
        step2Layout = (RelativeLayout) findViewById(R.id.step_2);
        step3Layout = (RelativeLayout) findViewById(R.id.step_3);
        countdownText = (TextView) findViewById(R.id.measure_countdown);
        doNotRemoveText = (TextView) findViewById(R.id.donot_remove_txt);

        connectingText = (TextView) findViewById(R.id.connecting_txt);
        step1Text = (TextView) findViewById(R.id.step1_txt);

        titleText = (TextView) findViewById(R.id.activitytitle);

        //步骤流程的view
        turnOnMeterLayout = (RelativeLayout) findViewById(R.id.turnonmeter_rel);
        stripInLayout = (RelativeLayout) findViewById(R.id.stripin_rel);
        waitBloodLayout = (RelativeLayout) findViewById(R.id.waitblood_rel);
        measuringLayout = (RelativeLayout) findViewById(R.id.measuring_rel);

        //设置图片动画的view
        stripImage = (ImageView) findViewById(R.id.strip_img);
        bg5sWithStripImage = (ImageView) findViewById(R.id.bg5s_with_strip);
        measuringImage = (ImageView) findViewById(R.id.measuring_img);

        //测量文字及倒计时view
        measuringText = (TextView) findViewById(R.id.measuring_txt);

        //离线布局view
        offlineLayout = (RelativeLayout) findViewById(R.id.offline_rel);
        countText = (TextView) findViewById(R.id.count_txt);

        // The offline count stays hidden until MeasureHandler receives message 20.
        offlineLayout.setVisibility(View.GONE);

        measuringText.setTypeface(MyApplication.titleTypeface);
        doNotRemoveText.setTypeface(MyApplication.titleTypeface);
        titleText.setTypeface(MyApplication.titleTypeface);
        connectingText.setTypeface(MyApplication.titleTypeface);
        step1Text.setTypeface(MyApplication.contentTypeface);
        // The flag is set before the manager is released, so onRestart re-creates it when the user
        // returns. The activity is not finished and stays on the back stack.
        manualInputLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reinitBg5OnRestart = true;
                releaseBg5Manager();
                startActivity(new Intent(BG5MeasureActivity.this, ManualInputActivity.class));
            }
        });

        //关闭当前界面事件
        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the manager before finishing so the device session ends with this
                // screen.
                releaseBg5Manager();
                finish();
            }
        });

        // Loaded here so showInsertStripState and showCollectBloodState have animations to start
        // when MeasureHandler switches to them.
        initStepAnimations();

        // A stored pair status of 1 opens the pairing screen; any other value opens the turn-on
        // screen. showInsertStripState and showCollectBloodState reset it to 0, so once a strip
        // has been reported, later visits start at the turn-on step.
        if (UserSPUtil.getPairBg5Status(BG5MeasureActivity.this) == 1) {
            showPairState();
        } else {
            showTurnOnMeterState();
        }
    }

    @Override
    protected void logic() {
        // A stored test strip status of 1 shows the strip dialog before the device is set up.
        if (UserSPUtil.getTestStripStatus(BG5MeasureActivity.this) == 1) {
            TestStripDialog testStripDialog = new TestStripDialog(BG5MeasureActivity.this);
            testStripDialog.show();
        }
        mediaPlayer = MediaPlayer.create(context, R.raw.dew_drops);
        measureHandler = new MeasureHandler();
        // Runs after measureHandler is assigned, because the manager is created with that handler.
        initBg5Manager();

    }

    /**
     * First measuring step: only the turn-on layout is shown, step 1 is highlighted and steps 2
     * and 3 are inactive. The battery bar is hidden until a battery message arrives, and manual
     * input is offered. MeasureHandler also returns here after a zero result, a disconnect, a
     * Bluetooth error and several error codes.
     */
    @SuppressLint("NewApi")
    private void showTurnOnMeterState() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("measure_event")
                .setAction("BG5TurnOn")
                .build());
        pairBg5Layout.setVisibility(View.GONE);
        turnOnMeterLayout.setVisibility(View.VISIBLE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);

        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);

        connectingText.setText(getResources().getString(R.string.turn_on_the_meter));
        step1Text.setText(getResources().getString(R.string.press_3_sec));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        // Step bar colours show progress. Step 1 is always the blue left-cornered shape. Step 2
        // uses #f4f4f4 here and in pairing, and #22a0f9 from strip insertion on. Step 3 switches
        // from the gray to the blue right-cornered shape at blood collection.
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));

        hideBatteryLayout();
        manualInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示配对BG5 状态
     */
    @SuppressLint("NewApi")
    private void showPairState() {
        // Same step colouring, battery and manual-input handling as the turn-on state, but the
        // pairing layout and pairing text are shown instead of the turn-on layout.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("measure_event")
                .setAction("BG5Pair")
                .build());
        pairBg5Layout.setVisibility(View.VISIBLE);
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.pair_and_connect));
        step1Text.setText(getResources().getString(R.string.pair_bg5_message));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));

        hideBatteryLayout();
        manualInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the stored pair status so the next visit starts at the turn-on step. It marks step 2
     * active and starts the looping strip animation. Manual input is hidden from here on, so the
     * user cannot leave by that button while a strip is in the meter.
     */
    @SuppressLint("NewApi")
    private void showInsertStripState() {
        UserSPUtil.setPairBg5Status(BG5MeasureActivity.this, 0);
        pairBg5Layout.setVisibility(View.GONE);
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.VISIBLE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.insert_strip));
        step1Text.setText(getResources().getString(R.string.insert_strip_content));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));

        // stripStep1Animation restarts itself 2000 ms after each end through its listener, so this
        // one call keeps it repeating.
        stripImage.startAnimation(stripStep1Animation);

        manualInputLayout.setVisibility(View.GONE);
    }

    /**
     * Third step: step 3 turns blue and the detail text is hidden, leaving only the heading. The
     * second looping animation runs on the meter-with-strip image.
     */
    @SuppressLint("NewApi")
    private void showCollectBloodState() {
        UserSPUtil.setPairBg5Status(BG5MeasureActivity.this, 0);
        pairBg5Layout.setVisibility(View.GONE);
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.GONE);
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));

        bg5sWithStripImage.startAnimation(stripStep2Animation);

        manualInputLayout.setVisibility(View.GONE);
    }

    /**
     * Shown after the blood drop is detected. The wait-blood layout stays visible under the
     * measuring layout. The strip animation is cleared, the measuring image is loaded with Glide,
     * and the 6-second countdown begins.
     */
    @SuppressLint("NewApi")
    private void showMeasuringState() {
        pairBg5Layout.setVisibility(View.GONE);
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.VISIBLE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.GONE);
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));

        bg5sWithStripImage.clearAnimation();
        Glide.with(context).load(R.drawable.measuring).into(measuringImage);

        // Each call builds a new timer, which hides the measuring layout again when it reaches
        // zero.
        new MeasureCountdownTimer().start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // True only after the manual-input button was used, so returning from other screens does
        // not re-create the manager.
        if (reinitBg5OnRestart) {
            reinitBg5OnRestart = false;
            initBg5Manager();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped and released only while it is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Releases the manager after super.onDestroy; releaseBg5Manager is a no-op if the manager
        // was already released by close or by a result.
        releaseBg5Manager();
    }

    /**
     * 电量显示
     */
    private void updateBatteryLevel(int battery) {
        // Values equal to 0xff or not above 0 are ignored, leaving the battery layout as it was.
        // Otherwise the bar shows the level and is tinted red below 15 and gray from 15 up. For
        // example, 10 gives a red bar and 40 a gray one.
        if (battery != 0xff && battery > 0) {
            batteryLayout.setVisibility(View.VISIBLE);
            batteryProgress.setProgress(battery);
            int barColor;
            if (battery < 15) barColor = ActivityCompat.getColor(this, R.color.igluco_red);
            else barColor = ActivityCompat.getColor(this, R.color.gray);
            // Above LOLLIPOP (API 22 and later) the drawable is tinted with DrawableCompat. Older
            // versions get an SRC_IN colour filter that paints the same colour over the bar.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.setTint(batteryProgress.getProgressDrawable(), barColor);
            } else {
                batteryProgress.getProgressDrawable().setColorFilter(barColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void hideBatteryLayout() {
        batteryLayout.setVisibility(View.GONE);
    }

    /**
     * Receives the BG5Manager callbacks on the main thread and turns each what code into a screen
     * change, sound, dialog or manager restart. Codes not listed are ignored.
     */
    private class MeasureHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj holds the glucose value as an Integer and is unboxed by the casts below.
                // Sound and a 1000 ms vibration run for every result, including zero.
                case 6:    //获取到测试结果
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("measure_event")
                            .setAction("Measure_countdown")
                            .build());
                    Logger.d("HANDLER_BG1_MEASURE_RESULT: 血糖为: " + msg.obj);
                    mediaPlayer.start();
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    // A nonzero value, for example 105, opens MeasureResultPageActivity2 with
                    // bgvalue 105 and devicetype "BG5" and closes this screen. Zero goes back to
                    // the turn-on step and shows a confirm dialog.
                    if ((int) msg.obj != 0) {
                        Intent intent = new Intent(BG5MeasureActivity.this, MeasureResultPageActivity2.class);
                        intent.putExtra("bgvalue", (int) msg.obj);
                        intent.putExtra("devicetype", "BG5");
                        startActivity(intent);
                        finish();
                    } else {
                        showTurnOnMeterState();
                        final ConfirmDialog confirmDialog = new ConfirmDialog(BG5MeasureActivity.this);
                        confirmDialog.show();
                        confirmDialog.getConfirmButton().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                releaseBg5Manager();
                                initBg5Manager();
                            }
                        });
                        // The manager is released right away, before the dialog is answered. The
                        // confirm button's release then finds null and only initBg5Manager does
                        // any work.
                        releaseBg5Manager();
                    }
                    break;
                // 断开连接后重新初始化
                case 1:
                    // Also dismisses the loading dialog that message 17 opens. initBg5Manager is
                    // called without a release first, so the existing manager is passed back to
                    // getInstance.
                    Logger.d("HANDLER_BG5_DISCONNECT");
                    showTurnOnMeterState();
                    hideBatteryLayout();
                    LoadingDialog.dismissLoading();
                    initBg5Manager();
                    break;
                case 15:    //显示电池电量
                    Logger.d("BG5Callback.HANDLER_BATTERY_SHOW");
                    // arg1 carries the level that updateBatteryLevel checks and draws.
                    updateBatteryLevel(msg.arg1);
                    break;
                case 7:    //显示错误类型
                    // arg1 is the error code; 112 is dropped here without any dialog.
                    if (msg.arg1 != 112)
                        handleErrorCode(msg.arg1);
                    break;
                case 17:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("measure_event")
                            .setAction("BG1Insert")
                            .build());
                    // The loading dialog cannot be cancelled by the user and stays until message
                    // 1, 2, 3 or 21 dismisses it.
                    LoadingDialog.showLoading(BG5MeasureActivity.this, "Connecting", false);
                    break;
                case 3:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("measure_event")
                            .setAction("BG5InsertStrip")
                            .build());
                    // Strip reported with the connection already made: closes the loading dialog
                    // and moves to blood collection.
                    LoadingDialog.dismissLoading();
                    mediaPlayer.start();
                    showCollectBloodState();
                    break;
                case 2:
                    mediaPlayer.start();
                    LoadingDialog.dismissLoading();
                    // Tells BG1Manager its device is not running before showing the insert-strip
                    // step.
                    BG1Manager.setIsBG1Running(false);
                    showInsertStripState();
                    break;
                case 4:
                    mediaPlayer.start();
                    // Same step as message 2, but the loading dialog and BG1Manager are left as
                    // they are.
                    showInsertStripState();
                    break;
                case 20:
                    offlineLayout.setVisibility(View.VISIBLE);
                    // arg1 is shown as the count. The delayed hide is posted on this same handler,
                    // so it runs on the main thread 2000 ms later.
                    countText.setText("" + msg.arg1);
                    measureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            offlineLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                    break;
                case 5:
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("measure_event")
                            .setAction("BG5Dripblood")
                            .build());
                    mediaPlayer.start();
                    // Switches to the measuring state, which starts the 6-second countdown.
                    showMeasuringState();
                    break;
                case 21:
                    LoadingDialog.dismissLoading();
                    // The manager is released and not re-created here. It stays null until
                    // onRestart or a permission result creates it again.
                    releaseBg5Manager();
                    showTurnOnMeterState();
                    BluetoothErrorDialog bluetoothErrorDialog = new BluetoothErrorDialog(BG5MeasureActivity.this);
                    bluetoothErrorDialog.show();
                    break;
            }
        }
    }

    /**
     * 根据错误码显示对应的错误信息
     *
     * @param errorCode
     */
    private void handleErrorCode(int errorCode) {
        // Shows a message dialog for each known code, and some codes also reset the screen. Codes
        // 0, 2, 3, 7 and 8 return to the turn-on step, and 1 and 10 return to the insert-strip
        // step. Other codes leave the current step showing. An empty title makes showDialog skip
        // setting a title. Code 4 and unknown codes are only logged.
        String title = "";
        String content = "";
        switch (errorCode) {
            case 0:
                showDialog("", getResources().getString(R.string.device_authentication_error_00));
                showTurnOnMeterState();
                break;
            case 1:
                showDialog("", getResources().getString(R.string.device_authentication_error_01));
                showInsertStripState();
                break;
            case 2:
                showDialog("", getResources().getString(R.string.device_authentication_error_02));
                showTurnOnMeterState();
                break;
            case 3:
                title = getResources().getString(R.string.Contaminated_test_strip);
                content = getResources().getString(R.string.device_authentication_error_03);
                showDialog(title, content);
                showTurnOnMeterState();
                break;
            case 4:
                Logger.d("BG5 错误4.");
                break;
            // Codes 5 and 6 share one message and keep the current step.
            case 5:
            case 6:
                content = getResources().getString(R.string.device_authentication_error_05_06);
                showDialog(title, content);
                break;
            case 7:
                showDialog("", getResources().getString(R.string.device_authentication_error_07));
                showTurnOnMeterState();
                Logger.d("BG5 Test strip coding error.");
                break;
            case 8:
                showDialog("", getResources().getString(R.string.device_authentication_error_08));
                showTurnOnMeterState();
                break;
            case 9:
                title = getResources().getString(R.string.test_strip_removed);
                content = getResources().getString(R.string.bg5_error_code_09);
                showDialog(title, content);
                break;
            case 10:
                showDialog("", getResources().getString(R.string.bg5_error_code_10));
                showInsertStripState();
                break;
            case 11:
                content = getResources().getString(R.string.bg5_error_code_11);
                showDialog(title, content);
                break;
            case 12:
                content = getResources().getString(R.string.bg5_error_code_12);
                showDialog(title, content);
                break;
            case 13:
                content = getResources().getString(R.string.bg5_error_code_13);
                showDialog(title, content);
                break;
            case 14:
                content = getResources().getString(R.string.bg5_error_code_14);
                showDialog(title, content);
                break;
            case 15:
                content = getResources().getString(R.string.bg5_error_code_15);
                showDialog(title, content);
                break;
            case 112:
                content = getResources().getString(R.string.bg5_error_code_112);
                showDialog(title, content);
                break;
            // Codes 18 to 21 use literal text instead of string resources.
            case 18:
                title = "";
                content = "Unplug the charging cable before read the history data";
                showDialog(title, content);
                break;
            case 19:
                title = "";
                content = "Charging line is inserted";
                showDialog(title, content);
                break;
            case 20:
                title = "";
                content = "Charging line pull out";
                showDialog(title, content);
                break;
            case 21:
                title = "";
                content = "The bluetooth module failure";
                showDialog(title, content);
                break;
            case 400:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_400);
                showDialog(title, content);
                break;
            // Unlisted codes, for example 16, reach only the log, with no dialog and no screen
            // change.
            default:
                Logger.d("other error" + errorCode);
                break;
        }
    }

    /**
     * 初始化测试步骤动画
     */
    private void initStepAnimations() {
        // Both animations are cast to TranslateAnimation, so each anim resource must load as a
        // translate animation or the cast throws. Each listener reposts its own animation on the
        // activity's handler 2000 ms after it ends, which makes a loop with a pause.
        stripStep1Animation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg5s_step_1);
        stripStep1Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stripImage.startAnimation(stripStep1Animation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        stripStep2Animation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg5s_step_2);
        stripStep2Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bg5sWithStripImage.startAnimation(stripStep2Animation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * 设备测试倒计时（6秒）
     */
    private class MeasureCountdownTimer extends CountDownTimer {

        /**
         * Total length 6000 ms with a tick every 1000 ms.
         */
        public MeasureCountdownTimer() {
            super(6000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down. For example, 4987 ms shows 4. A tick that
            // rounds to 0 hides the measuring layout early.
            countdownText.setText(millisUntilFinished / 1000 + "");
            if (millisUntilFinished / 1000 == 0) measuringLayout.setVisibility(View.GONE);
        }

        @Override
        public void onFinish() {
            // Also hides the layout here, for the case where no tick reaches a value below 1000
            // ms.
            measuringLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示提示信息对话框
     *
     * @param title
     * @param content
     */
    private void showDialog(String title, String content) {
        // Dismisses the earlier dialog so that a new error replaces the one on screen instead of
        // stacking on it.
        if (alertDialog != null) alertDialog.dismissDialog();
        alertDialog = new MessageDialog(this);
        // An empty title leaves MessageDialog's own title as it is; a null title would throw here.
        if (!title.equals("")) alertDialog.setTitleText(title);
        alertDialog.setMessageText(content);
        alertDialog.setPositiveButton(getResources().getString(R.string.OK), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whichever dialog alertDialog refers to when the button is clicked.
                alertDialog.dismissDialog();
            }
        });
        alertDialog.showDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty permissions array is returned when the request was interrupted; nothing is
        // created in that case.
        if (permissions.length == 0) {
            return;
        }
        // Request code 5 matches the request made in initBg5Manager. Only the first permission and
        // the first grant result are checked.
        if (requestCode == 5 && permissions.length > 0) {
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calls getInstance directly with the same arguments as initBg5Manager, so the
                // permission is not checked a second time.
                this.bg5Manager = BG5Manager.getInstance(this, this.bg5Manager, this.measureHandler, true, 0);
            } else {
                // On denial the manager stays null and only a short toast explains that the
                // permission is needed.
                Toast.makeText(this, getResources().getString(R.string.gps_permission_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
