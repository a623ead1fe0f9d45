/*
 * Inflates every R.layout entry that has an XML file under src/main/res/layout, using a plain
 * Activity's inflater. A FrameLayout serves as parent for layout params, but the views are not
 * attached to it. Every failure is collected as one line before a single assertion reports them
 * all.
 */
package com.ellelor.iglucopro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout of the app in R.layout (src/main/res/layout; the libraries' own are left out) inflates
 * in an activity of the app. Each failure is listed with its root cause, so one run shows
 * every layout that does not inflate yet.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		FrameLayout parent = new FrameLayout(activity);
		List<String> failures = new ArrayList<>();
		for (Field field : R.layout.class.getFields()) {
			// R.layout also holds the libraries' layouts; the file check, relative to the working
			// directory, keeps only the app's own.
			if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
				continue;
			}
			// The catch below takes LinkageError as well, since a custom view whose class cannot
			// load fails with an error rather than an exception.
			try {
				inflater.inflate(field.getInt(null), parent, false);
			} catch (Exception | LinkageError e) {
				// Walks to the innermost cause, which names the real problem rather than the
				// inflater's wrapping exception.
				Throwable cause = e;
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				failures.add(field.getName() + ": " + cause);
			}
		}
		// The message gives the count and one line per layout, so a single run lists every
		// failure.
		assertTrue(failures.size() + " layouts do not inflate:\n" + String.join("\n", failures), failures.isEmpty());
	}
}
