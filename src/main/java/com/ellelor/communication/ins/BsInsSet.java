/*
 * Turns raw Bluetooth characteristic values from a body-composition scale into JSON notifications.
 * Requests go out through getMeasurement, getFeature and getBattery. Values come back through
 * haveNewDataUuid, which picks a branch by characteristic UUID, decodes the bytes and passes a
 * JSON string to the InsCallback along with the MAC address and device id. Measurement payloads
 * are decoded field by field in parseMeasurement, following a leading flags word. A null
 * measurement payload sets a flag that stops later getMeasurement calls from sending requests.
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

public class BsInsSet implements NewDataCallback {
    private Context context;
    private BaseComm baseComm;
    private InsCallback callback;
    private BleCommContinueProtocol continueProtocol;
    /**
     * Only getMeasurement uses this connection; getFeature and getBattery cast baseComm instead.
     */
    private BleComm bleComm;
    private String macAddress;
    private String deviceId;
    // set once the measurement characteristic delivered no data
    private boolean measurementUnavailable;

    public BsInsSet(Context context, BaseComm baseComm, BleComm bleComm, String productName, String macAddress, String deviceId,
                    InsCallback callback, BaseCommCallback commCallback) {
        Log.p("BsInsSet", Log.Level.INFO, "BsInsSet_Constructor", productName, macAddress, deviceId);
        this.context = context;
        this.baseComm = baseComm;
        this.bleComm = bleComm;
        this.macAddress = macAddress;
        this.deviceId = deviceId;
        this.callback = callback;
        // The helper is built with this instance passed in; destroy releases it.
        continueProtocol = new BleCommContinueProtocol(baseComm, macAddress, this);
    }

    /**
     * The helper field is set to null after it is destroyed, so a second call skips the
     * null-checked step.
     */
    public void destroy() {
        Log.p("BsInsSet", Log.Level.INFO, "destroy");
        this.callback = null;
        this.context = null;
        if (continueProtocol != null) {
            continueProtocol.destroy();
        }
        continueProtocol = null;
    }

    /**
     * Left empty; this class acts only on the UUID-keyed variant below.
     */
    @Override
    public void haveNewData(int nMsgType, int nMsgInt, byte[] data) {

    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
        Log.p("BsInsSet", Log.Level.DEBUG, "haveNewData", uuid, ByteBufferUtil.Bytes2HexString(data));
        if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
            // Only the first byte is reported, as is; any further bytes are ignored.
            byte value = data[0];
            JSONObject result = new JSONObject();
            try {
                result.put("cbs_battery", value);
                callback.onNotify(macAddress, deviceId, "battery_cbs", result.toString());
            } catch (JSONException e) {
                Log.p("BsInsSet", Log.Level.WARN, "Exception", e.getMessage());
            }
        } else if (uuid.equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
            // Nothing resets this flag, so one null payload disables measurement requests for the
            // rest of this instance's life.
            if (data == null) {
                measurementUnavailable = true;
                return;
            }
            // The statistics point is recorded before parsing, so it also counts payloads that
            // turn out too short or fail to parse.
            StatisticalManager.getInstance().statisticalPoint(1, null, deviceId, macAddress);
            try {
                JSONObject result = parseMeasurement(data);
                // Payloads shorter than four bytes give null and produce no notification.
                if (result == null) return;
                callback.onNotify(macAddress, deviceId, "com.msg.cbs.measurement", result.toString());
            } catch (Exception e) {
                Log.p("BsInsSet", Log.Level.WARN, "Exception", e.getMessage());
            }
        }
    }

    public void getMeasurement() {
        Log.p("BsInsSet", Log.Level.INFO, "getMeasurement");
        // Once measurementUnavailable is set, this returns without doing anything. The method
        // returns nothing either way; decoded values are reported only through haveNewDataUuid.
        if (!measurementUnavailable) {
            this.bleComm.getService(macAddress, "0000181b-0000-1000-8000-00805f9b34fb", null,
                    "00002a9c-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb", true);
        }
    }

    public boolean getFeature() {
        Log.p("BsInsSet", Log.Level.INFO, "getFeature");
        // Returns false without sending a request when the connection is not a BleComm; otherwise
        // it returns whatever Obtain reports.
        if (!(baseComm instanceof BleComm)) return false;
        BleComm comm = (BleComm) baseComm;
        UUID serviceUUID = UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb");
        UUID characteristicUUID = UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb");
        return comm.Obtain(macAddress, serviceUUID, characteristicUUID);
    }

    public boolean getBattery() {
        Log.p("BsInsSet", Log.Level.INFO, "getBattery");
        // Same guard as getFeature; battery values are decoded by the 2a19 branch of
        // haveNewDataUuid.
        if (!(baseComm instanceof BleComm)) return false;
        BleComm comm = (BleComm) baseComm;
        UUID serviceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        UUID characteristicUUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        return comm.Obtain(macAddress, serviceUUID, characteristicUUID);
    }

    private JSONObject parseMeasurement(byte[] mValue) {
        // Four bytes is the minimum: two for the flags word and two for body fat percentage, which
        // are always read.
        if (mValue.length < 4) return null;
        ContinuaDataAnalysis dataAnalysis = new ContinuaDataAnalysis(mValue, mValue.length);
        JSONObject result = new JSONObject();
        try {
            // Fields are read one after another from a cursor, so the reads below must follow the
            // field order of the payload. Skipping or reordering a read shifts every later field.
            short nFlags = dataAnalysis.read16ByteValue();
            // bit 0: unit (0 = kilograms, 1 = pounds); bits 1-12: presence flags of the optional fields
            int unitFlag = nFlags & 1;
            result.put("cbs_unit", unitFlag);
            // Shift binds tighter than &, so this is (nFlags >> 1) & 1, which is always 0 or 1.
            // Each presence bit is also copied into the JSON.
            int flags01 = nFlags >> 1 & 1;
            result.put("cbs_timestamp_flag", flags01);
            int flags02 = nFlags >> 2 & 1;
            result.put("cbs_user_id_flag", flags02);
            int flags03 = nFlags >> 3 & 1;
            result.put("cbs_basal_metabolism_flag", flags03);
            int flags04 = nFlags >> 4 & 1;
            result.put("cbs_muscle_percentage_flag", flags04);
            int flags05 = nFlags >> 5 & 1;
            result.put("cbs_muscle_mass_flag", flags05);
            int flags06 = nFlags >> 6 & 1;
            result.put("cbs_fat_free_mass_flag", flags06);
            int flags07 = nFlags >> 7 & 1;
            result.put("cbs_soft_lean_mass_flag", flags07);
            int flags08 = nFlags >> 8 & 1;
            result.put("cbs_body_water_mass_flag", flags08);
            int flags09 = nFlags >> 9 & 1;
            result.put("cbs_impedance_flag", flags09);
            int flags010 = nFlags >> 0xa & 1;
            result.put("cbs_weight_flag", flags010);
            int flags011 = nFlags >> 0xb & 1;
            result.put("cbs_height_flag", flags011);
            // Bit 12 is only reported; it does not change how the rest of the payload is read.
            int flags012 = nFlags >> 0xc & 1;
            result.put("cbs_multiple_packet_measurement_flag", flags012);
            // This value and those below are stored as the raw integers read, with no scaling.
            int bodyFatPercentage = dataAnalysis.readUInt16Value();
            result.put("cbs_body_fat_percentage", bodyFatPercentage);
            if (flags01 == 1) {
                // Parse timestamp
                result.put("cbs_time_stamp", dataAnalysis.readDateValue());
            }if (flags02 == 1) {
                // Masking with 0xff keeps the id in the range 0 to 255.
                int userId = dataAnalysis.readUInt8Value() & 0xff;
                result.put("cbs_user_id", userId);
            }if (flags03 == 1) {
                int basalMetabolism = dataAnalysis.readUInt16Value();
                result.put("cbs_basal_metabolism", basalMetabolism);
            }if (flags04 == 1) {
                int musclePercentage = dataAnalysis.readUInt16Value();
                result.put("cbs_muscle_percentage", musclePercentage);
            }if (unitFlag == 0) {
                // Unit Kilograms
                if (flags05 == 1) {
                    // The unit bit only picks the JSON key suffix; the same two bytes are read in
                    // either branch.
                    int muscleMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_muscle_mass_kilograms", muscleMass);
                }if (flags06 == 1) {
                    int fatFreeMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_fat_free_mass_kilograms", fatFreeMass);
                }if (flags07 == 1) {
                    int softLeanMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_soft_lean_mass_kilograms", softLeanMass);
                }if (flags08 == 1) {
                    int bodyWaterMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_body_water_mass_kilograms", bodyWaterMass);
                }} else {
                // Unit Pounds
                if (flags05 == 1) {
                    int muscleMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_muscle_mass_pounds", muscleMass);
                }if (flags06 == 1) {
                    int fatFreeMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_fat_free_mass_pounds", fatFreeMass);
                }if (flags07 == 1) {
                    int softLeanMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_soft_lean_mass_pounds", softLeanMass);
                }if (flags08 == 1) {
                    int bodyWaterMass = dataAnalysis.readUInt16Value();
                    result.put("cbs_body_water_mass_pounds", bodyWaterMass);
                }}if (flags09 == 1) {
                // Impedance has no unit variant and is read after the mass fields and before
                // weight.
                int impedance = dataAnalysis.readUInt16Value();
                result.put("cbs_impedance", impedance);
            }if (unitFlag == 0) {
                // Unit Kilograms
                if (flags010 == 1) {
                    int weight = dataAnalysis.readUInt16Value();
                    result.put("cbs_weight_kilograms", weight);
                }
                if (flags011 == 1) {
                    int height = dataAnalysis.readUInt16Value();
                    result.put("cbs_height_kilograms", height);
                }} else {
                // Unit Pounds
                if (flags010 == 1) {
                    // Example: flags 0x0401 set bit 0 (pounds) and bit 10 (weight). A six-byte
                    // payload is then read as flags, body fat and weight, and the weight is stored
                    // under cbs_weight_pounds.
                    int weight = dataAnalysis.readUInt16Value();
                    result.put("cbs_weight_pounds", weight);
                }
                if (flags011 == 1) {
                    int height = dataAnalysis.readUInt16Value();
                    result.put("cbs_height_pounds", height);
                }
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned, and the caller reports
            // it.
            Log.p("BsInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }
        return result;
    }

}
