/*
 * Decodes packets from a BP3M blood pressure monitor into JSON notifications for insCallback.
 * haveNewData is the single entry point. For type 0 packets with measurement codes it first calls
 * sendReadyUpdate, then it always cancels the timeout for the arriving instruction and dispatches
 * on the code to a private decoder, which passes its JSONObject to the callback with mac and type.
 * The inherited isStopMeasure flag carries state between packets: once a result, an interruption
 * or a reset sets it, later progress packets are dropped. Codes without a case here go to
 * A1InsSetCommon.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class A1InsSet_Bp3m is the ins implementation of the BP3M blood pressure monitor.
 */
public class A1InsSet_Bp3m extends A1InsSetCommon {

    private String logTag = "A1InsSet_Bp3m";

    /**
     * Instantiates a new a1 ins set_ bp3m.
     *
     * @param context
     *            the context
     * @param baseComm
     *            the base comm
     */
    public A1InsSet_Bp3m(Context context, BaseComm baseComm, String LTMacAddress, String userName,
            String type, InsCallback insCallback, BaseCommCallback commCallback) {

        super(context, baseComm, LTMacAddress, userName, type, insCallback, commCallback);
        Log.p(logTag, Log.Level.INFO, "A1InsSet_Bp3m——Constructor", LTMacAddress, userName, type);
        init(insCallback, userName, type, baseComm);
    }

    /************************ Process data *****************************/

    private void onPulseWave(byte[] newData, boolean heartbeat) {

        // Bytes 0 and 1 form a big-endian 16-bit raw value, scaled as (300 * raw + 150) / 4096 in
        // integer math. For example, 0x08 0x00 gives raw 2048 and (614400 + 150) / 4096 = 150.
        int pressure = (300 * (256 * (newData[0] & 0xff) + (newData[1] & 0xff)) + 150) / 4096;
        byte[] dataForPulseWave = new byte[8];
        // The payload is read as two pressure bytes followed by up to eight wave samples. With
        // fewer samples, the remaining slots of dataForPulseWave stay zero.
        System.arraycopy(newData, 2, dataForPulseWave, 0, newData.length - 2);

        // The samples are sent as one string of unsigned values such as "[12,40,...]", not as a
        // JSON array.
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
            // heartbeat is true only on the 0x3d path and false on the 0x3c path.
            result.put("heartbeat", heartbeat);
            result.put("wave", wave);

            insCallback.onNotify(mac, type, "online_pulsewave_bp", result.toString());
        } catch (Exception e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void swapNibbles(byte[] data) {
        // Byte 0, read unsigned, is the battery level. 0 or anything above 100 is reported as 100,
        // so 0x3C gives 60, while 0x00 and 0x96 (150) both give 100.
        int battery = 0x000000ff & (int) data[0];
        if (battery <= 0 || battery > 100) {
            battery = 100;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("battery", battery);

            // Battery goes through onNotifyDirect, while every other notification in this class
            // uses onNotify.
            insCallback.onNotifyDirect(mac, type, "battery_bp", result.toString());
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
        StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
        // Five unsigned bytes in order: systolic offset, diastolic, pulse, arrhythmia flag and hsd
        // flag. For example, 40, 80, 72, 0, 1 yields sys 120, dia 80, heartRate 72, arrhythmia
        // false and hsd true.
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
            // Any nonzero flag byte counts as true, not just 1.
            if (arrhythmia == 0)
                result.put("arrhythmia", false);
            else
                result.put("arrhythmia", true);
            if (hsd == 0)
                result.put("hsd", false);
            else
                result.put("hsd", true);

            // sys + pulse + "" adds the ints before turning them into text, so 120 and 72 give
            // "192". That text, the mac and the getTs() value go to getBPDataID, and the MD5 of
            // the result becomes dataID.
            result.put("dataID", MD5.md5String(
                    ByteBufferUtil.getBPDataID(mac, sys + pulse + "", ByteBufferUtil.getTs())));

            insCallback.onNotify(mac, type, "online_result_bp", result.toString());
        } catch (JSONException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onError(byte[] data) {
        // The error code is byte 0 unsigned. Its text comes from the inherited
        // getErrorDescription, and type is repeated inside the payload.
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

    /***************** Rewrite function **********************/
    @Override
    public void destroy() {

        Log.p(logTag, Log.Level.INFO, "destroy");
        super.destroy();
    }

    /*************************************** Commands and data process ***********************************************/

    @Override
    public String getCommandDescription(int ins) {

        return super.getCommandDescription(ins);
    }

    @Override
    public void haveNewData(int ins, int type, byte[] data) {

        Log.p(logTag, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", ins), type,
                ByteBufferUtil.Bytes2HexString(data));

        // sendReadyUpdate runs only for packet type 0 with one of these codes, and always before
        // the switch below handles the packet.
        if (type == 0) {
            if (ins == 0x32 || ins == 0x30 || ins == 0x3e || ins == 0x3c || ins == 0x3d
                    || ins == 0x36 || ins == 0x38) {
                sendReadyUpdate();
            }
        }

        // This runs for every instruction, so each progress case below cancels the timeout for its
        // own code and then schedules a fresh 4000 one.
        cancelTimeout(ins);

        switch (ins) {
            case 0x20:// COMMAND_SWAP_NIBBLES

                swapNibbles(data);

                break;
            case 0x32:// COMMAND_ZORE_OVER

                // Once isStopMeasure is set, late progress packets neither schedule a timeout nor
                // notify.
                if (isStopMeasure)
                    break;

                scheduleTimeout(0x32, 4000, 0x32, 0x3e, 0x3b, 0x38, 0x37);

                insCallback.onNotify(mac, this.type, "zoreover_bp", new JSONObject().toString());

                break;
            case 0x36: // COMMAND_STOP_MEASURE_ACK

                // The flag is set before the result is decoded, so progress packets arriving
                // afterwards are ignored. The 0x38 case does the same before reporting the error.
                isStopMeasure = true;
                onResult(data);

                break;
            case 0x38: // COMMAND_MEASURE_INTERRUPTED

                isStopMeasure = true;
                onError(data);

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
            case 0xff:

                // A reset ends the measurement: the flag is set, action_reset_bp3m is sent with a
                // null payload, and identify() is called.
                isStopMeasure = true;

                insCallback.onNotify(mac, this.type, "action_reset_bp3m", null);

                identify();

                break;
            case 0xf0:// COMMAND_RECIVED_SWAP_NIBBLES

                reverseWords(data);

                break;
            default:
                // Codes without a case here, including 0x3b and 0x37 from the timeout lists, are
                // handled by A1InsSetCommon.
                super.haveNewData(ins, type, data);
        }
    }

}
