/*
 * Gives a stable per-install id, created and stored on the first request.
 */
package com.ellelor.communication.cloud.install;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The phone's id in reports: a random UUID made on first use and kept in the app's preferences.
 */
class DeviceIdProvider {

	private final Context context;

	DeviceIdProvider(Context context) {
		this.context = context;
	}

	String getDeviceId() {
		SharedPreferences sp = context.getSharedPreferences("cloud_device_id", Context.MODE_PRIVATE);
		String id = sp.getString("device_id", null);
		// Only the first call on a fresh install creates an id; it lasts until the app's data is
		// cleared.
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("device_id", id).apply();
		}
		return id;
	}
}
