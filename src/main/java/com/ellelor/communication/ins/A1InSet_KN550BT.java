/*
 * Handles replies from a blood pressure device and builds its requests on top of A1InsSetCommon.
 * Public methods build five-byte frames, arm a four-second reply timeout and pass the frame to
 * protocol2. haveNewData receives each reply code, cancels its timeout and dispatches it to a
 * parser. Parsers turn battery, capability, error, display and offline-record bytes into JSON
 * strings and send them through insCallback.onNotify with mac and type. Offline records can span
 * several packets, which are gathered in byteArray until a packet marks the end. The inherited
 * isSupportDisplayConfig flag picks the older or newer capability layout, offline request and
 * record format.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A1InSet_KN550BT extends A1InsSetCommon {

    private static final String TAG = "A1InSet_KN550BT";

    /**
     * The base constructor runs first, then init receives the callback, mac, username and comm
     * again.
     */
    public A1InSet_KN550BT(final Context mContext, final BaseComm comm, final String sdkKey, final String mac, final String username,
                           InsCallback callback, BaseCommCallback commCallback) {
        super(mContext, comm, sdkKey, mac, username, callback, commCallback);
        Log.p(TAG, Log.Level.INFO, "A1InSet_KN550BT——Constructor", sdkKey, mac, username);
        init(callback, mac, username, comm);
    }

    /**
     * Holds offline record payloads during a download. It is reset to null before the first
     * request, extended by each packet and cleared after the last packet is reported.
     */
    private byte[] byteArray;

    private static final int CodeQuerySettingOfShow = 0x60;             //查询显示设置
    private static final int CodeConfigSettingOfShow = 0x61;            //配置显示设置
    private static final int CodeActionQueryBatterySuccess = 0x20;      //查询电量成功
    private static final int CodeActionQueryFunctionSuccess = 0x21;
    private static final int CodeQueryError = 0x38;
    private static final int CodeActionGetOfflineNumberSuccess = 0x40;
    private static final int CodeActionReturnOfflineSuccess = 0x46;
    private static final int CodeActionGetOfflineOverSuccess = 0x47;
    /**
     * Shares the value 0x4A with CodeActionGetOfflineStart_new, so replies to the newer offline
     * request land in the same case as 0x46 replies.
     */
    private static final int CodeActionReturnOfflineSuccess_new = 0x4A;
    private static final int CodeActionGetOfflineStart_new = 0x4A;

    @Override
    public void haveNewData(int hexCode, int runTime, byte[] data) {
        Log.p(TAG, Log.Level.DEBUG, "haveNewData",
                String.format("0x%02X", hexCode), runTime, ByteBufferUtil.Bytes2HexString(data));
        // Any timeout pending for this code is cancelled before dispatch, including for codes that
        // are passed on to super.haveNewData.
        cancelTimeout(hexCode);
        switch (hexCode) {
            case CodeActionQueryBatterySuccess: // 接收到查询到的电量
                reportBattery(data);
                break;
            case CodeActionQueryFunctionSuccess:  // 查实机功能列表成功
                // Both parsers publish under function_info_bp; the detailed one adds memory,
                // display and state keys.
                if (isSupportDisplayConfig) {
                    reportFunctionInfoDetailed(data);
                } else {
                    reportFunctionInfo(data);
                }
                break;
            case CodeQueryError: // 操作失败
                reportErrorCode(data);
                break;
            case CodeActionGetOfflineNumberSuccess: // offline num callback
                reportOfflineDataCount(data);
                break;
            case CodeActionReturnOfflineSuccess:
            case CodeActionReturnOfflineSuccess_new:
                handleHistoricalPacket(data);
                break;
            case CodeActionGetOfflineOverSuccess: // getofflinedata over
                insCallback.onNotify(mac, type, "get_historical_over_bp", null);
                break;
            case CodeQuerySettingOfShow:    //查询显示设置
                reportShowConfig(data);
                break;
            case CodeConfigSettingOfShow:   //设置显示设置成功
                insCallback.onNotify(mac, type, "action_set_status_display_success", null);
                break;
            default:
                // Any code not listed here is handled by A1InsSetCommon.
                super.haveNewData(hexCode, runTime, data);
                break;
        }
    }

    /**
     * Reads byte 0 as unsigned and keeps only values 1 through 100, so 0 or 200 (0xC8) are
     * reported as 100.
     */
    private void reportBattery(byte[] battery) {
        int bat = 100;
        if (((int) battery[0] & 0xff) > 0
                && ((int) battery[0] & 0xff) <= 100) {
            bat = (int) battery[0] & 0xff;
        }
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("battery", bat);
            insCallback.onNotify(mac, type, "battery_bp", infoJson.toString());
        } catch (JSONException e1) {
            Log.p(TAG, Log.Level.WARN, "Exception", e1.getMessage());
        }

    }

    /**
     * 取功能列表信息判断
     *
     * @param data
     */
    private void reportFunctionInfo(byte[] data) {
        // Needs at least seven bytes, because byte 6 is read; only a null array returns early.
        if (data == null) {
            return;
        }
        boolean upAirMeasureFlg = false, armMeasureFlg = false, haveAngleSensor = false, haveHSD = false;
        boolean haveOffline = false, haveAngleSet = false;
        boolean mutableUpload = false, selfUpdate = false;
        // Byte 1 holds capability bits 0x01, 0x02, 0x04, 0x10 and 0x40; a byte of 0x13 sets
        // upAirMeasureFlg, armMeasureFlg and haveOffline.
        if (((int) data[1] & 0x01) != 0) {
            upAirMeasureFlg = true;
        }
        if (((int) data[1] & 0x02) != 0) {
            armMeasureFlg = true;
        }
        if (((int) data[1] & 0x04) != 0) {
            haveAngleSensor = true;
        }
        if (((int) data[1] & 0x10) != 0) {
            haveOffline = true;
        }
        // 新功能指令
        if (((int) data[1] & 0x40) != 0) {
            haveHSD = true;
        }
        // Byte 6 holds the angle setting, mutable upload and self update bits; bytes 2 to 5 are
        // not read in this layout.
        if (((int) data[6] & 0x01) != 0) {
            haveAngleSet = true;
        }
        if (((int) data[6] & 0x02) != 0) {
            mutableUpload = true;
        }
        if (((int) data[6] & 0x04) != 0) {
            selfUpdate = true;
        }
        JSONObject objInfo = new JSONObject();
        try {
            objInfo.put("upAirMeasureFlg", upAirMeasureFlg);
            objInfo.put("armMeasureFlg", armMeasureFlg);
            objInfo.put("haveAngleSensor", haveAngleSensor);
            objInfo.put("haveOffline", haveOffline);
            objInfo.put("haveHSD", haveHSD);
            objInfo.put("haveAngleSet", haveAngleSet);
            objInfo.put("mutableUpload", mutableUpload);
            objInfo.put("selfUpdate", selfUpdate);
            insCallback.onNotify(mac, type, "function_info_bp", objInfo.toString());
        } catch (JSONException e1) {
            Log.p(TAG, Log.Level.WARN, "Exception", e1.getMessage());
        }
    }

    //新指令具体功能解析
    private void reportFunctionInfoDetailed(byte[] data) {
        // Needs at least nine bytes, because byte 8 is the last one read.
        if (data == null) {
            return;
        }
        int function_operating_state = 0x00;        //条件异常时反馈异常的设备状态
        boolean upAirMeasureFlg = false;       //充气Bit0 //臂式/腕式
        boolean armMeasureFlg = false;       //臂式Bit1
        boolean haveAngleSensor = false;       //角度Bit2 //角度感应
        boolean function_have_repeatedly_measure = false;       //连续测量 Bit7
        boolean haveOffline = false;       //离线Bit4 //离线存储
        boolean haveHSD = false;       //体动检测Bit6//体动
        int function_memory_group = 0;           //支持的记忆组数
        boolean haveAngleSet = false;
        int function_max_memory_capacity = 0;        //最大记忆容量
        boolean function_have_show_unit_setting = false;   //展示配置，是否支持判断单位设置回显
        int function_show_unit = 0;                //当前所显示的单位
        boolean function_have_backLight_setting = false;   //展示配置，是否支持判断背光设置回显
        boolean function_have_clockShow_setting = false;   //展示配置，是否支持判断时钟设置回显
        boolean mutableUpload = false;
        boolean selfUpdate = false;
        // 1、当前设备状态
        function_operating_state = (int) data[0] & 0xff;
        // 2、当前的功能列表信息
        if (((int) data[1] & 0x01) != 0) {
            upAirMeasureFlg = true;
        }
        if (((int) data[1] & 0x02) != 0) {
            armMeasureFlg = true;
        }
        if (((int) data[1] & 0x04) != 0) {
            haveAngleSensor = true;
        }
        // Bit 0x80 is read only in this layout; the other byte 1 bits match reportFunctionInfo.
        if (((int) data[1] & 0x80) != 0) {
            function_have_repeatedly_measure = true;
        }
        if (((int) data[1] & 0x10) != 0) {
            haveOffline = true;
        }
        // 新功能指令
        if (((int) data[1] & 0x40) != 0) {
            haveHSD = true;
        }
        // 3、是否有记忆分组及能力
        function_memory_group = (int) data[2] & 0xFF;
        // Byte 3 is the low part and byte 7 is multiplied by 256, so bytes 0x2C and 0x01 give 44 +
        // 256 = 300.
        function_max_memory_capacity = ((int) data[3] & 0xFF) + 256 * data[7];
        // 5、展示配置（单位设置、背光设置、时钟设置）
        function_have_show_unit_setting = (((int) data[4] & 0x10) != 0);
        // Byte 4 bit 0x20 gives the current unit as 1 or 0, next to the support bit 0x10.
        function_show_unit = ((int) data[4] & 0x20) != 0 ? 1 : 0;
        if (((int) data[6] & 0x01) != 0) {
            haveAngleSet = true;
        }
        if (((int) data[6] & 0x02) != 0) {
            mutableUpload = true;
        }
        if (((int) data[6] & 0x04) != 0) {
            selfUpdate = true;
        }
        // Byte 8 uses the same bit positions, 0x01 for backlight and 0x02 for clock, that
        // setStatusOfDisplay writes.
        function_have_backLight_setting = (((int) data[8] & 0x01) != 0);
        function_have_clockShow_setting = (((int) data[8] & 0x02) != 0);

        JSONObject objInfo;
        objInfo = new JSONObject();
        try {
            objInfo.put("function_operating_state", function_operating_state);
            objInfo.put("upAirMeasureFlg", upAirMeasureFlg);
            objInfo.put("armMeasureFlg", armMeasureFlg);
            objInfo.put("haveAngleSensor", haveAngleSensor);
            objInfo.put("function_have_repeatedly_measure", function_have_repeatedly_measure);
            objInfo.put("haveOffline", haveOffline);
            objInfo.put("haveHSD", haveHSD);
            //是否有记忆分组及能力
            objInfo.put("function_memory_group", function_memory_group);
            objInfo.put("function_max_memory_capacity", function_max_memory_capacity);
            //展示配置（单位设置、背光设置、时钟设置）
            objInfo.put("function_have_show_unit_setting", function_have_show_unit_setting);
            objInfo.put("function_show_unit", function_show_unit);
            objInfo.put("haveAngleSet", haveAngleSet);
            objInfo.put("mutableUpload", mutableUpload);
            objInfo.put("selfUpdate", selfUpdate);
            objInfo.put("function_have_backLight_setting", function_have_backLight_setting);
            objInfo.put("function_have_clockShow_setting", function_have_clockShow_setting);
            insCallback.onNotify(mac, type, "function_info_bp", objInfo.toString());
        } catch (JSONException e1) {
            Log.p(TAG, Log.Level.WARN, "Exception", e1.getMessage());
        }
    }

    /**
     * offline number parser
     *
     * @param data
     */
    private void reportOfflineDataCount(byte[] data) {
        // The count is byte 1, read unsigned, so it ranges from 0 to 255.
        int count = (int) data[1] & 0xff;
        JSONObject objOffline = new JSONObject();
        // The inherited getOfflineData flag decides whether this reply starts a download or only
        // reports the count. If a download finds no records, an empty JSON object is sent as
        // historicaldata_bp.
        if (count == 0 && getOfflineData) {
            insCallback.onNotify(mac, type, "historicaldata_bp", objOffline.toString());
        } else if (count != 0 && getOfflineData) {
            // Clearing the buffer first keeps bytes from an earlier download out of this one.
            byteArray = null;
            if (isSupportDisplayConfig) {
                getOfflineDataNew();
            } else {
                getOfflineData();
            }
        } else if (!getOfflineData) {
            try {
                objOffline.put("offlinenum", count);
                insCallback.onNotify(mac, type, "offlinenum", objOffline.toString());
            } catch (JSONException e1) {
                Log.p(TAG, Log.Level.WARN, "Exception", e1.getMessage());
            }
        }
    }

    /**
     * 历史数据处理 With 包需要解包
     *
     * @param data
     */
    private void handleHistoricalPacket(byte[] data) {
        // Only the bytes from index 2 to the end are appended; bytes 0 and 1 are not kept.
        byteArray = ByteBufferUtil
                .BufferMerger(byteArray, ByteBufferUtil.bytesCutt(2, data.length - 1, data));
        // data[1] 为 0 表示最后一包
        if ((int) data[1] == 0) {
            // On the last packet the buffer is parsed with the layout chosen by
            // isSupportDisplayConfig and then cleared; generateRandomKey runs even when nothing
            // was gathered.
            if (byteArray != null) {
                if (isSupportDisplayConfig) {
                    reportHistoricalData11(byteArray);
                } else {
                    reportHistoricalData10(byteArray);
                }
                byteArray = null;
            }
            generateRandomKey();
        } else {
            // A non-zero byte 1 means more packets follow, so the same request is sent again until
            // a packet with byte 1 equal to 0 arrives.
            if (isSupportDisplayConfig) {
                getOfflineDataNew();
            } else {
                getOfflineData();
            }
        }

    }

    // 每条记录 10 字节
    private void reportHistoricalData10(byte[] data) {
        JSONArray arrStr = new JSONArray();
        // Whole 10-byte records are counted by integer division, so 25 bytes give 2 records and
        // the last 5 bytes are ignored.
        int packet = data.length / 10;
        for (int i = 0; i < packet; i++) {
            // Bit 0x80 of the year and month bytes carries flags, so they are masked here; a year
            // byte of 0x85 gives 5 with the arrhythmia flag set.
            int y = (int) byteArray[i * 10] & 0x7f;
            int mm = (int) byteArray[i * 10 + 1] & 0x7f;
            int dd = (int) byteArray[i * 10 + 2] & 0xff;
            int hh = (int) byteArray[i * 10 + 3] & 0xff;
            int min = (int) byteArray[i * 10 + 4] & 0xff;
            // Locale.US keeps the digits ASCII. Seconds are always 00 because this layout has no
            // seconds byte.
            String single_history_time = "20" + y + "-"
                    + String.format(Locale.US, "%02d", mm) + "-"
                    + String.format(Locale.US, "%02d", dd) + " "
                    + String.format(Locale.US, "%02d", hh) + ":"
                    + String.format(Locale.US, "%02d", min) + ":00";
            // sys is byte 5 plus byte 6 and dia is byte 6, so bytes 40 and 80 give sys 120 and dia
            // 80.
            int ps2 = (int) byteArray[i * 10 + 5] & 0xff;
            int di = (int) byteArray[i * 10 + 6] & 0xff;
            int hr = (int) byteArray[i * 10 + 7] & 0xff;
            boolean single_historical_afi = ((int) byteArray[i * 10] & 0x80) != 0;
            boolean single_historical_isBPmove = ((int) byteArray[i * 10 + 1] & 0x80) != 0;
            // The three ints are summed before the empty string is appended, so 40, 80 and 70 give
            // the text 190. The ID built from mac, that text and the timestamp is then MD5-hashed.
            String dataId = ByteBufferUtil
                    .getBPDataID(mac, ps2 + di + hr + "", ByteBufferUtil.String2TS(single_history_time));
            dataId = MD5.md5String(dataId);
            //上报离线数量统计埋点
            StatisticalManager.getInstance()
                    .statisticalPoint(2,
                            single_history_time, type, mac);
            JSONObject objStr = new JSONObject();
            try {
                objStr.put("time", single_history_time);
                objStr.put("sys", ps2 + di);
                objStr.put("dia", di);
                objStr.put("heartRate", hr);
                objStr.put("arrhythmia", single_historical_afi);
                objStr.put("hsd", single_historical_isBPmove);
                objStr.put("dataID", dataId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A record whose JSON put fails is still added, holding only the keys set before the
            // failure.
            arrStr.put(objStr);
        }
        JSONObject arr = new JSONObject();
        try {
            arr.put("data", arrStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All records from one download are sent in a single historicaldata_bp notification under
        // the key data.
        insCallback.onNotify(mac, type, "historicaldata_bp", arr.toString());
    }

    // 每条记录 11 字节
    private void reportHistoricalData11(byte[] data) {
        JSONArray arrStr = new JSONArray();
        int packet = data.length / 11;
        for (int i = 0; i < packet; i++) {
            // In the 11-byte layout year and month use the full byte; the flags move to byte 10,
            // bits 0x80 and 0x10.
            int y = (int) byteArray[i * 11] & 0xff;
            int mm = (int) byteArray[i * 11 + 1] & 0xff;
            int dd = (int) byteArray[i * 11 + 2] & 0xff;
            int hh = (int) byteArray[i * 11 + 3] & 0xff;
            int min = (int) byteArray[i * 11 + 4] & 0xff;
            int seconds = (int) byteArray[i * 11 + 5] & 0xff;
            String single_history_time = "20" + y + "-"
                    + String.format(Locale.US, "%02d", mm) + "-"
                    + String.format(Locale.US, "%02d", dd) + " "
                    + String.format(Locale.US, "%02d", hh) + ":"
                    + String.format(Locale.US, "%02d", min) + ":"
                    + String.format(Locale.US, "%02d", seconds);
            int ps2 = (int) byteArray[i * 11 + 6] & 0xff;
            int di = (int) byteArray[i * 11 + 7] & 0xff;
            int hr = (int) byteArray[i * 11 + 8] & 0xff;
            // Byte 9 is passed on unchanged as scheme_id.
            int schemeId = (int) byteArray[i * 11 + 9] & 0xff;
            boolean single_historical_afi = ((int) byteArray[i * 11 + 10] & 0x80) != 0;
            boolean single_historical_isBPmove = ((int) byteArray[i * 11 + 10] & 0x10) != 0;
            String dataId = ByteBufferUtil
                    .getBPDataID(mac, ps2 + di + hr + "", ByteBufferUtil.String2TS(single_history_time));
            dataId = MD5.md5String(dataId);
            //上报离线数量统计埋点
            StatisticalManager.getInstance()
                    .statisticalPoint(2,
                            single_history_time, type, mac);
            JSONObject objStr = new JSONObject();
            try {
                objStr.put("time", single_history_time);
                objStr.put("sys", ps2 + di);
                objStr.put("dia", di);
                objStr.put("heartRate", hr);
                objStr.put("scheme_id", schemeId);
                objStr.put("arrhythmia", single_historical_afi);
                // The movement flag is published here as body_movement, where the 10-byte layout
                // uses hsd.
                objStr.put("body_movement", single_historical_isBPmove);
                objStr.put("dataID", dataId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            arrStr.put(objStr);
        }
        JSONObject arr = new JSONObject();
        try {
            arr.put("data", arrStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, type, "historicaldata_bp", arr.toString());
    }

    private void reportErrorCode(byte[] data) {
        // The error code is byte 0, unsigned. The base class getErrorDescription supplies the text
        // sent with it.
        int ErrorCode = (int) data[0] & 0xff;
        JSONObject objError = new JSONObject();
        try {
            objError.put("type", type);
            objError.put("error", ErrorCode);
            objError.put("description", getErrorDescription(ErrorCode));
            insCallback.onNotify(mac, type, "error_bp", objError.toString());
        } catch (JSONException e1) {
            Log.p(TAG, Log.Level.WARN, "Exception", e1.getMessage());
        }
    }

    /**
     * 以新指令请求离线数据
     */
    private void getOfflineDataNew() {
        Log.p(TAG, Log.Level.INFO, "getOfflineData_new");
        // Byte 2 carries memorySize truncated to one byte. The request waits 4 seconds for
        // either 0x4A or the error reply 0x38.
        byte[] pack = {-95, (byte) CodeActionGetOfflineStart_new, (byte) memorySize, 0, 0};
        scheduleTimeout(CodeActionGetOfflineStart_new, 4 * 1000, new int[]{CodeActionGetOfflineStart_new, CodeQueryError});
        protocol2.packageData(mac, pack);
    }

    @Override
    public void destroy() {
        Log.p(TAG, Log.Level.INFO, "destroy");
        // Only logs, then leaves all teardown to the base class.
        super.destroy();
    }

    /**
     * config display status with KN-550BT
     *
     * @param backLight 背光
     * @param clock     时钟
     */
    public void setStatusOfDisplay(boolean backLight, boolean clock) {
        Log.p(TAG, Log.Level.INFO, "configSettingOfShow", backLight, clock);
        // Backlight sets bit 0x01 and clock sets bit 0x02, so both on puts 0x03 in byte 2 of the
        // frame.
        int flag = (backLight ? 0x01 : 0x00) | (clock ? 0x02 : 0x00);
        byte[] pack = {-95, (byte) CodeConfigSettingOfShow, (byte) flag, 0, 0};
        // The wait ends on either the 0x61 success reply or the 0x38 error reply. haveNewData
        // announces success as action_set_status_display_success.
        scheduleTimeout(CodeConfigSettingOfShow, 4 * 1000, new int[]{CodeConfigSettingOfShow, CodeQueryError});
        protocol2.packageData(mac, pack);
    }

    private void reportShowConfig(byte[] data) {
        // Reads the two bits that setStatusOfDisplay writes; byte 0 equal to 0x02 means backlight
        // off and clock on.
        boolean is_backLight_on = ((data[0] & 0x01) != 0);
        boolean is_clock_on = ((data[0] & 0x02) != 0);
        JSONObject show = new JSONObject();
        try {
            show.put("is_backLight_on_bp", is_backLight_on);
            show.put("is_clock_on_bp", is_clock_on);
            insCallback.onNotify(mac, type, "action_show_config", show.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void getStatusOfDisplay() {
        Log.p(TAG, Log.Level.INFO, "querySettingOfShow");
        byte[] pack = {-95, (byte) CodeQuerySettingOfShow, 0, 0, 0};
        // The 0x60 reply is parsed by reportShowConfig and published as action_show_config.
        scheduleTimeout(CodeQuerySettingOfShow, 4 * 1000, new int[]{CodeQuerySettingOfShow, CodeQueryError});
        protocol2.packageData(mac, pack);
    }

    @Override
    public String getCommandDescription(int cmdWord) {
        // Names the two display commands by the method that sends them; every other code is named
        // by the base class.
        switch (cmdWord) {
            case CodeQuerySettingOfShow:
                return "getStatusOfDisplay()";
            case CodeConfigSettingOfShow:
                return "setStatusOfDisplay()";
        }
        return super.getCommandDescription(cmdWord);
    }
}
