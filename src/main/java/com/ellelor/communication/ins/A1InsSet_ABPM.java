/*
 * Drives an ABPM monitor on top of the shared A1 command set. Each public request builds a [device
 * type][command][args] frame, arms a timeout and hands the frame to protocol2; haveNewData then
 * turns the answer with the same code into a JSON action on the callback, and passes codes it does
 * not handle to the superclass. Stored records arrive in chunks, which are merged in offlineBuffer
 * and parsed once the monitor marks the last one. askPressureData must keep one value for a whole
 * read, since it decides both the request argument and the record size used when parsing.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.control.ABPMControl.AutoMeasureTimeSetting;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ambulatory blood pressure monitor (ABPM), an A1 monitor that also measures on its own on a
 * loop scheme. Besides the A1 commands it has: 0x41 stored records (as the BP5), 0x43 delete them
 * all, 0x23 the display unit, 0x50 / 0x51 ask / set the loop scheme, 0x52 start or stop the loop,
 * 0x53 / 0x54 ask / set the id string. Each is answered with the same code.
 */
public class A1InsSet_ABPM extends A1InsSetCommon {

    private String logTag = "A1InsSet_ABPM";

    /** Stored records are read with the cuff pressure of each (2 more bytes a record). */
    public boolean askPressureData = false;

    /**
     * Chunks of the current stored-record read, merged until the last chunk arrives; null between
     * reads.
     */
    private byte[] offlineBuffer;

    public A1InsSet_ABPM(Context context, BaseComm comm, String userName, String mac, String type, InsCallback callback,
                         BaseCommCallback commCallback) {
        super(context, comm, userName, mac, type, callback, commCallback);
        Log.p(logTag, Log.Level.INFO, "A1InsSet_ABPM", userName, mac, type);
        init(callback, mac, type, comm);
    }

    /**
     * The timeout waits for an answer with the same code or the 0x38 error. With no args the frame
     * is just two bytes: send(0x43) hands [deviceType, 0x43] to protocol2.
     */
    private void send(int command, byte... args) {
        byte[] data = new byte[args.length + 2];
        data[0] = deviceType;
        data[1] = (byte) command;
        System.arraycopy(args, 0, data, 2, args.length);
        scheduleTimeout(command, 4000, command, 0x38);
        protocol2.packageData(mac, data);
    }

    @Override
    public void getOfflineData() {
        Log.p(logTag, Log.Level.INFO, "getOfflineData");
        // Cleared so that a new read does not append to chunks left over from a read that never
        // finished.
        offlineBuffer = null;
        // The first argument selects 8-byte (0x01) or 10-byte (0x02) records; the two zero bytes
        // are the same on every chunk request.
        send(0x41, (byte) (askPressureData ? 0x02 : 0x01), (byte) 0x00, (byte) 0x00);
    }

    public void deleteAllMemory() {
        Log.p(logTag, Log.Level.INFO, "deleteAllMemory");
        send(0x43);
    }

    public void setDisplayUnit(int unit) {
        Log.p(logTag, Log.Level.INFO, "setDisplayUnit", unit);
        send(0x23, (byte) unit);
    }

    public void askLoopMeasureScheme() {
        Log.p(logTag, Log.Level.INFO, "askLoopMeasureScheme");
        send(0x50);
    }

    /**
     * [loop][time][n], then per setting: hour, minute, interval (minutes), and the flags: bit 0 / 1
     * vibration / sound 5 minutes ahead, 2 / 3 the same 30 minutes ahead, 4 measure again after 90
     * seconds, 5 after 10 minutes.
     */
    public void setLoopMeasureScheme(boolean isLoop, int time, List<AutoMeasureTimeSetting> settings) {
        Log.p(logTag, Log.Level.INFO, "setLoopMeasureScheme", isLoop, time, settings);
        // Three header bytes plus four per setting, so two settings give 11 bytes; every value
        // cast to byte keeps only its low 8 bits.
        byte[] args = new byte[3 + 4 * settings.size()];
        args[0] = (byte) (isLoop ? 1 : 0);
        args[1] = (byte) time;
        args[2] = (byte) settings.size();
        for (int i = 0; i < settings.size(); i++) {
            AutoMeasureTimeSetting s = settings.get(i);
            args[3 + 4 * i] = (byte) s.getHour();
            args[4 + 4 * i] = (byte) s.getMinute();
            args[5 + 4 * i] = (byte) s.getMeasureInterval();
            // Flags are ORed bit by bit: the five-minute vibration together with the 90-second
            // remeasure gives 1 | 16 = 17.
            args[6 + 4 * i] = (byte) ((s.isAheadFiveVibration() ? 1 : 0) | (s.isAheadFiveSound() ? 2 : 0)
                    | (s.isAheadThirtyVibration() ? 4 : 0) | (s.isAheadThirtySound() ? 8 : 0)
                    | (s.isNinetySecondRemeasure() ? 16 : 0) | (s.isTenMinuteRemeasure() ? 32 : 0));
        }
        send(0x51, args);
    }

    public void changeLoopMeasureStatusToStart(boolean isStart) {
        Log.p(logTag, Log.Level.INFO, "changeLoopMeasureStatusToStart", isStart);
        // Sent straight to protocol2 without a timeout, so nothing waits for an answer to 0x52.
        protocol2.packageData(mac, new byte[]{deviceType, 0x52, (byte) (isStart ? 1 : 0)});
    }

    public void askIDString() {
        Log.p(logTag, Log.Level.INFO, "askIDString");
        send(0x53);
    }

    /** At most 16 characters are kept. */
    public void setIDString(String idString) {
        Log.p(logTag, Log.Level.INFO, "setIDString", idString);
        byte[] id = idString.getBytes(StandardCharsets.US_ASCII);
        // Bytes past the 16th are dropped, and a shorter id is sent as it is, without padding.
        send(0x54, Arrays.copyOf(id, Math.min(id.length, 16)));
    }

    private void notify(String action, JSONObject message) {
        // A null message reaches the callback as a null string, not as an empty JSON object.
        callback.onNotify(mac, type, action, message == null ? null : message.toString());
    }

    @Override
    public void haveNewData(int cmd, int ins, byte[] data) {
        Log.p(logTag, Log.Level.DEBUG, "haveNewData", String.format("0x%02X", cmd), ins, ByteBufferUtil.Bytes2HexString(data));
        // Every answer first cancels the timeout armed under its own code, even one the superclass
        // then handles.
        cancelTimeout(cmd);
        try {
            switch (cmd) {
                case 0x20:
                    notify("action_battery_abpm", new JSONObject().put("battery", data[0] & 0xff));
                    break;
                case 0x21:
                    notify("action_function_information_abpm", new JSONObject().put("function", ByteBufferUtil.Bytes2HexString(data)));
                    break;
                case 0x23:
                    notify("action_set_unit_success_abpm", new JSONObject());
                    break;
                case 0x36:
                    // isStopMeasure is set on a result, an error or a stop (0x36, 0x38, 0x3b),
                    // never on an interruption.
                    isStopMeasure = true;
                    // The monitor sends sys - dia in byte 0 and dia in byte 1: bytes 40 and 80
                    // give dia 80 and sys 120.
                    int dia = data[1] & 0xff;
                    int sys = (data[0] & 0xff) + dia;
                    StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                    // The id adds sys and pulse as numbers before turning them into text, so sys
                    // 120 and pulse 70 give "190", which is hashed with the mac and the current
                    // time.
                    notify("action_online_result_abpm", new JSONObject().put("sys", sys).put("dia", dia).put("heartRate", data[2] & 0xff)
                            .put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, sys + (data[2] & 0xff) + "", ByteBufferUtil.getTs()))));
                    break;
                case 0x37:
                    notify("action_interrupted_abpm", null);
                    break;
                case 0x38:
                    isStopMeasure = true;
                    int error = data[0] & 0xff;
                    notify("error_bp", new JSONObject().put("type", type).put("error", error).put("description", getErrorDescription(error)));
                    break;
                case 0x3b:
                    isStopMeasure = true;
                    notify("stop", null);
                    break;
                case 0x40:
                    int num = data[1] & 0xff;
                    // When the superclass flag getOfflineData is clear, only the count is
                    // reported. When it is set, a zero count ends the read with an empty object
                    // and any other count starts the chunked read.
                    if (!getOfflineData) {
                        notify("action_historical_num_abpm", new JSONObject().put("offlinenum", num));
                    } else if (num == 0) {
                        notify("historical_data_abpm", new JSONObject());
                    } else {
                        getOfflineData();
                    }
                    break;
                case 0x41:
                    // [..][more chunks][records]: a zero in byte 1 marks the last chunk
                    offlineBuffer = ByteBufferUtil.BufferMerger(offlineBuffer, ByteBufferUtil.bytesCutt(2, data.length - 1, data));
                    if (data[1] != 0x00) {
                        // Each further chunk is asked with exactly the arguments of the first
                        // request.
                        send(0x41, (byte) (askPressureData ? 0x02 : 0x01), (byte) 0x00, (byte) 0x00);
                    } else {
                        onHistoricalData(offlineBuffer);
                        offlineBuffer = null;
                    }
                    break;
                case 0x43:
                    notify("action_delete_all_memory_success_abpm", new JSONObject());
                    break;
                case 0x50:
                    onLoopScheme(data);
                    break;
                case 0x51:
                    notify("action_set_cycle_measure_success_abpm", new JSONObject());
                    break;
                case 0x53:
                    notify("action_ask_id_abpm", new JSONObject().put("id", new String(data, StandardCharsets.US_ASCII).trim()));
                    break;
                case 0x54:
                    notify("action_set_id_success_abpm", new JSONObject());
                    break;
                default:
                    super.haveNewData(cmd, ins, data);
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            Log.p(logTag, Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /** 8-byte records as the BP5's (year, month, day, hour, minute, sys - dia, dia, pulse), then the pressure if asked. */
    private void onHistoricalData(byte[] data) throws JSONException {
        // The record size follows askPressureData at parse time, so it must equal the value in
        // force when the read was requested.
        int size = askPressureData ? 10 : 8;
        JSONArray records = new JSONArray();
        // Only whole records are parsed and a trailing fragment is ignored, so 20 bytes of 8-byte
        // records give two.
        for (int at = 0; at + size <= data.length; at += size) {
            // Each date byte is masked to its field: the year is the low 7 bits plus 2000, the
            // month 4 bits, the day 5, and the hour and minute 6.
            String time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00", (data[at] & 0x7f) + 2000, data[at + 1] & 0x0f,
                    data[at + 2] & 0x1f, data[at + 3] & 0x3f, data[at + 4] & 0x3f);
            int dia = data[at + 6] & 0xff;
            int sys = (data[at + 5] & 0xff) + dia;
            int pulse = data[at + 7] & 0xff;
            JSONObject record = new JSONObject().put("time", time).put("sys", sys).put("dia", dia).put("heartRate", pulse)
                    .put("dataID", MD5.md5String(ByteBufferUtil.getBPDataID(mac, sys + pulse + "", ByteBufferUtil.String2TS(time))));
            if (askPressureData) {
                // A big-endian raw value scaled in integer arithmetic: raw 2048 gives (300 * 2048
                // + 150) / 4096 = 150.
                record.put("pressure", (300 * ((data[at + 8] & 0xff) * 256 + (data[at + 9] & 0xff)) + 150) / 4096);
            }
            StatisticalManager.getInstance().statisticalPoint(2, time, type, mac);
            records.put(record);
        }
        notify("historical_data_abpm", new JSONObject().put("data", records));
    }

    /** [loop][time][n], then n settings of 4 bytes as setLoopMeasureScheme sends them. */
    private void onLoopScheme(byte[] data) throws JSONException {
        JSONArray settings = new JSONArray();
        // Settings start at byte 3, and the loop takes every whole 4-byte group after that.
        for (int at = 3; at + 4 <= data.length; at += 4) {
            settings.put(new JSONObject().put("hour", data[at]).put("minute", data[at + 1]).put("interval", data[at + 2] & 0xff)
                    .put("flags", data[at + 3]));
        }
        // loop is true for any non-zero first byte; time is read unsigned.
        notify("action_get_cycle_measure_abpm", new JSONObject().put("loop", data[0] != 0).put("time", data[1] & 0xff)
                .put("settings", settings));
    }
}
