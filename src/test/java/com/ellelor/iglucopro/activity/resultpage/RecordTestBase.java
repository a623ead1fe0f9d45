/*
 * Shares set-up and steps among the recording tests. One AppServer per test class is started on a
 * port the system picks and stopped afterwards. Before each test, signUp points the app at it,
 * empties the database and the static lists of the medicine and insulin cards, grants permissions
 * and registers a new account through CommCloudUser. The helpers then drive the app's screens and
 * read its tables. Every wait goes through waitFor, which idles the main looper so the Handlers
 * that get the server's answers can run, and which gives up after twenty seconds.
 */
package com.ellelor.iglucopro.activity.resultpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.SplashActivity;
import com.ellelor.iglucopro.activity.more.account.AccountDataCleaner;
import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.server.AppServer;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the recording jobs' tests share: the app-server stand-in (stubs/server) on a free loopback
 * port with the app pointed at it, a new account signed up through the app before each test, and
 * steps through the entry screen.
 */
public abstract class RecordTestBase {

	/**
	 * This is shared by all tests of a class; it is set in startServer and stopped in stopServer.
	 */
	protected static AppServer server;
	/**
	 * Counts sign-ups in this JVM so that each test registers a new email: rec1, rec2 and so on.
	 */
	private static int accounts;
	protected Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url() later gives the address the app is
		// pointed at.
		server = AppServer.start(0, "stubs/server/content.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// The property is cleared so that a later class does not reach a server that is stopped.
		System.clearProperty("iglucopro.server");
	}

	@Before
	public void signUp() throws Exception {
		// This is set again for every test because some tests point the property at an address
		// that gives no answer.
		System.setProperty("iglucopro.server", server.url());
		app = RuntimeEnvironment.getApplication();
		AccountDataCleaner.clearDatabase(app);
		// A new app process starts with the cards' shared lists empty.
		AddMedicineLayout.medicines.clear();
		AddInsulinLayout.insulinList.clear();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e2b3c4a596877");
		// Camera, microphone and storage permissions are granted up front for the photo and voice
		// steps.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// ++accounts runs before the concatenation, so the first test signs up as rec1.
		register(app, "rec" + (++accounts) + "@example.com");
	}

	/** Signs a new account up through the app on the server the app is pointed at. */
	public static void register(Context app, String email) throws Exception {
		// The one-slot array lets the Handler write the answer that the lambda below reads; 0
		// means no answer yet.
		final int[] answer = {0};
		// Any non-zero what posted to the handler ends the wait; its value is not checked here.
		new CommCloudUser(app).Signup(MyApplication.appKey, "Ann", email, "secret1", "US", "0", answerTo(answer));
		waitFor(() -> answer[0] != 0);
	}

	/** Logs the stored user in again as the login screen does; gives the app's answer. */
	protected static int logIn(Context app) throws Exception {
		final int[] answer = {0};
		// The stored user name and the MD5 of the sign-up password are sent.
		new CommCloudUser(app).login(MyApplication.appKey, UserSPUtil.getUserName(app), Method.MD5("secret1"), answerTo(answer));
		waitFor(() -> answer[0] != 0);
		// Returns the message's what as the app posted it, for the caller to compare with the
		// app's codes.
		return answer[0];
	}

	/**
	 * The Handler is bound to the main looper, so handleMessage runs only when that looper is
	 * idled, which waitFor does on each pass.
	 */
	private static Handler answerTo(final int[] answer) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.what;
			}
		};
	}

	/**
	 * Opens the meal-tag wheel of an entry or result screen, turns it to the first tag (before
	 * breakfast) and confirms it.
	 */
	protected static void chooseFirstMealTag(Activity screen) {
		screen.findViewById(R.id.changemealtype).performClick();
		// Idling lets the wheel dialog that the click opened be built, so that loopView can be
		// found.
		shadowOf(Looper.getMainLooper()).idle();
		View wheel = screen.findViewById(R.id.loopView);
		// The touch points start at the wheel's centre: a width of 100 and a height of 300 give
		// (50, 150) and a drag to y 1050.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A slow drag down by more rows than the wheel has stops on its first item.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y + 3 * wheel.getHeight(), 0));
		// The second move repeats the same point 800 ms later, so the motion is at rest before the
		// lift at t+1100.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + 3 * wheel.getHeight(), 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y + 3 * wheel.getHeight(), 0));
		// One second lets the wheel settle on its item before tv_ok confirms the choice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.findViewById(R.id.tv_ok).performClick();
	}

	/** Enters a reading before breakfast with a note and saves it; gives its server id. */
	protected String enterReading(int value, String note) throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.bgresult_edit)).setText(String.valueOf(value));
		chooseFirstMealTag(screen);
		((EditText) screen.findViewById(R.id.Memo).findViewById(R.id.memo_edit)).setText(note);
		screen.findViewById(R.id.save_rel).performClick();
		nextScreen(screen);
		// The note goes into the SQL where clause as is, so it must hold no single quote, and it
		// must be unique because row requires exactly one match.
		Cursor reading = row("TABLE_TB_BGRESULT", "BGRESULT_NOTE = '" + note + "'");
		// The UUID is empty if the server gave no id.
		return reading.getString(reading.getColumnIndex("BGRESULT_UUID"));
	}

	/** The medicine card's add panel opens the medicine screen, whose choice comes back as request 100. */
	protected static void addMedicine(Activity screen, String brand, String dose) {
		// The card's switch is clicked only while the shared list is empty; on later calls the
		// card is left as it is.
		if (AddMedicineLayout.medicines.isEmpty()) {
			screen.findViewById(R.id.tookmeds_rel).performClick();
		}
		screen.findViewById(R.id.addmedicine).findViewById(R.id.medicine_rel).performClick();
		// getNextStartedActivity takes the intent off the queue, so it is read once here and then
		// answered.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddMedicineActivity.class.getName(), opened.getComponent().getClassName());
		// The screen gets RESULT_OK with the brand, its lowercase form as generic name, type 1,
		// the dose and group 1.
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("BrandName", brand)
				.putExtra("GenericName", brand.toLowerCase()).putExtra("type", 1).putExtra("Dose", dose).putExtra("Group", 1));
	}

	/**
	 * The first food slot opens FoodPictureActivity; a camera shot confirmed in PhotoPreviewActivity
	 * comes back to the entry screen as request 104 with its "path". Gives that path.
	 */
	protected static String takeFoodPhoto(ManualInputActivity screen) throws Exception {
		screen.findViewById(R.id.foodtag1).findViewById(R.id.photo).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(FoodPictureActivity.class.getName(), opened.getComponent().getClassName());
		// FoodPictureActivity is built from the intent the slot sent, so it sees the same extras.
		ActivityController<FoodPictureActivity> camera = Robolectric.buildActivity(FoodPictureActivity.class, opened).setup();
		FoodPictureActivity picture = camera.get();
		picture.findViewById(R.id.foodpicture_take).performClick();
		Intent preview = shadowOf(picture).getNextStartedActivity();
		ActivityController<PhotoPreviewActivity> shot = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup();
		shot.get().findViewById(R.id.confirm).performClick();
		// The preview's result is handed to the picture screen, which then finishes with a result
		// carrying path.
		shadowOf(picture).receiveResult(preview, shadowOf(shot.get()).getResultCode(), shadowOf(shot.get()).getResultIntent());
		assertTrue(picture.isFinishing());
		String path = shadowOf(picture).getResultIntent().getStringExtra("path");
		// Screens that finished go away, as on a phone.
		shot.pause().stop().destroy();
		camera.pause().stop().destroy();
		// The picture screen's result is handed to the entry screen under the slot's original
		// intent.
		shadowOf(screen).receiveResult(opened, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
		// The loading dialog stays up until the photo is stored and sent.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return path;
	}

	protected Cursor row(String table, String where) {
		// A null where selects every row of the table.
		Cursor cursor = new DataBaseTools(app).selectData(table, null, where);
		// This fails unless exactly one row matches, with the table name as the failure message.
		assertEquals(table, 1, cursor.getCount());
		cursor.moveToFirst();
		// The cursor stays open on its only row for the caller to read; it is not closed here.
		return cursor;
	}

	protected int count(String table, String where) {
		Cursor cursor = new DataBaseTools(app).selectData(table, null, where);
		int n = cursor.getCount();
		// The cursor is closed here, since only the number is returned.
		cursor.close();
		return n;
	}

	/** The profile as ProfileSetupActivity stores it, then the launcher: gives the screen it opens. */
	protected static Intent completeProfileAndLaunch() throws Exception {
		ProfileSetupActivity setup = Robolectric.buildActivity(ProfileSetupActivity.class, new Intent().putExtra("Country", "US")).setup().get();
		((EditText) setup.findViewById(R.id.et_setup_nickname)).setText("Ann");
		((RadioButton) setup.findViewById(R.id.rb_setup_female)).setChecked(true);
		((EditText) setup.findViewById(R.id.et_setup_height)).setText("65");
		((EditText) setup.findViewById(R.id.et_setup_weight)).setText("150.5");
		((EditText) setup.findViewById(R.id.et_setup_diagnosed)).setText("2015");
		setup.findViewById(R.id.btn_setup_done).performClick();
		// This waits until the done click has stored the profile and started the next screen.
		nextScreen(setup);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two looper seconds let the splash screen's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Sets a zone whose date differs from UTC's now, and returns the zone it replaces. */
	protected static TimeZone zoneAwayFromUtc() {
		// The caller must restore the returned zone, since setDefault changes it for the whole
		// JVM.
		TimeZone zone = TimeZone.getDefault();
		// A UTC hour before 12 picks GMT-12:00, else GMT+12:00. At 09:00 UTC the local time is
		// 21:00 the day before; at 15:00 UTC it is 03:00 the next day.
		TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC"))
				.get(Calendar.HOUR_OF_DAY) < 12 ? "GMT-12:00" : "GMT+12:00"));
		return zone;
	}

	/** Runs the main looper until the screen starts another one. */
	public static Intent nextScreen(final Activity screen) throws Exception {
		// getNextStartedActivity gives null until a start is recorded, so waitFor keeps idling
		// until then; the intent is taken off the queue.
		return waitFor(() -> shadowOf(screen).getNextStartedActivity());
	}

	/**
	 * Starts the main screen with start, then runs the main looper until the start-up sync the screen
	 * begins has ended: the session's token refreshed and the settings downloaded (they bring the shop
	 * link, "" here). Neither lands later on what a test changes, nor on the next test's account.
	 */
	protected <T> T startMain(Callable<T> start) throws Exception {
		// This is the token before start; the wait ends only once a different one is stored.
		String token = UserSPUtil.getAccesstoken(app);
		// The mark is not "", so the settings download writing "" shows that it has finished.
		UserSPUtil.setShopUrl(app, "-");
		T main = start.call();
		// If either change never happens, waitFor fails after twenty seconds.
		waitFor(() -> UserSPUtil.getShopUrl(app).equals("") && !UserSPUtil.getAccesstoken(app).equals(token));
		return main;
	}

	/** Runs the main looper until a message dialog shows, and gives its text. */
	public static String waitForMessage() throws Exception {
		return waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// This is null while no dialog shows or the dialog has no message_txt view, which
			// keeps waitFor waiting.
			TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.message_txt);
			return text == null ? null : text.getText().toString();
		});
	}

	/** Runs the main looper, where the app's handlers get the server's answers, until check gives a value. */
	public static <T> T waitFor(Callable<T> check) throws Exception {
		// The limit is 20000 ms of wall-clock time, counted from the first call.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs whatever the app's background work has posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			// Null and Boolean.FALSE mean not yet; anything else, such as TRUE or an Intent, is
			// returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer in time");
			}
			// A short sleep lets network threads make progress before the looper is idled again.
			Thread.sleep(20);
		}
	}
}
