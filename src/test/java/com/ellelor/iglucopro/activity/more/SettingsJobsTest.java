package com.ellelor.iglucopro.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.SplashActivity;
import com.ellelor.iglucopro.activity.more.bgrange.TargetRangeActivity;
import com.ellelor.iglucopro.activity.more.util.NotificationService;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.MealTimesActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitsActivty;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.resultpage.AddInsulinActivity;
import com.ellelor.iglucopro.activity.resultpage.AddMedicineActivity;
import com.ellelor.iglucopro.activity.resultpage.FoodPictureActivity;
import com.ellelor.iglucopro.activity.resultpage.SelectInsulinActivity;
import com.ellelor.iglucopro.activity.resultpage.SelectMedicineActivity;
import com.ellelor.iglucopro.activity.resultpage.PhotoPreviewActivity;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Settings tab's jobs from the app's start (splash, main screen, Settings tab) against the
 * app-server stand-in: the health profile with its pickers, complications, photo and completeness.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends RecordTestBase {

	ActivityController<MainActivity> start;
	MainActivity main;

	/** The profile as ProfileSetupActivity stores it; then splash, main screen and the Settings tab. */
	@Before
	public void startApp() throws Exception {
		ProfileSetupActivity setup = Robolectric.buildActivity(ProfileSetupActivity.class, new Intent().putExtra("Country", "US")).setup().get();
		((EditText) setup.findViewById(R.id.et_setup_nickname)).setText("Ann");
		((RadioButton) setup.findViewById(R.id.rb_setup_female)).setChecked(true);
		((EditText) setup.findViewById(R.id.et_setup_height)).setText("65");
		((EditText) setup.findViewById(R.id.et_setup_weight)).setText("150.5");
		((EditText) setup.findViewById(R.id.et_setup_diagnosed)).setText("2015");
		setup.findViewById(R.id.btn_setup_done).performClick();
		nextScreen(setup);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		start = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		main = start.get();
		main.findViewById(R.id.rb_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profilePickersComplicationsAndPhotoAreStoredAndSent() throws Exception {
		assertEquals("Complete your profile (70% done)", text(main, R.id.txt_progress));
		HealthProfileActivity profile = open(R.id.rel_head, HealthProfileActivity.class);
		assertEquals("Female", text(profile, R.id.txt_gender));
		assertEquals("5 ft 5 in", text(profile, R.id.txt_height));
		assertEquals("150.5 lbs", text(profile, R.id.txt_weight));

		// Type 1 shown; the wheel one step on gives Type 2.
		NumberPicker wheel = picker(profile, R.id.rel_diabetestype, R.id.numberpicker);
		assertEquals(0, wheel.getValue());
		step(wheel, 1);
		save();
		assertEquals("Type 2", text(profile, R.id.txt_diagnosed_type));
		// Smoking: "Yes".
		step(picker(profile, R.id.rel_smoking, R.id.numberpicker), 1);
		save();
		assertEquals("Yes", text(profile, R.id.txt_smoking));
		// Complications: the first row (eye problems) checked and saved.
		profile.findViewById(R.id.rel_complication).performClick();
		Intent toList = shadowOf(profile).getNextStartedActivity();
		ComplicationActivity complications = Robolectric.buildActivity(ComplicationActivity.class, toList).setup().get();
		ListView list = complications.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		complications.findViewById(R.id.rel_save).performClick();
		waitFor(complications::isFinishing);
		shadowOf(profile).receiveResult(toList, shadowOf(complications).getResultCode(), shadowOf(complications).getResultIntent());
		assertEquals("1", text(profile, R.id.txt_complication));
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getUserInfo(headers()));
		assertEquals(2, sent.getInt("DiabetesType"));
		assertEquals(1, sent.getInt("Smoking"));
		assertEquals("Eye_problems", sent.getJSONArray("Complication").getString(0));
		// A photo from the camera screen.
		profile.findViewById(R.id.lin_head).performClick();
		takePhoto(profile);
		waitFor(() -> !UserInfoHelper.getInstance(app).loadUserInfo(app).getLogoUrl().equals(""));

		Data_TB_UserInfo stored = UserInfoHelper.getInstance(app).loadUserInfo(app);
		assertEquals(2, stored.getDiabetesType());
		assertEquals(1, stored.getSmoking());
		assertEquals("[\"Eye_problems\"]", stored.getComplicationStr());
		sent = get(NetManager.getInstance().getRequestApi().getUserInfo(headers()));
		assertEquals(stored.getLogoUrl(), sent.getString("Logo"));
		profile.findViewById(R.id.rel_back).performClick();
		start.pause().resume();
		assertEquals("Complete your profile (100% done)", text(main, R.id.txt_progress));
	}

	@Test
	public void untouchedPickersKeepWhatTheyShow() throws Exception {
		HealthProfileActivity profile = open(R.id.rel_head, HealthProfileActivity.class);
		picker(profile, R.id.rel_diabetestype, R.id.numberpicker);
		save();
		picker(profile, R.id.rel_diagnosein, R.id.numberpicker);
		save();
		picker(profile, R.id.rel_gender, R.id.numberpicker);
		save();
		Data_TB_UserInfo stored = UserInfoHelper.getInstance(app).loadUserInfo(app);
		assertEquals("Type 1", text(profile, R.id.txt_diagnosed_type));
		assertEquals(1, stored.getDiabetesType());
		assertEquals(2015, stored.getHowLongTime());
		assertEquals(2, stored.getGender());
	}

	@Test
	public void targetRangeSavedIsStoredAndSent() throws Exception {
		TargetRangeActivity range = open(R.id.target_range, TargetRangeActivity.class);
		assertEquals("80", text(range, R.id.txt_befor_low));
		NumberPicker low = picker(range, R.id.rel_before_expend, R.id.numberpicker1);
		NumberPicker high = ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker2);
		step(low, 10);
		step(high, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals("90", text(range, R.id.txt_befor_low));
		assertEquals("135", text(range, R.id.txt_befor_high));
		range.findViewById(R.id.rel_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(range::isFinishing);
		assertEquals(90, SPManager.getBgRange().getPreMin());
		assertEquals(135, SPManager.getBgRange().getPreMax());
		assertEquals(180, SPManager.getBgRange().getPostMax());
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getBgRange(headers(), "1")).getJSONObject("BgRanges");
		assertEquals(90, sent.getInt("PreMin"));
		assertEquals(135, sent.getInt("PreMax"));
	}

	@Test
	public void unitChangeIsSentAndConvertsTheShownValues() throws Exception {
		UnitsActivty units = open(R.id.units_of_measurement, UnitsActivty.class);
		units.findViewById(R.id.lin_kg).performClick();
		waitFor(() -> SPManager.getUnit().getWeight().equals("kg"));
		units.findViewById(R.id.lin_cm).performClick();
		waitFor(() -> SPManager.getUnit().getHeight().equals("cm"));
		units.findViewById(R.id.lin_mmol).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(() -> SPManager.getUnit().getBloodSugar().equals("mmol/L"));
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getConfig(headers())).getJSONObject("Units");
		assertEquals("kg", sent.getString("Weight"));
		assertEquals("cm", sent.getString("Height"));
		assertEquals("mmol/L", sent.getString("BloodSugar"));

		HealthProfileActivity profile = open(R.id.rel_head, HealthProfileActivity.class);
		assertEquals("165 cm", text(profile, R.id.txt_height));
		assertEquals("68.2 kg", text(profile, R.id.txt_weight));
		// The range screen shows mmol/L; a range chosen there is sent and kept in mg/dL.
		TargetRangeActivity range = open(R.id.target_range, TargetRangeActivity.class);
		assertEquals("4.4", text(range, R.id.txt_befor_low));
		assertEquals("10.0", text(range, R.id.txt_after_high));
		NumberPicker low = picker(range, R.id.rel_after_expend, R.id.numberpicker1);
		step(low, 6);
		step((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker2), -10);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals("5.0", text(range, R.id.txt_after_low));
		assertEquals("9.0", text(range, R.id.txt_after_high));
		range.findViewById(R.id.rel_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(range::isFinishing);
		assertEquals(90, SPManager.getBgRange().getPostMin());
		assertEquals(162, SPManager.getBgRange().getPostMax());
		sent = get(NetManager.getInstance().getRequestApi().getBgRange(headers(), "1")).getJSONObject("BgRanges");
		assertEquals(90, sent.getInt("PostMin"));
		assertEquals(162, sent.getInt("PostMax"));
	}

	@Test
	public void mealTimeSetMovesTheMealWindows() throws Exception {
		MealTimesActivity meals = open(R.id.lin_meal_times, MealTimesActivity.class);
		assertEquals(1, SPManager.getIsfristclickReddot());
		assertEquals("08:00 AM", text(meals, R.id.txt_Breakfast));
		chooseTime(meals, R.id.rel_Breakfast, 7, 30);
		assertEquals("07:30 AM", text(meals, R.id.txt_Breakfast));
		assertEquals((7 * 60 + 30) * 60000L, SPManager.getBreakFast());
		assertEquals(SPManager.MEASURE_TIME_TAG_BEFORE_BREAKFAST, SPManager.getMealTypeBytime(8 * SPManager.HOUR_MS + 29 * 60000));
		assertEquals(SPManager.MEASURE_TIME_TAG_AFTER_BREAKFAST, SPManager.getMealTypeBytime(8 * SPManager.HOUR_MS + 30 * 60000));
		assertEquals(SPManager.MEASURE_TIME_TAG_BEFORE_LUNCH, SPManager.getMealTypeBytime(10 * SPManager.HOUR_MS + 30 * 60000));
		// A wake-up time after breakfast is refused and nothing changes.
		chooseTime(meals, R.id.rel_wakeup, 9, 0);
		assertEquals(app.getString(R.string.error_wakeup_later_than_breakfast), waitForMessage());
		assertEquals(5 * SPManager.HOUR_MS, SPManager.getWakeUp());
		assertEquals("05:00 AM", text(meals, R.id.txt_wakeup));
	}

	@Test
	public void medicinePrescriptionAddedAndItsDoseChangedAreStoredAndSent() throws Exception {
		MyMedicinePrescriptionActivity mine = open(R.id.lin_medicine, MyMedicinePrescriptionActivity.class);
		mine.findViewById(R.id.add_medicine).performClick();
		Intent toCatalogue = shadowOf(mine).getNextStartedActivity();
		AddMedicineActivity catalogue = Robolectric.buildActivity(AddMedicineActivity.class, toCatalogue).setup().get();
		ListView oral = catalogue.findViewById(R.id.oralmedicine_list);
		oral.performItemClick(null, 0, 0);
		Intent toDose = shadowOf(catalogue).getNextStartedActivity();
		SelectMedicineActivity dose = Robolectric.buildActivity(SelectMedicineActivity.class, toDose).setup().get();
		((EditText) dose.findViewById(R.id.medicine_edit)).setText("500");
		dose.findViewById(R.id.save_rel).performClick();
		waitFor(dose::isFinishing);
		shadowOf(catalogue).receiveResult(toDose, shadowOf(dose).getResultCode(), shadowOf(dose).getResultIntent());
		shadowOf(mine).receiveResult(toCatalogue, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
		ListView rows = mine.findViewById(R.id.medslist);
		shadowOf(rows).populateItems();
		EditText row = rows.getChildAt(0).findViewById(R.id.dose);
		assertEquals("500", row.getText().toString());
		row.setText("750");
		mine.findViewById(R.id.back).performClick();
		waitFor(mine::isFinishing);
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_NUMBER = 750"));
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getConfig(headers())).getJSONArray("Prescription").getJSONObject(0);
		assertEquals(750, sent.getDouble("Number"), 0);
		// An insulin from the catalogue on the insulin list.
		MyInsulinPrescriptionActivity insulins = open(R.id.lin_insulin, MyInsulinPrescriptionActivity.class);
		insulins.findViewById(R.id.add_medicine).performClick();
		Intent toInsulins = shadowOf(insulins).getNextStartedActivity();
		AddInsulinActivity insulinCatalogue = Robolectric.buildActivity(AddInsulinActivity.class, toInsulins).setup().get();
		((ListView) insulinCatalogue.findViewById(R.id.injectableinsulin_list)).performItemClick(null, 1, 1);
		Intent toUnits = shadowOf(insulinCatalogue).getNextStartedActivity();
		SelectInsulinActivity units = Robolectric.buildActivity(SelectInsulinActivity.class, toUnits).setup().get();
		((EditText) units.findViewById(R.id.medicine_edit)).setText("12");
		units.findViewById(R.id.save_rel).performClick();
		waitFor(units::isFinishing);
		shadowOf(insulinCatalogue).receiveResult(toUnits, shadowOf(units).getResultCode(), shadowOf(units).getResultIntent());
		shadowOf(insulins).receiveResult(toInsulins, shadowOf(insulinCatalogue).getResultCode(), shadowOf(insulinCatalogue).getResultIntent());
		assertEquals(1, ((ListView) insulins.findViewById(R.id.medslist)).getAdapter().getCount());
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_BRANDNAME = 'Insulin aspart' AND PRESCRIPTION_NUMBER = 12"));
		start.pause().resume();
		assertEquals("(1)", text(main, R.id.txt_medicine_kinds));
		assertEquals("(1)", text(main, R.id.txt_insulin_kinds));
	}

	@Test
	public void reminderDueNowPostsItsNotificationWithItsSound() throws Exception {
		DailyRemindersActivity reminders = open(R.id.daily_reminders, DailyRemindersActivity.class);
		Calendar now = nextWholeMinuteIfLate();
		reminders.findViewById(R.id.rel_time_set).performClick();
		Dialog clock = ShadowDialog.getLatestDialog();
		((TimePicker) clock.findViewById(R.id.timePicker)).setHour(now.get(Calendar.HOUR_OF_DAY));
		((TimePicker) clock.findViewById(R.id.timePicker)).setMinute(now.get(Calendar.MINUTE));
		clock.findViewById(R.id.save).performClick();
		reminders.findViewById(DAYS[now.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
		reminders.findViewById(R.id.lin_creatmy).performClick();
		((EditText) reminders.findViewById(R.id.edit_creatmyown)).setText("Walk before dinner");
		// The sound list: the fourth tone (flowers), heard when tapped.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		reminders.findViewById(R.id.rel_sound_set).performClick();
		Intent toSounds = shadowOf(reminders).getNextStartedActivity();
		assertEquals(0, toSounds.getIntExtra("select_position", -1));
		SoundListActivity sounds = Robolectric.buildActivity(SoundListActivity.class, toSounds).setup().get();
		ListView tones = sounds.findViewById(R.id.listView);
		tones.performItemClick(tones.getChildAt(3), 3, 3);
		sounds.findViewById(R.id.rel_save).performClick();
		shadowOf(reminders).receiveResult(toSounds, shadowOf(sounds).getResultCode(), shadowOf(sounds).getResultIntent());
		assertEquals("Flowers", text(reminders, R.id.txt_sound));
		reminders.findViewById(R.id.rel_save).performClick();
		assertTrue(reminders.isFinishing());

		// The service the main screen started hears the minute's tick while the app is in the background.
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), toService.getComponent().getClassName());
		Robolectric.buildService(NotificationService.class, toService).create().startCommand(0, 1);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Walk before dinner", shadowOf(posted).getContentText());
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.flowers), posted.sound);
	}

	static final int[] DAYS = {R.id.lin_sunday, R.id.lin_monday, R.id.lin_tuesday, R.id.lin_wednesday, R.id.lin_thursday, R.id.lin_friday, R.id.lin_saturday};

	/** Now, or the next minute when this one is about to end (a reminder fires on its minute). */
	static Calendar nextWholeMinuteIfLate() throws InterruptedException {
		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.SECOND) >= 50) {
			Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
			now = Calendar.getInstance();
		}
		return now;
	}

	<T extends Activity> T open(int row, Class<T> type) {
		while (shadowOf(main).getNextStartedActivity() != null) { }
		main.findViewById(row).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Opens a row's picker dialog, laid out as on screen, and gives its wheel. */
	static NumberPicker picker(Activity screen, int row, int wheel) {
		screen.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ShadowDialog.getLatestDialog().findViewById(wheel);
	}

	static void chooseTime(Activity screen, int row, int hour, int minute) {
		screen.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TimePicker time = dialog.findViewById(R.id.timePicker);
		time.setHour(hour);
		time.setMinute(minute);
		dialog.findViewById(R.id.save).performClick();
	}

	/** Taps the wheel's up (+) or down (-) button. */
	static void step(NumberPicker wheel, int steps) {
		for (int i = 0; i < Math.abs(steps); i++) {
			wheel.getChildAt(steps > 0 ? 0 : 2).performClick();
		}
	}

	/** The open picker's save button; then the upload runs until its loading dialog goes. */
	void save() throws Exception {
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() == picker || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The camera screen opened for a result: a shot confirmed in the preview comes back as "path". */
	static void takePhoto(Activity screen) throws Exception {
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(FoodPictureActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<FoodPictureActivity> camera = Robolectric.buildActivity(FoodPictureActivity.class, opened).setup();
		camera.get().findViewById(R.id.foodpicture_take).performClick();
		Intent preview = shadowOf(camera.get()).getNextStartedActivity();
		ActivityController<PhotoPreviewActivity> shot = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup();
		shot.get().findViewById(R.id.confirm).performClick();
		shadowOf(camera.get()).receiveResult(preview, shadowOf(shot.get()).getResultCode(), shadowOf(shot.get()).getResultIntent());
		shot.pause().stop().destroy();
		camera.pause().stop().destroy();
		shadowOf(screen).receiveResult(opened, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
	}

	Map<String, String> headers() {
		Map<String, String> headers = new HashMap<>();
		headers.put("UserName", UserSPUtil.getUserName(app));
		headers.put("AccessToken", UserSPUtil.getAccesstoken(app));
		return headers;
	}

	static JSONObject get(retrofit2.Call<okhttp3.ResponseBody> call) throws Exception {
		return new JSONObject(call.execute().body().string()).getJSONObject("data");
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
