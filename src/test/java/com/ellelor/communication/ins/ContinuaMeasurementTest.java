/*
 * Each test builds an InsSet with proxies for BaseComm and InsCallback, pushes one characteristic
 * value through haveNewDataUuid, and reads the JSON message the InsSet sends to onNotify. The
 * first UUID is the standard Temperature Measurement characteristic and the other is PLX
 * Spot-Check Measurement, so the InsSet chooses its decoder from the UUID. Fields are read in the
 * order the flags announce them, so a flag whose bytes are missing drops the whole value.
 */
package com.ellelor.communication.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.utils.ByteBufferUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Bluetooth GATT measurements as the thermometer and oximeter InsSets decode them from a
 * characteristic value (little-endian fields, IEEE 11073 FLOAT / SFLOAT, Date Time).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContinuaMeasurementTest {

	private static final String MAC = "A4C138000002";
	/** Each onNotify as {action, message}. */
	private final List<String[]> notified = new ArrayList<>();

	@SuppressWarnings("unchecked")
	private <T> T stand(Class<T> type) {
		// Methods returning boolean get false and every other call gets null, so the InsSet runs
		// with no real link or callback; only onNotify is recorded, from its third and fourth
		// arguments.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
			if (method.getName().equals("onNotify")) {
				notified.add(new String[]{(String) args[2], (String) args[3]});
			}
			return method.getReturnType() == boolean.class ? false : null;
		});
	}

	@Test
	public void thermometerReadsTemperatureAsFloatThenTimeAndType() throws Exception {
		TS28BInsSet insSet = new TS28BInsSet(RuntimeEnvironment.getApplication(), stand(BaseComm.class), null,
				"user", MAC, "TS28B", stand(InsCallback.class), null);
		// flags 0x06 (Celsius, time stamp, type), FLOAT 365 x 10^-1, 2024-03-05 07:08:09, type 2
		insSet.haveNewDataUuid("00002a1c-0000-1000-8000-00805f9b34fb",
				ByteBufferUtil.hexStringToByte("066D0100FFE807030507080902"));
		// The notification is checked right after haveNewDataUuid, so decoding and notifying
		// happen within that call.
		assertEquals("action_measurement_result", notified.get(0)[0]);
		JSONObject result = new JSONObject(notified.get(0)[1]);
		// The four FLOAT bytes 6D 01 00 FF are read little-endian: the top byte 0xFF is exponent
		// -1 and 0x00016D is mantissa 365, giving 36.5.
		assertEquals(36.5, result.getDouble("result"), 0);
		// 1 because the flags carry the time-stamp bit.
		assertEquals(1, result.getInt("ts_flag"));
		assertEquals(2, result.getInt("thermometer_type"));
	}

	@Test
	public void oximeterSpotCheckReadsSFloatsAndStatusBits() throws Exception {
		PoInsSet insSet = new PoInsSet(RuntimeEnvironment.getApplication(), stand(BaseComm.class), null,
				"user", MAC, "CPO", stand(InsCallback.class), null);
		// flags 0x0A (measurement status, pulse amplitude index), SpO2 97, PR 72, status 0x0120,
		// index SFLOAT 25 x 10^-1
		insSet.haveNewDataUuid("00002a5e-0000-1000-8000-00805f9b34fb", ByteBufferUtil.hexStringToByte("0A61004800200119F0"));
		JSONObject result = new JSONObject(notified.get(0)[1]);
		assertEquals(97, result.getDouble("cpo_spo2_data"), 0);
		assertEquals(72, result.getDouble("cpo_pr_data"), 0);
		// Status 0x0120 sets the ongoing and fully qualified bits but not validated, hence 1, 1
		// and 0.
		assertEquals(1, result.getInt("cpo_measurement_ongoing_data"));
		assertEquals(1, result.getInt("cpo_fully_qualified_data"));
		assertEquals(0, result.getInt("cpo_validated_data"));
		// The bytes 19 F0 are read little-endian as 0xF019, so the high nibble holds the exponent
		// and the rest the mantissa.
		assertEquals(2.5, result.getDouble("cpo_pulse_amplitude_index_data"), 0);
	}

	@Test
	public void oximeterDropsAShortValueAndKeepsNaNOutOfTheResult() throws Exception {
		PoInsSet insSet = new PoInsSet(RuntimeEnvironment.getApplication(), stand(BaseComm.class), null,
				"user", MAC, "CPO", stand(InsCallback.class), null);
		// flags announce a time stamp the value doesn't carry: reading past the end drops it
		insSet.haveNewDataUuid("00002a5e-0000-1000-8000-00805f9b34fb", ByteBufferUtil.hexStringToByte("0161004800"));
		// There is no notification at all, not even a partial result.
		assertEquals(0, notified.size());
		// PR 0x07FF is the SFLOAT NaN, which is no number to report
		insSet.haveNewDataUuid("00002a5e-0000-1000-8000-00805f9b34fb", ByteBufferUtil.hexStringToByte("006100FF07"));
		JSONObject result = new JSONObject(notified.get(0)[1]);
		assertEquals(97, result.getDouble("cpo_spo2_data"), 0);
		// SpO2 is still reported; only the NaN field is left out.
		assertFalse(result.has("cpo_pr_data"));
	}
}
