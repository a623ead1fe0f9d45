/*
 * Checks the pulse oximeter and thermometer paths end to end. A GattDevice answers the link the
 * manager opens, and the test waits for the state event with status 1. It then takes the family's
 * instruction set from getControl and waits for each reading event by name. The asserted values
 * come from the device fields the test sets, encoded in the Bluetooth SIG layouts.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ellelor.communication.ins.PoInsSet;
import com.ellelor.communication.ins.TS28BInsSet;
import com.ellelor.families.GattDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The pulse oximeter and the thermometer (standard Bluetooth services, free of the licence) through
 * the manager on stand-in devices: the manager gives their instruction sets, which read battery and
 * readings. How the readings decode is in ContinuaMeasurementTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorFamiliesTest {

	private static final String MAC = "A4C138000020";
	private FamilyPhone phone;
	private iHealthDevicesManager manager;

	@Before
	public void setUp() {
		phone = new FamilyPhone();
		manager = phone.manager;
	}

	@After
	public void tearDown() {
		phone.close();
	}

	@Test
	public void oximeterGivesBatterySpotCheckAndContinuousReadings() throws Exception {
		// Building the device first registers it under its address, so the link that connectDevice
		// opens reaches it.
		GattDevice oximeter = new GattDevice(MAC, "CPO");
		// With a time set, the spot-check value carries flags 1 and seven time bytes after the two
		// SFLOATs; for example, 97 % goes out as mantissa 970, 0xF3CA.
		oximeter.time = new int[]{2024, 2, 29, 23, 59, 58};
		manager.connectDevice("", MAC, "CPO");
		phone.await("state " + MAC + " CPO 1");
		PoInsSet po = manager.getControl(MAC, PoInsSet.class);
		assertTrue(po.getBattery());
		assertEquals(80, new JSONObject(phone.await("battery_po")).getInt("battery"));
		po.getSpotCheck();
		JSONObject spot = new JSONObject(phone.await("spot_check_cpo"));
		assertEquals(97, spot.getDouble("cpo_spo2_data"), 1e-9);
		assertEquals(72, spot.getDouble("cpo_pr_data"), 1e-9);
		assertEquals("2024-02-29 23:59:58", spot.getString("cpo_timestamp_data"));
		// The device encodes a reading when the phone turns its measurement on, so these fields
		// are changed before getContinuous; 95.5 goes out as mantissa 955.
		oximeter.spo2 = 95.5;
		oximeter.pulse = 80;
		po.getContinuous();
		JSONObject continuous = new JSONObject(phone.await("continuous_cpo"));
		assertEquals(95.5, continuous.getDouble("cpo_spo2_data"), 1e-9);
		assertEquals(80, continuous.getDouble("cpo_pr_data"), 1e-9);
	}

	@Test
	public void thermometerGivesBatteryAndTemperatureAndLeavesTheListWhenGone() throws Exception {
		GattDevice thermometer = new GattDevice(MAC, "TS28B");
		thermometer.temperature = 37.8;
		// Site 2 sets flag bit 2 and is sent after the temperature, which goes out as FLOAT
		// mantissa 378 with exponent -1.
		thermometer.site = 2;
		manager.connectDevice("", MAC, "TS28B");
		phone.await("state " + MAC + " TS28B 1");
		assertTrue(manager.getTS28BDevices().contains(MAC));
		TS28BInsSet ts28b = manager.getControl(MAC, TS28BInsSet.class);
		ts28b.getBattery();
		assertEquals(80, new JSONObject(phone.await("action_battery")).getInt("battery"));
		ts28b.getMeasurement();
		phone.await("action_enable_measurement_success");
		JSONObject reading = new JSONObject(phone.await("action_measurement_result"));
		assertEquals(37.8, reading.getDouble("result"), 1e-9);
		assertEquals(2, reading.getInt("thermometer_type"));
		// already on: said so again, nothing asked of the device
		ts28b.getMeasurement();
		phone.await("action_enable_measurement_success");

		// switchOff posts a disconnected state to the phone; after status 2 the TS28B list is
		// expected to be empty.
		thermometer.switchOff();
		phone.await("state " + MAC + " TS28B 2");
		assertTrue(manager.getTS28BDevices().isEmpty());
	}
}
