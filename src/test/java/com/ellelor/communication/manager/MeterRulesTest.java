package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ellelor.communication.base.audio.Bg1Meter;
import com.ellelor.communication.control.Bg1Control;
import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.meters.Bg5sMeter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the meter jobs rest on, with the stand-in meters behind the SDK's own transports.
 * The BG5S tests begin behind the licence gate: the manager links the meter (what connectDevice
 * does once the licence allows it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeterRulesTest {

	static final String MAC = "A4C138000001";
	private final Context context = RuntimeEnvironment.getApplication();
	private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
	private final List<String> events = new ArrayList<>();

	@Before
	public void startSdk() {
		manager.init(context, 2, 2);
		manager.registerClientCallback(new iHealthDevicesCallback() {
			@Override
			public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {
				events.add("state " + status);
			}

			@Override
			public void onDeviceNotify(String mac, String deviceType, String action, String message) {
				events.add(action + " " + message);
			}
		});
	}

	@After
	public void stopSdk() {
		manager.destroy();
	}

	/** Runs the main looper until an event starting with prefix comes; returns its message. */
	private String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String event : new ArrayList<>(events)) {
				if (event.startsWith(prefix)) {
					events.remove(event);
					return event.substring(prefix.length()).trim();
				}
			}
			Thread.sleep(5);
		}
		fail("no " + prefix + " in " + events);
		return null;
	}

	private Bg5sControl linkBg5s() throws InterruptedException {
		manager.link("", MAC, "BG5S", DeviceModelEnum.DBG5S);
		await("state 1");
		return manager.getBg5sControl(MAC);
	}

	@Test
	public void bg5sOfflineRecordsDecodeTimeProofZoneAndValueBits() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.records.add(new Bg5sMeter.Record(2024, 3, 5, 7, 30, 41, 32, true, 300));
		meter.records.add(new Bg5sMeter.Record(2023, 12, 31, 23, 59, 2, -14, false, 612));
		Bg5sControl control = linkBg5s();
		control.getOfflineData();
		String message = await("action_get_offline_data");
		JSONArray records = new JSONObject(message).getJSONArray("offline_data");
		assertEquals(2, records.length());
		JSONObject first = records.getJSONObject(0);
		JSONObject second = records.getJSONObject(1);
		assertEquals("2024-03-05 07:30:41", first.getString("data_measure_time"));
		assertEquals(8.0, first.getDouble("data_measure_timezone"), 0);
		assertTrue(first.getBoolean("data_time_proof"));
		assertEquals(300, first.getInt("data_value"));
		assertEquals("2023-12-31 23:59:02", second.getString("data_measure_time"));
		assertEquals(-3.5, second.getDouble("data_measure_timezone"), 0);
		assertFalse(second.getBoolean("data_time_proof"));
		assertEquals(612, second.getInt("data_value"));

		// a flagged record moves by the meter clock's error (here one hour slow); the others stay
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String meterTime = utc.format(new Date(System.currentTimeMillis() - 3600000));
		JSONArray adjusted = new JSONObject(control.adjustOfflineData(meterTime, message)).getJSONArray("offline_data");
		long moved = utc.parse(adjusted.getJSONObject(0).getString("data_measure_time")).getTime()
				- utc.parse("2024-03-05 07:30:41").getTime();
		assertEquals(3600, moved / 1000, 2);
		assertFalse(adjusted.getJSONObject(0).getBoolean("data_time_proof"));
		assertEquals("2023-12-31 23:59:02", adjusted.getJSONObject(1).getString("data_measure_time"));
	}

	@Test
	public void bg5sRecordCountMismatchIsAnError() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.records.add(new Bg5sMeter.Record(2024, 1, 1, 8, 0, 0, 0, false, 120));
		meter.records.add(new Bg5sMeter.Record(2024, 1, 2, 8, 0, 0, 0, false, 130));
		Bg5sControl control = linkBg5s();
		meter.reportedCount = 3;
		control.getOfflineData();
		assertEquals(401, new JSONObject(await("action_error")).getInt("error_num"));
		// a count past one packet with a short first packet
		meter.reportedCount = 20;
		control.getOfflineData();
		assertEquals(402, new JSONObject(await("action_error")).getInt("error_num"));
	}

	@Test
	public void withoutLicenceConnectionsAreRefused() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		manager.connectDevice("", MAC, "BG5S");
		await("state 3");
		assertFalse(meter.isLinked());
		assertTrue(manager.getBg5sDevices().isEmpty());

		// the BG1 on the jack: identified, then refused
		final List<Integer> results = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				results.add(intent.getIntExtra("connect_result_for_bg1", -1));
			}
		}, new IntentFilter("action_connect_result_for_bg1"));
		new Bg1Meter().plugIn(context);
		Bg1Control.getInstance().init(context, "", 0, true);
		Bg1Control.getInstance().connect();
		shadowOf(Looper.getMainLooper()).idle();
		Bg1Control.getInstance().disconnect();
		assertEquals(5, (int) results.get(0));
	}
}
