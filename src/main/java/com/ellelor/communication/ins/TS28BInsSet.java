/*
 * Handles a Bluetooth LE thermometer: it asks for the Health Thermometer service, reads battery
 * level, and sends JSON events to an InsCallback. Temperature Measurement packets come in through
 * haveNewDataUuid and are decoded in parseMeasurement, which stamps them with local time when they
 * carry a device timestamp. A null payload on the measurement characteristic counts as successful
 * enabling. It sets measurementDone, and from then on getMeasurement repeats the success event
 * instead of sending a new request.
 */
package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.ble.BleComm;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.protocol.BleCommContinueProtocol;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.utils.ContinuaDataAnalysis;
import com.ellelor.communication.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TS28BInsSet implements NewDataCallback {

	private BaseComm continuaComm;
	private BleComm bleComm;
	private Context context;
	private InsCallback insCallback;
	private String deviceAddress;
	private String deviceType;

	/**
	 * Once true it stays true for this instance.
	 */
	private boolean measurementDone = false;

	private BleCommContinueProtocol continueProtocol;

	public TS28BInsSet(Context context, BaseComm baseComm, BleComm bleComm,
			String user, String mac, String macType,
			InsCallback volunteerCallback,BaseCommCallback commCallback) {
		this.context = context;
		this.continuaComm = baseComm;
		this.bleComm = bleComm;
		this.deviceAddress = mac;
		this.deviceType = macType;
		this.insCallback = volunteerCallback;

		// The protocol helper gets this instance as its data callback and is released in destroy.
		this.continueProtocol = new BleCommContinueProtocol(this.continuaComm,
				this.deviceAddress, this);
	}

	/**
	 * Clears the callback and context, then destroys and clears the protocol helper.
	 */
	public void destroy() {

		insCallback = null;
		context = null;

		if (this.continueProtocol != null) {
			this.continueProtocol.destroy();
		}
		this.continueProtocol = null;
	}

	@Override
	public void haveNewDataUuid(String uuid, byte[] value) {

		JSONObject rn = new JSONObject();

		// Battery Level: the first byte is sent as action_battery.
		if (uuid.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
			byte battery = value[0];
			try {
				rn.put("battery", battery);
				insCallback.onNotify(this.deviceAddress, this.deviceType,
						"action_battery", rn.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (uuid.equals("00002a1c-0000-1000-8000-00805f9b34fb")) {

			// measurement data
			if (value == null) {
				// A null payload reports enable success with an empty JSON object, and no parsing
				// is done.
				measurementDone = true;
				Log.v("TS28BInsSet", "Enable indicate success");
				rn = new JSONObject();
				insCallback.onNotify(this.deviceAddress,
						this.deviceType, "action_enable_measurement_success",
						rn.toString());
				return;
			}
			rn = null;
			// Counted before parsing, so packets that parseMeasurement rejects are still counted.
			StatisticalManager.getInstance().statisticalPoint(1, null, this.deviceType, this.deviceAddress);

			try {
				rn = parseMeasurement(value, value.length);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (rn == null) {
				return;
			}

			insCallback.onNotify(this.deviceAddress, this.deviceType,
					"action_measurement_result", rn.toString());
		}

	}

	@Override
	public void haveNewData(int uuid_service, int uuid_char, byte[] value) {

	}

	/**
	 * Uses the phone's current time in its default time zone. Locale.US keeps the digits ASCII
	 * whatever the device language.
	 */
	private String formatTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		Date now = new Date();
		return sdf.format(now);
	}

	private JSONObject parseMeasurement(byte[] value, int length) {
		JSONObject rn = new JSONObject();

		// The minimum is five bytes: a flags byte plus a 4-byte temperature float.
		if (length < 5) {
			Log.e("TS28BInsSet", "Invalidate data");
			return null;
		}

		try {
			ContinuaDataAnalysis os = new ContinuaDataAnalysis(value, length);

			byte flag = os.read8ByteValue();

			int unit_flag = flag & 0x01;
			rn.put("unit_flag", unit_flag);

			// The temperature always follows the flags byte, so it is read before the optional
			// fields. Flag bits: 0 is the unit, 1 the timestamp, 2 the thermometer type. For
			// example, 0x06 means the reader takes the float, the date and then one type byte.
			rn.put("result", os.readFloatValue());

			int timestamp_flag = (flag >> 1) & 0x01;
			rn.put("ts_flag", timestamp_flag);

			if (timestamp_flag == 0x01) {
				// the device timestamp is consumed but the local time is reported
				os.readDateValue();
				rn.put("ts", formatTimestamp());
			}

			int thermometer_type_flag = (flag >> 2) & 0x01;
			rn.put("thermometer_type_flag", thermometer_type_flag);

			// The type byte comes after the timestamp, so it has to be read after it.
			if (thermometer_type_flag == 0x01) {
				rn.put("thermometer_type", os.readUInt8Value());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rn;
	}
	
	public boolean getBattery() {
		if (continuaComm instanceof BleComm) {
			BleComm comm = (BleComm) continuaComm;
			UUID serviceuuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
			UUID characteruuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
			return comm.Obtain(deviceAddress, serviceuuid, characteruuid);
		}

		return false;
	}

	public void getMeasurement() {
		// Until the measurement characteristic has sent its null enable payload, this requests the
		// service. After that it only repeats action_enable_measurement_success.
		if (!measurementDone) {
			bleComm.getService(deviceAddress, "00001809-0000-1000-8000-00805f9b34fb", null, "00002a1c-0000-1000-8000-00805f9b34fb",
					"0000180a-0000-1000-8000-00805f9b34fb",true);
		}else{
			JSONObject rn = new JSONObject();
			insCallback.onNotify(this.deviceAddress,
					this.deviceType, "action_enable_measurement_success",
					rn.toString());
		}
	}
}
