/*
 * Drives one session with a pressure-measuring device over a BaseComm link. Command methods hand
 * payloads to the protocol, and the protocol is pointed back at this object, so decoded replies
 * arrive in haveNewData. There they are dispatched by command code into JSON notifications sent
 * through InsCallback. Zeroing and pressure progress are recorded per MAC in the
 * AbiControlSubManager singleton, which decides when the next step is sent. Authentication runs as
 * identify, then a 0xfb challenge answered with a key packet, then either 0xfd, reported through
 * BaseCommCallback as state 1, or 0xfe, which disconnects and reports to the cloud service.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abi
 */

public class AbiInsSet extends IdentifyIns implements NewDataCallback {

    private final BaseComm comm3;
    private BaseCommProtocol protocol3;
    private Context context3;
    private String mac,type,position;
    private InsCallback callback;
    private BaseCommCallback commCallback;
    /**
     * Set by the first 0x36 reply and cleared only in startMeasure, so a second measurement
     * started any other way has its 0x36 result dropped.
     */
    private boolean pulseWaveSent = false;

    public AbiInsSet(Context context, BaseComm comm, BaseCommProtocol protocol, String instructionType,
                     String mac, String type, String position, InsCallback callback, BaseCommCallback commCallback) {
        protocol3 = protocol;
        // Registers this object with the protocol so decoded frames are delivered to haveNewData;
        // this must happen before any packageData call can produce a reply.
        protocol3.setInsSet(this);
        context3 = context;
        this.mac = mac;
        this.type = type;
        this.position = position;
        this.callback = callback;
        this.commCallback = commCallback;
        comm3 = comm;
        // Hands the callback, MAC, type and link to the IdentifyIns parent, after the fields it
        // may rely on have been assigned.
        init(this.callback,this.mac,this.type,comm);
    }

    // ------------------------------------------------------instruction--------------------------------------------------------

    /**
     * 开始测量
     */
    public void startMeasure() {
        pulseWaveSent = false;// 确保结果数据每次测量只处理一次
        byte[] bytes = {};
        protocol3.packageData(null, bytes);
    }

    /**
     * 中断测量
     */
    public void interruptMeasure() {
        byte[] bytes = {};
        protocol3.packageData(null,bytes);
        // The "stop_app" notice fires 500 after sending, on the Timer's own background thread, so
        // the callback can be invoked off the caller's thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onNotify(mac, type, "stop_app", "");
            }
        }, 500);
    }

    /**
     * Sent from the 0x30 handler only after a successful zeroing, and only once the manager
     * reports that this MAC need not wait any longer.
     */
    private void generateRandomKey() {
        byte[] bytes = {};
        protocol3.packageData(null,bytes);
    }

    /**
     * 电量
     */
    public void getBatteryLevel() {
        byte[] bb = {};
        protocol3.packageData(null,bb);
        // The timeout is keyed by 0x20, and haveNewData cancels it when a reply with that command
        // arrives.
        scheduleTimeout(0x20,4*1000,0x20,0x38);
    }

    /**
     * 认证
     */
    public void identify() {
        // The timeout is armed before the packet is sent, so a fast reply cannot arrive before the
        // timeout exists.
        scheduleTimeout(0xfa, 4 * 1000, 0xfb, 0xfd, 0xfe);
        // The device answers this packet with 0xfb, whose payload is turned into the key packet in
        // haveNewData.
        protocol3.packageData(null, buildRandomPacket((byte) 0xa1));
    }

    /**
     * Gives 0x20 a readable name and leaves every other code to the parent.
     */
    @Override
    public String getCommandDescription(int command) {
        switch (command) {
            case 0x20:
                return "getBatteryLevel()";
        }
        return super.getCommandDescription(command);
    }

    @Override
    public void haveNewData(int command, int length, byte[] data) {
        // A zero-length frame is acknowledged and then still runs through the switch, so cases
        // that index data assume the frame carries the bytes they read.
        if (length == 0) {
            clearUpgradingState();
        }
        // Any timeout keyed by this reply's command is cancelled before decoding.
        cancelTimeout(command);
        JSONObject jsonObject = new JSONObject();
        switch (command) {
            case 0x20:
                // The byte is read unsigned, and 0 or anything above 100 is reported as 100: 0x96
                // (150) gives 100, 0 gives 100, and 57 stays 57.
                int battery = data[0] & 0xFF;
                if (battery > 100 || battery <= 0) {
                    battery = 100;
                }
                try {
                    jsonObject.put("mac", mac);
                    jsonObject.put("type", type);
                    jsonObject.put("battery", battery);
                    callback.onNotify(mac, type, "battery_abi", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x24:
                break;
            case 0x30:// 调零
                // On success the zeroing is recorded for this MAC before the manager is asked
                // whether to proceed. On failure "zeroing_bp" is sent and the method returns.
                if ((data[0] & 0x01) == 0x01) { // 调零返回 成功 失败
                    try {
                        jsonObject.put("type", type);
                        callback.onNotify(mac, type, "zero_over_bp", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AbiControlSubManager.getInstance().setZore(mac);
                    if (AbiControlSubManager.getInstance().notNeedWaitZore(mac)) {
                        generateRandomKey();
                    }
                } else {
                    try {
                        jsonObject.put("type", type);
                        callback.onNotify(mac, type, "zeroing_bp", jsonObject.toString());
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 0x31:
                break;
            case 0x32:
                break;
            case 0x3c:
                handlePulseWave(data, false);
                // Bit 0 of the last byte marks the point where pressure progress is recorded;
                // sendReadyUpdate follows once the manager reports no further wait for this MAC.
                if ((data[data.length - 1] & 0x01) == 0x01) {
                    AbiControlSubManager.getInstance().setPressure(mac);
                    if (AbiControlSubManager.getInstance().notNneedWaitPressure(mac)) {
                        sendReadyUpdate();
                    }
                }
                break;
            case 0x36:
                // Only the first result frame of a measurement is decoded.
                if (!pulseWaveSent) {
                    pulseWaveSent = true;
                    reverseWords(data);// 结果数据
                }
                break;
            case 0x38:
                // Read unsigned; codes above 16 get an empty description.
                int errorCode = data[0] & 0xFF;
                try {
                    jsonObject.put("type", type);
                    jsonObject.put("error_abi_num", errorCode);
                    jsonObject.put("error_abi_description", getErrorDescription(errorCode));
                    callback.onNotify(mac, type, "error_abi", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x3d:
                handlePulseWave(data, true);
                if ((data[data.length - 1] & 0x01) == 0x01) {
                    AbiControlSubManager.getInstance().setPressure(mac);
                    if (AbiControlSubManager.getInstance().notNneedWaitPressure(mac)) {
                        sendReadyUpdate();
                    }
                }
                break;
            case 0x3e:// 压力在线数据
                // Big-endian 16-bit raw value scaled by 300/4096 with 150 added before integer
                // division: bytes 0x08,0x00 give raw 2048 and (614400+150)/4096 = 150, and raw
                // 4095 gives 299.
                int pressurenow = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;
                try {
                    jsonObject.put("pressure", pressurenow);
                    callback.onNotify(mac, type, "online_pressure_bp", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0x3b:// 关机
                try {
                    jsonObject.put("mac", mac);
                    jsonObject.put("type", type);
                    callback.onNotify(mac, type, "stop_device", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0xfb:
                // The key packet is built from the challenge bytes, and its timeout is armed
                // before it is sent.
                byte[] retbytes = buildKeyPacket(data,"BPabi",(byte) 0xa1);
                scheduleTimeout(0xfc, 4 * 1000, 0xfd, 0xfe);
                protocol3.packageData(null,retbytes);
                break;
            case 0xfd:
                // An empty position registers the MAC through addAbiControlSubUp, "abi_unknown" is
                // reported as "unknown", and other values leave "position" out of the map.
                final Map<String, String> map = new HashMap<>();
                map.put("subtype", "");
                if (position.equals("")) {
                    map.put("position", "");
                    AbiControlSubManager.getInstance().addAbiControlSubUp(mac);
                } else if (position.equals("")) {
                    map.put("position", "");
                    AbiControlSubManager.getInstance().addAbiControlSubDown(mac);
                } else if (position.equals("abi_unknown")) {
                    map.put("position", "unknown");
                }
                commCallback.onConnectionStateChange(mac, type, 1, 0, map);
                break;
            case 0xfe:// 认证失败
                // The link is dropped first, then event 1011 is reported under the "certification"
                // type.
                comm3.disconnect();
                reportEvent(1011, "", "certification");
                break;
            default:
                Log.i("", "no method");
                // Codes not handled here go to the parent's onDeviceData.
                super.onDeviceData(command, length, data);
        }
    }

    @Override
    public void haveNewDataUuid(String uuidService, byte[] data) {
    }

    public void destroy() {
    }

    /**
     * 应答
     */
    private void clearUpgradingState() {
        // Acknowledges a zero-length frame by sending the single byte 0xa1 through packageDataAsk
        // rather than packageData.
        byte[] clearBytes = {(byte) 0xa1};
        protocol3.packageDataAsk(clearBytes);
    }

    /**
     * Sent from the 0x3c/0x3d handlers once the manager reports that this MAC need not wait for
     * pressure.
     */
    private void sendReadyUpdate() {
        byte[] clearBytes = {};
        protocol3.packageData(null,clearBytes);
    }

	/*-----------------------------------------------------event-------------------------------------------------*/

    /**
     * 脉波
     */
    private void handlePulseWave(byte[] data, boolean abiflag) {
        // Uses the same pressure formula as the 0x3e case, and copies bytes 2 to 9 as eight
        // samples, so data must hold at least 10 bytes. The samples go out as a string such as
        // "[12,40,...]" rather than a JSON array, with heartbeat true for 0x3d and false for 0x3c.
        int pressure = (((data[0] & 0xff) * 256 + (data[1] & 0xff)) * 300 + 150) / 4096;
        byte[] pulsewave = new byte[8];

        for (int i = 2; i < 10; i++) {
            pulsewave[i - 2] = data[i];
        }
        String wave = "["
                + String.valueOf(pulsewave[0] & 0xff) + ","
                + String.valueOf(pulsewave[1] & 0xff) + ","
                + String.valueOf(pulsewave[2] & 0xff) + ","
                + String.valueOf(pulsewave[3] & 0xff) + ","
                + String.valueOf(pulsewave[4] & 0xff) + ","
                + String.valueOf(pulsewave[5] & 0xff) + ","
                + String.valueOf(pulsewave[6] & 0xff) + ","
                + String.valueOf(pulsewave[7] & 0xff) + "]";
        // Every exception from JSON building or the callback is caught and printed, so a failing
        // listener does not stop frame handling.
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("pressure", pressure);
            jsonObject1.put("heartbeat", abiflag);
            jsonObject1.put("pulse_wave", wave);
            callback.onNotify(mac, type, "online_pulse_wave_bp", jsonObject1.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对结果数据进行解析
     */
    private void reverseWords(byte[] data) {
        // A statistics point is logged for this MAC each time a result is decoded.
        StatisticalManager.getInstance().statisticalPoint(1, null, "", mac);
        int low_pressure = data[0] & 0xff;
        int pulsepressure = data[1] & 0xff;
        int pulse = data[2] & 0xff;
        int pathologicalHeartbeat = (data[3] != 0) ? 1 : 0;
        int armData = data[4] & 0xff;
        // Each field is one unsigned byte, and high pressure is low plus pulse pressure: low 80
        // and pulse pressure 40 give 120.
        int high_pressure = low_pressure + pulsepressure;
        long ts = System.currentTimeMillis() / 1000;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("high_pressure", high_pressure);
            jsonObject.put("low_pressure", low_pressure);
            jsonObject.put("pulse", pulse);
            jsonObject.put("", pathologicalHeartbeat);
            jsonObject.put("", armData);
            // The data id is the MD5 of an id built from the MAC, the pulse and
            // ByteBufferUtil.getTs().
            String dataid = MD5.md5String(ByteBufferUtil.getBPDataID(mac, "" + pulse, ByteBufferUtil.getTs()));
            jsonObject.put("dataid", dataid);
            callback.onNotify(mac, type, "online_result_bp", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 血压错误描述
     */
    private String getErrorDescription(int errorCode) {
        // Maps device codes 0 to 16 to English text; any other code returns an empty string.
        String description = "";
        switch (errorCode) {
            case 0:
                description = "Not find a suitable zero in 20s.";
                break;
            case 1:
                description = "Not find high pressure.";
                break;
            case 2:
                description = "Not find low pressure or the high pressure value is lower than the low pressure value.";
                break;
            case 3:
                description = "Pressurization fast.";
                break;
            case 4:
                description = "Pressurization slow.";
                break;
            case 5:
                description = "Pressure exceeds 300mmHg.";
                break;
            case 6:
                description = "Time of pressure greater than 15 mmHg exceeds 160s.";
                break;
            case 7:
                description = "EE read and write error.";
                break;
            case 8:
                description = "EE three backup data error.";
                break;
            case 9:
                description = "Retention.";
                break;
            case 10:
                description = "SPAN value error.";
                break;
            case 11:
                description = "CRC errors.";
                break;
            case 12:
                description = "Connect error.";
                break;
            case 13:
                description = "Low power tips.";
                break;
            case 14:
                description = "High or low pressure value of measurement exceeds the set upper limit.";
                break;
            case 15:
                description = "High or low pressure value of measurement exceeds the set lower limit.";
                break;
            case 16:
                description = "Arm movement during the measurement over the machine set point.";
                break;
        }
        return description;
    }

    /**
     * 上报事件
     */
    private void reportEvent(int EventId, String EventDescription, String typeEvent) {
        // The numeric id is sent as a string, and any exception from the cloud call is printed and
        // swallowed.
        try {
            CloudService.getInstance().report(mac, type, EventId + "", EventDescription, typeEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
