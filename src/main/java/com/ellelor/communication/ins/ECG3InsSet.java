/*
 * Runs one BLE ECG device session. It sends identification, clock, measurement and battery
 * commands through a BleCommProtocol, and gets every reply back in haveNewData, because this
 * object is registered as the protocol's data callback. Each outgoing command passes a 4000 ms
 * timeout with the codes of its expected replies, and each incoming reply cancels the timeout for
 * its own code before it is handled. Electrode-status replies and online ECG packets share
 * pendingReset, which decides when the ECGOnline filter starts again.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOnline;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECG3InsSet extends IdentifyIns implements NewDataCallback {
    private InsCallback callback;
    private String deviceMac = "";
    private String userId = "";
    private String deviceName = "";
    private BaseCommProtocol protocol5;
    private BaseComm comm5;
    private Context context5;
    private BaseCommCallback commCallback;
    /**
     * Holds the last electrode status byte received. Only the value 1 makes the next online packet
     * re-initialise the filter, and a later status such as 2 overwrites it before that happens.
     */
    private int pendingReset = 0;
    /**
     * Index of the last online packet, or -1 until the first one arrives, so the first packet
     * always passes the sequence check.
     */
    private int lastPacketIndex = -1;
    /**
     * Created lazily by the first online packet and kept for the rest of the session, so the
     * filter state carries across packets.
     */
    ECGOnline ecgOnline;

    public ECG3InsSet(String deviceType, BaseComm comm, Context context, String dataFilePath, String userID, BaseCommCallback commCallback, InsCallback callback) {
        this.deviceName = deviceType;
        this.comm5 = comm;
        // Passing this object as the protocol callback is what routes decoded device replies into
        // haveNewData and haveNewDataUuid.
        this.protocol5 = new BleCommProtocol(context, comm, dataFilePath, (byte) -85, this);
        this.context5 = context;
        // The dataFilePath argument is stored as deviceMac and used as the address for every send,
        // notification and cloud report below.
        this.deviceMac = dataFilePath;
        this.userId = userID;
        this.callback = callback;
        this.commCallback = commCallback;
        initWithReceiver(callback, dataFilePath, userID, comm, this.protocol5, this.context5);
    }

    public void identify() {
        byte[] cmd;
        // Arms the timeout before sending, so a fast feedback reply always finds a pending timeout
        // to cancel.
        scheduleTimeout(250, 4000L, Command.Verification_Feedback.code, Command.Verification_Success.code, Command.Verification_Failed.code);
        cmd = buildRandomPacket((byte) -85);
        protocol5.packageData(deviceMac, cmd);
    }

    @Override
    public void haveNewData(int encrypted, int kc, byte[] data) {
        Command Command_number = Command.fromCode(encrypted);
        if (Command_number == Command.Unknown) {
            Log.p("", Log.Level.DEBUG, "haveNewData", String.format("Command(0x%02X)", Integer.valueOf(encrypted)), kc, ByteBufferUtil.Bytes2HexString(data));
        } else {
            Log.p("", Log.Level.DEBUG, "haveNewData", Command_number, kc, ByteBufferUtil.Bytes2HexString(data));
        }
        // Runs for every reply, including unknown codes, before the switch, so a known reply
        // clears its pending timeout even when it later fails validation.
        cancelTimeout(encrypted);

        JSONObject obj = new JSONObject();

        switch (Command_number) {
            case Verification_Feedback:
                // Second step of identification: the device's feedback data and the user id go
                // into a key packet, and the reply to that packet is either Verification_Success
                // or Verification_Failed.
                byte[] sendBuffer =
                        buildKeyPacket(data, userId, (byte) -85);
                scheduleTimeout(252, 4000L,
                        Command.Verification_Success.code, Command.Verification_Failed.code);
                protocol5.packageData(null, sendBuffer);
                break;
            case Verification_Success:
                commCallback.onConnectionStateChange(deviceMac, userId, 1, 0, null);
                break;
            case Verification_Failed:
                comm5.disconnect(deviceMac);
                reportError(1011, "", "certification");
                break;
            case SetTime_Success:
                callback.onNotify(deviceMac, userId, "action_set_time", obj.toString());
                break;
            case StartMeasure_Success:
                callback.onNotify(deviceMac, userId, "action_start_online_measurement", obj.toString());
                StatisticalManager.getInstance().statisticalPoint(1, null, userId, deviceMac);
                break;
            case StopMeasure_Success:
                callback.onNotify(deviceMac, userId, "action_stop_online_measurement", obj.toString());
                break;
            case Online_Data:
                // A gap is only reported. The index is still updated afterwards, so one lost
                // packet gives one report and the check then resyncs on the new index.
                if (!isExpectedSequence(kc)) {
                    reportError(2001, "lose online  packet " + lastPacketIndex + " " + kc, "");
                }
                lastPacketIndex = kc;
                // A packet of any other length is rejected before it reaches the filter, which is
                // only given 12-byte packets.
                if (data.length != 12) {
                    Log.w("", "data Length less than 12");
                    try {
                        obj.put("description", "data length error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(deviceMac, userId, "action_error",
                            obj.toString());
                    reportError(2001, "data length error < 12", "");
                    return;
                }
                reverseWords(data);
                break;
            case Electrode_Status:
                int electrodeStutas = (data[0] & 0xff);
                pendingReset = electrodeStutas;

                // Every status except 1 is echoed back by sending the same command byte to the
                // device. Status 1 gets no echo.
                if (electrodeStutas != 1) {
                    sendCommand((byte) encrypted);
                }
                // Statuses 1 to 3 describe electrode contact and are sent as a normal status
                // event. Any value of 4 or more, such as 6 for low power, is sent as an error
                // event with its description.
                if (electrodeStutas < 4) {
                    try {
                        obj.put("status", electrodeStutas);
                        obj.put("description", describeElectrodeStatus(electrodeStutas));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(deviceMac, userId, "action_electrode_status",
                            obj.toString());
                } else {
                    try {
                        obj.put("error_number", electrodeStutas);
                        obj.put("description", describeElectrodeStatus(electrodeStutas));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(deviceMac, userId, "action_error",
                            obj.toString());
                }
                break;
            case GetBattery_Success:
                try {
                    // Masking with 0xFF reads the byte as unsigned, so a raw byte of -56 reports
                    // 200 rather than a negative level.
                    obj.put("battery", data[0] & 0xFF);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onNotify(deviceMac, userId, "action_get_battery",
                        obj.toString());
                break;
        }
    }

    private void sendCommand(byte cmd) {
        try {
            // Every simple command is two bytes: the same leading byte the protocol was built
            // with, then the command code.
            byte[] send = new byte[]{(byte) -85, cmd};
            protocol5.packageData(deviceMac, send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportError(int errorCode, String error_desc, String data) {
        try {
            // Any exception from the cloud report is swallowed, so a failed report never
            // interrupts handling of device data.
            CloudService.getInstance().report(deviceMac, userId, errorCode + "",
                    error_desc, data);
        } catch (Exception e) {
        }
        ;
    }

    private void reverseWords(byte[] words) {
        if (ecgOnline == null) {
            ecgOnline = new ECGOnline();
            ecgOnline.onlineInit();
        }
        // electrode status 1 (electrode loss) resets the online filter
        if (pendingReset == 1) {
            ecgOnline.onlineInit();
            pendingReset = 0;
        }
        // The return value is a bit mask: bit 2 means a new heart rate is ready and bit 1 means
        // filtered samples are ready.
        int ret = ecgOnline.onlineDataFiltering(words);
        int HR = 0;
        if ((ret & 2) != 0) {
            HR = ecgOnline.getOnlineHR();
        }
        // Nothing is emitted unless samples are ready, so a heart rate without samples is dropped.
        // When samples come without a new rate, the rate sent is 0.
        if ((ret & 1) != 0) {
            float[] onlineData = ecgOnline.getOnlineData();
            JSONArray mJSONArray = new JSONArray();
            for (float content : onlineData) {
                mJSONArray.put(Float.valueOf(content));
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("", HR);
                obj.put("data", mJSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            callback.onNotify(deviceMac, userId, "action_sync_online_data",
                    obj.toString());
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }

    public void setTime() {
        Log.p("", Log.Level.INFO, "setTime");
        byte[] cmd = new byte[8];
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        mFormat.setTimeZone(TimeZone.getDefault());
        // The current time is formatted in the default time zone and then split back into numeric
        // fields. For example, 14:07:09 gives hour 14, minute 7 and second 9.
        String dateTime = mFormat.format(new Date(System.currentTimeMillis()));
        // The year is sent as an offset from 2000, so it fits in one byte.
        Integer year = Integer.parseInt(dateTime.split(" ")[0].split("-")[0]) - 2000;
        Integer month = Integer.parseInt(dateTime.split(" ")[0].split("-")[1]);
        Integer day = Integer.parseInt(dateTime.split(" ")[0].split("-")[2]);
        Integer hour = Integer.parseInt(dateTime.split(" ")[1].split(":")[0]);
        Integer minute = Integer.parseInt(dateTime.split(" ")[1].split(":")[1]);
        Integer second = Integer.parseInt(dateTime.split(" ")[1].split(":")[2]);
        cmd[0] = (byte) 0xAB;
        cmd[1] = (byte) 0xA1;
        cmd[2] = (year).byteValue();
        cmd[3] = (month).byteValue();
        cmd[4] = (day).byteValue();
        cmd[5] = (hour).byteValue();
        cmd[6] = (minute).byteValue();
        cmd[7] = (second).byteValue();
        protocol5.packageData(deviceMac, cmd);
        // Unlike identify, this timeout is armed after the packet is sent.
        scheduleTimeout(Command.SetTime_Success.code, 4000L, Command.SetTime_Success.code);
    }

    public void startMeasure() {
        Log.p("", Log.Level.INFO, "startMeasure");
        // Requests are sent with the same code that the device's success reply carries, so one
        // enum value serves as both command and reply.
        sendCommand((byte) Command.StartMeasure_Success.code);
        // Online_Data's code is listed with the acknowledgment code, so streamed data is counted
        // among the expected replies to this command.
        scheduleTimeout(Command.StartMeasure_Success.code, 4000L,
                Command.StartMeasure_Success.code, Command.Online_Data.code);
    }

    public void stopMeasure() {
        Log.p("", Log.Level.INFO, "stopMeasure");
        sendCommand((byte) Command.StopMeasure_Success.code);
        scheduleTimeout(Command.StopMeasure_Success.code, 4000L, Command.StopMeasure_Success.code);
    }

    public void getBattery() {
        Log.p("", Log.Level.INFO, "getBattery");
        sendCommand((byte) Command.GetBattery_Success.code);
        scheduleTimeout(Command.GetBattery_Success.code, 4000L, Command.GetBattery_Success.code);
    }

    // packet indices advance by 2 and wrap at 256; the first packet is always accepted
    private boolean isExpectedSequence(int current) {
        // Example: if lastPacketIndex is 254, then 256 or 0 is accepted, because 254 + 2 - 256 = 0
        // covers the wrap.
        return ((current == lastPacketIndex + 2) || (current == lastPacketIndex + 2 - 256) || (lastPacketIndex == -1));
    }

    private String describeElectrodeStatus(int status) {
        String value;
        switch (status) {
            case 1:
                value = "Electrode Loss.";
                break;
            case 2:
                value = "Electrode Loss Recovery.";
                break;
            case 3:
                value = "Electrode Loss Timeout.";
                break;
            case 4:
                value = "SDCard Communication Error.";
                break;
            case 5:
                value = "Collection Module Error.";
                break;
            case 6:
                value = "Low Power.";
                break;
            case 7:
                value = "Device Memory Full.";
                break;
            default:
                value = "Unknown";
        }
        return value;
    }

    public void destroy() {
        // The callbacks, context and protocol are dropped, but comm5 and ecgOnline are kept.
        commCallback = null;
        callback = null;
        context5 = null;
        if (protocol5 != null) {
            protocol5.destroy();
        }
        protocol5 = null;
    }

    private enum Command {
        Unknown(0x00),
        Verification_Feedback(0xfb),
        Verification_Success(0xfd),
        Verification_Failed(0xfe),
        SetTime_Success(0xa1),
        StartMeasure_Success(0xa2),
        Online_Data(0xa3),
        StopMeasure_Success(0xa4),
        Electrode_Status(0xa5),
        GetBattery_Success(0xa6);

        int code;

        private Command(int index) {
            this.code = index;
        }

        @Override
        public String toString() {
            return String.format("", name(), Integer.valueOf(code));
        }

        /**
         * A linear search over all values. Any code that matches none of them, including 0x00,
         * maps to Unknown, which the switch in haveNewData does not handle.
         */
        static Command fromCode(int code) {
            Command[] values = values();
            for (Command v : values) {
                if (v.code == code) {
                    return v;
                }
            }
            return Unknown;
        }
    }

}
