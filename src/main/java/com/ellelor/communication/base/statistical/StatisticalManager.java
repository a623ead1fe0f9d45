/*
 * Counts device results in memory per package, device type, mac and kind, in one process-wide
 * instance whose methods all lock on it. Counting does nothing until setStatus(true).
 * integrationData() turns the counts into a JSON object and empties the map.
 */
package com.ellelor.communication.base.statistical;

import com.ellelor.communication.utils.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics: while the licence allows it (setStatus), each result a device gives is
 * counted per package, device type, mac and kind (1 = live result, 2 = stored record).
 * integrationData() gathers the counts into one record and starts counting afresh.
 */
public class StatisticalManager {

	private static final StatisticalManager INSTANCE = new StatisticalManager();

	private boolean enabled = false;
	private String currentPackage;
	private final Map<String, Integer> points = new LinkedHashMap<>();

	public static StatisticalManager getInstance() {
		return INSTANCE;
	}

	public synchronized void setStatus(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void setCurrentPackage(String packageName) {
		this.currentPackage = packageName;
	}

	public synchronized String getCurrentPackage() {
		return currentPackage;
	}

	/** date is the record's time for kind 2, null for a live result. */
	public synchronized void statisticalPoint(int kind, String date, String type, String mac) {
		if (!enabled) {
			return;
		}
		// For example, package p, type BG5, mac M and kind 1 give "p|BG5|M|1"; a null package is
		// written as "null".
		String key = currentPackage + "|" + type + "|" + mac + "|" + kind;
		Integer count = points.get(key);
		// The first hit on a key stores 1, and each later hit adds 1.
		points.put(key, count == null ? 1 : count + 1);
	}

	public synchronized JSONObject integrationData() {
		JSONObject data = new JSONObject();
		try {
			for (Map.Entry<String, Integer> point : points.entrySet()) {
				data.put(point.getKey(), point.getValue());
			}
		} catch (JSONException e) {
			Log.w("StatisticalManager", e.getMessage());
		}
		// Cleared whatever the outcome, so the next call reports only what was counted after this
		// one.
		points.clear();
		Log.i("StatisticalManager", "integrationData " + data);
		return data;
	}
}
