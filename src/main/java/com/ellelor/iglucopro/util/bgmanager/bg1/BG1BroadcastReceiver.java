/*
 * Receives the BG1 meter SDK's broadcasts and headset plug events, and turns each into a numbered
 * message on the caller's Handler so the screen can follow each connect and measurement step. One
 * shared instance holds the Bg1Control, the Handler and the mode flag chosen when it is created.
 * The IDPS broadcast stores the device identity. A successful connect result then saves that
 * device to the local device table, passes it to the cloud on a worker thread and sends the code,
 * and the code result then decides between success and disconnect. closeBG1 drops the shared
 * instance so the next getInstance builds a new one.
 */
package com.ellelor.iglucopro.util.bgmanager.bg1;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;

import com.ellelor.communication.base.audio.AudioTrackManager;
import com.ellelor.communication.control.Bg1Control;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Both constructors are private, so instances come only from getInstance.
 */
public class BG1BroadcastReceiver extends BroadcastReceiver {

    private Context mContext = null;

    private Bg1Control bg1_control = null;

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object; closeBG1 resets it to null.
     */
    private static volatile BG1BroadcastReceiver INSTANCE = null;

    /**
     * Receives every HANDLER_BG1_* code as msg.what; it is null after closeBG1.
     */
    private Handler mHandler = null;

    /**
     * Picks the third argument passed to sendCode: 2 when true, 1 when false, both after a connect
     * and after measure error 4.
     */
    private boolean isCTL = false;

    /**
     * Message codes sent as msg.what; no code between 14 and 18 is defined here, so
     * SENDCODE_SUCCESS sits at 19.
     */
    public static final int HANDLER_BG1_DEVICE_IN = 1;          // 设备插入（耳机插入）

    public static final int HANDLER_BG1_DEVICE_OUT = 2;         // 设备拔出（耳机已拔出）

    public static final int HANDLER_BG1_CONNECTING = 3;         // 正在连接设备

    public static final int HANDLER_BG1_GET_IDPS = 4;           // 已获取IDPS

    public static final int HANDLER_BG1_CONNECT_OK = 5;         // 已连接上设备

    public static final int HANDLER_BG1_CONNECT_FAIL = 6;       // 连接失败

    public static final int HANDLER_BG1_STRIP_IN = 7;           // 已插入试纸

    public static final int HANDLER_BG1_BLOODING = 8;           // 测量准备就绪，开始吸血

    public static final int HANDLER_BG1_MEASURE_RESULT = 9;     // 已吸血，血糖测量结果返回

    public static final int HANDLER_BG1_STRIP_OUT = 10;         // 试纸已拔出，等设备返回待机状态

    public static final int HANDLER_BG1_MEASURE_ERROR = 11;     // 测量异常，请重新测量

    public static final int HANDLER_BG1_OTHER = 12;             // 其他信息

    public static final int HANDLER_BG1_STANDBY = 13;           // 设备返回待机状态，测量结束

    public static final int HANDLER_BG1_SENDCODE_SUCCESS = 19;  // 认证成功

    /**
     * Identity from the most recent IDPS broadcast, read when a connect result succeeds; still
     * null there if no IDPS broadcast arrived first.
     */
    private String BG1_DeviceId = null;

    private String BG1_FirmWare = null;

    private String BG1_HardWare = null;

    public static final int STRIP_TYPE_GDH = 2;

    /***************编程测量用**************/
    public static final int MEASURE_TYPE_BLOOD = 1;

    public static final int MEASURE_TYPE_CTL = 2;

    /**
     * Set when a measurement result is forwarded, so repeats that arrive before the delayed reset
     * are dropped.
     */
    private boolean is_get_result_bg1 = false;

    /**
     * Time in milliseconds after each result broadcast before is_get_result_bg1 is cleared.
     */
    private final long DELAY_TIME = 3000;

    /***************end***************/

    /***************把血糖数据上传到服务器用**************/

    private DeviceUpload deviceUoload;

    /**
     * Makes the cloud add and update calls, always on a new thread and only after the local table
     * write has succeeded.
     */
    private CommCloudDevice commCloudDevice;

    private DataBaseTools dataBaseTools;

    /***************end************/

    /**
     * 单例
     */
    public static BG1BroadcastReceiver getInstance(Context mContext, Handler handler) {

        // When an instance already exists, the passed context and handler are ignored; call
        // closeBG1 first to replace them.
        if (INSTANCE == null) {
            synchronized (BG1BroadcastReceiver.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BG1BroadcastReceiver(mContext, handler);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 编程测量 （血糖测量和校准是用）
     */
    public static BG1BroadcastReceiver getInstance(Context mContext, Handler handler, boolean isCTL) {

        // Uses the same check as the two-argument form, so isCTL only takes effect when no
        // instance exists yet.
        if (INSTANCE == null) {
            synchronized (BG1BroadcastReceiver.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BG1BroadcastReceiver(mContext, handler, isCTL);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 构造函数
     */
    private BG1BroadcastReceiver(Context context, Handler handler) {

        this.mContext = context;

        bg1_control = Bg1Control.getInstance();
        // Initialises the SDK for each new instance; the shared Bg1Control is fetched here, not
        // created.
        bg1_control.init(context, "", 0, true);   // 初始化sdk

        this.mHandler = handler;

        commCloudDevice = new CommCloudDevice(context);

        dataBaseTools = new DataBaseTools(context);
    }

    /**
     * 编程测量
     */
    private BG1BroadcastReceiver(Context context, Handler handler, boolean isCTL) {

        this.mContext = context;

        bg1_control = Bg1Control.getInstance();
        bg1_control.init(context, "", 0, true);   // 初始化sdk

        this.mHandler = handler;

        this.isCTL = isCTL;

        commCloudDevice = new CommCloudDevice(context);

        dataBaseTools = new DataBaseTools(context);
    }

    /**
     * 广播接收
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        Message msg;

        // Each case maps one SDK or system action to a Handler code; the connect, code and error
        // cases also drive the SDK.
        switch (action) {

            case "action_device_ready_for_bg1":   // 检测到设备（耳机）插入；

                Logger.d("ACTION_BG1_DEVICE_READY");
                mHandler.sendEmptyMessage(HANDLER_BG1_CONNECTING);
                break;

            case "action_idps_for_bg1":       // 获取Idps数据：

                try {
                    Logger.d("idps:  " + intent.getStringExtra("idps_for_bg1"));
                    // Prefixing an empty string turns a missing extra into the text null, which
                    // JSONObject rejects; the catch then logs it and the three fields keep their
                    // previous values.
                    String IdpsJson = "" + intent.getStringExtra("idps_for_bg1");
                    JSONObject json = new JSONObject(IdpsJson);

                    if (!json.isNull("IDPS")) {

                        String IDPS = json.getString("IDPS");

                        JSONArray array = new JSONArray(IDPS);

                        // Each array entry overwrites the three fields, so when there are several
                        // entries the last one wins.
                        for (int i = 0, len = array.length(); i < len; i++) {
                            JSONObject object = array.getJSONObject(i);
                            BG1_DeviceId = object.getString("DeviceId");
                            BG1_FirmWare = object.getString("FirmWare");
                            BG1_HardWare = object.getString("HardWare");

                        }
                    }
                } catch (Exception e) {
                    Logger.d(e.toString());
                }

                // Sent even when parsing failed, so whoever handles GET_IDPS cannot tell whether
                // the fields changed.
                mHandler.sendEmptyMessage(HANDLER_BG1_GET_IDPS);
                break;

            case "action_connect_result_for_bg1":  // 连接结果：

                // Zero means connected; a missing extra reads as -1 and takes the failure branch.
                int connectStatus = intent.getIntExtra("connect_result_for_bg1", -1);

                if (connectStatus == 0) {

                    /*********把血糖数据上传到服务器*********************/
                    // 设备信息
                    deviceUoload = new DeviceUpload();

                    // Stored in whole seconds; for example, 12345678 ms becomes 12345.
                    deviceUoload.setLastConnectTime(System.currentTimeMillis() / 1000);
                    deviceUoload.setDeviceType("BG1");
                    deviceUoload.setmDeviceId(BG1_DeviceId);
                    deviceUoload.setFwVer(BG1_FirmWare);
                    deviceUoload.setHwVer(BG1_HardWare);
                    deviceUoload.setIsActive(1);

                    String deviceRowId = deviceUoload.getmDeviceId();
                    // String.valueOf turns a null id into the text null, and sqlEscapeString
                    // quotes it, so the lookup always gets a quoted literal.
                    String select = "DEVICE_ID = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceRowId));
                    Cursor cursor = dataBaseTools.selectData("TABLE_TB_DEVICE", null, select); // 设备表

                    // A null cursor skips both the local write and the cloud call, but the code is
                    // still sent below.
                    if (cursor != null) {

                        // With no matching row, the device is inserted and added to the cloud;
                        // otherwise only the last connect time is updated locally and the cloud
                        // record is updated.
                        if (cursor.getCount() == 0) {

                            // 添加设备
                            boolean insert = dataBaseTools.addData("TABLE_TB_DEVICE", deviceUoload);

                            if (insert) {
                                // The cloud call runs off the receiver's thread and reports
                                // through mHandler; it starts only when the insert returned true.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        commCloudDevice.addDevice(deviceUoload, mHandler);
                                    }
                                });
                                thread.start();
                            }
                        } else {
                            // 更新设备
                            String update = "DEVICE_LAST_CONNECTTIME = "
                                    + deviceUoload.getLastConnectTime();

                            boolean update1 = dataBaseTools.updateData("TABLE_TB_DEVICE", update,
                                    "DEVICE_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceUoload.getmDeviceId())));

                            if (update1) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        commCloudDevice.updateDevice(deviceUoload, mHandler);
                                    }
                                });
                                thread.start();
                            }
                        }
                        // Closed inside the null check, after either branch has read its count.
                        cursor.close(); // 关闭游标
                    }
                    // 设备信息

                    /*******************end*******************/

                    if (isCTL) {
                        // Sends the code in the mode picked at creation; its outcome arrives later
                        // as action_sendcode_result_for_bg1.
                        bg1_control.sendCode("", 2, 2);
                    } else {
                        bg1_control.sendCode("", 2, 1);
                    }

                    // CONNECT_OK goes out before the code result, so SENDCODE_SUCCESS or a
                    // CONNECT_FAIL may still follow.
                    mHandler.sendEmptyMessage(HANDLER_BG1_CONNECT_OK);
                } else {
                    // Disconnects before the handler is told; arg1 carries the raw status, for
                    // example 32 for the case logged as a timeout.
                    bg1_control.disconnect();   // 断开设备
                    handleConnectError(connectStatus);
                    msg = new Message();
                    msg.what = HANDLER_BG1_CONNECT_FAIL;
                    msg.arg1 = connectStatus;
                    mHandler.sendMessage(msg);
                }
                break;

            case "action_sendcode_result_for_bg1":  // 发APPID结果：
                int sendCodeResult = intent.getIntExtra("sendcode_result_for_bg1", -1);
                if (sendCodeResult == 0) {
                    // 发APPID成功
                    mHandler.sendEmptyMessage(HANDLER_BG1_SENDCODE_SUCCESS);
                } else {
                    // 发APPID失败断开设备
                    bg1_control.disconnect();
                    handleSendCodeError(sendCodeResult);
                    // Unlike the connect failure, this is an empty message, so arg1 is 0 and the
                    // handler never sees the code result.
                    mHandler.sendEmptyMessage(HANDLER_BG1_CONNECT_FAIL);
                }
                break;

            case "action_measure_strip_in_for_bg1":  // 试纸已插入:
                mHandler.sendEmptyMessage(HANDLER_BG1_STRIP_IN);
                break;

            case "action_measure_get_blood_for_bg1":    // 吸血完成
                mHandler.sendEmptyMessage(HANDLER_BG1_BLOODING);
                break;

            case "action_measure_strip_out_for_bg1":   // 试纸拔出
                mHandler.sendEmptyMessage(HANDLER_BG1_STRIP_OUT);
                break;

            case "action_measure_standby_for_bg1":   // 设备进入等待状态；
                mHandler.sendEmptyMessage(HANDLER_BG1_STANDBY);
                break;

            case "action_measure_result_for_bg1": // 测量结果
                Logger.d("ACTION_BG1_MEASURE_RESULT");
                // Example: a result at 0 ms is forwarded and sets the flag, and a repeat at 1000
                // ms is dropped. The first delayed task clears the flag at 3000 ms, so a result at
                // 3500 ms is forwarded again. Every result also posts its own clearing task.
                if (!is_get_result_bg1) {
                    is_get_result_bg1 = true;
                    // A missing extra gives -1; obj carries the value boxed as an Integer.
                    int result = intent.getIntExtra("measure_result_for_bg1", -1);
                    Message mMessage = mHandler.obtainMessage();
                    mMessage.what = HANDLER_BG1_MEASURE_RESULT;
                    mMessage.obj = result;
                    mHandler.sendMessage(mMessage);
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        is_get_result_bg1 = false;
                    }
                }, DELAY_TIME);
                break;

            case "action_measure_error_for_bg1": // 测量过程中出现异常
                Logger.d("ACTION_BG1_MEASURE_ERROR");
                int error_num = intent.getIntExtra("error_num_for_bg1", -1);

                // Built before the error-code check; for error 4 it is never sent.
                msg = mHandler.obtainMessage();
                msg.what = HANDLER_BG1_MEASURE_ERROR;
                msg.arg1 = error_num;
                Logger.d("error_num = " + error_num);
                // 错误码为4时重新发送code，不通知界面
                if (error_num == 4) {
                    if (isCTL) {
                        bg1_control.sendCode("", 2, 2);
                    } else {
                        bg1_control.sendCode("", 2, 1);
                    }
                    // Returns instead of breaking, so nothing reaches the handler for this error.
                    return;
                }
                mHandler.sendMessage(msg);
                break;

            case Intent.ACTION_HEADSET_PLUG:    // 耳机插拔：

                // Plug broadcasts without a state extra are ignored, and states other than 0 and 1
                // fall to the empty default.
                if (!intent.hasExtra("state")) {
                    return;
                }

                int headsetState = intent.getIntExtra("state", -1);
                switch (headsetState) {

                    case 0:    // 耳机已拔出
                        handlePlugOut();
                        break;

                    case 1:    // 耳机已插上
                        handlePlugIn();
                        break;

                    default:
                        break;
                }
                break;

            default:

                // Any action not matched above is reported as OTHER with no payload.
                mHandler.sendEmptyMessage(HANDLER_BG1_OTHER);
                break;

        }

    }

    /**
     * 耳机拔出
     * 耳机耳机插口，发送广播，状态为0，耳机拔出
     */
    private void handlePlugOut() {
        // Disconnects before telling the handler that the device is out.
        bg1_control.disconnect();
        mHandler.sendEmptyMessage(HANDLER_BG1_DEVICE_OUT);
    }

    /**
     * 耳机插入
     * 耳机插入耳机插口，发送广播，状态为1，耳机连通
     */
    private void handlePlugIn() {
        // After closeBG1, mHandler is null, so a plug-in only logs and never connects.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(HANDLER_BG1_DEVICE_IN);
            // Set before the foreground check, so it stays true even when the method returns
            // without connecting.
            AudioTrackManager.inCommunication = true;
            int appState;

            // 判断程序是在前台还是在后台：
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcInfos = activityManager
                    .getRunningAppProcesses();
            // Scans for this app's own process; an importance of 400 returns early, and any other
            // value falls through to connect.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcInfos) {
                if (appProcess.processName.equals(mContext.getPackageName())) {
                    appState = appProcess.importance;
                    // 在后台时不连接
                    if (appState == 400)
                        return;

                }
            }
            // Disconnects first so that each connect starts from a closed session.
            bg1_control.disconnect();
            bg1_control.connect();
        } else {
            Logger.d("mHandler==null");
        }
    }

    /**
     * 关闭BG1广播
     */
    public void closeBG1() {

        // Disconnect errors are swallowed so that the fields below are always cleared.
        try {
            bg1_control.disconnect();
        } catch (Exception e) {
            Logger.d("BG1停止异常");
        }

        // The next getInstance builds a fresh receiver; unregistering this one is left to its
        // owner.
        INSTANCE = null;

        mContext = null;

        mHandler = null;
    }

    /**
     * 发APPID失败错误码
     */
    private void handleSendCodeError(int sendCodeResult) {

        // Only logs a text for the code result; it returns nothing and does not change the
        // caller's flow.
        String msg = "";

        switch (sendCodeResult) {
            case 19:
                msg = "发简包第3-1包失败";
                break;
            case 20:
                msg = "发简包第3-2包失败";
                break;
            case 21:
                msg = "发简包第3-3包失败";
                break;
            case 22:
                msg = "发全包第7-1包失败";
                break;
            case 23:
                msg = "发全包第7-2包失败";
                break;
            case 24:
                msg = "发全包第7-3包失败";
                break;
            case 25:
                msg = "发全包第7-4包失败";
                break;
            case 26:
                msg = "发全包第7-5包失败";
                break;
            case 27:
                msg = "发全包第7-6包失败";
                break;
            case 28:
                msg = "发全包第7-7包失败";
                break;
            case 18:
                msg = "发bottleId失败";
                break;
            case 17:
                msg = "认证失败且10次未认证";
                break;
            default:
                msg = "其他包失败";
                break;
        }

        Logger.d(msg);
    }

    /**
     * 连接失败错误码
     */
    private void handleConnectError(int connect_result_for_bg1) {
        // Unknown codes return before logging, unlike handleSendCodeError, which logs a default
        // text.
        String msg = "";
        switch (connect_result_for_bg1) {
            case 1:    // 握手失败，需要拔插耳机重试
                msg = "握手失败,请重新插拔";
                break;
            case 2:    // 获取DeviceId 失败
                msg = "获取DeviceId失败";
                break;
            case 3:    // 下发APPID失败
                msg = "下发APPID失败";
                break;
            case 4:    // Idps下载失败
                msg = "获取Idps信息失败";
                break;
            case 5:    // appId认证失败
                msg = "认证失败";
                break;
            case 32:    // 连接超时
                msg = "连接超时";
                break;
            case 16:    // 发totalpackage和请求idps失败
                msg = "下发APPID失败，即获取idps失败";
                break;
            default:
                return;
        }
        Logger.d(msg);
    }
}
