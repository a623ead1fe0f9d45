package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ellelor.communication.control.ABPMControl;
import com.ellelor.communication.control.ECG3Control;
import com.ellelor.communication.ins.A1InSet_KN550BT;
import com.ellelor.communication.ins.A1InsSet_Bp3l;
import com.ellelor.communication.ins.A1InsSet_Bp5s;
import com.ellelor.communication.privatecontrol.AbiControlSubManager;
import com.ellelor.families.GattDevice;
import com.ellelor.families.UsbEcg3;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Blood pressure (A1 monitors, ABPM, the ABI pair) and ECG3 (BLE, USB) through the manager on
 * stand-in devices. The licence must allow them: refused by connectDevice, they are linked behind
 * its gate. The stand-ins accept the identification at once; the ECG data stop where the SDK loads
 * its native libraries (ECGOnline, ECGOffline), which can't be had here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpEcgFamiliesTest {

	/**
	 * Twelve hex digits with no colons; GattDevice inserts the colons itself when it registers the
	 * Bluetooth device.
	 */
	private static final String MAC = "A4C138000030";
	private FamilyPhone phone;
	private iHealthDevicesManager manager;

	@Before
	public void setUp() {
		phone = new FamilyPhone();
		manager = phone.manager;
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, failing ones too, so the phone is closed whatever the
		// outcome.
		phone.close();
	}

	@Test
	public void abpmIdentifiesAndKeepsTheSettingsThePhoneGivesIt() throws Exception {
		GattDevice abpm = new GattDevice(MAC, "ABP100");
		manager.link("", MAC, "ABP100", DeviceModelEnum.DABPM);
		// The control is fetched only after this state line arrives, once the link is up.
		phone.await("state " + MAC + " ABP100 1");
		assertTrue(manager.getABPMDevices().contains(MAC));
		ABPMControl control = manager.getControl(MAC, ABPMControl.class);
		control.setUnit(ABPMControl.UNIT_KPA);
		phone.await("action_set_unit_success_abpm");
		// GattDevice keeps the first argument of command 0x23 in unit, so this checks that the kPa
		// choice reached the device as 2.
		assertEquals(2, abpm.unit);
		control.setLoopMeasureScheme(true, 24, Arrays.asList(
				new ABPMControl.AutoMeasureTimeSetting(22, 30, 60, true, false, false, true, true, false)));
		phone.await("action_set_cycle_measure_success_abpm");
		control.askLoopMeasureScheme();
		JSONObject scheme = new JSONObject(phone.await("action_get_cycle_measure_abpm"));
		assertTrue(scheme.getBoolean("loop"));
		assertEquals(24, scheme.getInt("time"));
		JSONObject setting = scheme.getJSONArray("settings").getJSONObject(0);
		assertEquals(22, setting.getInt("hour"));
		assertEquals(60, setting.getInt("interval"));
		// vibration 5 minutes ahead, sound 30 minutes ahead, again after 90 seconds
		assertEquals(1 | 8 | 16, setting.getInt("flags"));
		control.setIDString("ward 7");
		// The id string is stored as US-ASCII on 0x54 and returned on 0x53.
		phone.await("action_set_id_success_abpm");
		control.askIDString();
		assertEquals("ward 7", new JSONObject(phone.await("action_ask_id_abpm")).getString("id"));
		// One stored record is seeded so that the clear sent by deleteAllMemory (command 0x43) can
		// be seen to empty the list.
		abpm.records.add(new int[]{2024, 1, 1, 8, 0, 0, 0});
		control.deleteAllMemory();
		phone.await("action_delete_all_memory_success_abpm");
		assertTrue(abpm.records.isEmpty());
		// once destroyed, the control answers with the invalid-state error instead of throwing
		control.destroy();
		control.changeLoopMeasureStatusToStart(true);
		assertEquals(101, new JSONObject(phone.await("error_bp")).getInt("error"));
	}

	@Test
	public void a1MonitorsIdentifyOnTheirLinks() throws Exception {
		// Each row holds the type name, the model enum and the control class expected for that
		// model.
		Object[][] models = {{"BP3L", DeviceModelEnum.DBP3L, A1InsSet_Bp3l.class}, {"BP5S", DeviceModelEnum.DBP5S, A1InsSet_Bp5s.class},
				{"KN-550BT", DeviceModelEnum.DBP550BT, A1InSet_KN550BT.class}};
		for (int i = 0; i < models.length; i++) {
			// With i = 0, 1, 2 this gives the addresses ending 40, 41 and 42, all distinct from
			// MAC.
			String mac = "A4C13800004" + i;
			String type = (String) models[i][0];
			GattDevice monitor = new GattDevice(mac, type);
			manager.link("", mac, type, (DeviceModelEnum) models[i][1]);
			phone.await("state " + mac + " " + type + " 1");
			// The first frame the monitor hears is the identification challenge, command 0xFA.
			assertEquals("FA", monitor.heard.get(0));
			assertNotNull(manager.getControl(mac, (Class<?>) models[i][2]));
			assertEquals(type + " 11070", new JSONObject(manager.getDevicesIDPS(mac)).getString(iHealthDevicesIDPS.MODENUMBER));
		}
		// Three models are linked, one each, so every family list must hold exactly one device.
		assertEquals(1, manager.getBp3lDevices().size());
		assertEquals(1, manager.getBp5sDevices().size());
		assertEquals(1, manager.getBp550BTDevices().size());
	}

	@Test
	public void a1WaveSequenceWrapsAndTheClockZoneKeepsItsSign() throws Exception {
		String bp3lMac = "A4C138000032";
		GattDevice bp3l = new GattDevice(bp3lMac, "BP3L");
		manager.link("", bp3lMac, "BP3L", DeviceModelEnum.DBP3L);
		phone.await("state " + bp3lMac + " BP3L 1");
		manager.getControl(bp3lMac, A1InsSet_Bp3l.class).startMeasure();
		// out of sequence: ten points; then in sequence, 255 wrapping to 0 too: five
		bp3l.send(0x3C, 254, 0, 100, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		assertEquals("[5,6,7,8,9,0,1,2,3,4]", new JSONObject(phone.await("online_pulsewave_bp")).getString("wave"));
		bp3l.send(0x3C, 255, 0, 100, 1, 2, 3, 4, 5);
		assertEquals("[1,2,3,4,5]", new JSONObject(phone.await("online_pulsewave_bp")).getString("wave"));
		bp3l.send(0x3C, 0, 0, 100, 6, 7, 8, 9, 10);
		assertEquals("[6,7,8,9,10]", new JSONObject(phone.await("online_pulsewave_bp")).getString("wave"));

		// The default zone is swapped and restored in finally, so a failure here leaves other
		// tests on the zone they started with.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
		try {
			String bp5sMac = "A4C138000031";
			GattDevice bp5s = new GattDevice(bp5sMac, "BP5S");
			manager.link("", bp5sMac, "BP5S", DeviceModelEnum.DBP5S);
			phone.await("state " + bp5sMac + " BP5S 1");
			manager.getControl(bp5sMac, A1InsSet_Bp5s.class).getFunctionInfo();
			byte[] clock = MeterScreens.await(() -> bp5s.clock);
			// five hours west of UTC: the sign bit over 300 minutes
			assertEquals(0x812C, ((clock[4] & 0xff) << 8) | (clock[5] & 0xff));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void ecg3SetsItsClockThenItsLiveDataStopsAtTheNativeLibrary() throws Exception {
		GattDevice ecg = new GattDevice(MAC, "ECG3");
		manager.link("", MAC, "ECG3", DeviceModelEnum.DECG3);
		phone.await("state " + MAC + " ECG3 1");
		ECG3Control control = manager.getControl(MAC, ECG3Control.class);
		control.setTime();
		phone.await("action_set_time");
		// The 0xA1 arguments are kept as the clock; byte 0 holds the year minus 2000.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, ecg.clock[0]);
		control.getBattery();
		assertEquals(ecg.battery, new JSONObject(phone.await("action_get_battery")).getInt("battery"));
		control.startMeasure();
		phone.await("action_start_online_measurement");
		control.stopMeasure();
		phone.await("action_stop_online_measurement");
		// An electrode status frame is sent without being asked for; its value 2 must reach the
		// phone unchanged.
		ecg.send(0xA5, 2);
		assertEquals(2, new JSONObject(phone.await("action_electrode_status")).getInt("status"));
		// Live data is what makes the SDK load its native library, so this is where the run stops.
		ecg.send(0xA3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
		assertTrue(phone.awaitNativeStop().getMessage().contains("ECGOnline"));
	}

	@Test
	public void ecg3CableIsFoundThenItsControlStopsAtTheNativeLibrary() throws Exception {
		new UsbEcg3(phone.app);
		manager.startDiscovery(2097152L);
		phone.await("scan 000000000000 ECGUSB");
		manager.stopDiscovery();
		try {
			// LinkageError covers the error thrown when a native library can't be loaded; the link
			// itself is where the cable's control loads ECGOffline.
			manager.link("", "000000000000", "ECGUSB", DeviceModelEnum.DECG3_USB);
			fail("linked without the native library");
		} catch (LinkageError e) {
			assertTrue(e.toString(), e.toString().contains("ECGOffline"));
		}
	}

	@Test
	public void abiPairGoesOnOnlyOnceBothMonitorsReachEachStep() {
		// getInstance returns a shared instance, so the test uses addresses that no other test
		// links.
		AbiControlSubManager pair = AbiControlSubManager.getInstance();
		pair.addAbiControlSubUp("A4C138000051");
		pair.addAbiControlSubDown("A4C138000052");
		pair.setZore("A4C138000051");
		// The upper monitor reaching the zero step alone does not let it go on.
		assertFalse(pair.notNeedWaitZore("A4C138000051"));
		pair.setZore("A4C138000052");
		// The lower monitor reaching the same step releases the pair.
		assertTrue(pair.notNeedWaitZore("A4C138000052"));
		// the step is cleared for the next measurement; pressure is waited for the same way
		pair.setPressure("A4C138000052");
		assertFalse(pair.notNneedWaitPressure("A4C138000052"));
		// The zero step was cleared when the pair was released, so the upper monitor waits again.
		pair.setZore("A4C138000051");
		assertFalse(pair.notNeedWaitZore("A4C138000051"));
		// a monitor of no pair measures on its own
		pair.setPressure("A4C138000053");
		assertTrue(pair.notNneedWaitPressure("A4C138000053"));
	}
}
