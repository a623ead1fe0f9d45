/*
 * Walks the user through one blood glucose measurement with a meter whose manager needs
 * record-audio permission. A step screen shows insert-meter, insert-strip, apply-blood and
 * measuring stages, each with its own looping animation and step-bar colors. Once permission is
 * held, a BG1Manager is obtained together with a Bg1Handler. The messages reaching that handler
 * move the screen between stages and route error codes to dialogs. On a result it opens the result
 * page with the value and finishes. The measuring flag tracks whether blood was applied, and
 * onDestroy releases the manager.
 */
package com.ellelor.iglucopro.activity.measure;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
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
import com.ellelor.iglucopro.customview.ConfirmDialog;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.TrendsView.TestStripDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.bgmanager.bg1.BG1Manager;
import com.orhanobut.logger.Logger;

public class BG1MeasureActivity extends BasicActivity {

    private RelativeLayout closeLayout = null;
    private RelativeLayout manualInputLayout = null;
    private TextView titleText = null;
    private TextView connectingText = null;
    private TextView step1Text = null;
    private TextView measuringText = null;
    private TextView donotRemoveText = null;
    private TextView countdownText = null;
    private ImageView insertMeterImage = null;
    private ImageView stripImage = null;
    private ImageView meterImage = null;
    private ImageView measuringImage;
    private TranslateAnimation stepOneAnim = null;
    private TranslateAnimation stepTwoAnim = null;
    private TranslateAnimation stepThreeAnim = null;
    private RelativeLayout step1Layout = null;
    private RelativeLayout step2Layout = null;
    private RelativeLayout step3Layout = null;
    private RelativeLayout insertMeterLayout = null;
    private RelativeLayout insertStripLayout = null;
    private RelativeLayout bloodLayout = null;
    private RelativeLayout measuringLayout = null;
    private BG1Manager bg1Manager = null;
    private MessageDialog dialog;
    /**
     * True from the blood-applied message (8) until a result (9) or strip-out (10) message. A
     * strip-out only raises the removed-strip error while it is true.
     */
    private boolean measuring = false;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_bg1measure);
        closeLayout = (RelativeLayout)findViewById(R.id.close_rel);
        manualInputLayout = (RelativeLayout)findViewById(R.id.manualinput);
        insertMeterImage = (ImageView)findViewById(R.id.insertmeter_bg1);
        connectingText = (TextView)findViewById(R.id.connecting_txt);
        step1Text = (TextView)findViewById(R.id.step1_txt);
        titleText = (TextView)findViewById(R.id.activitytitle);
        stripImage = (ImageView)findViewById(R.id.strip_img);
        meterImage = (ImageView)findViewById(R.id.bg1_measure_meter);
        insertMeterLayout = (RelativeLayout)findViewById(R.id.insertmeter_rel);
        insertStripLayout = (RelativeLayout)findViewById(R.id.insertstrip_rel);
        bloodLayout = (RelativeLayout)findViewById(R.id.blood_rel);
        measuringLayout = (RelativeLayout)findViewById(R.id.measuringbackground_rel);
        step1Layout = (RelativeLayout)findViewById(R.id.step_1);
        step2Layout = (RelativeLayout)findViewById(R.id.step_2);
        step3Layout = (RelativeLayout)findViewById(R.id.step_3);
        donotRemoveText = (TextView)findViewById(R.id.donot_remove_txt);
        measuringText = (TextView)findViewById(R.id.measuring_txt);
        countdownText = (TextView)findViewById(R.id.measure_countdown);
        measuringImage = (ImageView)findViewById(R.id.measuring_img);
        measuringText.setTypeface(MyApplication.typefaceMedium);
        donotRemoveText.setTypeface(MyApplication.typefaceMedium);
        titleText.setTypeface(MyApplication.typefaceMedium);
        connectingText.setTypeface(MyApplication.typefaceMedium);
        step1Text.setTypeface(MyApplication.typefaceLight);
        // Animations must be loaded before showInsertMeterStep runs, because that method starts
        // stepOneAnim.
        initAnimations();
        showInsertMeterStep();
        manualInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens manual input without finishing, so leaving that screen returns to this
                // one.
                startActivity(new Intent(BG1MeasureActivity.this, ManualInputActivity.class));

            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Each show*Step method sets the whole visibility, text, step-bar and animation state rather
     * than only what changed. That lets any step be entered from any other, as the handler does on
     * unplug, standby and errors. Here only the first bar is blue, and the manual input link is
     * shown; every later step hides it.
     */
    @SuppressLint("NewApi")
	private void showInsertMeterStep() {
        insertMeterLayout.setVisibility(View.VISIBLE);
        insertStripLayout.setVisibility(View.GONE);
        bloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.insert_the_meter));
        step1Text.setText(getResources().getString(R.string.meter_facing_up));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        // Starts this step's image animation and clears the other two, so only the current step's
        // image moves.
        insertMeterImage.startAnimation(stepOneAnim);
        stripImage.clearAnimation();
        meterImage.clearAnimation();
        manualInputLayout.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
	private void showInsertStripStep() {
        insertMeterLayout.setVisibility(View.GONE);
        insertStripLayout.setVisibility(View.VISIBLE);
        bloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.VISIBLE);
        connectingText.setText(getResources().getString(R.string.insert_strip));
        step1Text.setText(getResources().getString(R.string.insert_strip_content));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        // The second bar turns blue; the third stays gray until the blood step.
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        insertMeterImage.clearAnimation();
        stripImage.startAnimation(stepTwoAnim);
        meterImage.clearAnimation();
        manualInputLayout.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
	private void showBloodStep() {
        insertMeterLayout.setVisibility(View.GONE);
        insertStripLayout.setVisibility(View.GONE);
        bloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        // The blood step hides the secondary instruction text and marks all three bars blue.
        step1Text.setVisibility(View.GONE);
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
        insertMeterImage.clearAnimation();
        stripImage.clearAnimation();
        meterImage.startAnimation(stepThreeAnim);
        manualInputLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps the blood layout visible beneath the measuring overlay and clears every step
     * animation. It plays the measuring GIF and starts a new six-second countdown on each call.
     */
    @SuppressLint("NewApi")
	private void showMeasuringStep() {
        insertMeterLayout.setVisibility(View.GONE);
        insertStripLayout.setVisibility(View.GONE);
        bloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.VISIBLE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setVisibility(View.GONE);
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
        insertMeterImage.clearAnimation();
        stripImage.clearAnimation();
        meterImage.clearAnimation();
        // Loads through the application context, so the GIF request follows the application's
        // lifecycle rather than this activity's.
        Glide.with(context.getApplicationContext()).asGif().load(R.drawable.measuring).into(measuringImage);
        BG1MeasureActivity.CountdownTimer timer = new BG1MeasureActivity.CountdownTimer();
        timer.start();
    }

    /**
     * Counts down six seconds in one-second ticks, showing whole seconds left. It hides the
     * measuring overlay once the remaining time drops under one second. Example: 5990 ms left
     * shows 5, while 800 ms left shows 0 through integer division and hides the overlay before
     * onFinish.
     */
    private class CountdownTimer extends CountDownTimer {

        public CountdownTimer() {
            super(6*1000, 1*1000); // 1 second interval
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setText((millisUntilFinished/1000)+"");
            if(millisUntilFinished/1000 == 0){
                measuringLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
            // Hides the overlay again in case no tick landed below one second.
            measuringLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Dismisses any earlier dialog first, so only the latest error is on screen. An empty title
     * leaves the dialog's own title unchanged, and detailtitle must not be null because equals is
     * called on it.
     */
    private void showErrorDialog(String detailtitle, String content){
        if(dialog != null){
            dialog.dismissDialog();
        }
        dialog = new MessageDialog(this);
        if(!detailtitle.equals("")){
            dialog.setTitleText(detailtitle);
        }
        dialog.setMessage(content);
        dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        });
        dialog.showDialog();
    }

    /**
     * Each listener reposts its animation on the handler two seconds after it ends, so every step
     * animation loops with a two-second pause for as long as it is restarted.
     */
    private void initAnimations(){
        stepOneAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg1_step_1);
        stepOneAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        insertMeterImage.startAnimation(stepOneAnim);
                    }
                },2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        stepTwoAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg1_step_2);
        stepTwoAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stripImage.startAnimation(stepTwoAnim);
                    }
                },2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        stepThreeAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.bg1_step_3);
        stepThreeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        meterImage.startAnimation(stepThreeAnim);
                    }
                },2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Maps an error code from the measure-error message to a step reset and a dialog. Codes that
     * break reach showErrorDialog with the chosen title and text. Codes 1 and 12 instead show a
     * ConfirmDialog over the insert-strip step, and 13 only resets to the insert-meter step. Code
     * 4 and unlisted codes return with nothing changed. Example: code 3 keeps the current step and
     * shows the contaminated-strip title with the error 03 text, while code 0 resets to the
     * insert-meter step with no title.
     */
    private void handleDeviceError(int type){
        String content = "";
        String title = "";
        Logger.d("handleDeviceError: "+ type);
        switch (type){
            // Resets to the insert-meter step and shows only message text, since title stays
            // empty.
            case 401:
                Logger.d("dolby 模式打开");
                showInsertMeterStep();
                content = getResources().getString(R.string.error_dolby);
                break;
            case 4:
                return;
            case 1:
                showInsertStripStep();
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.show();
                // The local dialog is effectively final, which lets this listener capture it to
                // dismiss it.
                confirmDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                return;
            case 3:
                title = getResources().getString(R.string.Contaminated_test_strip);
                content = getResources().getString(R.string.device_authentication_error_03);
                break;
            case 0:
                showInsertMeterStep();
                title = "";
                content = getResources().getString(R.string.device_authentication_error_00);
                break;
            case 2:
                showInsertMeterStep();
                title = "";
                content = getResources().getString(R.string.device_authentication_error_02);
                break;
            // Codes 5 and 6 show the same message and leave the step unchanged.
            case 5:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_05_06);
                break;
            case 6:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_05_06);
                break;
            case 7:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_07);
                break;
            case 8:
                showInsertMeterStep();
                title = "";
                content = getResources().getString(R.string.device_authentication_error_08);
                break;
            case 9:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_09);
                break;
            case 10:
                showInsertMeterStep();
                title = "";
                content = getResources().getString(R.string.device_authentication_error_10);
                break;
            case 11:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_11);
                break;
            // Handled the same way as code 1: back to the insert-strip step with a confirm dialog.
            case 12:
                Logger.d("测量值过低");
                showInsertStripStep();
                ConfirmDialog confirmDialog1 = new ConfirmDialog(this);
                confirmDialog1.show();
                confirmDialog1.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog1.dismiss();
                    }
                });
                return;
            case 13:
                Logger.d("测量值过高");
                showInsertMeterStep();
                return;
            default:
                Logger.d("default error code: " + type);
                return;
        }
        showErrorDialog(title, content);
    }

    protected void showToast(int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void logic() {
        // Shows the test strip dialog when the stored status is 1; the manager starts right after,
        // without waiting for that dialog.
        if (UserSPUtil.getTestStripStatus(BG1MeasureActivity.this) == 1) {
            TestStripDialog dialog = new TestStripDialog(BG1MeasureActivity.this);
            dialog.show();
        }

        startBg1Manager();
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message message) {

    }

    /**
     * Without RECORD_AUDIO, it requests the permission with request code 6, and the manager is
     * created later in onRequestPermissionsResult. With the permission already granted, the
     * manager is created immediately.
     */
    private void startBg1Manager() {
        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, permissions, 6);
        }else {
            Bg1Handler bg1Handler = new Bg1Handler();
            // Passes the current field, which is null before the first creation and after a
            // release, along with a new Bg1Handler that then receives the device messages.
            bg1Manager = BG1Manager.getInstance(this, bg1Manager, bg1Handler);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // An empty permissions array, which Android delivers when the request is interrupted, ends
        // here before the index-0 reads below.
        if (permissions.length == 0 ){
            return;
        }
        // 6 is the request code used in startBg1Manager.
        if (requestCode == 6){
            if (permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Bg1Handler bg1Handler = new Bg1Handler();
                bg1Manager = BG1Manager.getInstance(this, bg1Manager, bg1Handler);
            } else {
                // On denial only a toast is shown, and no manager is created.
                Toast.makeText(this, getResources().getString(R.string.permission_record_audio), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. Messages advance
     * the screen: 1 shows a loading dialog, 19 dismisses it and moves to insert-strip, 7 moves to
     * blood, and 8 sets measuring. Message 9 carries the result in obj. Codes 2, 13 and 6 fall
     * back to the insert-meter step.
     */
    private class Bg1Handler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("measure_event").setAction("BG1Insert").build());
                    Logger.d("plug in");
                    LoadingDialog.showLoading(BG1MeasureActivity.this, "Connecting", false);
                    break;
                case 2:
                    Logger.d("plug out");
                    LoadingDialog.dismissLoading();
                    // The static running flag is cleared on unplug (2) and standby (13), and set
                    // on a successful connect (5).
                    BG1Manager.setIsBG1Running(false);
                    showInsertMeterStep();
                    break;
                case 5:
                    Logger.d("HANDLER_BG1_CONNECT_OK");
                    BG1Manager.setIsBG1Running(true);
                    break;
                case 4:
                    Logger.d("HANDLER_BG1_GET_IDPS");
                    break;
                case 13:
                    Logger.d("HANDLER_BG1_STANDBY");
                    showToast(R.string.bg1_sleep);
                    BG1Manager.setIsBG1Running(false);
                    showInsertMeterStep();
                    break;
                case 7:
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("measure_event").setAction("BG1InsertStrip").build());
                    Logger.d("HANDLER_BG1_STRIP_IN");
                    showBloodStep();
                    break;
                case 8:
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("measure_event").setAction("BG1DripBlood").build());
                    Logger.d("HANDLER_BG1_BLOODING");
                    measuring = true;
                    // The measuring overlay appears two seconds after the blood message, on the
                    // activity's handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMeasuringStep();
                        }
                    },2000);
                    break;
                case 9:
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("measure_event").setAction("Measure_countdown").build());
                    Logger.d("HANDLER_BG1_MEASURE_RESULT: 血糖为: " + msg.obj);
                    measuring = false;
                    Intent it = new Intent(BG1MeasureActivity.this, MeasureResultPageActivity2.class);
                    // msg.obj must be an Integer; casting it to int unboxes it, so a null or other
                    // type would throw here.
                    it.putExtra("bgvalue", (int)msg.obj);
                    it.putExtra("devicetype", "BG1");
                    startActivity(it);
                    // Finishing after starting the result page keeps this measure screen out of
                    // the back stack.
                    finish();
                    break;
                case 10:
                    Logger.d("HANDLER_BG1_STRIP_OUT");
                    // Every strip removal clears the flag and returns to the insert-strip step.
                    // Only a removal between messages 8 and 9 also shows the removed-strip error.
                    if (measuring) {
                        showErrorDialog(getResources().getString(R.string.test_strip_removed), getResources().getString(R.string.bg5_error_code_09));
                    }
                    measuring = false;
                    showInsertStripStep();
                    break;
                case 11:
                    Logger.d("HANDLER_BG1_MEASURE_ERROR");
                    // arg1 carries the device error code that handleDeviceError maps.
                    handleDeviceError(msg.arg1);
                    break;
                case 12:
                    Logger.d("HANDLER_BG1_OTHER");
                    break;
                case 3:
                    Logger.d("plug connecting");
                    break;
                case 6:
                    Logger.d("HANDLER_BG1_CONNECT_FAIL"+msg.arg1);
                    LoadingDialog.dismissLoading();
                    showInsertMeterStep();
                    break;
                case 19:
                    Logger.d("HANDLER_BG1_SEND_CODE_SUCCESS");
                    LoadingDialog.dismissLoading();
                    showInsertStripStep();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBg1Manager();
    }

    /**
     * Destroys the manager and nulls the field, so a second call does nothing and a later start
     * passes null to getInstance.
     */
    private void releaseBg1Manager() {
        if (bg1Manager != null) {
            bg1Manager.destroy();
            bg1Manager = null;
        }
    }
}
