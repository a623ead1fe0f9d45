/*
 * Runs the account screens under Robolectric against one AppServer that is started for the whole
 * class, and checks what each job leaves in the database, in the shared preferences and in the
 * next started screen. The static server and the accounts counter are shared by every test. The
 * counter gives each test an e-mail that no earlier test has registered on that server, while
 * setUp empties the database and restores the token life before each test. Most tests first call
 * signUp, which leaves the phone signed in. The helpers headers, body and call then let a test
 * send requests straight through RequestApi, as another phone of the account would, and each
 * answer must carry errno 0.
 */
package com.ellelor.iglucopro.activity.signin;

import static com.ellelor.iglucopro.activity.resultpage.RecordTestBase.nextScreen;
import static com.ellelor.iglucopro.activity.resultpage.RecordTestBase.waitFor;
import static com.ellelor.iglucopro.activity.resultpage.RecordTestBase.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.WelcomeActivity;
import com.ellelor.iglucopro.activity.more.account.AccountActivity;
import com.ellelor.iglucopro.activity.more.account.AccountDataCleaner;
import com.ellelor.iglucopro.activity.more.account.ChangeEmailActivity;
import com.ellelor.iglucopro.activity.more.account.ChangePasswordActivity;
import com.ellelor.iglucopro.activity.more.contactus.EmailActivity;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.server.AppServer;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.sync.BgDataSyncer;
import com.ellelor.iglucopro.util.Method;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;

/**
 * The account jobs through their screens against the app-server stand-in (stubs/server) started on a
 * free loopback port, the app pointed at it by the iglucopro.server setting: sign up and log in, a
 * refused password, the start-up sync, log out, a support ticket; then the rules they rest on
 * (e-mail checks, a call answered non-200 sent again, token refresh on 1401, log in again on 1400).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The password every account is created with; the login calls send it as Method.MD5(PASSWORD),
	 * and changePassword types it as the old password.
	 */
	static final String PASSWORD = "secret1";
	/**
	 * The server, shared by every test; tests change its tokenLifeMs and nextStatus fields, so
	 * setUp puts the token life back.
	 */
	static AppServer server;
	static int accounts;
	Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url() reports the address that was actually
		// bound.
		server = AppServer.start(0, "stubs/server/content.json");
		// Set once, before any test builds a screen, so every request the app makes goes to this
		// server.
		System.setProperty("iglucopro.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Undoes the property that startServer set, after the server has stopped.
		System.clearProperty("iglucopro.server");
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every call sends the phone's id (Method.getDeviceID), which a phone always has.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e2b3c4a596877");
		// Each test starts with empty tables, so counts such as count("TABLE_TB_BGRESULT") == 51
		// refer only to this test's rows; shared preferences are not cleared here.
		AccountDataCleaner.clearDatabase(app);
		// 3600_000 ms is one hour; expiredTokenIsRefreshedOn1401 sets it to 0 for its sign-up.
		server.tokenLifeMs = 3600_000L;
	}

	@Test
	public void signUpThenLogInLandsOnMain() throws Exception {
		WhereFromActicity where = Robolectric.buildActivity(WhereFromActicity.class).setup().get();
		where.findViewById(R.id.canada_rel).performClick();
		where.findViewById(R.id.next_rel).performClick();
		// The sign-up screen is built from the intent that the country screen started, so it
		// receives the chosen country.
		UserSignUpActivity signUp = Robolectric.buildActivity(UserSignUpActivity.class, shadowOf(where).getNextStartedActivity()).setup().get();
		// Uses the same unique-address scheme as the signUp helper.
		String email = "user" + (++accounts) + "@example.com";
		type(signUp, R.id.et_signup_nickname, "Ann");
		type(signUp, R.id.et_signup_email, email);
		type(signUp, R.id.et_signup_password, PASSWORD);
		signUp.findViewById(R.id.btn_signup).performClick();
		Intent toSetup = nextScreen(signUp);
		assertEquals(ProfileSetupActivity.class.getName(), toSetup.getComponent().getClassName());
		assertEquals("CA", toSetup.getStringExtra("Country"));

		ProfileSetupActivity setup = Robolectric.buildActivity(ProfileSetupActivity.class, toSetup).setup().get();
		// The nickname typed at sign-up is carried over into the profile screen.
		assertEquals("Ann", ((EditText) setup.findViewById(R.id.et_setup_nickname)).getText().toString());
		((RadioButton) setup.findViewById(R.id.rb_setup_male)).setChecked(true);
		type(setup, R.id.et_setup_height, "65");
		type(setup, R.id.et_setup_weight, "150.5");
		type(setup, R.id.et_setup_diagnosed, "2015");
		setup.findViewById(R.id.btn_setup_done).performClick();
		assertEquals(MainActivity.class.getName(), nextScreen(setup).getComponent().getClassName());

		// The same account on a phone that holds nothing of it.
		logOutLocally();
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.et_login_email, email);
		type(login, R.id.et_login_password, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		// The user name preference holds the e-mail address the account logged in with.
		assertEquals(email, UserSPUtil.getUserName(app));
		Data_TB_UserInfo profile = UserInfoHelper.getInstance(app).loadUserInfo(app);
		assertEquals("Ann", profile.getNickName());
		// The male radio button is stored as gender 1.
		assertEquals(1, profile.getGender());
		assertEquals(65f, profile.getHeight(), 0f);
		assertEquals(150.5f, profile.getWeight(), 0f);
		assertEquals(2015, profile.getHowLongTime());
		// The country picked on the first screen survives the full trip through the server and
		// back.
		assertEquals("CA", profile.getProUserNation());
	}

	@Test
	public void wrongPasswordShowsTheFailure() throws Exception {
		String email = signUp();
		logOutLocally();
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.et_login_email, email);
		type(login, R.id.et_login_password, "not" + PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// waitForMessage returns the text the screen showed, which must be the login-failed
		// string.
		assertEquals(app.getString(R.string.signin_login_failed), waitForMessage());
		// No screen is started after a refused login.
		assertNull(shadowOf(login).getNextStartedActivity());
		// The user id stays as empty as logOutLocally left it, so a failed login stores no
		// identity.
		assertEquals("", UserSPUtil.getUserID(app));
	}

	@Test
	public void startUpSyncFillsTheTablesFromTheServer() throws Exception {
		signUp();
		// What another phone of this account sent: 51 readings (more than a page of 50), the first with
		// food, exercise and a medicine; a weight, an HbA1c, a meter and a target range.
		JSONArray readings = new JSONArray();
		// The readings are one hour apart (i * 3600 s), with values 100 to 150 and time tags
		// cycling 0 to 7 through i % 8.
		for (int i = 0; i < 51; i++) {
			readings.put(new JSONObject().put("ClientBgDataUUID", "c" + i).put("MeasureTime", 1700000000L + i * 3600)
					.put("MeasureValue", 100 + i).put("MeasureTimeTag", i % 8));
		}
		readings.getJSONObject(0)
				.put("FoodDatas", new JSONArray().put(new JSONObject().put("ClientFoodDataUUID", "f0").put("FoodName", "rice").put("FoodWeight", 45)))
				.put("Exerciseds", new JSONArray().put(new JSONObject().put("ClientExercisedDataUUID", "e0").put("Name", "walk").put("Duration", 30)))
				.put("MedMaps", new JSONArray().put(new JSONObject().put("ClientMedMapUUID", "m0").put("BrandName", "Metformin").put("Number", 1).put("Type", 1)));
		// These uploads use the signed-in account's headers but bypass the app, so the app's
		// tables stay empty until MainActivity's start-up sync fetches the data.
		RequestApi api = NetManager.getInstance().getRequestApi();
		call(api.uploadBloodGlucoseData(headers(), body(readings)));
		call(api.addWeight(headers(), body(new JSONObject().put("Client_UUID", "w0").put("MeasureDateTime", 1700000000L).put("WeightValue", 150.5))));
		call(api.addHBA1C(headers(), body(new JSONObject().put("Client_UUID", "h0").put("MeasureDateTime", 1700000000L).put("AoneCValue", 6.5))));
		call(api.addDevice(headers(), body(new JSONObject().put("mDeviceId", "004D32000001").put("DeviceType", "BG5").put("LastConnectTime", 1700000000L))));
		call(api.updateBgRange(headers(), body(new JSONObject().put("BgRanges",
				new JSONObject().put("PreMin", 70).put("PreMax", 120).put("PostMin", 70).put("PostMax", 160)))));

		// The token is captured before MainActivity is built, so the wait below can see it being
		// replaced.
		String token = UserSPUtil.getAccesstoken(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The session's token is refreshed too: it lands before the next test's account.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled by waitFor until every table holds what was uploaded; 51 rows can only
				// arrive if the sync fetched a second page after the first 50.
				return count("TABLE_TB_BGRESULT") == 51 && count("TABLE_TB_WEIGHT") == 1 && count("TABLE_TB_HBA1C") == 1
						&& count("TABLE_TB_DEVICE") == 1 && SPManager.getBgRange().getPreMin() == 70 && !UserSPUtil.getAccesstoken(app).equals(token);
			}
		});
		// These rows are checked after the wait and are not polled, so they must already be stored
		// by the time the readings are.
		assertEquals(1, count("TABLE_TB_FOOD"));
		assertEquals(1, count("TABLE_TB_EXERCISED"));
		assertEquals(1, count("TABLE_TB_RECORDMEDS"));
		// The post-meal maximum of 160 from updateBgRange reached SPManager along with the
		// pre-meal minimum of 70 that was polled above.
		assertEquals(160, SPManager.getBgRange().getPostMax());
		// The first-run guide opens once.
		assertEquals(GuideActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// After the guide screen has been set up, its status must read 0.
		Robolectric.buildActivity(GuideActivity.class).setup();
		assertEquals(0, UserSPUtil.getGuideStatus(app));
	}

	@Test
	public void logOutClearsTheAccountData() throws Exception {
		signUp();
		// A single reading with only an id and a value is enough to give the table one row.
		call(NetManager.getInstance().getRequestApi().uploadBloodGlucoseData(headers(),
				body(new JSONArray().put(new JSONObject().put("ClientBgDataUUID", "c0").put("MeasureValue", 120)))));
		// The sync is run directly, without MainActivity; the next line confirms there is a row
		// for the logout to remove.
		new BgDataSyncer(app).syncData(new Handler(Looper.getMainLooper()));
		assertEquals(1, count("TABLE_TB_BGRESULT"));

		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.rel_logout).performClick();
		// The logout happens only through the confirmation dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		// Readings, units and basic medicines are all emptied, and the account's id, token and
		// last timestamp are reset to their empty values.
		assertEquals(0, count("TABLE_TB_BGRESULT"));
		assertEquals(0, count("TABLE_TB_UNIT"));
		assertEquals(0, count("TABLE_TB_BASICMEDICINE"));
		assertEquals("", UserSPUtil.getUserID(app));
		assertEquals("", UserSPUtil.getAccesstoken(app));
		assertEquals(0, UserSPUtil.getLastTS(app));
		// After logout the screen goes on to WelcomeActivity.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void supportTicketReachesTheHelpDesk() throws Exception {
		signUp();
		EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
		type(email, R.id.edit_subject, "Strip error");
		type(email, R.id.eidt_discription, "The meter shows E3");
		email.findViewById(R.id.rel_send).performClick();
		// The ticket is sent asynchronously, so the test waits for the success toast.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.send_succ).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Takes the last ticket the server recorded, because earlier tests in the class may have
		// sent tickets too.
		com.google.gson.JsonObject ticket = server.tickets().get(server.tickets().size() - 1);
		// Only the end of the subject is checked, so the app may add text before the typed
		// subject.
		assertTrue(ticket.get("subject").getAsString().endsWith("Strip error"));
		// The ticket's requester is the signed-in account's e-mail address.
		assertEquals(UserSPUtil.getUserName(app), ticket.getAsJsonObject("requester").get("email").getAsString());
	}

	@Test
	public void emailChangeRefusesEmptyAndMalformedAddresses() throws Exception {
		String email = signUp();
		ChangeEmailActivity screen = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
		// The password is filled in but the e-mail is left empty, which draws the enter-e-mail
		// message.
		type(screen, R.id.et_changeemail_password, PASSWORD);
		screen.findViewById(R.id.btn_changeemail_save).performClick();
		assertEquals(app.getString(R.string.enter_email_address), waitForMessage());
		// An address without "@" draws the valid-e-mail message.
		type(screen, R.id.et_changeemail_email, "ann.example.com");
		screen.findViewById(R.id.btn_changeemail_save).performClick();
		assertEquals(app.getString(R.string.enter_valid_email), waitForMessage());
		// Both refusals leave the stored user name unchanged.
		assertEquals(email, UserSPUtil.getUserName(app));

		// The "new" prefix keeps the address unique on the server.
		String newEmail = "new" + email;
		type(screen, R.id.et_changeemail_email, newEmail);
		screen.findViewById(R.id.btn_changeemail_save).performClick();
		// The screen finishes only once the change has been accepted.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(newEmail, UserSPUtil.getUserName(app));
		// A login with the new address and the unchanged password works, which shows the server
		// took the change as well.
		assertEquals(0, call(NetManager.getInstance().getRequestApi().login(new HashMap<String, String>(), MyApplication.appKey,
				newEmail, Method.MD5(PASSWORD))).getInt("errno"));
	}

	@Test
	public void expiredTokenIsRefreshedOn1401() throws Exception {
		// With a life of 0 the token issued at sign-up is expired as soon as it is issued; the
		// life is restored before the refresh so that the new token lasts.
		server.tokenLifeMs = 0;
		signUp();
		server.tokenLifeMs = 3600_000L;
		// A 5 ms pause makes sure the expiry moment has passed before the password change sends
		// the token.
		Thread.sleep(5);
		final String expired = UserSPUtil.getAccesstoken(app);
		ChangePasswordActivity screen = changePassword();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !UserSPUtil.getAccesstoken(app).equals(expired);
			}
		});
		// The refreshed token is accepted by another request.
		assertEquals(0, call(NetManager.getInstance().getRequestApi().getTransferStatus(headers())).getInt("errno"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aCallAnsweredNon200IsSentAgain() throws Exception {
		signUp();
		// The server is briefly unavailable: it answers the first change 503 and handles the next one.
		server.nextStatus = 503;
		ChangePasswordActivity screen = changePassword();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(app.getString(R.string.account_password_changed), ShadowToast.getTextOfLatestToast());
		// nextStatus is back at 0, which shows the server used its one 503 answer before the
		// retried call succeeded.
		assertEquals(0, server.nextStatus);
	}

	@Test
	public void refusedTokenAsksToLogInAgain() throws Exception {
		String email = signUp();
		// Logging in on another phone ends this phone's session: its token now gets 1400.
		call(NetManager.getInstance().getRequestApi().login(new HashMap<String, String>(), MyApplication.appKey, email, Method.MD5(PASSWORD)));
		ChangePasswordActivity screen = changePassword();
		// A refused token makes the screen show the log-in-again message.
		assertEquals(app.getString(R.string.log_in_again), waitForMessage());
		// Confirming that message clears the account from the phone and opens UserLoginActivity,
		// as the next lines check.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		assertEquals(0, count("TABLE_TB_UNIT"));
		assertEquals("", UserSPUtil.getUserID(app));
		assertEquals("", UserSPUtil.getAccesstoken(app));
		assertEquals(UserLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** Signs a new account up the way UserSignUpActivity does; the phone is then signed in. */
	String signUp() throws Exception {
		String email = "user" + (++accounts) + "@example.com";
		// A one-element array, so the anonymous handler can store the message's what value.
		final int[] answer = {0};
		new CommCloudUser(app).Signup(MyApplication.appKey, "Ann", email, PASSWORD, "US", "0", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.what;
			}
		});
		// Waits until the handler has received any message, since every what value except 0 ends
		// the wait.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != 0;
			}
		});
		// Only a what of 116 lets the helper return; any other answer fails the test.
		assertEquals(116, answer[0]);
		return email;
	}

	/** What AccountActivity's log out does to the phone. */
	void logOutLocally() {
		// Clears the database and preferences, then blanks the tokens, user name and id, so the
		// phone keeps nothing of the account.
		AccountDataCleaner.clearDatabase(app);
		AccountDataCleaner.clearSharedPreference(app);
		UserSPUtil.setAccesstoken(app, "");
		UserSPUtil.setRefreshtoken(app, "");
		UserSPUtil.setUserName(app, "");
		UserSPUtil.setUserID(app, "");
	}

	/**
	 * Fills in the old password, then "secret2" twice, and saves; it returns at once so each test
	 * can wait for its own outcome.
	 */
	ChangePasswordActivity changePassword() {
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(screen, R.id.et_changepassword_old, PASSWORD);
		type(screen, R.id.et_changepassword_new, "secret2");
		type(screen, R.id.et_changepassword_confirm, "secret2");
		screen.findViewById(R.id.btn_changepassword_save).performClick();
		return screen;
	}

	/**
	 * The name and token are read when the method is called, so a token refreshed earlier in the
	 * test is the one sent.
	 */
	Map<String, String> headers() {
		Map<String, String> headers = new HashMap<>();
		headers.put("UserName", UserSPUtil.getUserName(app));
		headers.put("AccessToken", UserSPUtil.getAccesstoken(app));
		return headers;
	}

	static RequestBody body(Object json) {
		// The JSON is sent as text in an octet-stream body.
		return RequestBody.create(MediaType.parse("application/octet-stream"), json.toString());
	}

	static JSONObject call(Call<ResponseBody> call) throws Exception {
		// Executes synchronously on the test thread and parses the answer body as JSON.
		JSONObject answer = new JSONObject(call.execute().body().string());
		// The whole answer is used as the failure message, so a non-zero errno shows what the
		// server replied.
		assertEquals(answer.toString(), 0, answer.getInt("errno"));
		return answer;
	}

	int count(String table) {
		// The whole table is counted, and the cursor is closed before returning so none is left
		// open.
		Cursor cursor = new DataBaseTools(app).selectData(table, null, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
