/*
 * Exercises the one manager as a client sees it. One registered callback records scans, state
 * changes and notifications as strings, filtered to BG5, BG5S and TS28B, and each test checks that
 * list. setUp clears the manager's Bluetooth transports because every test gets a new adapter.
 * tearDown unregisters and destroys, so nothing carries over. The queue test drives a CommandCache
 * directly through the manager's map and insCallback, with no device.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ellelor.communication.command.CommandCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manager as the BG managers use it: the licence gate on connectDevice, discovery reporting only
 * the types of the mask, and a device's command queue driven by its notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class iHealthDevicesManagerTest {

	private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
	private final List<String> events = new ArrayList<>();
	private int clientId;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// the manager is one per process, but each test has a new Bluetooth adapter: new transports too
		ReflectionHelpers.setField(manager, "androidBle", null);
		ReflectionHelpers.setField(manager, "discoveryManager", null);
		manager.init(app, 2, 2);
		clientId = manager.registerClientCallback(new iHealthDevicesCallback() {
			@Override
			public void onScanDevice(String mac, String deviceType, int rssi) {
				events.add("scan " + mac + " " + deviceType);
			}

			@Override
			public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {
				events.add("state " + mac + " " + deviceType + " " + status);
			}

			@Override
			public void onDeviceNotify(String mac, String deviceType, String action, String message) {
				events.add("notify " + action);
			}
		});
		// The filter limits reports to these types; the discovery test later adds HS2 as well.
		manager.addCallbackFilterForDeviceType(clientId, iHealthDevicesManager.TYPE_BG5, iHealthDevicesManager.TYPE_BG5S, "TS28B");
	}

	@After
	public void tearDown() {
		manager.unRegisterClientCallback(clientId);
		manager.destroy();
	}

	@Test
	public void connectionWithoutLicenceIsRefused() {
		manager.connectDevice("", "AABBCCDDEEFF", iHealthDevicesManager.TYPE_BG5S);
		// Idling runs every posted task, so a report of the refusal, had one been posted, would be
		// in events now.
		shadowOf(Looper.getMainLooper()).idle();
		// refused with no report, so a client that answers a failure by connecting again is not set off
		assertTrue(events.isEmpty());
		assertTrue(manager.getBg5sDevices().isEmpty());

		// a model the SDK lets through without a licence gets as far as connecting
		events.clear();
		manager.connectDevice("", "112233445566", "TS28B");
		shadowOf(Looper.getMainLooper()).idle();
		// Only the first event is checked, since nothing answers the connection afterwards.
		assertEquals("state 112233445566 TS28B " + iHealthDevicesManager.DEVICE_STATE_CONNECTING, events.get(0));
	}

	/**
	 * Builds one AD structure. Length 17 covers the type byte and the 16 UUID bytes, which go
	 * least significant byte first, so record[2] holds the UUID's last byte and record[17] its
	 * first.
	 */
	private static byte[] advertisement(String serviceUuid) {
		UUID uuid = UUID.fromString(serviceUuid);
		byte[] record = new byte[18];
		record[0] = 17;
		record[1] = 0x07; // complete list of 128-bit service uuids, little-endian
		for (int i = 0; i < 8; i++) {
			record[2 + i] = (byte) (uuid.getLeastSignificantBits() >> (8 * i));
			record[10 + i] = (byte) (uuid.getMostSignificantBits() >> (8 * i));
		}
		return record;
	}

	private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void discoveryReportsOnlyTheTypesOfTheMask() throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		manager.startDiscovery(4096L); // BG5S
		// The scan callback may register after startDiscovery returns, so this polls for up to 100
		// × 20 ms before feeding results.
		for (int i = 0; i < 100 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device(adapter, "00:11:22:33:44:55", "BG5S"), -60,
					advertisement("636f6d2e-6a69-7561-6e2e-424756343200"));
			callback.onLeScan(device(adapter, "00:11:22:33:44:66", "HS2"), -60,
					advertisement("636f6d2e-6a69-7561-6e2e-425753563032"));
		}
		// HS2 joins the filter before the looper runs, so its absence below comes from mask 4096,
		// not from the filter.
		manager.addCallbackFilterForDeviceType(clientId, "HS2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("scan 001122334455 BG5S"), events);
	}

	@Test
	public void commandQueueEndsOnTheExpectedActionOrWithTheErrorActionOnTimeout() throws InterruptedException {
		final List<String> sent = new ArrayList<>();
		CommandCache queue = new CommandCache("AABBCCDDEEFF", "BG5S", "action_error");
		manager.commandCacheControlMap.put("AABBCCDDEEFF", queue);
		// Only the first command runs at once; each later one waits until the one before ends,
		// either by its expected action or by its timeout.
		queue.executeCommand(Arrays.asList("action_set_time"), 4500L, () -> sent.add("setTime"));
		queue.executeCommand(Arrays.asList("action_set_unit"), 100L, () -> sent.add("setUnit"));
		queue.executeCommand(Arrays.asList("action_start_measure"), -1L, () -> sent.add("startMeasure"));
		assertEquals(Arrays.asList("setTime"), sent);

		// The expected action ends setTime before its 4500 ms timeout, starts setUnit, and is
		// passed on to the client.
		manager.insCallback("AABBCCDDEEFF").onNotify("AABBCCDDEEFF", "BG5S", "action_set_time", "{}");
		assertEquals(Arrays.asList("setTime", "setUnit"), sent);

		// 400 ms is well past setUnit's 100 ms timeout; idling delivers the timeout, which reports
		// action_error and starts startMeasure.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("setTime", "setUnit", "startMeasure"), sent);
		assertEquals(Arrays.asList("notify action_set_time", "notify action_error"), events);
	}
}
