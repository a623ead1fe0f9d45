/*
 * Drives an HS3 history read over classic Bluetooth. The public calls send commands through a
 * BtCommProtocol, which is made with this object as its data callback. Every answer comes back
 * through haveNewData. The fields recordNum, packetIndex and history hold the state of one read
 * between answers. The calls must run in order: createChannel, then getOffLineDataNum after the
 * channel answer. Each later packet request is sent from the answer to the one before it, until
 * all records are in or an error ends the read.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.base.protocol.BtCommProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HS3 scale over classic Bluetooth (BtCommProtocol), product byte 0xA6. The phone opens the
 * channel (0x20, answered 0x20: the scale is connected), asks for the count of stored weights
 * (0x40, answered [count hi][count lo]), then reads them packet by packet (0x46 [index], answered
 * [index][n][n records]) and closes the reading (0x47). A record is 8 bytes: year - 2000, month,
 * day, hour, minute, second, weight in 0.1 kg (hi, lo). 0x38 [code] is an error of the scale.
 * Results: historicaldata_hs {history: [{weight, date, dataID}]}, noHistoryData, error_hs {error,
 * description} (401 fewer records than counted, 402 a packet of the wrong length, 403 a packet
 * other than the one asked for).
 */
public class Hs3InsSet implements NewDataCallback {

    private static final byte PRODUCT = (byte) 0xA6;
    private static final int CHANNEL = 0x20;
    private static final int ERROR = 0x38;
    private static final int RECORD_NUM = 0x40;
    private static final int RECORDS = 0x46;
    private static final int RECORDS_OVER = 0x47;

    /**
     * Made in the constructor; destroy sets it to null, and send uses it without a check.
     */
    private BaseCommProtocol protocol;
    private BaseCommCallback commCallback;
    private InsCallback insCallback;
    private String mac;
    private String type;

    /**
     * Taken from the 0x40 answer; the read compares the number of records gathered against it.
     */
    private int recordNum;
    /**
     * The packet number last asked for; the index byte of each answer must equal it.
     */
    private int packetIndex;
    /**
     * Non-null only while a read is in progress. A success or any error sets it back to null, and
     * onRecords ignores packets while it is null.
     */
    private JSONArray history;

    public Hs3InsSet(String userName, BaseComm comm, Context context, String mac, String type, BaseCommCallback commCallback,
                     InsCallback insCallback) {
        Log.p("Hs3InsSet", Log.Level.INFO, "Hs3InsSet_Constructor", userName, mac, type);
        this.mac = mac;
        this.type = type;
        this.commCallback = commCallback;
        this.insCallback = insCallback;
        protocol = new BtCommProtocol(comm, this);
    }

    /**
     * Frames the command and its argument bytes with the product byte through
     * ByteBufferUtil.command, then hands the frame to the protocol for this mac.
     */
    private void send(int command, int... args) {
        protocol.packageData(mac, ByteBufferUtil.command(PRODUCT, command, args));
    }

    public void createChannel() {
        Log.p("Hs3InsSet", Log.Level.INFO, "createChannel");
        send(CHANNEL);
    }

    public void getOffLineDataNum() {
        Log.p("Hs3InsSet", Log.Level.INFO, "getOffLineDataNum");
        send(RECORD_NUM);
    }

    public void destroy() {
        Log.p("Hs3InsSet", Log.Level.INFO, "destroy");
        if (protocol != null) {
            protocol.destroy();
        }
        protocol = null;
        insCallback = null;
    }

    /**
     * Silently drops the result once destroy has cleared insCallback.
     */
    private void notify(String action, JSONObject message) {
        if (insCallback != null) {
            insCallback.onNotify(mac, type, action, message.toString());
        }
    }

    /**
     * Sets history to null first, so any record packets still on their way are ignored rather than
     * added to a read that has already failed.
     */
    private void error(int error, String description) throws JSONException {
        history = null;
        notify("error_hs", new JSONObject().put("error", error).put("description", description));
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
        Log.p("Hs3InsSet", Log.Level.DEBUG, "haveNewData", command, ByteBufferUtil.Bytes2HexString(data));
        try {
            switch (command) {
                case CHANNEL:
                    // The channel answer is the sign that the scale is present. It reports status
                    // 1 (connected) with no error code and no data.
                    commCallback.onConnectionStateChange(mac, type, 1, 0, null);
                    break;
                case RECORD_NUM:
                    // The count is big-endian: the bytes 0x01 0x2C give 256 + 44 = 300 records.
                    recordNum = (data[0] & 0xff) << 8 | data[1] & 0xff;
                    // With nothing stored, no packet is asked for and history stays null, so a
                    // stray 0x46 answer is ignored.
                    if (recordNum == 0) {
                        notify("noHistoryData", new JSONObject());
                        break;
                    }
                    // Each count answer starts a new read from packet 0 and discards any list from
                    // an earlier read.
                    history = new JSONArray();
                    packetIndex = 0;
                    send(RECORDS, packetIndex);
                    break;
                case RECORDS:
                    onRecords(data);
                    break;
                case ERROR:
                    error(data[0] & 0xff, "scale error " + (data[0] & 0xff));
                    break;
                default:
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            Log.p("Hs3InsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    private void onRecords(byte[] data) throws JSONException {
        if (history == null) {
            return;
        }
        // -1 marks a packet too short to hold the index and count bytes; the length check below
        // then rejects it.
        int count = data.length < 2 ? -1 : data[1] & 0xff;
        // The length must match the count exactly. A packet announcing 3 records must be 2 + 3 × 8
        // = 26 bytes long.
        if (count < 0 || data.length != 2 + 8 * count) {
            error(402, "record packet of " + data.length + " bytes");
            return;
        }
        // The index is compared as unsigned, so the packet-number check still matches past packet
        // 127.
        if ((data[0] & 0xff) != packetIndex) {
            error(403, "packet " + (data[0] & 0xff) + " instead of " + packetIndex);
            return;
        }
        for (int i = 0; i < count; i++) {
            int at = 2 + 8 * i;
            // A year byte of 24 gives 2024. The other fields are formatted as signed bytes, which
            // is correct for every value below 128.
            String date = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", 2000 + (data[at] & 0xff), data[at + 1],
                    data[at + 2], data[at + 3], data[at + 4], data[at + 5]);
            // The weight is big-endian tenths: 0x02 0x9E is 670, which gives 67.0 kg.
            double weight = ((data[at + 6] & 0xff) << 8 | data[at + 7] & 0xff) / 10.0;
            StatisticalManager.getInstance().statisticalPoint(2, date, type, mac);
            // The dataID is the MD5 of ByteBufferUtil.getDataID built from the mac, the weight
            // text and the timestamp parsed back from the date string.
            history.put(new JSONObject().put("weight", weight).put("date", date)
                    .put("dataID", MD5.md5String(ByteBufferUtil.getDataID(mac, String.valueOf(weight), ByteBufferUtil.String2TS(date)))));
        }
        // Asks for the next packet while records are still missing. An empty packet stops the
        // loop, so a scale that holds fewer records than it counted cannot keep the phone asking
        // forever.
        if (history.length() < recordNum && count > 0) {
            send(RECORDS, ++packetIndex);
            return;
        }
        // The reading is closed on the scale before the count is checked, so it is closed on a 401
        // error as well as on success.
        send(RECORDS_OVER);
        // Both too few and too many records raise 401; for example, 298 records gathered against a
        // count of 300.
        if (history.length() != recordNum) {
            error(401, history.length() + " records of " + recordNum);
            return;
        }
        notify("historicaldata_hs", new JSONObject().put("history", history));
        // Setting history to null ends the read, so any later packet is ignored.
        history = null;
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
    }
}
