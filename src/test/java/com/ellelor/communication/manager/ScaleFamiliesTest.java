/*
 * Checks each scale family through the manager. The CBS and CHS are opened with connectDevice over
 * standard GATT services, the HS2 and HS3 with link and a DeviceModelEnum, and the HS5 is found by
 * discovery on a WiFi network. Each test sets the device's fields or stored records, then makes
 * requests through the family control from getControl. It then waits for the named event and
 * checks its JSON. The expected numbers follow from the device's encodings, so changing a field
 * default there changes what these tests see.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ellelor.communication.control.BsControl;
import com.ellelor.communication.control.Hs2Control;
import com.ellelor.communication.control.Hs3Control;
import com.ellelor.communication.control.HsControl;
import com.ellelor.families.GattDevice;
import com.ellelor.families.Hs3Scale;
import com.ellelor.families.Hs5Scale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The scales through the manager on stand-in devices: the standard-service scales (CBS, CHS), free
 * of the licence, connected with connectDevice; the HS3, which the licence must allow, refused there
 * and linked behind the gate, like the HS2; the HS5 found on the WiFi network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScaleFamiliesTest {

	private static final String MAC = "A4C138000010";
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
	public void bodyCompositionScaleGivesBatteryAndItsReading() throws Exception {
		GattDevice scale = new GattDevice(MAC, "CBS");
		scale.weight = 80.2;
		scale.bodyFat = 18.4;
		scale.time = new int[]{2024, 5, 6, 7, 8, 9};
		manager.connectDevice("", MAC, "CBS");
		phone.await("state " + MAC + " CBS 1");
		// The model number comes from the device's 0x2A24 read, which is its model followed by "
		// 11070".
		assertEquals("CBS 11070", new JSONObject(manager.getDevicesIDPS(MAC)).getString(iHealthDevicesIDPS.MODENUMBER));
		BsControl control = manager.getControl(MAC, BsControl.class);
		control.getBattery();
		// 80 is the device's default battery, served from 0x2A19.
		assertEquals(80, new JSONObject(phone.await("battery_cbs")).getInt("cbs_battery"));
		control.getMeasurement();
		// With a time set and metric units, the CBS flags are 0x0402; 80.2 kg goes out as 16040
		// steps of 0.005 kg, and 18.4 % as 184.
		JSONObject reading = new JSONObject(phone.await("com.msg.cbs.measurement"));
		// raw fields: weight in 0.005 kg, body fat in 0.1 %
		assertEquals(16040, reading.getInt("cbs_weight_kilograms"));
		assertEquals(184, reading.getInt("cbs_body_fat_percentage"));
		assertEquals("2024-05-06 07:08:09", reading.getString("cbs_time_stamp"));
		control.disconnect();
		phone.await("state " + MAC + " CBS 2");
	}

	@Test
	public void weightScaleReadsWeightInEitherUnitWithTheFieldsItsFlagsAnnounce() throws Exception {
		GattDevice scale = new GattDevice(MAC, "CHS");
		scale.bmi = 23.4;
		scale.height = 1.76;
		manager.connectDevice("", MAC, "CHS");
		phone.await("state " + MAC + " CHS 1");
		HsControl control = manager.getControl(MAC, HsControl.class);
		control.getBattery();
		assertEquals(80, new JSONObject(phone.await("battery_chs")).getInt("chs_battery"));
		// The device's feature value is 1 | 4 | 7 << 3 | 3 << 7 = 445: time stamp and BMI
		// supported, weight resolution 7, height resolution 3.
		control.getFeature();
		JSONObject feature = new JSONObject(phone.await("feature_chs"));
		assertEquals(1, feature.getInt("chs_bmi_supported"));
		assertEquals(7, feature.getInt("chs_weight_resolution"));
		control.getMeasurement();
		// Metric, with no time or user but BMI above zero, gives flags 8: weight 72.5 kg as 14500,
		// then BMI 234 and height 1760 in 0.001 m.
		JSONObject kg = new JSONObject(phone.await("com.msg.chs.measurement"));
		assertEquals(0, kg.getInt("chs_unit"));
		assertEquals(72.5, kg.getDouble("chs_weight"), 1e-9);
		assertEquals(23.4, kg.getDouble("chs_bmi"), 1e-9);
		assertEquals(1.76, kg.getDouble("chs_height"), 1e-9);
		assertFalse(kg.has("chs_time_stamp"));

		// a value shorter than its flags announce (time stamp missing) is dropped
		scale.indicate(new byte[]{0x02, 0x10, 0x27});
		// pounds (0.01 lb), inches (0.1 in), with time stamp and user
		scale.imperial = true;
		// With bmi still set, the flags become 1 | 2 | 4 | 8 = 15: 160.4 lb as 16040 in 0.01 lb,
		// then the time, user 2, BMI 234 and height 693 in 0.1 in.
		scale.weight = 160.4;
		scale.height = 69.3;
		scale.time = new int[]{2024, 3, 5, 7, 8, 9};
		scale.userId = 2;
		// measure sends on the weight measurement the phone turned on with getMeasurement.
		scale.measure();
		JSONObject lb = new JSONObject(phone.await("com.msg.chs.measurement"));
		assertEquals(1, lb.getInt("chs_unit"));
		assertEquals(160.4, lb.getDouble("chs_weight"), 1e-9);
		assertEquals(69.3, lb.getDouble("chs_height"), 1e-9);
		assertEquals("2024-03-05 07:08:09", lb.getString("chs_time_stamp"));
		assertEquals(2, lb.getInt("chs_user_id"));
	}

	@Test
	public void hs2IdentifiesThenWeighsAndGivesItsStoredWeights() throws Exception {
		GattDevice scale = new GattDevice(MAC, "HS2");
		scale.weight = 68.4;
		// A record is {year, month, day, hour, minute, second, weight in 0.1 kg}; 690 is 69.0 kg,
		// sent with year 24 and weight bytes 0x02, 0xB2.
		scale.records.add(new int[]{2024, 6, 1, 8, 0, 0, 690});
		scale.records.add(new int[]{2024, 6, 2, 8, 5, 30, 687});
		manager.link("", MAC, "HS2", DeviceModelEnum.DHS2);
		phone.await("state " + MAC + " HS2 1");
		assertTrue(manager.getHs2Devices().contains(MAC));
		Hs2Control control = manager.getControl(MAC, Hs2Control.class);
		control.getBattery();
		assertEquals(80, new JSONObject(phone.await("battery_hs")).getInt("battery"));
		// The 0x30 frame this sends is answered with ready 0x31, then live 0x32 and result 0x33,
		// each carrying 684 tenths. The scale keeps the unit byte the phone sent, checked as 2
		// below.
		control.measureOnline(2, 1);
		phone.await("ready_measure_hs");
		assertEquals(68.4, new JSONObject(phone.await("online_data_hs")).getDouble("value"), 1e-9);
		assertEquals(68.4, new JSONObject(phone.await("online_result_hs")).getDouble("value"), 1e-9);
		assertEquals(2, scale.unit);
		// The mode byte is not 1 this time, so the device answers with count 0x40 and then one
		// 0x46 per record, in list order.
		control.getOfflineData();
		JSONArray history = new JSONObject(phone.await("history_data_complete")).getJSONArray("history");
		assertEquals(2, history.length());
		assertEquals(69.0, history.getJSONObject(0).getDouble("value"), 1e-9);
		assertEquals("2024-06-02 08:05:30", history.getJSONObject(1).getString("date"));
	}

	@Test
	public void hs3ReadsItsStoredWeightsOverClassicBluetoothAndChecksCountAndLength() throws Exception {
		Hs3Scale scale = new Hs3Scale(MAC);
		scale.records.add(new Hs3Scale.Weighing(71.3, 2024, 1, 2, 7, 30, 0));
		scale.records.add(new Hs3Scale.Weighing(71.0, 2024, 1, 3, 7, 31, 5));
		scale.records.add(new Hs3Scale.Weighing(70.8, 2024, 1, 4, 7, 29, 10));
		scale.records.add(new Hs3Scale.Weighing(70.6, 2024, 1, 5, 7, 28, 15));
		manager.link("", MAC, "HS3", DeviceModelEnum.DHS3);
		phone.await("state " + MAC + " HS3 1");
		assertTrue(manager.getHs3Devices().contains(MAC));
		Hs3Control control = manager.getControl(MAC, Hs3Control.class);
		control.getOfflineData();
		JSONArray history = new JSONObject(phone.await("historicaldata_hs")).getJSONArray("history");
		assertEquals(4, history.length());
		// Delta 0: the weight must come back exactly as stored.
		assertEquals(71.3, history.getJSONObject(0).getDouble("weight"), 0);
		assertEquals("2024-01-05 07:28:15", history.getJSONObject(3).getString("date"));

		// A reported count that disagrees with the four records is expected to end in error 401,
		// and a spoiled packet in 402. reportedCount is put back to null so that only the spoiled
		// packet differs in the second read.
		scale.reportedCount = 5;
		control.getOfflineData();
		assertEquals(401, new JSONObject(phone.await("error_hs")).getInt("error"));
		scale.reportedCount = null;
		scale.spoilNextPacket = true;
		control.getOfflineData();
		assertEquals(402, new JSONObject(phone.await("error_hs")).getInt("error"));
		// With no records, the read ends in the noHistoryData event instead of a history.
		scale.records.clear();
		control.getOfflineData();
		phone.await("noHistoryData");

		scale.switchOff();
		phone.await("state " + MAC + " HS3 2");
		assertTrue(manager.getHs3Devices().isEmpty());
	}

	@Test
	public void hs5IsFoundOnTheWifiNetwork() throws Exception {
		// A connected WiFi network is the only setup; discovery stops inside the try block, before
		// try-with-resources closes the scale.
		ConnectivityManager network = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		try (Hs5Scale scale = new Hs5Scale("A4C1380000F5", "bathroom")) {
			manager.startDiscovery(1073741824L);
			phone.await("scan A4C1380000F5 HS5");
			manager.stopDiscovery();
		}
	}
}
