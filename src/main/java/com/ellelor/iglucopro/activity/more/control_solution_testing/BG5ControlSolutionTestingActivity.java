/*
 * Runs a guided control-solution test on a BG5 meter. The screen moves from powering on, to
 * inserting a strip, to applying the sample, to a short measuring countdown, and each move is
 * driven by numbered messages that a BG5Manager posts to MessageHandler. initLayout binds the
 * views, builds two self-repeating animations and shows the power-on step. logic then creates the
 * sound, the handler and the manager, in that order. The manager is created only once fine
 * location is granted, either at once or in onRequestPermissionsResult. Every dialog goes through
 * the one dialog field, so opening one dismisses the one before it.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.BluetoothErrorDialog;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.bgmanager.bg1.BG1Manager;
import com.ellelor.iglucopro.util.bgmanager.bg5.BG5Manager;
import com.orhanobut.logger.Logger;

/**
 * Screen state lives in which layouts are visible, how the three step segments are coloured, and
 * isTesting; the step-show methods set these together.
 */
public class BG5ControlSolutionTestingActivity extends BasicActivity {

    /**
     * Views
     */
    private RelativeLayout closeLayout = null;
    private TextView titleText = null;
    /**
     * Heading of the current step; stepText below it holds the instruction text.
     */
    private TextView connectingText = null;
    private TextView stepText = null;
    /**
     * The three step segments form a progress bar; each step-show method recolours all three, so
     * the highlight follows the latest step shown.
     */
    private RelativeLayout step1Layout = null;
    private RelativeLayout step2Layout = null;
    private RelativeLayout step3Layout = null;
    private RelativeLayout turnOnMeterLayout = null;
    private RelativeLayout stripInLayout = null;
    private RelativeLayout waitBloodLayout = null;
    private RelativeLayout measuringLayout = null;
    private ImageView stripImage = null;
    private ImageView bg5WithStripImage = null;
    private ImageView measuringImage = null;

    private TextView donotRemoveText = null;
    private TextView countdownText = null;
    private TextView measuringText = null;
    /**
     * Single reference shared by showDialog, the close confirmation and the result dialogs; each
     * of them dismisses the old dialog before replacing it.
     */
    private MessageDialog dialog;

    /**
     * Variables
     */
    private TranslateAnimation step1Animation = null;
    private TranslateAnimation step2Animation = null;
    private ProgressBar batteryProgress = null;
    private RelativeLayout batteryLayout = null;
    private BG5Manager bg5Manager = null;
    /**
     * Passed to BG5Manager.getInstance, so it must exist before initBg5Manager runs; logic creates
     * it first.
     */
    MessageHandler messageHandler = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * True from the meter-on message (code 2) until a result, an error or a disconnect; while
     * true, closing the screen first asks for confirmation.
     */
    private boolean isTesting = false;

    @Override
    protected void initLayout() {
        // Called before logic, so the views and animations exist before any manager message can
        // touch them.
        setContentView(R.layout.activity_bg5controlsolutiontest);

        closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
        batteryProgress = (ProgressBar) findViewById(R.id.battery);
        batteryLayout = (RelativeLayout) findViewById(R.id.battery_rel);
        step1Layout = (RelativeLayout) findViewById(R.id.step_1);
        step2Layout = (RelativeLayout) findViewById(R.id.step_2);
        step3Layout = (RelativeLayout) findViewById(R.id.step_3);
        countdownText = (TextView) findViewById(R.id.measure_countdown);
        donotRemoveText = (TextView) findViewById(R.id.donot_remove_txt);
        connectingText = (TextView) findViewById(R.id.connecting_txt);
        stepText = (TextView) findViewById(R.id.step1_txt);
        titleText = (TextView) findViewById(R.id.activitytitle);
        turnOnMeterLayout = (RelativeLayout) findViewById(R.id.turnonmeter_rel);
        stripInLayout = (RelativeLayout) findViewById(R.id.stripin_rel);
        waitBloodLayout = (RelativeLayout) findViewById(R.id.waitblood_rel);
        measuringLayout = (RelativeLayout) findViewById(R.id.measuring_rel);
        stripImage = (ImageView) findViewById(R.id.strip_img);
        bg5WithStripImage = (ImageView) findViewById(R.id.bg5s_with_strip);
        measuringImage = (ImageView) findViewById(R.id.measuring_img);
        measuringText = (TextView) findViewById(R.id.measuring_txt);

        // Outside a test, closing releases the manager and returns to MainActivity with CLEAR_TOP,
        // finishing this screen. During a test, the same exit happens only after the user confirms
        // in a dialog.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTesting){
                    if (dialog != null) {
                        dialog.dismissDialog();
                    }
                    dialog = new MessageDialog(BG5ControlSolutionTestingActivity.this);
                    dialog.setTitleText(getResources().getString(R.string.leaving_cst));
                    dialog.setMessage(R.string.leaving_cst_msg);
                    dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissDialog();
                            releaseManager();
                            Intent intent = new Intent(BG5ControlSolutionTestingActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.showDialog();
                }else {
                    releaseManager();
                    Intent intent = new Intent(BG5ControlSolutionTestingActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // Built here because showInsertStripStep and showCollectSampleStep start these animations
        // and would otherwise be given null.
        initAnimations();
        showPowerOnStep();
    }

    @Override
    protected void logic() {
        // The player and the handler come before initBg5Manager, because the manager is given the
        // handler and the handler's cases call mediaPlayer.start().
        mediaPlayer = MediaPlayer.create(context, R.raw.dew_drops);
        messageHandler = new MessageHandler();
        initBg5Manager();
    }

    /**
     * Left empty: the manager's messages go to MessageHandler, not to this base-class hook.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    /**
     * Step one: only the left segment is highlighted and the battery view is hidden. This is the
     * reset target after a disconnect, a connection failure, a zero result and several error
     * codes.
     */
    @SuppressLint("NewApi")
    private void showPowerOnStep() {
        turnOnMeterLayout.setVisibility(View.VISIBLE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        stepText.setVisibility(View.VISIBLE);

        connectingText.setText(getResources().getString(R.string.turn_on_the_meter));
        stepText.setText(getResources().getString(R.string.press_3_sec));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        // The middle segment gets a different colour here from the one the later steps set, which
        // marks it as not yet reached.
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));

        hideBattery();
    }

    private void hideBattery() {
        batteryLayout.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    private void showInsertStripStep() {
        // Stores 0 as the BG5 pair status through UserSPUtil whenever the strip step is shown.
        UserSPUtil.setPairBg5Status(BG5ControlSolutionTestingActivity.this, 0);
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.VISIBLE);
        waitBloodLayout.setVisibility(View.GONE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        stepText.setVisibility(View.VISIBLE);

        connectingText.setText(getResources().getString(R.string.insert_strip));
        stepText.setText(getResources().getString(R.string.insert_strip_content));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));

        // Starts the strip loop; the listener built in initAnimations restarts it 2 s after each
        // run ends.
        stripImage.startAnimation(step1Animation);
    }

    @SuppressLint("NewApi")
    private void showCollectSampleStep() {
        // Step three highlights all three segments; stepText keeps whatever visibility the
        // previous step gave it.
        UserSPUtil.setPairBg5Status(BG5ControlSolutionTestingActivity.this, 0);
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        stepText.setText(getResources().getString(R.string.cst_test_step3));
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));

        bg5WithStripImage.startAnimation(step2Animation);
    }

    /**
     * Keeps the sample layout visible and shows measuringLayout with it, hides the instruction
     * text and stops the step-two loop.
     */
    @SuppressLint("NewApi")
    private void showMeasuringStep() {
        turnOnMeterLayout.setVisibility(View.GONE);
        stripInLayout.setVisibility(View.GONE);
        waitBloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.VISIBLE);
        connectingText.setVisibility(View.VISIBLE);
        stepText.setVisibility(View.GONE);

        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));

        bg5WithStripImage.clearAnimation();
        // Glide loads the measuring drawable into its image view.
        Glide.with(context).load(R.drawable.measuring).into(measuringImage);

        // Each call starts a fresh 6-second countdown that hides measuringLayout when it runs out.
        new MeasureCountdownTimer().start();
    }

    /**
     * Both animations loop by hand: onAnimationEnd posts a restart on the inherited handler 2000
     * ms later, which leaves a 2 s pause between runs. This keeps going until the view's animation
     * is cleared.
     */
    private void initAnimations() {
        step1Animation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                R.anim.bg5s_step_1);
        step1Animation.setAnimationListener(new Animation.AnimationListener() {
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
                        stripImage.startAnimation(step1Animation);
                    }
                }, 2000);
            }
        });

        step2Animation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                R.anim.bg5s_step_2);
        step2Animation.setAnimationListener(new Animation.AnimationListener() {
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
                        bg5WithStripImage.startAnimation(step2Animation);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Counts 6000 ms in 1000 ms ticks and shows whole seconds left, using integer division. For
     * example, 4990 ms left shows 4.
     */
    private class MeasureCountdownTimer extends CountDownTimer {

        public MeasureCountdownTimer() {
            super(6000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setText("" + millisUntilFinished / 1000);
            // A tick with under 1000 ms left shows 0 and hides the measuring overlay. onFinish
            // hides it as well, in case no such tick arrives.
            if (millisUntilFinished / 1000 == 0)
                measuringLayout.setVisibility(View.GONE);
        }

        @Override
        public void onFinish() {
            measuringLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys the manager and nulls the field, so a second call does nothing and the next
     * initBg5Manager passes null to getInstance.
     */
    private void releaseManager() {
        if (bg5Manager != null) {
            bg5Manager.destroy();
            bg5Manager = null;
        }
    }

    /**
     * Created in logic with the no-argument Handler constructor, so it handles messages on that
     * thread's Looper. The message codes are the only link between the manager and the step
     * screens.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // After a disconnect the UI goes back to step one and the manager is created
                // again, so the meter can reconnect when it is next turned on.
                case 1: // meter disconnected
                    Logger.d("HANDLER_BG5_DISCONNECT");
                    showPowerOnStep();
                    hideBattery();
                    LoadingDialog.dismissLoading();
                    initBg5Manager();
                    isTesting = false;
                    break;

                case 15: // battery level in arg1
                    Logger.d("BG5Callback.HANDLER_BATTERY_SHOW");
                    // arg1 holds the battery level; showBattery filters out the values it does not
                    // show.
                    showBattery(msg.arg1);
                    break;

                case 6: // measurement result in obj
                    Logger.d("HANDLER_BG1_MEASURE_RESULT: 血糖为: " + msg.obj);
                    // Every result plays the sound and vibrates for 1000 ms before the value is
                    // checked.
                    mediaPlayer.start();

                    android.os.Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);

                    // The value is unboxed from obj. 0 goes back to step one with the low warning.
                    // Above 600 shows the high warning. Any other value, negatives included, opens
                    // CSTResultActivity with extras "devicetype" = "BG5" and "bgvalue". For
                    // example, 120 opens the result screen and 601 shows the warning.
                    if ((int) msg.obj != 0) {
                        if ((int)msg.obj > 600){
                            showHighResultDialog();
                        }else {
                            Intent intent = new Intent(BG5ControlSolutionTestingActivity.this, CSTResultActivity.class);
                            intent.putExtra("devicetype", "BG5");
                            intent.putExtra("bgvalue", (int) msg.obj);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        showPowerOnStep();
                        showLowResultDialog();
                    }
                    isTesting = false;
                    break;

                case 7: // measurement error, error code in arg1
                    isTesting = false;
                    // Error code 112 is dropped here: no dialog appears and the shown step stays
                    // as it is. Every other code goes to handleErrorCode.
                    if (msg.arg1 != 112) {
                        handleErrorCode(msg.arg1);
                    }
                    break;
                case 17: // connecting
                    LoadingDialog.showLoading(BG5ControlSolutionTestingActivity.this, "Connecting",
                            false);
                    break;
                case 2: // meter turned on
                    mediaPlayer.start();
                    LoadingDialog.dismissLoading();
                    // The meter-on message clears the BG1 running flag, moves to the strip step
                    // and marks a test as in progress.
                    BG1Manager.setIsBG1Running(false);
                    showInsertStripStep();
                    isTesting = true;
                    break;
                case 21: // connection failed
                    LoadingDialog.dismissLoading();
                    // The manager is released and, unlike the disconnect case, not created again
                    // here.
                    releaseManager();
                    showPowerOnStep();
                    new BluetoothErrorDialog(BG5ControlSolutionTestingActivity.this).show();
                    break;
                case 3: // strip inserted, waiting for sample
                    // Strip accepted: the loading dialog is dismissed in case it is still up, then
                    // the screen advances to the sample step.
                    LoadingDialog.dismissLoading();
                    mediaPlayer.start();
                    showCollectSampleStep();
                    break;
                case 4: // strip has to be inserted again
                    // The meter asks for the strip again, so the screen goes back to the strip
                    // step with its animation.
                    mediaPlayer.start();
                    showInsertStripStep();
                    break;
                case 5: // sample applied, measuring
                    mediaPlayer.start();
                    showMeasuringStep();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 255 and values of 0 or less are ignored, so the battery view stays as it was. Below 15 the
     * bar is tinted red, otherwise gray. For example, 10 gives red and 15 gives gray.
     */
    private void showBattery(int batteryattery) {
        if (batteryattery != 255) {
            if (batteryattery > 0) {
                batteryLayout.setVisibility(View.VISIBLE);
                batteryProgress.setProgress(batteryattery);
                int color;
                if (batteryattery < 15) {
                    color = ActivityCompat.getColor(BG5ControlSolutionTestingActivity.this, R.color.igluco_red);
                } else {
                    color = ActivityCompat.getColor(BG5ControlSolutionTestingActivity.this, R.color.gray);
                }
                // On API 22 and above the progress drawable is tinted; on older versions a SRC_IN
                // colour filter is used to get the same look.
                if (Build.VERSION.SDK_INT > 21) {
                    DrawableCompat.setTint(batteryProgress.getProgressDrawable(), color);
                } else {
                    batteryProgress.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Without fine location, this requests it with request code 5 and returns without a manager.
     * onRequestPermissionsResult then creates the manager with the same arguments.
     */
    private void initBg5Manager() {
        Logger.d("init bg5");
        if (ActivityCompat.checkSelfPermission(BG5ControlSolutionTestingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);

            return;
        }
        // The current field is passed in (null after releaseManager), together with the handler
        // that receives all meter messages.
        bg5Manager = BG5Manager.getInstance(BG5ControlSolutionTestingActivity.this, bg5Manager,
                messageHandler, false, 0, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped and released only when it is still playing at destroy time.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Runs after the finish() calls in the close and exit paths, so those paths do not release
        // the manager themselves except the close button.
        releaseManager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty permissions array returns early; this is the case of a cancelled request.
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == 5) {
            if (permissions.length > 0) {
                // Only the first permission and grant result are checked; a denial shows a short
                // toast and leaves the manager null.
                if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    bg5Manager = BG5Manager.getInstance(BG5ControlSolutionTestingActivity.this, bg5Manager,
                            messageHandler, false, 0, true);
                } else {
                    Toast.makeText(BG5ControlSolutionTestingActivity.this, getResources().getString(R.string.gps_permission_msg), Toast
                            .LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Cases follow one of two shapes. Cases that return show their own dialog and reset the
     * screen: 0, 2, 3, 7 and 8 go back to power-on, while 1 and 10 go back to the strip step.
     * Cases that break fall through to the shared showDialog at the end and leave the step
     * unchanged. Code 4 and unknown codes are only logged.
     */
    private void handleErrorCode(int errorCode) {
        String title = "";
        String content = "";
        switch (errorCode) {
            case 0:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_00);
                showDialog(title, content);
                showPowerOnStep();
                return;
            case 1:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_01);
                showDialog(title, content);
                showInsertStripStep();
                return;

            case 2:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_02);
                showDialog(title, content);
                showPowerOnStep();
                return;
            case 3:
                // Code 3 is the one resetting case with its own title; the others pass an empty
                // title.
                title = getResources().getString(R.string.Contaminated_test_strip);
                content = getResources().getString(R.string.device_authentication_error_03);
                showDialog(title, content);
                showPowerOnStep();
                return;

            case 4:
                Logger.d("BG5 错误4.");
                return;

            case 400:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_400);
                break;

            case 5:
            // Codes 5 and 6 share one message.
            case 6:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_05_06);
                break;

            case 7:
                showDialog("", getResources().getString(R.string.device_authentication_error_07));
                showPowerOnStep();
                Logger.d("BG5 Test strip coding error.");
                return;
            case 8:
                title = "";
                content = getResources().getString(R.string.device_authentication_error_08);
                showDialog(title, content);
                showPowerOnStep();
                return;
            case 9:
                // For example, code 9 sets the removed-strip title and message, breaks, and shows
                // the dialog without changing the step.
                title = getResources().getString(R.string.test_strip_removed);
                content = getResources().getString(R.string.bg5_error_code_09);
                break;

            case 10:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_10);
                showDialog(title, content);
                showInsertStripStep();
                return;

            case 112:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_112);
                break;

            case 11:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_11);
                break;

            case 12:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_12);
                break;

            case 13:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_13);
                break;

            case 14:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_14);
                break;

            case 15:
                title = "";
                content = getResources().getString(R.string.bg5_error_code_15);
                break;

            case 18:
                title = "";
                // Codes 18 to 21 use fixed English text rather than string resources.
                content = "Unplug the charging cable before read the history data";
                break;
            case 19:
                title = "";
                content = "Charging line is inserted";
                break;
            case 20:
                title = "";
                content = "Charging line pull out";
                break;

            case 21:
                title = "";
                content = "The bluetooth module failure";
                break;

            default:
                Logger.d("other error" + errorCode);
                return;
        }
        showDialog(title, content);
    }

    /**
     * An empty title leaves the dialog's title unset; any other title is applied. The only button
     * dismisses the dialog.
     */
    private void showDialog(String tile, String content) {
        if (dialog != null) {
            dialog.dismissDialog();
        }
        dialog = new MessageDialog(BG5ControlSolutionTestingActivity.this);
        if (!tile.equals("")) {
            dialog.setTitleText(tile);
        }
        dialog.setMessageText(content);
        dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.showDialog();
    }

    /**
     * Shown for results above 600. Test again only dismisses the dialog and leaves the current
     * step on screen. Exit returns to MainActivity and finishes the screen, and onDestroy then
     * releases the manager.
     */
    private void showHighResultDialog() {
        if (dialog != null) {
            dialog.dismissDialog();
        }
        dialog = new MessageDialog(this);
        dialog.setTitleText(this.getResources().getString(R.string.warning));
        dialog.setMessageText(this.getResources().getString(R.string.cst_high));
        dialog.setPositiveButton(this.getResources().getString(R.string.test_again), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.setNegativeButton(this.getResources().getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                Intent intent = new Intent(BG5ControlSolutionTestingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dialog.showDialog();
    }

    /**
     * Shown for a zero result after the screen has already gone back to step one, so test again
     * leaves the user ready to power the meter on again. Exit works as in the high-result dialog.
     */
    private void showLowResultDialog() {
        if (dialog != null) {
            dialog.dismissDialog();
        }
        dialog = new MessageDialog(this);
        dialog.setTitleText(this.getResources().getString(R.string.warning));
        dialog.setMessageText(this.getResources().getString(R.string.cst_low));
        dialog.setPositiveButton(this.getResources().getString(R.string.test_again), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
        dialog.setNegativeButton(this.getResources().getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                Intent intent = new Intent(BG5ControlSolutionTestingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dialog.showDialog();
    }
}
