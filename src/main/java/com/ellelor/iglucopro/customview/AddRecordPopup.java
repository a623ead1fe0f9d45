/*
 * Shows a full-screen popup over a blurred snapshot of the current screen, offering options to add
 * an HbA1c, blood sugar or weight record. Call initWindow before showPopup, because showPopup
 * relies on the inflated view, offset and tracker that initWindow stores. Tapping an option slides
 * the option views out, dismisses the popup after a delay and starts the matching screen. For
 * blood sugar, the saved manual-entry status and the stored device list decide between manual
 * input, a device measurement screen and a no-device screen. The close button plays the same
 * slide-out animation but opens nothing.
 */
package com.ellelor.iglucopro.customview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.HbA1cActivity;
import com.ellelor.iglucopro.activity.WeightActivity;
import com.ellelor.iglucopro.activity.measure.BG1MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5SMeasureActivity;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.resultpage.ManualInputActivity;
import com.ellelor.iglucopro.activity.setup.NoDeviceActicity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Children of the inflated layout, except the close button, are treated as option views that slide
 * in, slide out and receive this class as their click listener.
 */
public class AddRecordPopup extends PopupWindow implements View.OnClickListener {
    private int screenWidth;
    private int screenHeight;
    Activity activity;
    /**
     * Stored by initWindow and used as the y offset when the popup is shown at the bottom.
     */
    private int topOffset;
    private RelativeLayout popupView;
    private MessageDialog noticeDialog;
    private Tracker tracker;
    public AddRecordPopup(Activity activity){
        this.activity=activity;
    }
    /**
     * Hold the most recent screen capture and its blurred copy, replaced on each call to
     * captureBlurredBackground.
     */
    private Bitmap screenBitmap=null;
    private Bitmap blurredBitmap=null;
    /**
     * Created with the looper of the thread that constructs the popup, which runs the delayed
     * animation and navigation steps.
     */
    private Handler handler=new Handler();
    /**
     * Inflates the layout and sizes the window from the display metrics. For example, a 1920 px
     * tall display gives a popup height of 2020. The offset is the top of the visible frame plus
     * 100, so a 72 px status bar gives 172.
     */
    public void initWindow(){
        popupView= (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.pop_more_window, null);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        topOffset = frame.top+100;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager ().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels+100;
        setWidth(screenWidth);
        setHeight(screenHeight);
        MyApplication application = (MyApplication) activity.getApplication();
        tracker = application.getTracker();
    }
    /**
     * Every show re-wires the views and captures a fresh blurred background, so the backdrop
     * matches the screen as it is at that moment.
     */
    public void showPopup(View view){
        setContentView(popupView);
        final ImageView closeBtn= (ImageView) popupView.findViewById(R.id.close);
        Animation rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.close_rotate_1);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        if (rotateAnimation != null) {
            closeBtn.startAnimation(rotateAnimation);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a tap arriving after the popup has already closed.
                if(AddRecordPopup.this.isShowing()){
                    Animation rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.close_rotate_2);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    if (rotateAnimation != null) {
                        closeBtn.startAnimation(rotateAnimation);
                    }
                    dismissWithAnimation(popupView);
                }
            }
        });
        TextView ha1ctxt= (TextView) popupView.findViewById(R.id.ha1c_txt);
        TextView bloodtxt= (TextView) popupView.findViewById(R.id.blood_txt);
        TextView weighttxt= (TextView) popupView.findViewById(R.id.weight_txt);

        ha1ctxt.setTypeface(MyApplication.typefaceMedium);
        bloodtxt.setTypeface(MyApplication.typefaceMedium);
        weighttxt.setTypeface(MyApplication.typefaceMedium);
        // The option views are hidden and scheduled to slide in before the window appears, so they
        // do not flash at their final positions.
        showButtons(popupView);
        // The blurred snapshot becomes the window background, which is why it has to be captured
        // before showAtLocation adds the popup to the screen.
        setBackgroundDrawable(new BitmapDrawable(activity.getResources(), captureBlurredBackground()));
        setOutsideTouchable(true);
        // Focusable together with outside-touchable lets touches outside the content and the back
        // key dismiss the window.
        setFocusable(true);
        showAtLocation(view, Gravity.BOTTOM, 0, topOffset);
    }
    /**
     * Every option view gets the same 50 ms delay, so they all rise together. Each one moves from
     * 600 px below its place to 0, with a bounce evaluator at amplitude 100 over 300 ms.
     */
    private void showButtons(ViewGroup group){
        for (int i = 0; i < group.getChildCount(); i++) {
            final View v = group.getChildAt(i);
            if (v.getId() == R.id.close) continue;
            v.setOnClickListener(this);
            // Set invisible right away so the view is not seen at its resting spot before the
            // delayed slide-in starts.
            v.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.VISIBLE);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", 600, 0);
                    anim.setDuration(300);
                    BounceEvaluator bounceEvaluator = new BounceEvaluator();
                    bounceEvaluator.setAmplitude(100f);
                    anim.setEvaluator(bounceEvaluator);
                    anim.start();
                }
            }, 50);
        }
    }
    @Override
    public void onClick(View v) {
        // The tab value chosen here tells animateOutAndOpen which screen to open: 0 for HbA1c, 1
        // for blood sugar and 2 for weight.
        ViewGroup vg = popupView;
        int tab = 0;
        new Bundle();
        switch (v.getId()) {
            case R.id.add_blood:
                tab = 1;
                tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Add_BloodSugar").build());
                break;
            case R.id.add_weight:
                tab = 2;
                tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Add_Weight").build());
                break;
            case R.id.add_ha1c:
                tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Add_HbA1C").build());
                break;
            // Taps on any other child view are ignored, so no animation or navigation happens.
            default:
                return;
        }
        animateOutAndOpen(vg, tab);
    }
    /**
     * Each option view slides down 600 px after 30 ms and is hidden when its animation ends. The
     * navigation runnable is posted only while looping over the add_ha1c view, so that view must
     * exist in the layout or no screen opens. Its delay depends on that view's index. For example,
     * with 4 children and add_ha1c at index 1, the delay is 30 × 3 + 80 = 170 ms.
     */
    private void animateOutAndOpen(ViewGroup vg, final int tab){
        for (int i = 0; i < vg.getChildCount(); i++) {
            final View v = vg.getChildAt(i);
            if (v.getId() == R.id.close) continue;
            v.setOnClickListener(this);
            handler.postDelayed(new Runnable() {
                public void run() {
                    v.setVisibility(View.VISIBLE);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY",  0,600);
                    anim.setDuration(300);
                    BounceEvaluator bounceEvaluator = new BounceEvaluator();
                    bounceEvaluator.setAmplitude(100);
                    anim.setEvaluator(bounceEvaluator);
                    anim.start();
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.INVISIBLE);
                            Log.d("zw", "onAnimationEnd");
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }, 30);

            if (v.getId() == R.id.add_ha1c) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The popup is dismissed before the next screen starts, so it is not left
                        // over the activity.
                        dismiss();
                        if (tab == 0) {
                            activity.startActivity(new Intent(activity,
                                    HbA1cActivity.class));
                        }else if (tab == 1) {
                            Log.d("zw", "UserSPUtil.getManualStatus(mContext) = "+ UserSPUtil.getManualStatus(activity));
                            // A manual status of 1 sends the user straight to manual input. Any
                            // other value chooses a screen from the most recently connected
                            // device.
                            if (UserSPUtil.getManualStatus(activity) != 1) {
                                String deviceType=getLatestDeviceType();
                                if(deviceType.equals("BG1")){
                                    activity.startActivity(new Intent(activity, BG1MeasureActivity.class));
                                    // The BG1, BG5 and BG5S branches return early, which skips the
                                    // custom transition below. The no-device branches fall through
                                    // to it.
                                    return;
                                }else if (deviceType.equals("BG5")) {
                                    // BG5 measurement starts only when Bluetooth is on. Otherwise
                                    // a notice dialog asks the user to turn it on.
                                    if (Method.isBluetoothEnabled()) {
                                        activity.startActivity(new Intent(activity,
                                                BG5MeasureActivity.class));
                                    } else {
                                        showNoticeDialog(activity.getResources().getString(R.string.turn_on_bluetooth),
                                                activity.getResources().getString(R.string.turn_on_bluetooth_msg));
                                    }
                                    return;
                                }else if(deviceType.equals("BG5S")){
                                    Intent intent=new Intent(activity,BG5SMeasureActivity.class);
                                    // The BG5S screen gets the id of the most recently connected
                                    // device. getLatestBg5sDeviceId repeats the same ordering used
                                    // to choose this branch.
                                    intent.putExtra("DeviceId",getLatestBg5sDeviceId());
                                    activity.startActivity(intent);
                                    return;
                                }else if(deviceType.equals("")){
                                    activity.startActivity(new Intent(activity, NoDeviceActicity.class));
                                }else{
                                    activity.startActivity(new Intent(activity,NoDeviceActicity.class));
                                }
                            } else
                                activity.startActivity(new Intent(activity,
                                        ManualInputActivity.class));
                        }else if (tab == 2) {
                            activity.startActivity(new Intent(activity,
                                    WeightActivity.class));
                        }else {
                            return;
                        }
                        // Applied only after paths that reach here, which are HbA1c, weight,
                        // manual input and the no-device screen.
                        activity.overridePendingTransition(
                                R.anim.activity_down_to_up,
                                R.anim.activity_up_to_down);
                    }
                }, 30 * (vg.getChildCount() - i) + 80);
            }
        }
    }
    /**
     * Any dialog already shown is dismissed first, so at most one notice is open at a time. An
     * empty title leaves the dialog's default title unchanged.
     */
    private void showNoticeDialog(String title,String content){
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
        noticeDialog = new MessageDialog(activity);
        if (!title.equals("")) noticeDialog.setTitle(title);
        noticeDialog.setMessage(content);
        noticeDialog.setPositiveButton(activity.getString(R.string.OK),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        noticeDialog.dismiss();
                    }
                });
        noticeDialog.show();
    }

    // Captures the current screen, scales it down and blurs it for the popup background
    private Bitmap captureBlurredBackground() {
        // Draws the whole decor view, including the status area, through its drawing cache.
        View view=activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        screenBitmap=view.getDrawingCache();
        // Downscaling by 8 makes the blur cheaper and adds softness. For example, a 1080×1920
        // capture becomes 135×240, which is then blurred with radius 10.
        float scaleRatio = 8f;
        float radius = 10f;
        blurredBitmap = Bitmap.createBitmap((int) (screenBitmap.getWidth() / scaleRatio),
                (int) (screenBitmap.getHeight() / scaleRatio), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurredBitmap);
        canvas.scale(1 / scaleRatio, 1 / scaleRatio);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale instead of picking nearest pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(screenBitmap, 0, 0, paint);
        blurredBitmap = BitmapBlur.blur(blurredBitmap, (int) radius, true);
        return blurredBitmap;
    }
    /**
     * Uses the same slide-out timing as animateOutAndOpen, but only dismisses the popup when the
     * add_ha1c view's delayed runnable runs.
     */
    private void dismissWithAnimation(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            final View v = vg.getChildAt(i);
            if (v.getId() == R.id.close)
                continue;
            // Listeners are set again here with the same target, so the option views keep this
            // class as their click handler.
            v.setOnClickListener(this);
            handler.postDelayed(new Runnable() {
                public void run() {
                    v.setVisibility(View.VISIBLE);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", 0, 600);
                    anim.setDuration(300);
                    BounceEvaluator bounceEvaluator = new BounceEvaluator();
                    bounceEvaluator.setAmplitude(100);
                    anim.setEvaluator(bounceEvaluator);
                    anim.start();
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }, 30);

            if (v.getId() == R.id.add_ha1c) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 30 * (vg.getChildCount() - i) + 80);
            }
        }
    }
    // Returns the device id if the most recently connected device is a BG5S, otherwise ""
    private String getLatestBg5sDeviceId() {
        ArrayList<DeviceUpload> list_sort = new ArrayList<>();
        ArrayList<DeviceUpload> list_bg5 = new ArrayList<>();
        ArrayList<DeviceUpload> list_bg1 = new ArrayList<>();
        CommCloudDevice device = new CommCloudDevice();
        // Entries are split by type. Every entry of a type other than BG5 or BG1 joins the
        // ordering directly.
        ArrayList<DeviceUpload> deviceUploads = CommCloudDevice.getDevicesListFromDB();
        if (deviceUploads.size() > 0) {
            for (DeviceUpload data : deviceUploads) {
                if (data.getDeviceType().equals("BG5")) list_bg5.add(data);
                else if (data.getDeviceType().equals("BG1")) list_bg1.add(data);
                else list_sort.add(data);
            }
            // Only the first BG5 and BG1 entries take part in the ordering
            if (list_bg5.size() > 0) list_sort.add(list_bg5.get(0));
            if (list_bg1.size() > 0) list_sort.add(list_bg1.get(0));
            // Sorts newest first by last connect time. For example, a BG5S at 100 and a BG1 at 300
            // puts the BG1 first, so this method returns "".
            Collections.sort(list_sort, new Comparator<DeviceUpload>() {
                @Override
                public int compare(final DeviceUpload object1, final DeviceUpload object2) {
                    return (int) (object2.getLastConnectTime() - object1.getLastConnectTime());
                }
            });
            // Only the single newest entry is checked. An older BG5S is never returned.
            if (list_sort.get(0).getDeviceType().equals("BG5S")) {
                return list_sort.get(0).getmDeviceId();
            }
        }
        return "";
    }
    // Returns the type of the most recently connected device, or "" if there is none
    private String getLatestDeviceType(){
        ArrayList<DeviceUpload> list_sort = new ArrayList<>();
        ArrayList<DeviceUpload> list_bg5 = new ArrayList<>();
        ArrayList<DeviceUpload> list_bg1 = new ArrayList<>();
        CommCloudDevice device = new CommCloudDevice();
        // Builds the same ordering as getLatestBg5sDeviceId, but returns the newest entry's type
        // whatever it is.
        ArrayList<DeviceUpload> deviceUploads = CommCloudDevice.getDevicesListFromDB();
        if (deviceUploads.size() > 0) {
            for (DeviceUpload data : deviceUploads) {
                if (data.getDeviceType().equals("BG5")) list_bg5.add(data);
                else if (data.getDeviceType().equals("BG1")) list_bg1.add(data);
                else list_sort.add(data);
            }
            // Only the first BG5 and BG1 entries take part in the ordering
            if (list_bg5.size() > 0) list_sort.add(list_bg5.get(0));
            if (list_bg1.size() > 0) list_sort.add(list_bg1.get(0));
            Collections.sort(list_sort, new Comparator<DeviceUpload>() {
                @Override
                public int compare(final DeviceUpload object1, final DeviceUpload object2) {
                    return (int) (object2.getLastConnectTime() - object1.getLastConnectTime());
                }
            });
            // The list cannot be empty here, because each stored entry either joins list_sort or
            // fills a BG5/BG1 list whose first item is added.
            return list_sort.get(0).getDeviceType();
        }else {
            return "";
        }
    }
}
