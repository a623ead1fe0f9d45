/*
 * Wraps the shared BG1BroadcastReceiver. Creating a manager initialises the device manager, gets
 * the receiver and registers it for every BG1 action plus headset plug events, and destroy closes
 * and unregisters it. The context is a static field set by getInstance, so a constructor must run
 * only after that assignment.
 */
package com.ellelor.iglucopro.util.bgmanager.bg1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ellelor.communication.manager.iHealthDevicesManager;
import com.orhanobut.logger.Logger;

public class BG1Manager {

    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    private BG1BroadcastReceiver mBG1BroadcastReceiver = null;

    private static boolean mIsBG1Running = false;

    /**
     * BG1Manager 构造方法
     */
    public BG1Manager(Handler handler) {

        iHealthDevicesManager.getInstance().init(mContext, 2, 2);

        if (mBG1BroadcastReceiver != null) {
            mBG1BroadcastReceiver.closeBG1();   // 关闭指尖血广播
        }
        mBG1BroadcastReceiver = BG1BroadcastReceiver.getInstance(mContext, handler);    // 指尖血广播
        // Registered on mContext, so destroy needs that same context when it unregisters.
        mContext.registerReceiver(mBG1BroadcastReceiver, getBG1IntentFilter());
    }

    /**
     * 编程测量
     */
    public BG1Manager(Handler handler, boolean isCTL) {

        iHealthDevicesManager.getInstance().init(mContext, 2, 2);

        if (mBG1BroadcastReceiver != null) {
            mBG1BroadcastReceiver.closeBG1();   // 关闭指尖血广播
        }

        mBG1BroadcastReceiver = BG1BroadcastReceiver.getInstance(mContext, handler, isCTL);  // 指尖血广播
        mContext.registerReceiver(mBG1BroadcastReceiver, getBG1IntentFilter());
    }

    /**
     * 给指尖血广播注册广播过滤器
     */
    private IntentFilter getBG1IntentFilter() {

        // Must match the cases in onReceive; an action left out here never reaches the receiver.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction("action_idps_for_bg1");
        intentFilter.addAction("action_measure_error_for_bg1");
        intentFilter.addAction("action_measure_result_for_bg1");

        intentFilter.addAction("action_sendcode_result_for_bg1");

        intentFilter.addAction("action_measure_standby_for_bg1");
        intentFilter.addAction("action_device_ready_for_bg1");
        intentFilter.addAction("action_measure_strip_in_for_bg1");
        intentFilter.addAction("action_measure_strip_out_for_bg1");
        intentFilter.addAction("action_measure_get_blood_for_bg1");
        intentFilter.addAction("action_connect_result_for_bg1");

        return intentFilter;
    }

    public static BG1Manager getInstance(Context context, BG1Manager bg1Manager, Handler handler) {

        mContext = context;

        // A new manager is built only when null is passed; mContext is updated either way.
        return bg1Manager == null ? new BG1Manager(handler) : bg1Manager;
    }

    public static BG1Manager getInstance(Context context, BG1Manager bg1Manager, Handler handler, boolean isCTL) {
        mContext = context;
        return bg1Manager == null ? new BG1Manager(handler, isCTL) : bg1Manager;
    }

    public static boolean isBG1Running() {
        return mIsBG1Running;
    }

    public static void setIsBG1Running(boolean isBG1Running) {
        mIsBG1Running = isBG1Running;
    }

    /**
     * Closes the SDK link before unregistering; an unregister error is logged instead of thrown.
     */
    public void destroy() {
        if (mBG1BroadcastReceiver != null) {
            mBG1BroadcastReceiver.closeBG1();
        }
        try {
            if (mBG1BroadcastReceiver != null) {
                mContext.unregisterReceiver(mBG1BroadcastReceiver);
                // Cleared only after a successful unregister, so a failed one leaves the field
                // set.
                mBG1BroadcastReceiver = null;
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

}
