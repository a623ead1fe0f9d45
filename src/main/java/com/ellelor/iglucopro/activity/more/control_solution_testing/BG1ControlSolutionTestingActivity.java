/*
 * Runs a guided control-solution test on a BG1 meter. It checks the RECORD_AUDIO permission and
 * then creates a BG1Manager wired to a BG1MessageHandler. That handler turns the numbered device
 * messages into one of four screens: insert meter, insert strip, apply sample, or measuring. Each
 * show...Step method sets the content layouts, the step-bar backgrounds and the prompt text, and
 * starts only its own looping animation. The isConnected and isBlooding fields carry state between
 * messages, a result opens CSTResultActivity, error codes map to dialogs, and onDestroy releases
 * the manager.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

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
import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.ConfirmDialog;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.util.bgmanager.bg1.BG1Manager;
import com.orhanobut.logger.Logger;

/**
 * The fields handler and context are used here but not declared, so they are inherited through
 * BasicActivity. The framework hooks initLayout and logic are overridden to build the views and
 * then start the device manager.
 */
public class BG1ControlSolutionTestingActivity extends BasicActivity {

    private RelativeLayout closeLayout = null;
    private TextView titleText = null;
    private TextView connectingText = null;
    private TextView step1Text = null;
    private TextView measuringText = null;
    private TextView doNotRemoveText = null;
    private TextView countdownText = null;
    private ImageView insertMeterImage = null;
    private ImageView stripImage = null;
    private ImageView measuringImage = null;
    private ImageView measureMeterImage = null;
    /**
     * Each animation is loaded once in initAnimations. Its listener restarts it 2000 ms after it
     * ends, so a started animation keeps cycling with a pause between runs.
     */
    private TranslateAnimation step1Animation = null;
    private TranslateAnimation step2Animation = null;
    private TranslateAnimation step3Animation = null;
    private RelativeLayout step1Layout = null;
    private RelativeLayout step2Layout = null;
    private RelativeLayout step3Layout = null;
    private RelativeLayout insertMeterLayout = null;
    private RelativeLayout insertStripLayout = null;
    private RelativeLayout bloodLayout = null;

    /**
     * There is one dialog slot for this activity. Every method that builds a MessageDialog
     * dismisses the current one first, so a new dialog replaces the old one instead of stacking on
     * it.
     */
    private MessageDialog dialog;
    private RelativeLayout measuringLayout = null;

    /**
     * Stays null until the permission is granted and startManager or onRequestPermissionsResult
     * creates it. stopManager sets it back to null.
     */
    private BG1Manager bg1Manager = null;
    /**
     * Set by the blooding message and cleared by a result or a strip-out. While it is true, a
     * strip-out also shows the strip-removed dialog.
     */
    private boolean isBlooding = false;
    /**
     * True from connect-OK until connect-fail, standby or a result arrives. The close button reads
     * it to decide whether leaving needs confirmation.
     */
    private boolean isConnected = false;

    @Override
    protected void initLayout() {
        // The content view must be set before any findViewById call, or every lookup returns null.
        setContentView(R.layout.activity_bg1controlsolutiontesting);
        closeLayout = (RelativeLayout) findViewById(R.id.close_rel);
        insertMeterImage = (ImageView) findViewById(R.id.insertmeter_bg1);
        connectingText = (TextView) findViewById(R.id.connecting_txt);
        step1Text = (TextView) findViewById(R.id.step1_txt);
        titleText = (TextView) findViewById(R.id.activitytitle);
        stripImage = (ImageView) findViewById(R.id.strip_img);
        measureMeterImage = (ImageView) findViewById(R.id.bg1_measure_meter);
        insertMeterLayout = (RelativeLayout) findViewById(R.id.insertmeter_rel);
        insertStripLayout = (RelativeLayout) findViewById(R.id.insertstrip_rel);
        bloodLayout = (RelativeLayout) findViewById(R.id.blood_rel);
        measuringLayout = (RelativeLayout) findViewById(R.id.measuringbackground_rel);
        step1Layout = (RelativeLayout) findViewById(R.id.step_1);
        step2Layout = (RelativeLayout) findViewById(R.id.step_2);
        step3Layout = (RelativeLayout) findViewById(R.id.step_3);
        doNotRemoveText = (TextView) findViewById(R.id.donot_remove_txt);
        measuringText = (TextView) findViewById(R.id.measuring_txt);
        countdownText = (TextView) findViewById(R.id.measure_countdown);
        measuringImage = (ImageView) findViewById(R.id.measuring_img);
        measuringText.setTypeface(MyApplication.titleTypeface);
        doNotRemoveText.setTypeface(MyApplication.titleTypeface);
        titleText.setTypeface(MyApplication.titleTypeface);
        connectingText.setTypeface(MyApplication.titleTypeface);
        step1Text.setTypeface(MyApplication.contentTypeface);
        // Must run before showInsertMeterStep, because that method starts step1Animation, which is
        // null until initAnimations assigns it.
        initAnimations();
        showInsertMeterStep();
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a meter is connected, closing first asks for confirmation. Otherwise the
                // screen goes straight back to MainActivity.
                if (isConnected) {
                    if (dialog != null) dialog.dismiss();
                    dialog = new MessageDialog(BG1ControlSolutionTestingActivity.this);
                    dialog.setTitle(getResources().getString(R.string.leaving_cst));
                    dialog.setMessage(R.string.leaving_cst_msg);
                    dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            Intent intent = new Intent(BG1ControlSolutionTestingActivity.this, MainActivity.class);
                            // CLEAR_TOP removes activities above an existing MainActivity in the
                            // back stack. finish() also ends this screen if it is not among them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    Intent intent = new Intent(BG1ControlSolutionTestingActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void logic() {
        // If the permission is missing, startManager only requests it. Creating the manager then
        // happens in onRequestPermissionsResult.
        startManager();
    }

    /**
     * Left empty because device events arrive through BG1MessageHandler instead of this inherited
     * hook.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the device manager when the screen is destroyed. stopManager's null check makes
        // this harmless when no manager was ever created.
        stopManager();
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs it.
     * Message codes are listed below by the labels their log lines print, and they are not in
     * numeric order (19 sits between 6 and 7).
     */
    private class BG1MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Logger.d("plug in");
                    // The loading dialog stays up through connect-OK. It is dismissed only by
                    // plug-out, connect-fail or the code-sent message (19).
                    LoadingDialog.showLoading(BG1ControlSolutionTestingActivity.this, "Connecting", false);
                    break;
                case 2:
                    Logger.d("plug out");
                    LoadingDialog.dismiss();
                    // A plug-out marks the BG1 as no longer running and returns to the
                    // insert-meter screen.
                    BG1Manager.setIsBG1Running(false);
                    showInsertMeterStep();
                    break;
                case 3:
                    Logger.d("plug connecting");
                    break;
                case 4:
                    Logger.d("HANDLER_BG1_GET_IDPS");
                    break;
                case 5:
                    Logger.d("HANDLER_BG1_CONNECT_OK");
                    // Connect-OK updates the running flag and isConnected but does not change the
                    // screen. The strip step waits for message 19.
                    BG1Manager.setIsBG1Running(true);
                    isConnected = true;
                    break;
                case 6:
                    Logger.d("HANDLER_BG1_CONNECT_FAIL" + msg.arg1);
                    LoadingDialog.dismiss();
                    // A failed connection returns to the meter step. The failure detail in arg1 is
                    // only logged.
                    showInsertMeterStep();
                    isConnected = false;
                    break;
                case 19:
                    Logger.d("HANDLER_BG1_SEND_CODE_SUCCESS");
                    LoadingDialog.dismiss();
                    // After message 19 the meter is ready, so the user is asked to insert a strip.
                    showInsertStripStep();
                    break;
                case 7:
                    Logger.d("HANDLER_BG1_STRIP_IN");
                    showBloodSampleStep();
                    break;
                case 8:
                    Logger.d("HANDLER_BG1_BLOODING");
                    isBlooding = true;
                    // The switch to the measuring screen is delayed 2000 ms on the shared handler.
                    // The sample screen stays visible during that delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMeasuringStep();
                        }
                    }, 2000);
                    break;
                case 9:
                    Logger.d("HANDLER_BG1_MEASURE_RESULT: 血糖为: " + msg.obj);
                    isBlooding = false;
                    Intent intent = new Intent(BG1ControlSolutionTestingActivity.this, CSTResultActivity.class);
                    intent.putExtra("devicetype", "BG1");
                    // The cast unboxes msg.obj, so it must hold an Integer. Any other type throws
                    // ClassCastException, and null throws NullPointerException.
                    intent.putExtra("bgvalue", (int)msg.obj);
                    startActivity(intent);
                    // Clearing isConnected after a result means the close button leaves without
                    // asking for confirmation.
                    isConnected = false;
                    break;
                case 11:
                    Logger.d("HANDLER_BG1_MEASURE_ERROR");
                    // msg.arg1 carries the error code that handleDeviceError maps to a screen and
                    // a dialog.
                    handleDeviceError(msg.arg1);
                    break;
                case 10:
                    Logger.d("HANDLER_BG1_STRIP_OUT");
                    // A strip pulled out after the sample was applied gets the removed-strip
                    // dialog. A strip pulled out before that just returns to the strip step
                    // silently.
                    if (isBlooding)
                        showDialog(getResources().getString(R.string.test_strip_removed),getResources().getString(R.string.bg5_error_code_09));
                    isBlooding = false;
                    showInsertStripStep();
                    break;
                case 12:
                    Logger.d("HANDLER_BG1_OTHER");
                    break;
                case 13:
                    Logger.d("HANDLER_BG1_STANDBY");
                    // Standby behaves like a disconnect: toast, running flag off, back to the
                    // meter step, and isConnected cleared.
                    showToast(R.string.bg1_sleep);
                    BG1Manager.setIsBG1Running(false);
                    showInsertMeterStep();
                    isConnected = false;
                    break;
            }
        }
    }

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
        measureMeterImage.clearAnimation();
        // Glide is given the application context, so the GIF load is tied to the application
        // rather than to this activity's lifecycle.
        Glide.with(context.getApplicationContext()).asGif().load(Integer.valueOf(R.drawable.measuring)).into(measuringImage);
        new MeasuringCountdown().start();
    }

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
        // The middle segment gets the neutral colour here. The later steps give it the same colour
        // value they all share.
        step2Layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        insertMeterImage.startAnimation(step1Animation);
        stripImage.clearAnimation();
        measureMeterImage.clearAnimation();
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
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_gray));
        insertMeterImage.clearAnimation();
        stripImage.startAnimation(step2Animation);
        measureMeterImage.clearAnimation();
    }

    @SuppressLint("NewApi")
    private void showBloodSampleStep() {
        insertMeterLayout.setVisibility(View.GONE);
        insertStripLayout.setVisibility(View.GONE);
        bloodLayout.setVisibility(View.VISIBLE);
        measuringLayout.setVisibility(View.GONE);
        connectingText.setVisibility(View.VISIBLE);
        step1Text.setText(getResources().getString(R.string.cst_test_step3));
        connectingText.setText(getResources().getString(R.string.collect_blood_sample));
        step1Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_left_blue));
        step2Layout.setBackgroundColor(Color.parseColor("#22a0f9"));
        step3Layout.setBackground(getResources().getDrawable(R.drawable.shape_corner_right_blue));
        insertMeterImage.clearAnimation();
        stripImage.clearAnimation();
        measureMeterImage.startAnimation(step3Animation);
    }

    /**
     * All three listeners use the same pattern. When an animation ends, a restart is posted to the
     * shared handler 2000 ms later, which gives each looping hint a pause between runs.
     */
    private void initAnimations() {
        // The cast requires the animation resource to load as a TranslateAnimation. Any other root
        // element throws ClassCastException.
        step1Animation = (TranslateAnimation) AnimationUtils.loadAnimation(BG1ControlSolutionTestingActivity.this, R
                .anim.bg1_step_1);
        step1Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        insertMeterImage.startAnimation(step1Animation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        step2Animation = (TranslateAnimation) AnimationUtils.loadAnimation(BG1ControlSolutionTestingActivity.this, R
                .anim.bg1_step_2);
        step2Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stripImage.startAnimation(step2Animation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        step3Animation = (TranslateAnimation) AnimationUtils.loadAnimation(BG1ControlSolutionTestingActivity.this, R
                .anim.bg1_cst_step_3);
        step3Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        measureMeterImage.startAnimation(step3Animation);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void startManager() {
        // Only RECORD_AUDIO is checked, and the manager is created only once it is granted.
        int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO);
            // Request code 6 must match the value that onRequestPermissionsResult tests for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
            return;
        }
        Handler bg1Handler = new BG1MessageHandler();
        // Passes the current bg1Manager, which is null on first use, together with a new handler,
        // and stores the returned instance.
        bg1Manager = BG1Manager.getInstance(this, bg1Manager, bg1Handler, true);
    }

    private void stopManager() {
        if (bg1Manager != null) {
            bg1Manager.destroy();
            bg1Manager = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored, so permissions[0] and grantResults[0] are only read
        // when present.
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == 6) {
            // Only the first entry is checked, since startManager requests a single permission. On
            // a grant, the manager is created exactly as startManager would.
            if (permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                Handler bg1Handler = new BG1MessageHandler();
                bg1Manager = BG1Manager.getInstance(this, bg1Manager, bg1Handler, true);
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_record_audio), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Maps a device error code to a screen reset and a dialog. Codes 0, 2, 8, 10 and 13 return to
     * the meter step. Codes 1 and 12 return to the strip step. Codes 3, 5, 6, 7, 9 and 11 only
     * show a dialog. Code 401 and unknown codes are only logged.
     */
    private void handleDeviceError(int errorCode) {
        Logger.d("handleDeviceError: " + errorCode);
        switch (errorCode) {
            case 0:
                showInsertMeterStep();
                showDialog("", getResources().getString(R.string.device_authentication_error_00));
                break;
            case 1:
                showInsertStripStep();
                // Code 1 uses a ConfirmDialog instead of the shared dialog slot, so it is not
                // dismissed when a later MessageDialog appears.
                final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.show();
                confirmDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                break;
            case 2:
                showInsertMeterStep();
                showDialog("", getResources().getString(R.string.device_authentication_error_02));
                break;
            case 3:
                showDialog(getResources().getString(R.string.Contaminated_test_strip),getResources()
                        .getString(R.string.device_authentication_error_03));
                break;
            case 4:
                break;
            case 5:
            // Codes 5 and 6 fall through to the same message.
            case 6:
                showDialog("",getResources().getString(R.string.device_authentication_error_05_06));
                break;
            case 7:
                showDialog("", getResources().getString(R.string.device_authentication_error_07));
                break;
            case 8:
                showInsertMeterStep();
                showDialog("", getResources().getString(R.string.device_authentication_error_08));
                break;
            case 9:
                showDialog("", getResources().getString(R.string.device_authentication_error_09));
                break;
            case 10:
                showInsertMeterStep();
                showDialog("", getResources().getString(R.string.device_authentication_error_10));
                break;
            case 11:
                showDialog("", getResources().getString(R.string.device_authentication_error_11));
                break;
            case 12:
                Logger.d("测量值过低");
                showInsertStripStep();
                // A low reading returns to the strip step, so choosing test again only needs the
                // dialog dismissed. A high reading (13) instead returns to the meter step.
                showLowDialog();
                break;
            case 13:
                Logger.d("测量值过高");
                showInsertMeterStep();
                showHighDialog();
                break;
            case 401:
                Logger.d("dolby 模式打开");
                break;
            default:
                Logger.d("default error code: " + errorCode);
                break;
        }
    }

    /**
     * Builds a single-button message dialog in the shared slot. The title is set only when the
     * caller passes a non-empty one.
     */
    private void showDialog(String title, String message) {
        if (dialog != null) dialog.dismiss();
        dialog = new MessageDialog(BG1ControlSolutionTestingActivity.this);
        if (!title.equals("")) dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(getResources().getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Test again only dismisses the dialog, since the caller has already reset the screen. Exit
     * returns to MainActivity the same way the close button does.
     */
    private void showLowDialog() {
        if (dialog != null) dialog.dismiss();
        dialog = new MessageDialog(this);
        dialog.setTitle(getResources().getString(R.string.warning));
        dialog.setMessage(getResources().getString(R.string.cst_low));
        dialog.setPositiveButton(getResources().getString(R.string.test_again), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(BG1ControlSolutionTestingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Same two-button layout as showLowDialog, using the high-value message. The caller has
     * already shown the meter step.
     */
    private void showHighDialog() {
        if (dialog != null) dialog.dismiss();
        dialog = new MessageDialog(this);
        dialog.setTitle(getResources().getString(R.string.warning));
        dialog.setMessage(getResources().getString(R.string.cst_high));
        dialog.setPositiveButton(getResources().getString(R.string.test_again), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(BG1ControlSolutionTestingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Counts down 6000 ms in 1000 ms ticks, writes the whole seconds left to countdownText, and
     * hides the measuring overlay at the end.
     */
    private class MeasuringCountdown extends CountDownTimer {

        public MeasuringCountdown() {
            super(6000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates. For example, 5990 ms shows 5 and 999 ms shows 0.
            countdownText.setText("" + millisUntilFinished / 1000);
            // A tick with under one second left hides the overlay early. onFinish hides it anyway,
            // in case no such tick occurs.
            if (millisUntilFinished / 1000 == 0) {
                measuringLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
            measuringLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the inherited context field. id must be a string resource.
     */
    protected void showToast(int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT)
                .show();
    }
}
