/*
 * Decodes packets from a BP5 blood pressure monitor into JSON notifications for insCallback, and
 * sends the BP5 commands that switch offline measuring and read stored history. haveNewData is the
 * entry point. It may call sendReadyUpdate, always cancels the timeout for the arriving
 * instruction, then dispatches on the code. Live measurement notifications are gated by the
 * inherited isStopMeasure flag. History is pulled in a loop: a 0x40 count packet, while the
 * inherited getOfflineData flag is set, sends the first chunk request. Each 0x41 chunk is appended
 * to offlineBuffer and requests the next, until a final chunk causes the whole buffer to be parsed
 * into records.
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

/**
 * The Class A1InsSet_Bp5 is the ins implementation of the BP5 blood pressure monitor.
 */
public class A1InsSet_Bp5 extends A1InsSetCommon {

    private String logTag = "A1InsSet_Bp5";
    /**
     * Collects history chunk payloads. It is reset to null when a fetch starts and again after the
     * buffer is parsed.
     */
    private byte[] offlineBuffer;

    /**
     * Instantiates a new a1 ins set_ bp5.
     *
     * @param context the context
     * @param baseComm the base comm
     */
    public A1InsSet_Bp5(Context context, BaseComm baseComm, String LTMacAddress, String userName,
            String type, InsCallback insCallback, BaseCommCallback commCallback) {

        super(context, baseComm, LTMacAddress, userName, type, insCallback, commCallback);
        Log.p(logTag, Log.Level.INFO, "A1InsSet_Bp5——Constructor", LTMacAddress, userName, type);
        init(insCallback, userName, type, baseComm);
    }

    /************************ Process data *****************************/

    private void onPulseWave(byte[] newData, boolean heartbeat) {

        // raw = 256 * byte 0 + byte 1, then (300 * raw + 150) / 4096 in integer math. For example,
        // 0x10 0x00 gives raw 4096 and 1228950 / 4096 = 300.
        int pressure = (300 * (256 * (newData[0] & 0xff) + (newData[1] & 0xff)) + 150) / 4096;
        byte[] dataForPulseWave = new byte[8];
        // Bytes from index 2 fill at most eight wave slots, and a shorter payload leaves the last
        // slots at zero.
        System.arraycopy(newData, 2, dataForPulseWave, 0, newData.length - 2);

        // The wave is one string of unsigned sample values, not a JSON array.
        String wave = ("[" + String.valueOf(dataForPulseWave[0] & 0xff) + ","
                + String.valueOf(dataForPulseWave[1] & 0xff) + ","
                + String.valueOf(dataForPulseWave[2] & 0xff) + ","
                + String.valueOf(dataForPulseWave[3] & 0xff) + ","
                + String.valueOf(dataForPulseWave[4] & 0xff) + ","
                + String.valueOf(dataForPulseWave[5] & 0xff) + ","
                + String.valueOf(dataForPulseWave[6] & 0xff) + ","
                + String.valueOf(dataForPulseWave[7] & 0xff) + "]");

        JSONObject result = new JSONObject();
        try {
            result.put("pressure", pressure);
            result.put("heartbeat", heartbeat);
            result.put("wave", wave);

            insCallback.onNotify(mac, type, "online_pulsewave_bp", result.toString());
        } catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void swapNibbles(byte[] data) {
        // Byte 0 unsigned is the battery level, with 0 and values over 100 replaced by 100. For
        // example, 0x32 stays 50, 0x64 stays 100 and 0x65 becomes 100.
        int battery = 0x000000ff & (int) data[0];
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("battery", battery);

            insCallback.onNotify(mac, type, "battery_bp", result.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onOfflineSwitch(byte data0) {
        // Only 0x55 and 0x00 produce a notification, both with a null payload. Any other byte is
        // silently ignored.
        switch (data0) {
            case (byte) 0x55:
                insCallback.onNotify(mac, type, "enable_offline_bp", null);
                break;
            case 0x00:
                insCallback.onNotify(mac, type, "disenable_offline_bp", null);
                break;
            default:
                break;
        }
    }

    private void onOfflineStatus(byte[] data) {
        // Bit 0x08 of byte 4 carries the offline flag, so 0x0C gives true and 0x04 gives false.
        boolean result = (data[4] & (byte) 0x08) != (byte) 0x00;
        JSONObject object = new JSONObject();
        try {
            object.put("offlinestatus", result);

            insCallback.onNotify(mac, type, "is_enable_offline", object.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onPressure(byte[] data) {
        int pressure = (300 * (256 * (data[0] & 0xff) + (data[1] & 0xff)) + 150) / 4096;

        JSONObject result = new JSONObject();
        try {
            result.put("pressure", pressure);

            insCallback.onNotify(mac, type, "online_pressure_bp", result.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onResult(byte[] data) {
        // One statistics point, with first argument 1, is recorded for each live result before
        // decoding.
        StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);

        // All five bytes are read unsigned. Byte 0 is the systolic offset, which is added to
        // diastolic below.
        int sys = data[0] & 0x000000ff;
        int dia = data[1] & 0x000000ff;
        int pulse = data[2] & 0x000000ff;
        int arrhythmia = data[3] & 0x000000ff;
        int hsd = data[4] & 0x000000ff;

        // the device sends systolic as the difference to diastolic
        sys = sys + dia;
        try {
            JSONObject result = new JSONObject();
            result.put("sys", sys);
            result.put("dia", dia);
            result.put("heartRate", pulse);
            if (arrhythmia == 0)
                result.put("arrhythmia", false);
            else
                result.put("arrhythmia", true);
            if (hsd == 0)
                result.put("hsd", false);
            else
                result.put("hsd", true);

            // Integer addition happens before concatenation, so sys 120 and pulse 72 give "192".
            // That is the same number onHistoricalData gets from 40 + 72 + 80, with the getTs()
            // value as the time part.
            result.put("dataID", MD5.md5String(
                    ByteBufferUtil.getBPDataID(mac, sys + pulse + "", ByteBufferUtil.getTs())));

            insCallback.onNotify(mac, type, "online_result_bp", result.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onOfflineNum(byte[] data) {
        // The count is byte 1 unsigned. The getOfflineData field, not the count, decides whether
        // this packet starts a history fetch or only reports the count.
        int offlineNum = 0x000000ff & (int) data[1];
        JSONObject object = new JSONObject();
        // In fetch mode with nothing stored, the caller gets historicaldata_bp with an empty
        // object rather than an empty data array.
        if (offlineNum == 0 && getOfflineData) {
            insCallback.onNotify(mac, type, "historicaldata_bp", new JSONObject().toString());
        } else if (offlineNum != 0 && getOfflineData) {
            // Clearing the buffer before the first chunk request keeps data from an earlier fetch
            // out of this one.
            offlineBuffer = null;
            getOfflineData();
        } else if (!getOfflineData) {
            try {
                object.put("offlinenum", offlineNum);

                insCallback.onNotify(mac, type, "offlinenum", object.toString());
            } catch (JSONException e) {
                Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    private void onOfflineChunk(byte[] data) {
        // The part bytesCutt selects from index 2 onward is appended. Byte 1 is kept out of the
        // buffer and used only as the continuation marker.
        byte[] newData = ByteBufferUtil.bytesCutt(2, data.length - 1, data);
        offlineBuffer = ByteBufferUtil.BufferMerger(offlineBuffer, newData);
        // A zero byte 1 marks the last chunk, which is parsed and then cleared. Any other value
        // requests another chunk, so chunks arriving with byte 1 = 2, 1, 0 cause two more requests
        // and one parse.
        if (data[1] == 0x00) {
            if (offlineBuffer != null) {
                onHistoricalData(offlineBuffer);
                offlineBuffer = null;
            }
        } else {
            getOfflineData();
        }
    }

    private void onHistoricalData(byte[] data) {
        JSONObject objData = new JSONObject();
        JSONArray array = new JSONArray();
        // Records are eight bytes each, and bytes past the last full record are ignored, so 20
        // bytes give two records.
        int historyNum = data.length / 8;
        try {
            for (int x = 0; x < historyNum; x++) {
                // Byte 0 holds the year offset from 2000 in its low seven bits and arrhythmia in
                // its top bit. Byte 1 holds the month in its low four bits and hsd in its top bit.
                // Bytes 2 to 4 are day, hour and minute under their masks. Bytes 5 to 7 are
                // systolic offset, diastolic and pulse. For example, byte 0 = 0x98 gives offset 24
                // and arrhythmia 1.
                String year = String.valueOf((data[x * 8] & 0x7f) + 2000);
                int month = data[x * 8 + 1] & 0x0f;
                int day = data[x * 8 + 2] & 0x1f;
                int hour = data[x * 8 + 3] & 0x3f;
                int minute = data[x * 8 + 4] & 0x3f;
                int sys = 0x000000ff & (int) data[x * 8 + 5];
                int dia = 0x000000ff & (int) data[x * 8 + 6];
                int pulse = 0x000000ff & (int) data[x * 8 + 7];
                int arrhythmia = ((0x000000ff & (int) data[x * 8]) >> 7);
                int hsd = ((0x000000ff & (int) data[x * 8 + 1]) >> 7);
                // Locale.US keeps the zero-padded digits ASCII. Seconds are always written as 00,
                // since records carry no seconds.
                String time = year + "-" + String.format(Locale.US, "%02d", month) + "-"
                        + String.format(Locale.US, "%02d", day) + " "
                        + String.format(Locale.US, "%02d", hour) + ":"
                        + String.format(Locale.US, "%02d", minute) + ":00";

                JSONObject object = new JSONObject();
                object.put("time", time);
                // Systolic is rebuilt as offset plus diastolic, for example 40 + 80 = 120.
                object.put("sys", sys + dia);
                object.put("dia", dia);
                object.put("heartRate", pulse);
                if (arrhythmia == 0)
                    object.put("arrhythmia", false);
                else
                    object.put("arrhythmia", true);
                if (hsd == 0)
                    object.put("hsd", false);
                else
                    object.put("hsd", true);

                // 40 + 72 + 80 is summed to "192", matching the live-result ID input. The record's
                // own time, converted by String2TS, is the time part, so each stored reading gets
                // its own ID.
                object.put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac,
                        sys + pulse + dia + "", ByteBufferUtil.String2TS(time))));

                // One statistics point, with first argument 2, is recorded per record, carrying
                // that record's time.
                StatisticalManager.getInstance().statisticalPoint(2, time, type, mac);
                array.put(object);
                long ts = System.currentTimeMillis() / 1000;
            }
            // The data array is added even when no record was parsed, so an empty buffer yields an
            // empty list.
            objData.putOpt("data", array);

            insCallback.onNotify(mac, type, "historicaldata_bp", objData.toString());

        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onError(byte[] data) {
        int errorId = 0x000000ff & (int) data[0];
        JSONObject result = new JSONObject();
        try {
            result.put("type", type);
            result.put("error", errorId);
            result.put("description", getErrorDescription(errorId));

            insCallback.onNotify(mac, type, "error_bp", result.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /****************** rewrite function *******************/

    @Override
    public void destroy() {

        Log.p(logTag, Log.Level.INFO, "destroy");
        super.destroy();
    }

    /*************************************** Commands and data process ***********************************************/

    public void disableOfflineMeasure() {

        Log.p(logTag, Log.Level.INFO, "disableOfflineMeasure");
        // Frame 0xa1 0x24 with byte 2 = 0x00, the same value onOfflineSwitch maps to
        // disenable_offline_bp. No timeout is scheduled for this command.
        byte[] temp = new byte[] {(byte) 0xa1, (byte) 0x24, 0x00, 0x00, 0x00};
        protocol2.packageData(mac, temp);

        // The notification is built from the byte just sent, not from a reply from the device.
        onOfflineSwitch(temp[2]);
    }

    public void enableOfflineMeasure() {

        Log.p(logTag, Log.Level.INFO, "enableOfflineMeasure");
        // This is the same frame as the disable command, but with 0x55 in byte 2.
        byte[] temp = new byte[] {(byte) 0xa1, (byte) 0x24, (byte) 0x55, 0x00, 0x00};
        protocol2.packageData(mac, temp);
        
        onOfflineSwitch(temp[2]);
    }

    @Override
    public String getCommandDescription(int ins) {

        // 0x24 and 0x41 get BP5 descriptions, and every other code falls back to the superclass.
        String blank = null;
        switch (ins) {
            case 0x24:
                blank = "enbleOffline() or disableOffline() ";
                break;
            case 0x41:
                blank = "getOfflineData()";
                break;
            default:
                blank = super.getCommandDescription(ins);
        }

        return blank;
    }

    @Override
    public void getOfflineData() {

        Log.p(logTag, Log.Level.INFO, "getOffLineData");
        // Each call requests one chunk. onOfflineNum calls this for the first chunk, and
        // onOfflineChunk calls it for each further one.
        byte data[] = new byte[] {(byte) 0xa1, (byte) 0x41, (byte) 0x01, (byte) 0x00, (byte) 0x00};
        protocol2.packageData(mac, data);
        // When the chunk arrives, haveNewData calls cancelTimeout(0x41) before onOfflineChunk can
        // schedule the next request.
        scheduleTimeout(0x41, 4000, new int[] {0x41, 0x38});
    }

    @Override
    public void haveNewData(int ins, int type, byte[] data) {

        Log.p(logTag, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", ins), type,
                ByteBufferUtil.Bytes2HexString(data));

        if (type == 0) {
            // Compared with the live progress codes below, this list also covers 0x3b and 0x3a.
            if ((ins == 0x32) || (ins == 0x3b) || (ins == 0x30) || (ins == 0x3e) || (ins == 0x3c)
                    || (ins == 0x3d) || (ins == 0x36) || (ins == 0x38) || (ins == 0x3a)) {
                sendReadyUpdate();
            }
        }

        // Runs for every packet, so the progress cases cancel their own timeout before scheduling
        // a new one, and 0x41 chunks cancel the fetch timeout.
        cancelTimeout(ins);

        switch (ins) {
            case 0x20:// COMMAND_SWAP_NIBBLES

                swapNibbles(data);

                break;
            case 0x21:// COMMAND_BP_SETTINGS_ACK

                // The settings acknowledgement is reduced to its single offline bit.
                onOfflineStatus(data);

                break;
            case 0x32:// COMMAND_ZORE_OVER

                // Progress codes are dropped once a result, an error or a stop has set
                // isStopMeasure.
                if (isStopMeasure)
                    break;

                scheduleTimeout(0x32, 4000, 0x32, 0x3e, 0x3b, 0x38, 0x37, 0x36);

                insCallback.onNotify(mac, this.type, "zoreover_bp", new JSONObject().toString());

                break;
            case 0x36: // COMMAND_STOP_MEASURE_ACK

                isStopMeasure = true;
                onResult(data);

                break;
            case 0x37: // COMMAND_CLOSE_CUFF_SUCCESS

                // Reports interrupted_bp without setting isStopMeasure, so later progress packets
                // are still handled.
                insCallback.onNotify(mac, this.type, "interrupted_bp", null);

                break;
            case 0x38: // COMMAND_MEASURE_INTERRUPTED

                isStopMeasure = true;
                onError(data);

                break;
            case 0x3b:// COMMAND_STOP_MEASURE

                // A stop from the device ends the measurement in the same way a result or an error
                // does.
                isStopMeasure = true;

                insCallback.onNotify(mac, this.type, "stop", null);

                break;
            case 0x30:// COMMAND_ZORE_ING

                if (isStopMeasure)
                    break;

                scheduleTimeout(0x30, 4000, 0x30, 0x32, 0x3b, 0x38, 0x37);

                insCallback.onNotify(mac, this.type, "zoreing_bp", new JSONObject().toString());

                break;
            case 0x3c:// COMMAND_PULSE_WAVE

                if (isStopMeasure)
                    break;

                scheduleTimeout(0x3c, 4000, 0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xff);

                onPulseWave(data, false);

                break;
            case 0x3d:// COMMAND_HEART_BEAT

                if (isStopMeasure)
                    break;

                scheduleTimeout(0x3d, 4000, 0x3c, 0x3d, 0x3e, 0x36, 0x3b, 0x38, 0x37, 0xff);

                onPulseWave(data, true);

                break;
            case 0x3e:// COMMAND_PRESSURE

                if (isStopMeasure)
                    break;

                scheduleTimeout(0x3e, 4000, 0x3e, 0x3c, 0x3d, 0x3b, 0x38, 0x37, 0xff);

                onPressure(data);

                break;
            case 0x40: // COMMAND_OFFLINE_NUM

                onOfflineNum(data);

                break;
            case 0x41: // COMMAND_OFFLINE_OFFLINE_DATA

                onOfflineChunk(data);

                break;
            case 0xf0:// COMMAND_RECIVED_SWAP_NIBBLES

                reverseWords(data);

                break;
            default:
                // Every code without a case here, 0xff included, is handled by A1InsSetCommon.
                super.haveNewData(ins, type, data);
        }

    }

}
