/*
 * Static pass-throughs to android.util.Log. Only p() formats its text, and Arrays.deepToString
 * prints nested arrays such as byte[] by their contents.
 */
package com.ellelor.communication.utils;

import java.util.Arrays;

/**
 * The SDK's log: plain tag/message calls go to android.util.Log; p() logs a method call with its
 * arguments, e.g. p("BsInsSet", Level.INFO, "getBattery") prints "getBattery []".
 */
public class Log {

	/**
	 * Don't reorder these constants or insert new ones: p() maps ordinal() + 2 onto
	 * android.util.Log's priority numbers.
	 */
	public enum Level {
		VERBOSE, DEBUG, INFO, WARN, ERROR
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void p(String tag, Level level, String method, Object... args) {
		// Level order matches android.util.Log's priorities, VERBOSE = 2 to ERROR = 6.
		android.util.Log.println(level.ordinal() + 2, tag, method + " " + Arrays.deepToString(args));
	}
}
