/*
 * Runs the splash screen against three stored states in turn and checks where it routes, starting
 * from what RecordTestBase leaves stored. Between runs the test logs in, completes
 * ProfileSetupActivity through its form and then clears the stored user id. launch builds
 * SplashActivity from the launcher's intent and lets one second of looper time pass, so the
 * splash's delayed start fires before its intent is read.
 */
package com.ellelor.iglucopro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher routes by the user stored: unfinished profile, finished profile, nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest extends RecordTestBase {

	@Test
	public void launcherRoutesByTheStoredUser() throws Exception {
		// Signed up and left before the profile was done: the next start asks for it.
		assertEquals(ProfileSetupActivity.class.getName(), launch().getComponent().getClassName());
		// Logged in as the login screen does: the phone stores the server's unfinished profile.
		assertEquals(1133, logIn(app));
		// After the log-in, the stored profile is the server's unfinished one, so the splash
		// routes to setup again.
		Intent setup = launch();
		assertEquals(ProfileSetupActivity.class.getName(), setup.getComponent().getClassName());
		// The setup intent carries the stored nickname and country for the form.
		assertEquals("Ann", setup.getStringExtra("NickName"));
		assertEquals("US", setup.getStringExtra("Country"));
		ProfileSetupActivity profile = Robolectric.buildActivity(ProfileSetupActivity.class, setup).setup().get();
		((RadioButton) profile.findViewById(R.id.rb_setup_male)).setChecked(true);
		((EditText) profile.findViewById(R.id.et_setup_weight)).setText("150");
		((EditText) profile.findViewById(R.id.et_setup_diagnosed)).setText("2015");
		// A height of "." alone, which the number field lets through, is refused with a message.
		((EditText) profile.findViewById(R.id.et_setup_height)).setText(".");
		// The refused save shows the fill-all message and leaves the activity open rather than
		// finishing it.
		profile.findViewById(R.id.btn_setup_done).performClick();
		assertEquals(app.getString(R.string.signin_fill_all), waitForMessage());
		assertFalse(profile.isFinishing());
		((EditText) profile.findViewById(R.id.et_setup_height)).setText("65");
		profile.findViewById(R.id.btn_setup_done).performClick();
		// nextScreen waits until the profile screen starts the next one, by which time the
		// finished profile is stored.
		nextScreen(profile);
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

		// An empty user id counts as nobody signed in, so the splash routes to the welcome screen.
		UserSPUtil.setUserID(app, "");
		assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	/** The launcher's launch intent, and the screen the splash screen opens a second later. */
	private Intent launch() {
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
		// One second of looper time runs the splash's delayed start; getNextStartedActivity then
		// gives the routed intent, or null if nothing has started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(splash).getNextStartedActivity();
	}
}
