/*
 * Process-wide singleton that keeps a list of live MainActivity instances so another screen can
 * close them all at once. registerActivity adds only MainActivity instances, pruning stale entries
 * first, and finishMainActivities finishes each one and then empties the list.
 */
package com.ellelor.iglucopro.common;

import android.app.Activity;
import android.app.Application;

import com.ellelor.iglucopro.MainActivity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExitApplication extends Application {

	private List<Activity> activities = new LinkedList<Activity>();

	private static ExitApplication instance;

	private ExitApplication() {
	}

	/**
	 * Created lazily on first use without synchronization, so it is meant to be called from one
	 * thread, such as the main thread.
	 */
	public static ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void registerActivity(Activity activity) {
		// Activities of any other class are ignored and never stored.
		if (activity.getClass().equals(MainActivity.class)) {
			Iterator<Activity> iterator = activities.iterator();
			while (iterator.hasNext()) {
				Activity old = iterator.next();
				// Before adding, this drops entries that are finishing or being recreated for a
				// configuration change, so the list does not keep stale instances.
				if (old.isFinishing() || old.isChangingConfigurations()) {
					iterator.remove();
				}
			}
			activities.add(activity);
		}
	}

	public void finishMainActivities() {
		for (Activity activity : activities) {
			if (activity.getClass().equals(MainActivity.class)) {
				activity.finish();
			}
		}
		// Clearing after the loop drops the references, so later calls start from an empty list.
		activities.clear();
	}

}
