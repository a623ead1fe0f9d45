/*
 * Compares the current package from StatisticalManager with the one last stored in private
 * preferences, and stores the new one when they differ.
 */
package com.ellelor.communication.base.statistical.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellelor.communication.base.statistical.StatisticalManager;

/**
 * Keeps the statistics' package record: true when the package the licence names differs from the
 * one stored, which is then stored in its place.
 */
public class StatisticalDao {

	public static synchronized boolean isUpdateInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("statistical_info", Context.MODE_PRIVATE);
		String current = StatisticalManager.getInstance().getCurrentPackage();
		// TextUtils.equals treats two nulls as equal, so when neither side has a package nothing
		// is written.
		if (TextUtils.equals(current, sp.getString("package", null))) {
			return false;
		}
		sp.edit().putString("package", current).apply();
		return true;
	}
}
