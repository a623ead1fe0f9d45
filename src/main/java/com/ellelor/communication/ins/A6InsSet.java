/*
 * Drives the HS2 scale over BLE. identify starts a random/key handshake that ends in the connected
 * state; after that, requests framed with the product byte go through the BLE protocol, and its
 * answers come back to haveNewData. Answers become JSON actions on the client callback, and
 * unknown codes go to onDeviceData. Stored weights arrive as a count followed by record packets,
 * which accumulate in history until recordNum records have come. destroy unregisters the receiver,
 * releases the protocol and drops the callback, after which answers are no longer reported.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BleCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.install.CloudService;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HS2 scale (BLE, product byte 0xA6). After the identification (0xFA .. 0xFD) the scale keeps
 * an idle link until stopLink tells it what to do: 1 weigh (with the unit and user set before),
 * then it sends 0x31 ready, 0x32 live weights and 0x33 the result; 2 send its stored weights,
 * 0x40 [count hi][count lo], then 0x46 [n][n records of 8 bytes: year - 2000, month, day, hour,
 * minute, second, weight hi, lo]. Weights are in 0.1 kg. 0x20 answers getBattery, 0x38 [code] is
 * an error of the scale; the upgrade commands (0xD0 ..) are IdentifyIns'.
 */
public class A6InsSet extends IdentifyIns implements NewDataCallback {

    private static final byte PRODUCT = (byte) 0xA6;

    private BaseCommProtocol protocol;
    private BaseComm comm;
    private Context context;
    private BaseCommCallback commCallback;
    private InsCallback callback;
    private String mac;
    private String type;
    /**
     * Sent with every stopLink; it stays 1 until setUnitAndUserId changes it.
     */
    private int unit = 1;
    private int userId;
    /**
     * recordNum and history are set by the 0x40 count answer; history is null outside a read, so
     * record packets outside one are ignored.
     */
    private int recordNum;
    private JSONArray history;

    public A6InsSet(String userName, Context context, BaseComm comm, String mac, String type, BaseCommCallback commCallback,
                    InsCallback insCallback) {
        Log.p("A6InsSet", Log.Level.INFO, "A6InsSet_Constructor", userName, mac, type);
        this.comm = comm;
        this.context = context;
        this.mac = mac;
        this.type = type;
        this.commCallback = commCallback;
        this.callback = insCallback;
        protocol = new BleCommProtocol(context, comm, mac, PRODUCT, this);
        initWithReceiver(insCallback, mac, type, comm, protocol, context);
    }

    /**
     * Arms no timeout itself; each public request schedules its own before calling it.
     */
    private void send(int command, int... args) {
        protocol.packageData(mac, ByteBufferUtil.command(PRODUCT, command, args));
    }

    public void identify() {
        // Waits for 0xFB to continue the handshake, or for 0xFD / 0xFE to end it.
        scheduleTimeout(0xFA, 4000, 0xFB, 0xFD, 0xFE);
        protocol.packageData(mac, buildRandomPacket(PRODUCT));
    }

    public void getBattery() {
        scheduleTimeout(0x20, 4000, 0x20, 0x38);
        send(0x20);
    }

    /** The unit (1 kg, 2 lb, 3 st) and the user (0 ..) the next weighing is for. */
    public void setUnitAndUserId(int unit, int userId) {
        // Stored only: nothing is sent until stopLink, which carries both values.
        this.unit = unit;
        this.userId = userId;
    }

    public void stopLink(int mode) {
        // 0x31 follows a weigh request and 0x40 a request for stored weights, while 0x38 is a
        // scale error.
        scheduleTimeout(0x30, 4000, 0x31, 0x40, 0x38);
        send(0x30, mode, unit, userId);
    }

    public void destroy() {
        unregisterReceiver2(context);
        if (protocol != null) {
            protocol.destroy();
        }
        // Once the callback is null, notify drops every later answer instead of failing.
        callback = null;
    }

    @Override
    public String getCommandDescription(int command) {
        switch (command) {
            case 0x20:
                return "getBattery()";
            case 0x30:
                return "stopLink()";
            default:
                return super.getCommandDescription(command);
        }
    }

    private void notify(String action, JSONObject message) {
        if (callback != null) {
            callback.onNotify(mac, type, action, message.toString());
        }
    }

    private static double weight(byte[] data, int at) {
        // A big-endian 16-bit value in tenths: bytes 0x02 0xBC are 700, so 70.0.
        return ((data[at] & 0xff) << 8 | data[at + 1] & 0xff) / 10.0;
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        Log.p("A6InsSet", Log.Level.DEBUG, "haveNewData", command, ByteBufferUtil.Bytes2HexString(data));
        cancelTimeout(command);
        try {
            switch (command) {
                case 0xFB:
                    // The challenge is answered with a key packet built from its data, and the
                    // next timeout waits only for the final 0xFD or 0xFE.
                    scheduleTimeout(0xFC, 4000, 0xFD, 0xFE);
                    protocol.packageData(mac, buildKeyPacket(data, type, PRODUCT));
                    break;
                case 0xFD:
                    // The handshake succeeded, so the connection callback is told the device is
                    // now connected.
                    commCallback.onConnectionStateChange(mac, type, 1, 0, null);
                    break;
                case 0xFE:
                    // The handshake ended in 0xFE: the link is dropped and a certification report
                    // goes to the cloud service.
                    comm.disconnect(mac);
                    CloudService.getInstance().report(mac, type, "1011", "", "certification");
                    break;
                case 0x20:
                    notify("battery_hs", new JSONObject().put("battery", data[0] & 0xff));
                    break;
                case 0x31:
                    notify("ready_measure_hs", new JSONObject());
                    break;
                case 0x32:
                    notify("online_data_hs", new JSONObject().put("value", weight(data, 0)));
                    break;
                case 0x33:
                    StatisticalManager.getInstance().statisticalPoint(1, null, type, mac);
                    // The id hashes the mac, the weight as text (for example "70.0") and the
                    // current time, so the same weight at another moment gets another id.
                    String id = MD5.md5String(ByteBufferUtil.getDataID(mac, String.valueOf(weight(data, 0)), ByteBufferUtil.getTs()));
                    notify("online_result_hs", new JSONObject().put("value", weight(data, 0)).put("dataID", id));
                    break;
                case 0x40:
                    recordNum = (data[0] & 0xff) << 8 | data[1] & 0xff;
                    history = new JSONArray();
                    // An empty store ends the read here; otherwise 0x46 packets follow and history
                    // collects them.
                    if (recordNum == 0) {
                        notify("noHistoryData", new JSONObject());
                    }
                    break;
                case 0x46:
                    onRecords(data);
                    break;
                case 0x38:
                    notify("error_hs", new JSONObject().put("error", data[0] & 0xff));
                    break;
                default:
                    onDeviceData(command, sequence, data);
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            Log.p("A6InsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onRecords(byte[] data) throws JSONException {
        // A packet is dropped when no count answer has opened a read, or when its length is not
        // exactly 1 + 8 * n; for n = 3 that means 25 bytes.
        if (history == null || data.length != 1 + 8 * (data[0] & 0xff)) {
            return;
        }
        for (int at = 1; at < data.length; at += 8) {
            // The year byte is an offset from 2000; the other fields are formatted as they were
            // sent.
            String date = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", 2000 + (data[at] & 0xff), data[at + 1],
                    data[at + 2], data[at + 3], data[at + 4], data[at + 5]);
            StatisticalManager.getInstance().statisticalPoint(2, date, type, mac);
            history.put(new JSONObject().put("value", weight(data, at + 6)).put("date", date)
                    .put("dataID", MD5.md5String(ByteBufferUtil.getDataID(mac, String.valueOf(weight(data, at + 6)), ByteBufferUtil.String2TS(date)))));
        }
        // Completion goes by count: with recordNum 10, packets of 8 and then 2 records finish the
        // read, and history is cleared for the next one.
        if (history.length() >= recordNum) {
            notify("history_data_complete", new JSONObject().put("history", history));
            history = null;
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }
}
