/*
 * Stand-in for Bugly's CrashReport. The served library starts under Robolectric, but its threads upload to
 * Bugly's own host and outlive each test's application until the test JVM runs out of memory. This one
 * keeps the app id it was given and reports nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	private static String appId;

	public static void initCrashReport(Context context, String id, boolean isDebug) {
		appId = id;
	}
}
