/*
 * Turns pulse-oximeter readings from Bluetooth LE notifications into JSON events for an
 * InsCallback. Callers start each stream with getSpotCheck, getContinuous or getRecord, which ask
 * the BleComm for the Pulse Oximeter service (0x1822). They can also read one value with
 * getBattery or getFeatures. Data comes back through haveNewDataUuid, which picks a path by
 * characteristic UUID and parses spot-check or continuous packets with ContinuaDataAnalysis. A
 * null payload on a stream sets that stream's done flag, and from then on its get method sends no
 * request. Call destroy last: it drops the callback and context and shuts down the protocol
 * helper.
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

public class PoInsSet implements NewDataCallback {

    private BaseComm comm;
    private String deviceAddress;
    private String deviceType;
    private BleComm bleComm;
    private InsCallback insCallback;
    private Context context;

    /**
     * Built with this instance as its data callback and torn down in destroy.
     */
    private BleCommContinueProtocol continueProtocol;

    /**
     * Each flag is set when a null payload arrives on its characteristic, and stays set for the
     * life of the object. While it is set, the matching get method does nothing.
     */
    private boolean recordDone;
    private boolean continuousDone;
    private boolean spotCheckDone;

    /**
     * The user argument is only logged. Notifications go to callback, and both comm objects are
     * kept for the later service and read requests.
     */
    public PoInsSet(Context context, BaseComm baseComm, BleComm bleComm,
                    String user, String mac, String MType,InsCallback callback,BaseCommCallback commCallback) {
        Log.p("PoInsSet", Log.Level.INFO, "PoInsSet_Constructor", user, mac, MType);

        this.context = context;
        this.comm = baseComm;
        this.bleComm = bleComm;
        this.deviceAddress = mac;
        this.deviceType = MType;
        this.insCallback = callback;
        this.continueProtocol = new BleCommContinueProtocol(baseComm, mac, this);
    }

    /**
     * get spot check
     */
    public void getSpotCheck() {
        Log.p("PoInsSet", Log.Level.INFO, "getSpotCheck");

        // Asks for the PLX Spot-Check Measurement characteristic (0x2A5E) under the Pulse Oximeter
        // service, with the Record Access Control Point (0x2A52) and Device Information service
        // (0x180A) passed alongside. It is skipped once spotCheckDone is set.
        if(!spotCheckDone) {
            bleComm.getService(deviceAddress, "00001822-0000-1000-8000-00805f9b34fb",
                    "00002a52-0000-1000-8000-00805f9b34fb", "00002a5e-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb", true);
        }
    }

    /**
     * get continuous
     */
    public void getContinuous() {
        Log.p("PoInsSet", Log.Level.INFO, "getContinuous");

        // Same request shape as the spot check, but for the PLX Continuous Measurement
        // characteristic (0x2A5F), and the final argument is false instead of true.
        if(!continuousDone) {
            bleComm.getService(deviceAddress, "00001822-0000-1000-8000-00805f9b34fb",
                    "00002a52-0000-1000-8000-00805f9b34fb", "00002a5f-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb", false);
        }
    }

    /**
     * get record
     */
    public void getRecord() {
        Log.p("PoInsSet", Log.Level.INFO, "getRecord");

        // Here the Record Access Control Point UUID fills both characteristic slots. A null
        // payload on it sets recordDone.
        if(!recordDone) {
            bleComm.getService(deviceAddress, "00001822-0000-1000-8000-00805f9b34fb",
                    "00002a52-0000-1000-8000-00805f9b34fb", "00002a52-0000-1000-8000-00805f9b34fb", "0000180a-0000-1000-8000-00805f9b34fb", true);
        }
    }

    /**
     * get battery
     */
    public boolean getBattery() {
        Log.p("PoInsSet", Log.Level.INFO, "getBattery");

        // This reads through the generic comm object, not the bleComm field, so it works only when
        // that object is itself a BleComm and returns false otherwise. The value comes back later
        // in haveNewDataUuid under the Battery Level UUID.
        if(comm instanceof BleComm) {
            BleComm comm = (BleComm)this.comm;

            UUID serviceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
            UUID characterUUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

            return comm.Obtain(deviceAddress, serviceUUID, characterUUID);
        }

        return false;
    }

    /**
     * get feature
     */
    public boolean getFeatures() {
        Log.p("PoInsSet", Log.Level.INFO, "getFeatures");

        // Reads PLX Features (0x2A60) under the same BleComm rule. No case in haveNewDataUuid
        // handles that UUID, so the reply reaches the default branch.
        if(comm instanceof BleComm) {
            BleComm comm = (BleComm)this.comm;

            UUID serviceUUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
            UUID characterUUID = UUID.fromString("00002a60-0000-1000-8000-00805f9b34fb");

            return comm.Obtain(deviceAddress, serviceUUID, characterUUID);
        }

        return false;
    }

    /**
     * destroy instance
     */
    public void destroy() {
        Log.p("PoInsSet", Log.Level.INFO, "destroy");
        // Clears the callback and context references, then destroys the protocol helper and clears
        // it too, so a second destroy call skips the helper.
        this.insCallback = null;
        this.context = null;

        if (this.continueProtocol != null) {
            this.continueProtocol.destroy();
        }
        this.continueProtocol = null;
    }

    /**
     * Data is routed by the string UUID in haveNewDataUuid, so this integer form is deliberately
     * left empty.
     */
    @Override
    public void haveNewData(int uuid_service, int uuid_char, byte[] value) {
        // do nothing
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] value) {
        Log.p("PoInsSet", Log.Level.DEBUG, "haveNewData", uuid, ByteBufferUtil.Bytes2HexString(value));

        // Reused by the battery branch. The parse branches replace it with the parsed object.
        JSONObject rn = new JSONObject();
        switch (uuid) {
            // Battery Level: only the first byte is sent, as a Java byte, under the event name
            // battery_po.
            case "00002a19-0000-1000-8000-00805f9b34fb":
                byte battery = value[0];
                try {
                    rn.put("battery", battery);
                    insCallback.onNotify(deviceAddress, deviceType, "battery_po", rn.toString());
                } catch (JSONException e) {
                    Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }
                break;
            case "00002a5f-0000-1000-8000-00805f9b34fb":
                // A null payload means no measurement. It sets continuousDone so that
                // getContinuous sends no further request.
                if(value == null) {
                    continuousDone = true;
                    return;
                }
                // Counted for every non-null continuous packet, before parsing, so packets that
                // parseContinuous later rejects are counted too.
                StatisticalManager.getInstance().statisticalPoint(1, null, deviceType, deviceAddress);
                try {
                    rn = parseContinuous(value);
                    // A null result means the packet was shorter than the minimum, so nothing is
                    // sent. Any other exception from parsing or notifying is caught below and only
                    // logged.
                    if(rn == null) {
                        return;
                    }

                    insCallback.onNotify(deviceAddress, deviceType, "continuous_cpo", rn.toString());
                } catch (Exception e) {
                    Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }
                break;
            case "00002a5e-0000-1000-8000-00805f9b34fb":
                if(value == null) {
                    spotCheckDone = true;
                    return;
                }

                try {
                    rn = parseSpotCheck(value);
                    if(rn == null) {
                        return;
                    }

                    insCallback.onNotify(deviceAddress, deviceType, "spot_check_cpo", rn.toString());
                } catch (Exception e) {
                    Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
                }
                break;
            // For the record characteristic only the null case matters, where it sets recordDone.
            // Non-null data here is ignored.
            case "00002a52-0000-1000-8000-00805f9b34fb":
                if(value == null) {
                    recordDone = true;
                    return;
                }
                break;

            default:
                break;
        }
    }

    private JSONObject parseSpotCheck(byte[] value) {
        // Five bytes is the smallest valid packet: one flags byte plus two 2-byte SFLOATs (SpO2
        // and pulse rate). Anything shorter returns null so that haveNewDataUuid sends nothing.
        if(value.length < 5) {
            return null;
        }

        ContinuaDataAnalysis dataAnalysis = new ContinuaDataAnalysis(value, value.length);
        JSONObject rn = new JSONObject();

        try {
            // Flag bits decoded from bit 0 upward: timestamp, measurement status, device/sensor
            // status, pulse amplitude index, clock set. For example, 0x05 gives timestamp 1,
            // measurement status 0, device status 1, pulse amplitude 0, so after SpO2 and PR the
            // parser reads a date and then the 24-bit status field.
            byte Flag = dataAnalysis.read8ByteValue();

            int Ctf = Flag & 0x01;
            rn.put("cpo_timestamp_flag", Ctf);
            Flag >>= 1;
            int MSf = Flag & 0x01;
            rn.put("cpo_measurement_status_flag", MSf);
            Flag >>= 1;
            int DST = Flag & 0x01;
            rn.put("cpo_ds_status_flag", DST);
            Flag >>= 1;
            int PAF = Flag & 0x01;
            rn.put("cpo_pa_index_flag", PAF);
            Flag >>= 1;
            int RCSF = Flag & 0x01;
            rn.put("cpo_clock_set_flag", RCSF);

            // The reader moves forward through the buffer in order. The optional blocks below must
            // therefore stay in this order (timestamp, measurement status, device status, pulse
            // amplitude), or every field after a moved block is read from the wrong bytes.
            rn.put("cpo_spo2_data", dataAnalysis.readSFloatValue());
            rn.put("cpo_pr_data", dataAnalysis.readSFloatValue());

            // Read only when the flag is set. Otherwise the next optional field starts right after
            // the pulse rate.
            if (Ctf == 0x01) {
                rn.put("cpo_timestamp_data", dataAnalysis.readDateValue());
            }

            if(MSf == 0x01) {
                // Each status bit is shifted down and masked to 0 or 1, starting at bit 5. For
                // example, mArr 0x0120 has bits 5 and 8 set, which gives measurement_ongoing 1 and
                // fully_qualified 1, with every other key 0.
                int mArr = dataAnalysis.read16ByteValue();

                int MIF = mArr >> 5;
                rn.put("cpo_measurement_ongoing_data", MIF & 0x01);
                int Estf = mArr >> 6;
                rn.put("cpo_early_estimated_data", Estf & 0x01);
                int Vf = mArr >> 7;
                rn.put("cpo_validated_data", Vf & 0x01);
                int FLAf = mArr >> 8;
                rn.put("cpo_fully_qualified_data", FLAf & 0x01);
                int MSTf = mArr >> 9;
                rn.put("cpo_measurement_storage_data", MSTf & 0x01);
                int DEMf = mArr >> 10;
                rn.put("cpo_demonstration_data", DEMf & 0x01);
                int ATmf = mArr >> 11;
                rn.put("cpo_testing_data", ATmf & 0x01);
                int CIPf = mArr >> 12;
                rn.put("cpo_calibration_ongoing_data", CIPf & 0x01);
                int OVDf = mArr >> 13;
                rn.put("cpo_measurement_unavailable_data", OVDf & 0x01);
                int DQDf = mArr >> 14;
                rn.put("cpo_questionable_detected_data", DQDf & 0x01);
                int DIDf = mArr >> 15;
                rn.put("cpo_invalid_detected_data", DIDf & 0x01);
            }

            if(DST == 0x01) {
                // A 3-byte field is read, and bits 0 through 15 are published one key each with
                // the same shift-and-mask step.
                int dArr = dataAnalysis.read24ByteValue();

                int EDRf = dArr >> 0;
                rn.put("cpo_extended_display_update_ongoing_data", EDRf & 0x01);
                int EMPf = dArr >> 1;
                rn.put("cpo_equipment_malfunction_data", EMPf & 0x01);
                int MDFf = dArr >> 2;
                rn.put("cpo_signal_processing_irregularity_data", MDFf & 0x01);
                int SNAf = dArr >> 3;
                rn.put("cpo_inadequate_signal_detected_data", SNAf & 0x01);
                int PDef = dArr >> 4;
                rn.put("cpo_poor_signal_detected_data", PDef & 0x01);
                int LSDef = dArr >> 5;
                rn.put("cpo_low_perfusion_detected_data", LSDef & 0x01);
                int ISAf = dArr >> 6;
                rn.put("cpo_erratic_signal_detected_data", ISAf & 0x01);
                int NPDef = dArr >> 7;
                rn.put("cpo_nonpulsatile_signal_detected_data", NPDef & 0x01);
                int QPDef = dArr >> 8;
                rn.put("cpo_questionable_pulse_detected_data", QPDef & 0x01);
                int SAf = dArr >> 9;
                rn.put("cpo_signal_analysis_ongoing_data", SAf & 0x01);
                int SIDef = dArr >> 10;
                rn.put("cpo_sensor_interface_detected_data", SIDef & 0x01);
                int SNUTUf = dArr >> 11;
                rn.put("cpo_sensor_unconnected_to_user_data", SNUTUf & 0x01);
                int USCDf = dArr >> 12;
                rn.put("cpo_unknown_sensor_connected_data", USCDf & 0x01);
                int SnD = dArr >> 13;
                rn.put("cpo_sensor_displaced_data", SnD & 0x01);
                int SMf = dArr >> 14;
                rn.put("cpo_sensor_malfunctioning_data", SMf & 0x01);
                int SDf = dArr >> 15;
                rn.put("cpo_sensor_disconnected_data", SDf & 0x01);
            }

            // The pulse amplitude index is the last optional field, so it is read last.
            if(PAF == 0x01) {
                rn.put("cpo_pulse_amplitude_index_data", dataAnalysis.readSFloatValue());
            }

        } catch (JSONException e) {
            Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }

        // If a put throws JSONException, the keys added before the failure are still returned, so
        // the caller can get a partial object.
        return rn;
    }

    private JSONObject parseContinuous(byte[] value) {
        // Same 5-byte minimum as the spot check: flags plus SpO2 and PR.
        if(value.length < 5) {
            return null;
        }

        ContinuaDataAnalysis dataAnalysis = new ContinuaDataAnalysis(value, value.length);
        JSONObject rn = new JSONObject();

        try {
            // The bit layout differs from the spot check. Bit 0 marks fast SpO2/PR and bit 1 marks
            // slow SpO2/PR, which moves measurement status, device status and pulse amplitude to
            // bits 2, 3 and 4. There is no timestamp or clock flag.
            byte flag = dataAnalysis.read8ByteValue();

            int pfstf = flag & 0x01;
            rn.put("cpo_spo2_pr_fast_flag", pfstf);
            flag >>= 1;
            int psstf = flag & 0x01;
            rn.put("cpo_spo2_pr_slow_flag", psstf);
            flag >>= 1;
            int MSf = flag & 0x01;
            rn.put("cpo_measurement_status_flag", MSf);
            flag >>= 1;
            int DST = flag & 0x01;
            rn.put("cpo_ds_status_flag", DST);
            flag >>= 1;
            int PAF = flag & 0x01;
            rn.put("cpo_pa_index_flag", PAF);

            rn.put("cpo_spo2_data", dataAnalysis.readSFloatValue());
            rn.put("cpo_pr_data", dataAnalysis.readSFloatValue());

            // Each present pair adds two SFLOATs (4 bytes). With both fast and slow present, the
            // measurement status starts at byte 13: 1 + 4 + 4 + 4.
            if(pfstf == 1) {
                rn.put("cpo_spo2_fast_data", dataAnalysis.readSFloatValue());
                rn.put("cpo_pr_fast_data", dataAnalysis.readSFloatValue());
            }

            if(psstf == 1) {
                rn.put("cpo_spo2_slow_data", dataAnalysis.readSFloatValue());
                rn.put("cpo_pr_slow_data", dataAnalysis.readSFloatValue());
            }

            // From here the status and pulse amplitude decoding matches parseSpotCheck, in the
            // same read order.
            if(MSf == 0x01) {
                int mArr = dataAnalysis.read16ByteValue();

                int MIF = mArr >> 5;
                rn.put("cpo_measurement_ongoing_data", MIF & 0x01);
                int Estf = mArr >> 6;
                rn.put("cpo_early_estimated_data", Estf & 0x01);
                int Vf = mArr >> 7;
                rn.put("cpo_validated_data", Vf & 0x01);
                int FLAf = mArr >> 8;
                rn.put("cpo_fully_qualified_data", FLAf & 0x01);
                int MSTf = mArr >> 9;
                rn.put("cpo_measurement_storage_data", MSTf & 0x01);
                int DEMf = mArr >> 10;
                rn.put("cpo_demonstration_data", DEMf & 0x01);
                int ATmf = mArr >> 11;
                rn.put("cpo_testing_data", ATmf & 0x01);
                int CIPf = mArr >> 12;
                rn.put("cpo_calibration_ongoing_data", CIPf & 0x01);
                int OVDf = mArr >> 13;
                rn.put("cpo_measurement_unavailable_data", OVDf & 0x01);
                int DQDf = mArr >> 14;
                rn.put("cpo_questionable_detected_data", DQDf & 0x01);
                int DIDf = mArr >> 15;
                rn.put("cpo_invalid_detected_data", DIDf & 0x01);
            }

            if(DST == 0x01) {
                int dArr = dataAnalysis.read24ByteValue();

                int EDRf = dArr >> 0;
                rn.put("cpo_extended_display_update_ongoing_data", EDRf & 0x01);
                int EMPf = dArr >> 1;
                rn.put("cpo_equipment_malfunction_data", EMPf & 0x01);
                int MDFf = dArr >> 2;
                rn.put("cpo_signal_processing_irregularity_data", MDFf & 0x01);
                int SNAf = dArr >> 3;
                rn.put("cpo_inadequate_signal_detected_data", SNAf & 0x01);
                int PDef = dArr >> 4;
                rn.put("cpo_poor_signal_detected_data", PDef & 0x01);
                int LSDef = dArr >> 5;
                rn.put("cpo_low_perfusion_detected_data", LSDef & 0x01);
                int ISAf = dArr >> 6;
                rn.put("cpo_erratic_signal_detected_data", ISAf & 0x01);
                int NPDef = dArr >> 7;
                rn.put("cpo_nonpulsatile_signal_detected_data", NPDef & 0x01);
                int QPDef = dArr >> 8;
                rn.put("cpo_questionable_pulse_detected_data", QPDef & 0x01);
                int SAf = dArr >> 9;
                rn.put("cpo_signal_analysis_ongoing_data", SAf & 0x01);
                int SIDef = dArr >> 10;
                rn.put("cpo_sensor_interface_detected_data", SIDef & 0x01);
                int SNUTUf = dArr >> 11;
                rn.put("cpo_sensor_unconnected_to_user_data", SNUTUf & 0x01);
                int USCDf = dArr >> 12;
                rn.put("cpo_unknown_sensor_connected_data", USCDf & 0x01);
                int SnD = dArr >> 13;
                rn.put("cpo_sensor_displaced_data", SnD & 0x01);
                int SMf = dArr >> 14;
                rn.put("cpo_sensor_malfunctioning_data", SMf & 0x01);
                int SDf = dArr >> 15;
                rn.put("cpo_sensor_disconnected_data", SDf & 0x01);
            }

            if(PAF == 0x01) {
                rn.put("cpo_pulse_amplitude_index_data", dataAnalysis.readSFloatValue());
            }

        } catch (JSONException e) {
            Log.p("PoInsSet", Log.Level.WARN, "Exception", e.getMessage());
        }

        // As in parseSpotCheck, a JSONException partway through leaves a partial object, which is
        // still returned.
        return rn;
    }
}
