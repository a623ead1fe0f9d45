/*
 * Runs the app end to end under Robolectric and leaves a PNG of the last screen. When no server is
 * configured, start brings up an in-process AppServer and points the iglucopro.server property at
 * it. It sets an Android id, then launch follows the chain of started activities from the
 * launcher's intent. With start.user set, signIn drives the welcome, login or sign-up, profile and
 * guide screens, and launch runs again. Throughout, next pumps the looper until a screen starts
 * another or shows a message. The server and property are torn down at the end only when this run
 * set them.
 */
package com.ellelor.iglucopro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone would: the application from the manifest, the launcher's launch intent,
 * the main looper run, and each activity the app starts brought up in turn. Prints the screen it ends
 * on and saves a screenshot of it (README: "Start the app"). Without the iglucopro.server setting it
 * runs the app-server stand-in (stubs/server) in-process. With -Dstart.user=EMAIL -Dstart.password=PW
 * it signs that user in on the welcome screen, then starts the launcher again with the user stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppServer server = null;
		if (System.getProperty("iglucopro.server") == null) {
			// Port 0 lets the server pick a free port; url() then carries the one it chose.
			server = AppServer.start(0, "stubs/server/content.json");
			// Set before any activity is built, so every request the app makes goes to this
			// server.
			System.setProperty("iglucopro.server", server.url());
			System.out.println("server: " + server.url());
		}
		Application app = RuntimeEnvironment.getApplication();
		// A phone has an id: Method.getDeviceID sends it with every request.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e2b3c4a596877");
		Activity screen = launch(app);
		String user = System.getProperty("start.user");
		if (user != null) {
			signIn(app, screen, user, System.getProperty("start.password", ""));
			// Launching again passes the splash with the user now stored, so the screenshot shows
			// where a signed-in user lands.
			screen = launch(app);
		}
		System.out.println("on screen: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView().getRootView();
		// Measured and laid out at 1080x1920 so the tree has a size to draw at; the bitmap below
		// has the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		// what a phone runs before each frame (a text aligned to the end scrolls into its box here)
		root.getViewTreeObserver().dispatchOnPreDraw();
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/screen.png"));
		// getAbsoluteFile comes first because a bare file name has no parent, and getParentFile
		// would then give null.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		// Only a server started here is stopped and its property cleared; a server named by the
		// caller is left alone.
		if (server != null) {
			server.stop();
			System.clearProperty("iglucopro.server");
		}
	}

	/** The launcher's launch intent, then each activity the app starts, brought up in turn; gives the last. */
	private static Activity launch(Application app) throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// At most 10 hops: if screens keep starting another one, the loop stops after ten and
		// returns the tenth.
		for (int hop = 0; intent != null && hop < 10; hop++) {
			screen = open(intent);
			// Ten seconds of looper time let delayed posts, such as a splash screen's timer, run
			// before the next intent is looked for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			// Intents started through the application context are recorded on the app's shadow and
			// others on the activity's, so both are checked.
			intent = shadowOf(app).getNextStartedActivity();
			if (intent == null) {
				intent = shadowOf(screen).getNextStartedActivity();
			}
		}
		return screen;
	}

	/**
	 * What the user does on the welcome screen: allows storage and logs in; where the server doesn't
	 * know the account, signs it up (USA). An unfinished profile is filled in, and the main screen's
	 * first-run guide closed.
	 */
	private static void signIn(Application app, Activity welcome, String email, String password) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		welcome.findViewById(R.id.login_rel).performClick();
		// The login screen is built from the intent the welcome screen recorded; nothing starts it
		// on its own.
		Activity screen = open(shadowOf(welcome).getNextStartedActivity());
		type(screen, R.id.et_login_email, email);
		type(screen, R.id.et_login_password, password);
		screen.findViewById(R.id.btn_login).performClick();
		Intent next = next(screen);
		// A null from next means a message appeared instead of a new screen. This is taken as an
		// unknown account: the message is dismissed, the login screen finished, and sign-up is
		// tried from the welcome screen.
		if (next == null) {
			ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
			screen.finish();
			welcome.findViewById(R.id.Signup_rel).performClick();
			screen = open(shadowOf(welcome).getNextStartedActivity());
			screen.findViewById(R.id.USA_rel).performClick();
			screen.findViewById(R.id.next_rel).performClick();
			screen = open(shadowOf(screen).getNextStartedActivity());
			// The nickname is the part of the email before '@'; an address without '@' makes
			// indexOf give -1 and substring throw.
			type(screen, R.id.et_signup_nickname, email.substring(0, email.indexOf('@')));
			type(screen, R.id.et_signup_email, email);
			type(screen, R.id.et_signup_password, password);
			screen.findViewById(R.id.btn_signup).performClick();
			next = next(screen);
		}
		// Only the profile setup screen gets filled in; any other next screen is opened directly
		// below.
		if (next != null && next.getComponent().getClassName().equals(ProfileSetupActivity.class.getName())) {
			screen = open(next);
			((RadioButton) screen.findViewById(R.id.rb_setup_male)).setChecked(true);
			// Height, weight and diagnosed year are given as plain numbers in the form's fields.
			type(screen, R.id.et_setup_height, "65");
			type(screen, R.id.et_setup_weight, "150");
			type(screen, R.id.et_setup_diagnosed, "2015");
			screen.findViewById(R.id.btn_setup_done).performClick();
			next = next(screen);
		}
		// Still no next screen: the latest message's text goes into the failure.
		if (next == null) {
			throw new AssertionError("not signed in: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_txt)).getText());
		}
		screen = open(next);
		// The main screen may start its first-run guide right away; the guide's OK button closes
		// it.
		Intent guide = shadowOf(screen).getNextStartedActivity();
		if (guide != null) {
			open(guide).findViewById(R.id.btn_guide_ok).performClick();
		}
	}

	private static Activity open(Intent intent) throws Exception {
		// The intent must name an explicit component. The class is loaded from it and set up
		// through create, start, resume and visible with that intent.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("screen: " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Runs the main looper until the screen starts another one (given) or shows a message (null). */
	private static Intent next(Activity screen) throws Exception {
		// Polls for up to 20 seconds of real time, idling the main looper each turn so that
		// callbacks posted from network threads run. A dialog counts as an answer only if it is
		// showing and has a message_txt view, so a loading dialog does not end the wait.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (intent != null || dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message_txt) != null) {
				return intent;
			}
			// The short sleep gives background threads time to post their results before the next
			// idle.
			Thread.sleep(20);
		}
		throw new AssertionError("no answer in time");
	}
}
