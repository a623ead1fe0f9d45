/*
 * Application subclass that sets up process-wide services when the app starts and holds shared
 * state as static fields. attachBaseContext installs MultiDex. onCreate then runs initComponents,
 * which creates the activity list, records the instance, loads the SQLCipher native libraries and
 * starts crash reporting, and after that it fetches the GoogleAnalytics singleton that getTracker
 * uses. BasicActivity registers and unregisters each screen through addActivity and
 * removeActivity.
 */
package com.ellelor.iglucopro.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class MyApplication extends Application {

	/**
	 * These three typefaces are not assigned in this class and start as null.
	 */
	public static Typeface typefaceLight, typefaceMedium, typefaceBold;
	/** The app ships no font files: headings bold, text in the default face. */
	public static Typeface titleTypeface = Typeface.DEFAULT_BOLD, headingTypeface = Typeface.DEFAULT_BOLD,
			emphasisTypeface = Typeface.DEFAULT_BOLD, contentTypeface = Typeface.DEFAULT, bodyTypeface = Typeface.DEFAULT;

	public static String accountName = "";
	public static String accountToken = "";
	/**
	 * The default thresholds are kept as strings; code that compares them with readings has to
	 * parse them to numbers first.
	 */
	public static String defaultSystolicHigh = "130";
	public static String defaultSystolicLow = "54";
	public static String defaultDiastolicHigh = "80";
	public static String defaultDiastolicLow = "80";
	public static String defaultGlucoseHigh = "180";
	public static String defaultGlucoseLow = "54";

	public static int lastSelectedIndex = -1;
	public static boolean analyticsEnabled = true;
	public static boolean debugEnabled = true;
	public static String appVersionTag = "ABGP1.2.3";
	public static boolean syncing = false;
	/** Picks NetManager's production host rather than the staging one. */
	public static boolean isProduction = true;
	/** Set when a new reading has been saved. */
	public static boolean needRefresh = false;
	public static boolean loggedIn = false;
	public static int counter = 0;

	public static String appKey = "YOUR_APP_KEY";

	public static boolean notificationsEnabled = true;

	public static boolean bluetoothReady = false;

	public static boolean connected = false;

	public static long lastTime=0l;

	/**
	 * Set in initComponents, so getContext returns null until onCreate has run.
	 */
	private static MyApplication instance = null;

	public static boolean initialized = false;

	/**
	 * Relies on activities, which initComponents creates. Calling this before onCreate throws a
	 * NullPointerException. A null activity is ignored.
	 */
	public void addActivity(BasicActivity activity) {
		if (activity != null) {
			activities.add(activity);
		}
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex here, before onCreate, lets classes in the secondary dex files load
		// for any later startup code.
		MultiDex.install(this);
	}

	private void initComponents() {
		activities=new ArrayList<BasicActivity>();
		instance = this;
		// SQLCipher's native libraries must be loaded before any encrypted database is opened;
		// doing it at application start covers every later screen.
		SQLiteDatabase.loadLibs(this);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initComponents();

		// Assigned after initComponents. getTracker depends on this field, so it must not run
		// before onCreate.
		analytics = GoogleAnalytics.getInstance((Context) this);
	}

	public static int unitType = 1;

	private ArrayList<BasicActivity> activities = null;

	private static GoogleAnalytics analytics;

	private static Tracker tracker;

	/**
	 * Creates the tracker from the global_tracker XML config on the first call and returns the
	 * same one after that. synchronized keeps two threads calling it for the first time from
	 * creating two trackers.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = analytics.newTracker(R.xml.global_tracker);
		}

		return tracker;
	}

	/**
	 * Mirrors addActivity: a null argument is ignored, and removal uses the list's equality check.
	 */
	public void removeActivity(BasicActivity activity) {
		if (activity != null) {
			activities.remove(activity);
		}
	}
}
