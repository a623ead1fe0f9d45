/*
 * Sets up the SDK singleton as an app would and turns each client callback into a text event in
 * one list. await and awaitNativeStop poll that list while running the Robolectric main looper on
 * the test thread. The constructor must come before any link. It grants the Bluetooth permissions
 * and the BLE feature, clears the manager's transports, calls init and registers the callback.
 * close then ends each test.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone the family tests run on: the SDK set up as an app does (init, one client callback that
 * hears everything), and the running of the main looper until the event a test waits for comes.
 */
final class FamilyPhone {

	/**
	 * getInstance returns the one manager, shared by every FamilyPhone, so anything not reset here
	 * carries over between tests.
	 */
	final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
	final Application app = RuntimeEnvironment.getApplication();
	/** "state mac type status", "scan mac type", or "action message". */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	FamilyPhone() {
		// Granted before init and before any link, so the transports are built with permission and
		// BLE present.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// the manager is one per process, but each test has a new Bluetooth adapter: new transports too
		ReflectionHelpers.setField(manager, "androidBle", null);
		ReflectionHelpers.setField(manager, "discoveryManager", null);
		manager.init(app, 2, 2);
		manager.registerClientCallback(new iHealthDevicesCallback() {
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
				events.add(action + " " + message);
			}
		});
	}

	void close() {
		manager.destroy();
	}

	/** Runs the main looper until an event starting with prefix comes; returns the rest of it. */
	String await(String prefix) throws InterruptedException {
		// Gives up after 15 seconds of wall time; the 5 ms sleep gives work off the main looper
		// time to deliver its callbacks.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// idle runs every task queued on the main looper now, which is where the SDK's
			// callbacks land.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (String event : events) {
					// Only the first match is taken and removed, so two awaits on one prefix need
					// two events; "state A4C138000030 ABP100 1" awaited with its whole text yields
					// "".
					if (event.startsWith(prefix)) {
						// Removing during the for-each is only harmless because the method returns
						// at once.
						events.remove(event);
						return event.substring(prefix.length()).trim();
					}
				}
			}
			Thread.sleep(5);
		}
		fail("no " + prefix + " in " + events);
		// Unreachable after fail; only needed to satisfy the compiler.
		return null;
	}

	/** Runs the main looper until a task on it fails for want of a native library; returns that error. */
	LinkageError awaitNativeStop() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			try {
				// A task run by idle throws on this thread, so a missing native library surfaces
				// here as a LinkageError caught and returned.
				shadowOf(Looper.getMainLooper()).idle();
			} catch (LinkageError e) {
				return e;
			}
			Thread.sleep(5);
		}
		// Lists the events heard so far to show how far the device got.
		fail("no native library asked for; events: " + events);
		return null;
	}
}
