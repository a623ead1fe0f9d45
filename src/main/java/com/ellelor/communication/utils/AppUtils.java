/*
 * Static checks of the Android environment done before device work: BLE support, location
 * permission and free internal storage, plus the MD5 form of a package name.
 */
package com.ellelor.communication.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class AppUtils {

	public static boolean isSupportBLE(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/** BLE scans from API 23 on need a location permission. */
	public static boolean checkLocationAndApiLevel(Context context) {
		// Either fine or coarse location is enough. Below API 23 this is true without checking,
		// since runtime permissions start there.
		return Build.VERSION.SDK_INT < 23
				|| context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** The package name in the form the SDK compares it: its MD5. */
	public static String getOurPackageName(String packageName) {
		return MD5.md5String(packageName);
	}

	/** Free bytes of the phone's own storage. */
	public static long availMem() {
		// Already in bytes, since getAvailableBytes multiplies available blocks by block size; it
		// measures the data partition, not external storage.
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}
}
