/*
 * Each test writes a LicenseModel straight into the static SDKAuthPermissions.mLicenseModel, runs
 * the byte[] check once, then asks the per-device check, so both checks read the same model. The
 * After method clears that static field, because it outlives a test and would otherwise carry one
 * test's licence into the next.
 */
package com.ellelor.communication.base.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ellelor.communication.base.auth.model.LicenseModel;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's licence gate with a licence loaded (without one, see iHealthDevicesManagerTest). The
 * licence model is set as the gate's own parsing makes it from the decrypted licence text (Gson into
 * LicenseModel); no licence file or key is involved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SDKAuthPermissionsTest {

	private static final String MAC = "A4C138000001";
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void forgetLicence() {
		SDKAuthPermissions.mLicenseModel = null;
	}

	/** Loads the licence text as the byte[] check would after decrypting it, then runs that check. */
	private boolean loadLicence(String type, String packageName, long expireTime, String devices) {
		// The expiry is a time in milliseconds: the tests set it a minute ahead to pass or a
		// second behind to fail.
		SDKAuthPermissions.mLicenseModel = new Gson().fromJson("{\"licenseId\":\"L-1\",\"licenseType\":\"" + type
				+ "\",\"platform\":\"android\",\"bundleIdOrPackageName\":\"" + packageName + "\",\"expireTime\":" + expireTime
				+ ",\"enableUploadLog\":false,\"devices\":[" + devices + "]}", LicenseModel.class);
		return SDKAuthPermissions.isAuthenticated(context, new byte[0]);
	}

	@Test
	public void packageLicenceLetsEveryModelThrough() {
		assertTrue(loadLicence("1", context.getPackageName(), System.currentTimeMillis() + 60000, ""));
		assertTrue(SDKAuthPermissions.isAuthenticated(context, "BG5S", MAC));
	}

	@Test
	public void expiredOrForeignPackageLicenceRefuses() {
		assertFalse(loadLicence("1", context.getPackageName(), System.currentTimeMillis() - 1000, ""));
		assertFalse(SDKAuthPermissions.isAuthenticated(context, "BG5S", MAC));
		// The expiry is as far in the future as in the passing case, so the package name is the
		// only difference.
		assertFalse(loadLicence("1", "com.example.other", System.currentTimeMillis() + 60000, ""));
		assertFalse(SDKAuthPermissions.isAuthenticated(context, "BG5S", MAC));
	}

	@Test
	public void deviceLicencePassesOnlyTheModelsItLists() {
		// With type 3 the device list decides: BG5S is listed and BG5 is not, so the same MAC
		// passes for one model only.
		assertTrue(loadLicence("3", context.getPackageName(), System.currentTimeMillis() + 60000, "{\"model\":\"BG5S\"}"));
		assertTrue(SDKAuthPermissions.isAuthenticated(context, "BG5S", MAC));
		assertFalse(SDKAuthPermissions.isAuthenticated(context, "BG5", MAC));
	}
}
