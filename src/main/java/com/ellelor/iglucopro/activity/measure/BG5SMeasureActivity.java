/*
 * Runs one blood glucose measurement with a BG5S meter. It starts a BG5SManager with a Handler,
 * then handles the numeric message codes the manager posts by switching between the connecting,
 * insert-strip, collect-blood, measuring and unplug-meter panels. The field state (0 connecting, 1
 * strip step, 2 blood step) and the unplugPending and stripInserted flags record where the flow
 * is, so later messages can restore the right panel. A result message opens the result page with
 * the reading and finishes this screen. Error codes become dialogs, and restart paths always call
 * stopManager and then startManager.
 */
package com.ellelor.iglucopro.activity.measure;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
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
import android.support.annotation.NonNull;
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
import com.ellelor.iglucopro.activity.resultpage.ManualInputActivity;
import com.ellelor.iglucopro.activity.resultpage.MeasureResultPageActivity2;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.ConfirmDialog;
import com.ellelor.iglucopro.customview.TrendsView.TestStripDialog;
import com.ellelor.iglucopro.customview.WaveView;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_DeviceBG5S;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SCallback;
import com.ellelor.iglucopro.util.bgmanager.bg5s.BG5SManager;

import java.util.ArrayList;

public class BG5SMeasureActivity extends BasicActivity {
    private RelativeLayout closeLayout = null;  //跳过按钮
    private RelativeLayout manualInputLayout = null;    //手动输入按钮
    private TextView connectingText = null; //顶部状态栏
    private TextView step1Text = null;  //第一步文字描述
    private TextView titleText = null;  //标题文字
    private TextView measuringText = null;
    private TextView donotRemoveText = null;
    private TextView countdownText = null;
    private RelativeLayout step1Layout = null;
    private RelativeLayout step2Layout = null;
    private RelativeLayout step3Layout = null;
    private WaveView waveView = null;
    private ImageView stripImage = null;
    private ImageView bg5sImage = null;
    private ImageView measuringImage = null;
    private ImageView chargingBgImage = null;
    private ImageView chargingLineImage = null;
    private ProgressBar batteryProgress = null;
    private RelativeLayout batteryLayout = null;
    private TranslateAnimation stripAnimation = null;
    private TranslateAnimation bg5sAnimation = null;
    private TranslateAnimation chargingAnimation = null;
    private RelativeLayout waitConnectLayout = null;
    private RelativeLayout stripInLayout = null;
    private RelativeLayout waitBloodLayout = null;
    private RelativeLayout measuringLayout = null;
    private RelativeLayout offlineLayout = null;
    private RelativeLayout chargingLayout = null;
    private TextView offlineCountText = null;
    /**
     * Holds the one record built in logic, whose device ID comes from the "DeviceId" intent extra.
     * Every startManager call passes this list to BG5SManager.getInstance.
     */
    private ArrayList<Data_TB_DeviceBG5S> dataList = new ArrayList<>();
    /**
     * Last battery value from message 1. It is only displayed when a later message 3 shows the
     * insert-strip panel.
     */
    private int batteryLevel;
    /**
     * Flow step: 0 connecting (message 2), 1 strip step (message 3), 2 blood step (message 4).
     * Message 12 uses it to pick the panel to restore.
     */
    private int state = 0;
    /**
     * Null while no manager runs: stopManager clears it, and startManager or the permission
     * callback assigns it. Its previous value is passed back into getInstance.
     */
    private BG5SManager bg5sManager = null;

    /**
     * Set only by the manual-input button and consumed once in onRestart.
     */
    private boolean restartManagerOnRestart = false;
    /**
     * Created in logic before startManager, because getInstance receives it and posts every device
     * message to it.
     */
    private MeasureHandler messageHandler = null;
    /**
     * Sound played on step changes and on some errors. It is created in logic and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * The single MessageDialog this screen owns. showDialog and showHighCstDialog dismiss the
     * previous one before replacing it, so two never stack.
     */
    private MessageDialog alertDialog;
    /**
     * Set by messages 11 and 16, and cleared by 7, 12 and onDestroy. While it is set, message 3
     * shows the unplug panel instead of the insert-strip panel.
     */
    private boolean unplugPending = false;
    /**
     * Set on message 3. Message 4 only advances to the blood panel once this is true.
     */
    private boolean stripInserted = false;

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    /**
     * Binds every view and applies the shared typefaces. The offline counter and battery indicator
     * stay hidden until device messages show them.
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_bg5smeasure);
        closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
        manualInputLayout = (RelativeLayout) findViewById(R.id.manualinput);
        countdownText = (TextView)findViewById(R.id.measure_countdown);
        titleText = (TextView) findViewById(R.id.activitytitle);
        measuringLayout = (RelativeLayout) findViewById(R.id.measuring_rel);
        measuringText = (TextView) findViewById(R.id.measuring_txt);
        chargingLayout = (RelativeLayout) findViewById(R.id.charging_rel);
        donotRemoveText = (TextView) findViewById(R.id.donot_remove_txt);
        chargingBgImage = (ImageView) findViewById(R.id.charging_bg5s);
        chargingLineImage = (ImageView) findViewById(R.id.charging_line);
        step1Layout = (RelativeLayout) findViewById(R.id.step_1);
        step2Layout = (RelativeLayout) findViewById(R.id.step_2);
        step3Layout = (RelativeLayout) findViewById(R.id.step_3);
        waitConnectLayout = (RelativeLayout) findViewById(R.id.waitconnect_rel);
        stripInLayout = (RelativeLayout) findViewById(R.id.stripin_rel);
        waitBloodLayout = (RelativeLayout) findViewById(R.id.waitblood_rel);
        waveView = (WaveView) findViewById(R.id.wave_view);
        connectingText = (TextView) findViewById(R.id.connecting_txt);
        step1Text = (TextView) findViewById(R.id.step1_txt);
        titleText.setTypeface(MyApplication.typefaceMedium);
        connectingText.setTypeface(MyApplication.typefaceMedium);
        step1Text.setTypeface(MyApplication.typefaceLight);
        measuringText.setTypeface(MyApplication.typefaceMedium);
        donotRemoveText.setTypeface(MyApplication.typefaceMedium);
        stripImage = (ImageView) findViewById(R.id.strip_img);
        bg5sImage = (ImageView) findViewById(R.id.bg5s_with_strip);
        measuringImage = (ImageView) findViewById(R.id.measuring_img);
        batteryProgress = (ProgressBar) findViewById(R.id.battery);
        batteryLayout = (RelativeLayout) findViewById(R.id.battery_rel);
        offlineLayout = (RelativeLayout) findViewById(R.id.offline_rel);
        offlineCountText = (TextView) findViewById(R.id.count_txt);
        offlineLayout.setVisibility(View.GONE);
        hideBatteryLayout();
        manualInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is released while manual entry is in front and started again on
                // the way back.
                restartManagerOnRestart = true;
                stopManager();
                Intent intent = new Intent(BG5SMeasureActivity.this, ManualInputActivity.class);
                startActivity(intent);
            }
        });
        // Close tears down the device connection directly and then leaves the screen.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bg5sManager != null) {
                    bg5sManager.destroy();
                }
                finish();
            }
        });

    }

    /**
     * The order matters here: the animations are built before any message can call a show method
     * that starts them, and the player and handler exist before startManager hands the handler to
     * the manager.
     */
    @RequiresApi(api = 21)
    @Override
    protected void logic() {
        // Shows the test-strip dialog only when the stored status equals 1.
        if (UserSPUtil.getTestStripStatus(this) == 1) {
            new TestStripDialog(BG5SMeasureActivity.this).show();
        }
        initAnimations();
        showConnecting();
        mediaPlayer = MediaPlayer.create(context, R.raw.dew_drops);
        // getStringExtra returns null when the "DeviceId" extra is absent, so the record then
        // carries a null ID.
        Data_TB_DeviceBG5S bg5s = new Data_TB_DeviceBG5S();
        bg5s.setDeviceID(getIntent().getStringExtra("DeviceId"));
        dataList.add(bg5s);
        messageHandler = new MeasureHandler();
        startManager();
    }

    /**
     * Each show method sets all five step panels, the two header texts and the three-segment step
     * bar, so calling one replaces whatever screen was up. Here only the left segment is blue;
     * step 2 gets #f4f4f4, as in showUnplugMeter.
     */
    @SuppressLint("NewApi")
    private void showConnecting() {
        waitConnectLayout.setVisibility(View.VISIBLE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        chargingLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.connecting));
        step1Text.setText(getResources().getString(R.string.connecting_content));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        // Manual entry is offered only on this connecting panel; every other show method hides it.
        manualInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Skips 0xff and values of 0 or less, which leaves the layout as it was (hidden since
     * initLayout or message 2). Levels under 15 tint the bar red, and others tint it gray. For
     * example, 12 gives a red bar at 12 and 40 gives a gray bar at 40.
     */
    private void setBatteryProgress(int batteryLevel) {
        if (batteryLevel != 0xff && batteryLevel > 0){
            batteryLayout.setVisibility(View.VISIBLE);
            batteryProgress.setProgress(batteryLevel);
            int color = R.color.gray;
            if (batteryLevel < 15) {
                color = R.color.igluco_red;
            }
            // Above API 21 the drawable is tinted through DrawableCompat. On 21 and below an
            // SRC_IN color filter is set instead.
            if (Build.VERSION.SDK_INT > 21) {
                DrawableCompat.setTint(batteryProgress.getProgressDrawable(), android.support.v4.content.ContextCompat.getColor(BG5SMeasureActivity.this, color));
            } else {
                batteryProgress.getProgressDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(BG5SMeasureActivity.this, color)
                        , PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The title must not be null, because equals is called on it; callers pass "" for a dialog
     * without a title. The OK button only dismisses the dialog.
     */
    private void showDialog(String title, String message) {
        if (alertDialog != null){
            alertDialog.dismissDialog();
        }
        alertDialog = new MessageDialog(BG5SMeasureActivity.this);
        if (!title.equals("")){
            alertDialog.setTitleText(title);
        }
        alertDialog.setMessageText(message);
        alertDialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismissDialog();
            }
        });
        alertDialog.showDialog();
    }

    @SuppressLint("NewApi")
    private void showInsertStrip() {
        waitConnectLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.VISIBLE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        chargingLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.insert_strip));
        step1Text.setText(getResources().getString(R.string.insert_strip_content));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        // The strip animation restarts itself through its listener, so one start keeps it looping.
        stripImage.startAnimation(stripAnimation);
        manualInputLayout.setVisibility(View.GONE);
    }

    /**
     * Maps arg1 of message 8 to a reaction. Codes 0 to 6 fall through to one titled or untitled
     * showDialog at the end. Codes 7 to 10 handle their own UI and return early, and unknown codes
     * are ignored. For example, code 5 keeps the default message with an empty title, so the
     * dialog shows no title.
     */
    private void handleErrorCode(int errorCode) {
        // This default message is used only by codes 5 and 6, which set nothing but the empty
        // title.
        int messageId = R.string.device_authentication_error_05_06;
        String title;
        switch (errorCode) {
            case 0:
                title = "";
                messageId = R.string.device_authentication_error_00;
                break;
            case 1:
                // A removed strip also sends the screen back to the connecting panel before the
                // dialog appears.
                showConnecting();
                title = getResources().getString(R.string.test_strip_removed);
                messageId = R.string.bg5_error_code_09;
                break;
            case 2:
                title = "";
                messageId = R.string.device_authentication_error_02;
                break;
            case 3:
                title = getResources().getString(R.string.Contaminated_test_strip);
                messageId = R.string.device_authentication_error_03;
                break;
            case 4:
                title = "";
                messageId = R.string.bg5s_error_7;
                break;
            case 5:
            case 6:
                title = "";
                break;
            case 7:
            case 10:
                showDialog("", getResources().getString(R.string.contact_iHealth));
                showConnecting();
                return;
            // The manager is stopped as soon as the dialog is shown. It runs again only after the
            // user confirms, which calls stopManager again and then startManager.
            case 8:
                showConnecting();
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.show();
                dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        stopManager();
                        startManager();
                    }
                });
                stopManager();
                return;
            case 9:
                // Plays the sound and vibrates for 1000 ms before the warning dialog. The manager
                // stays stopped until "test again" is pressed there.
                mediaPlayer.start();
                ((Vibrator) getSystemService(Service.VIBRATOR_SERVICE)).vibrate(1000);
                showHighCstDialog();
                stopManager();
                return;
            default:
                return;
        }
        showDialog(title, getResources().getString(messageId));
    }

    /**
     * Shown while unplugPending is set: only the charging panel is visible, and its line animation
     * loops through its listener.
     */
    private void showUnplugMeter() {
        waitConnectLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        chargingLayout.setVisibility(View.VISIBLE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.unplug_the_meter));
        step1Text.setText(getResources().getString(R.string.unplug_the_meter_content));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        manualInputLayout.setVisibility(View.GONE);
        chargingLineImage.startAnimation(chargingAnimation);
    }

    /**
     * All three step segments are blue here. The meter animation starts looping until
     * showMeasuring clears it.
     */
    @SuppressLint("NewApi")
    private void showCollectBlood() {
        waitConnectLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.GONE);
        chargingLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.GONE);
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
        bg5sImage.startAnimation(bg5sAnimation);
        manualInputLayout.setVisibility(View.GONE);
    }

    /**
     * The wait-blood panel stays visible together with the measuring panel. The animated measuring
     * image is loaded with Glide, and a new six-second countdown starts on each call.
     */
    @SuppressLint("NewApi")
    private void showMeasuring() {
        waitConnectLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.VISIBLE);
        chargingLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.GONE);
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
        bg5sImage.clearAnimation();
        Glide.with(context).load(Integer.valueOf(R.drawable.measuring)).into(measuringImage);
        new MeasureCountDownTimer().start();
    }

    /**
     * The wave runs for 5000 ms per cycle. Each of the three translate animations starts itself
     * again 2000 ms after every end, through the activity's handler, so a single start keeps it
     * repeating.
     */
    private void initAnimations() {
        waveView.setDuration(5000);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(Color.parseColor("#7ec4ec"));
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();
        stripAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg5s_step_1);
        stripAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stripImage.startAnimation(stripAnimation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bg5sAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg5s_step_2);
        bg5sAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bg5sImage.startAnimation(bg5sAnimation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        chargingAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.charging_anim);
        chargingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chargingLineImage.startAnimation(chargingAnimation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Created in logic on the UI thread with the no-argument constructor, so its messages run on
     * that thread and may touch views directly.
     */
    private class MeasureHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // message codes are sent by BG5SManager
            switch (msg.what) {
                // Only stores the level; nothing is drawn until the next message 3.
                case 1:
                    batteryLevel = msg.arg1;
                    break;
                // Resets the flow to its start and hides the battery indicator.
                case 2:
                    state = 0;
                    showConnecting();
                    hideBatteryLayout();
                    break;
                case 3:
                    stripInserted = true;
                    // If message 4 already arrived (state 2), the strip event just shows the blood
                    // panel, without sound. For example, 4 arriving before 3 sets state 2 but
                    // shows nothing, because stripInserted is false; the later 3 then finds state
                    // 2 and shows collect blood.
                    if (state == 2) {
                        showCollectBlood();
                    } else {
                        mediaPlayer.start();
                        state = 1;
                        if (!unplugPending) {
                            showInsertStrip();
                            setBatteryProgress(batteryLevel);
                        } else {
                            showUnplugMeter();
                        }
                    }
                    break;
                // Plays the sound and records the blood step. The panel changes only once a strip
                // has been reported.
                case 4:
                    mediaPlayer.start();
                    state = 2;
                    if (stripInserted) {
                        showCollectBlood();
                    }
                    break;
                // Shows the insert-strip panel again without changing state.
                case 5:
                    mediaPlayer.start();
                    showInsertStrip();
                    break;
                // The measuring panel appears 1500 ms after the sound.
                case 6:
                    mediaPlayer.start();
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMeasuring();
                        }
                    }, 1500);
                    break;
                // msg.obj is cast to Integer and unboxed, so it must be a non-null Integer. The
                // result page gets the reading and the type "BG5", and finish keeps Back from
                // returning to this screen.
                case 7:
                    unplugPending = false;
                    mediaPlayer.start();
                    ((Vibrator) getSystemService(Service.VIBRATOR_SERVICE)).vibrate(1000);
                    Intent intent = new Intent(BG5SMeasureActivity.this, MeasureResultPageActivity2.class);
                    intent.putExtra("bgvalue", (int) msg.obj);
                    intent.putExtra("devicetype", "BG5");
                    startActivity(intent);
                    finish();
                    break;
                // Only records the flag; the unplug panel appears on the next message 3.
                case 11:
                    unplugPending = true;
                    break;
                // Clears the unplug flag and restores the panel that matches state. Any other
                // state value leaves the screen unchanged.
                case 12:
                    unplugPending = false;
                    switch (state) {
                        case 0:
                            showConnecting();
                            break;
                        case 1:
                            showInsertStrip();
                            break;
                        case 2:
                            showCollectBlood();
                            break;

                    }
                    break;
                // Unlike 11, this shows the unplug panel immediately.
                case 16:
                    unplugPending = true;
                    showUnplugMeter();
                    break;
                case 8:
                    handleErrorCode(msg.arg1);
                    break;
                // Shows the count from arg1 for 2000 ms. Each message posts its own hide, so
                // overlapping messages each hide the layout 2 s after they were handled.
                case 19:
                    offlineLayout.setVisibility(View.VISIBLE);
                    offlineCountText.setText(msg.arg1 + "");
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            offlineLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without fine location permission it requests it with code 5 and returns. The manager then
     * starts in onRequestPermissionsResult only if the user grants it.
     */
    private void startManager() {
        if (ActivityCompat.checkSelfPermission(BG5SMeasureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BG5SMeasureActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
            return;
        }
        bg5sManager = BG5SManager.getInstance(this, bg5sManager, messageHandler, true, false, dataList);
    }
    private void hideBatteryLayout() {
        batteryLayout.setVisibility(View.GONE);
    }

    /**
     * Clearing the field makes repeated calls harmless. BG5SCallback.IS_NEED_DISCOVERY_BG5S is set
     * to true on every call, even when no manager was running.
     */
    private void stopManager() {
        if (bg5sManager != null) {
            bg5sManager.destroy();
            bg5sManager = null;
        }
        BG5SCallback.IS_NEED_DISCOVERY_BG5S = true;
    }

    /**
     * "Test again" restarts the manager through stopManager and startManager. "Exit" returns to
     * MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
     */
    private void showHighCstDialog() {
        if (alertDialog != null){
            alertDialog.dismissDialog();
        }
        alertDialog = new MessageDialog(BG5SMeasureActivity.this);
        alertDialog.setTitleText(getResources().getString(R.string.warning));
        alertDialog.setMessageText(getResources().getString(R.string.cst_high));
        alertDialog.setPositiveButton(getResources().getString(R.string.test_again), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopManager();
                startManager();
                alertDialog.dismissDialog();
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismissDialog();
                Intent intent = new Intent(BG5SMeasureActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        alertDialog.showDialog();
    }

    /**
     * Starts the manager again only when the manual-input button stopped it. Other returns to this
     * screen leave the manager as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (restartManagerOnRestart) {
            restartManagerOnRestart = false;
            startManager();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped if it is playing, and released either way.
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        // Runs after the player is released, and also clears the pending-unplug flag.
        stopManager();
        unplugPending = false;
    }

    /**
     * Empty arrays mean the request was cancelled. Only request code 5 with fine location granted
     * in the first slot starts the manager; a denial leaves bg5sManager null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == 5) {
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bg5sManager = BG5SManager.getInstance(this, bg5sManager, messageHandler, true, false, dataList);
                    return;
                }
            }
        }

    }

    /**
     * Counts down the measuring overlay and hides it when the count reaches zero or the timer
     * finishes.
     */
    private class MeasureCountDownTimer extends CountDownTimer {

        public MeasureCountDownTimer() {
            // Runs for 6000 ms and ticks every 1000 ms.
            super(6000L, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, rounded down: 5400 ms displays "5", and anything under
            // 1000 ms displays "0" and hides the layout.
            countdownText.setText((millisUntilFinished/1000) + "");
            if (millisUntilFinished/1000 == 0){
                measuringLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
            measuringLayout.setVisibility(View.GONE);
        }
    }
}
