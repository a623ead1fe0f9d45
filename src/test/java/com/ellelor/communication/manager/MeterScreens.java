/*
 * Prepares the simulated phone that the screen tests share, and runs its screens. Call setUp
 * before a test and tearDown after it, because the device manager is one object that outlives each
 * test. await is the core: it alternates a probe with single main-looper tasks so that background
 * link threads can post results. started builds on await, and open uses Robolectric's activity
 * controller.
 */
package com.ellelor.communication.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.ellelor.communication.base.audio.AudioTrackManager;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The phone the meter tests run on, and the running of its screens. */
final class MeterScreens {

	static final String MAC = "A4C138000001";

	private MeterScreens() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone with Bluetooth LE and an id, whose sounds play, with the permissions the screens ask. */
	static void setUp() {
		// the manager is one per process, but each test has a new Bluetooth adapter: new transports too
		ReflectionHelpers.setField(iHealthDevicesManager.getInstance(), "androidBle", null);
		ReflectionHelpers.setField(iHealthDevicesManager.getInstance(), "discoveryManager", null);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b0d9e8f70");
		// Every data source gets a default MediaInfo, so the shadow media player accepts whatever
		// sound a screen loads.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	static void tearDown() {
		iHealthDevicesManager.getInstance().destroy();
		AudioTrackManager.plugIn(null);
	}

	/** Runs the main looper a task at a time, letting the links' threads run, until probe gives something. */
	static <T> T await(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		for (int task = 0; System.currentTimeMillis() < end; task++) {
			T value = probe.call();
			// A probe that returns null or Boolean.FALSE means not yet; any other value, including
			// Boolean.TRUE, ends the wait and is returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			// A 2 ms sleep on tasks 0, 20, 40 and so on gives other threads time, and the whole
			// wait is capped at 20 s.
			if (task % 20 == 0) {
				Thread.sleep(2);
			}
		}
		fail("timed out");
		return null;
	}

	/** The next screen of this class the activity starts. */
	static Intent started(final Activity from, final Class<?> screen) throws Exception {
		return await(() -> {
			// Each poll takes the next intent off the queue, so intents for other screens seen
			// while waiting are dropped.
			Intent next = shadowOf(from).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
		});
	}

	static <A extends Activity> A open(Class<A> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
