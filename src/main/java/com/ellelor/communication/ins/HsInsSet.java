/*
 * Reads a standard BLE weight scale. getBattery and getFeature issue one-off characteristic reads
 * on the link, and getMeasurement asks the BleComm to subscribe to the measurement indication.
 * Every value arrives in haveNewDataUuid under its characteristic UUID string, is turned into JSON
 * there, and is passed to the InsCallback. The first callback for the measurement carries null
 * data; it only sets measurementSubscribed, so later getMeasurement calls do not subscribe again.
 * destroy clears the callback and ends the BleCommContinueProtocol.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A weight scale of the Bluetooth Weight Scale service (0x181D): the Weight Measurement (0x2A9D)
 * comes by indication, the Weight Scale Feature (0x2A9E) and the Battery Level are read. Results
 * go to the InsCallback as JSON: battery_chs, feature_chs, com.msg.chs.measurement.
 */
public class HsInsSet implements NewDataCallback {

    /**
     * Each UUID is a 16-bit Bluetooth SIG number inside the base UUID. They must stay lower-case,
     * because the switch in haveNewDataUuid compares the strings exactly.
     */
    private static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String MEASUREMENT = "00002a9d-0000-1000-8000-00805f9b34fb";
    private static final String FEATURE = "00002a9e-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE = "0000181d-0000-1000-8000-00805f9b34fb";

    /**
     * Reads go through this link, and only when it is a BleComm; the subscription goes through
     * bleComm instead.
     */
    private BaseComm baseComm;
    private BleComm bleComm;
    private InsCallback callback;
    private BleCommContinueProtocol continueProtocol;
    private String macAddress;
    private String deviceType;
    // set once the indication of the measurement is on: later calls need not ask again
    private boolean measurementSubscribed;

    public HsInsSet(Context context, BaseComm baseComm, BleComm bleComm, String clientId, String macAddress, String deviceType,
                    InsCallback callback, BaseCommCallback commCallback) {
        Log.p("HsInsSet", Log.Level.INFO, "HsInsSet_Constructor", clientId, macAddress, deviceType);
        this.baseComm = baseComm;
        this.bleComm = bleComm;
        this.macAddress = macAddress;
        this.deviceType = deviceType;
        this.callback = callback;
        // Made with this object as its data callback; it is only ever destroyed here.
        continueProtocol = new BleCommContinueProtocol(baseComm, macAddress, this);
    }

    public void destroy() {
        Log.p("HsInsSet", Log.Level.INFO, "destroy");
        // The callback is cleared first, so any value that arrives during teardown is dropped at
        // the start of haveNewDataUuid.
        callback = null;
        if (continueProtocol != null) {
            continueProtocol.destroy();
        }
        continueProtocol = null;
    }

    private boolean read(String service, String characteristic) {
        // Returns false on any link that is not BLE; otherwise it returns what Obtain reports for
        // the read request.
        if (!(baseComm instanceof BleComm)) return false;
        return ((BleComm) baseComm).Obtain(macAddress, UUID.fromString(service), UUID.fromString(characteristic));
    }

    public boolean getBattery() {
        Log.p("HsInsSet", Log.Level.INFO, "getBattery");
        // 0x180F is the Battery service.
        return read("0000180f-0000-1000-8000-00805f9b34fb", BATTERY);
    }

    public boolean getFeature() {
        Log.p("HsInsSet", Log.Level.INFO, "getFeature");
        return read(SERVICE, FEATURE);
    }

    public void getMeasurement() {
        Log.p("HsInsSet", Log.Level.INFO, "getMeasurement");
        // The flag is never reset in this class, so once the indication is on, later calls send
        // nothing.
        if (!measurementSubscribed) {
            // Asks for the Weight Scale service with the measurement characteristic, passing the
            // Device Information service (0x180A) and the flag as BleComm expects them.
            bleComm.getService(macAddress, SERVICE, null, MEASUREMENT, "0000180a-0000-1000-8000-00805f9b34fb", true);
        }
    }

    @Override
    public void haveNewData(int command, int sequence, byte[] data) {
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
        Log.p("HsInsSet", Log.Level.DEBUG, "haveNewData", uuid, ByteBufferUtil.Bytes2HexString(data));
        if (callback == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            switch (uuid) {
                case BATTERY:
                    // The battery level is read as an unsigned byte, in percent.
                    result.put("chs_battery", data[0] & 0xff);
                    callback.onNotify(macAddress, deviceType, "battery_chs", result.toString());
                    break;
                case FEATURE:
                    // bit 0 time stamp, 1 multiple users, 2 BMI; bits 3-6 weight, 7-9 height resolution
                    int feature = new ContinuaDataAnalysis(data, data.length).readUInt16Value();
                    result.put("chs_timestamp_supported", feature & 1);
                    result.put("chs_multiple_users_supported", feature >> 1 & 1);
                    result.put("chs_bmi_supported", feature >> 2 & 1);
                    result.put("chs_weight_resolution", feature >> 3 & 0xf);
                    result.put("chs_height_resolution", feature >> 7 & 7);
                    callback.onNotify(macAddress, deviceType, "feature_chs", result.toString());
                    break;
                case MEASUREMENT:
                    // null: the indication is on, no value yet
                    if (data == null) {
                        measurementSubscribed = true;
                        return;
                    }
                    // Records one measurement point with no date before the result goes out.
                    StatisticalManager.getInstance().statisticalPoint(1, null, deviceType, macAddress);
                    callback.onNotify(macAddress, deviceType, "com.msg.chs.measurement", parseMeasurement(data).toString());
                    break;
                default:
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            // a value shorter than its flags announce is dropped
            Log.p("HsInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
    }

    /**
     * Flags (bit 0 pounds and inches, bit 1 time stamp, bit 2 user id, bit 3 BMI and height), the
     * weight (0.005 kg or 0.01 lb), then the fields the flags announce, in that order.
     */
    private JSONObject parseMeasurement(byte[] value) throws JSONException {
        // Each read takes the next field of the value, so the fields must be read in the order the
        // flags list them.
        ContinuaDataAnalysis analysis = new ContinuaDataAnalysis(value, value.length);
        JSONObject result = new JSONObject();
        int flags = analysis.readUInt8Value();
        int imperial = flags & 1;
        result.put("chs_unit", imperial);
        // Metric: a raw value of 14000 × 0.005 gives 70.0 kg. Imperial: 15432 × 0.01 gives 154.32
        // lb.
        result.put("chs_weight", analysis.readUInt16Value() * (imperial == 1 ? 0.01 : 0.005));
        // The time stamp, user id and BMI/height blocks are each present only when their flag bit
        // is set; skipping one shifts every later field.
        if ((flags & 2) != 0) {
            result.put("chs_time_stamp", analysis.readDateValue());
        }
        if ((flags & 4) != 0) {
            result.put("chs_user_id", analysis.readUInt8Value());
        }
        if ((flags & 8) != 0) {
            // BMI is in tenths, so 245 gives 24.5. A metric height of 1750 gives 1.75 m.
            result.put("chs_bmi", analysis.readUInt16Value() * 0.1);
            // metres (0.001) or inches (0.1)
            result.put("chs_height", analysis.readUInt16Value() * (imperial == 1 ? 0.1 : 0.001));
        }
        return result;
    }
}
