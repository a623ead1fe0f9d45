/*
 * Each test starts from startApp, which completes the profile through RecordTestBase and runs
 * MainActivity on its Settings tab. open taps a Settings row, expanding the row's section first if
 * needed, and builds the started screen from its intent. Follow-on screens are built one by one,
 * and their results are passed back by hand with receiveResult. Picker dialogs are found with
 * ShadowDialog.getLatestDialog and moved by their buttons. Uploads are waited on until their
 * loading dialog closes. What reached the server is read back through NetManager's request API
 * with headers().
 */
package com.ellelor.iglucopro.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.account.AccountDataCleaner;
import com.ellelor.iglucopro.activity.more.bgrange.TargetRangeActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.AboutUsActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.MealTimesActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.Terms_And_Conditions;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitsActivty;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.more.util.NotificationService;
import com.ellelor.iglucopro.activity.more.util.ReminderDataClass;
import com.ellelor.iglucopro.activity.resultpage.AddInsulinActivity;
import com.ellelor.iglucopro.activity.resultpage.AddMedicineActivity;
import com.ellelor.iglucopro.activity.resultpage.FoodPictureActivity;
import com.ellelor.iglucopro.activity.resultpage.PhotoPreviewActivity;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.activity.resultpage.SelectInsulinActivity;
import com.ellelor.iglucopro.activity.resultpage.SelectMedicineActivity;
import com.ellelor.iglucopro.activity.signin.ProfileSetupActivity;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;
import com.google.gson.Gson;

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
import org.robolectric.shadows.ShadowSettings;

/**
 * The Settings tab's jobs from the app's start (profile set up, splash, main screen, Settings tab)
 * against the app-server stand-in: the health profile with its pickers, complications, photo and
 * completeness; target ranges; units; meal times, about and terms; medicine and insulin
 * prescriptions; a daily reminder and its notification. Then the rules they rest on: what the
 * pickers keep and refuse, the reminder form's checks, when a reminder fires and how it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends RecordTestBase {

	/**
	 * Kept so tests can pause and resume the main screen, which makes it reload what changed.
	 */
	ActivityController<MainActivity> start;
	MainActivity main;

	/** The profile as ProfileSetupActivity stores it; then splash, main screen and the Settings tab. */
	@Before
	public void startApp() throws Exception {
		// Gives the intent toward MainActivity once the profile is complete and the splash has
		// run.
		Intent toMain = completeProfileAndLaunch();
		// The start-up sync's token and settings are in before anything is changed.
		start = startMain(() -> Robolectric.buildActivity(MainActivity.class, toMain).setup());
		main = start.get();
		// The Settings tab's rows are shown only after this click and an idle of the looper.
		main.findViewById(R.id.rb_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profilePickersComplicationsAndPhotoAreStoredAndSent() throws Exception {
		// Completeness starts at 70% with the stored profile; the test expects 100% once it has
		// filled in the rest.
		assertEquals("Complete your profile (70% done)", text(main, R.id.txt_progress));
		HealthProfileActivity profile = open(R.id.rel_head, HealthProfileActivity.class);
		assertEquals("Female", text(profile, R.id.txt_gender));
		assertEquals("5 ft 5 in", text(profile, R.id.txt_height));
		assertEquals("150.5 lbs", text(profile, R.id.txt_weight));

		// Type 1 shown; the wheel one step on gives Type 2.
		NumberPicker wheel = picker(profile, R.id.rel_diabetestype, R.id.numberpicker);
		// Value 0 is shown as Type 1; one step up makes it Type 2.
		assertEquals(0, wheel.getValue());
		step(wheel, 1);
		save();
		assertEquals("Type 2", text(profile, R.id.txt_diagnosed_type));
		// Height one inch more, weight one pound more, birthday 17 May 1980.
		picker(profile, R.id.rel_height, R.id.numberpicker1);
		step((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker2), 1);
		save();
		assertEquals("5 ft 6 in", text(profile, R.id.txt_height));
		// One step on the weight wheel adds a pound: 150.5 becomes 151.5 lbs.
		step(picker(profile, R.id.rel_weight, R.id.numberpicker1), 1);
		save();
		assertEquals("151.5 lbs", text(profile, R.id.txt_weight));
		// DatePicker months are zero-based, so 4 below is May.
		profile.findViewById(R.id.rel_birthday).performClick();
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datepicker)).updateDate(1980, 4, 17);
		save();
		assertEquals("May 17,1980", text(profile, R.id.txt_birthday));
		// Smoking: "Yes".
		step(picker(profile, R.id.rel_smoking, R.id.numberpicker), 1);
		save();
		assertEquals("Yes", text(profile, R.id.txt_smoking));
		// Complications: the first row (eye problems) checked and saved.
		profile.findViewById(R.id.rel_complication).performClick();
		Intent toList = shadowOf(profile).getNextStartedActivity();
		ComplicationActivity complications = Robolectric.buildActivity(ComplicationActivity.class, toList).setup().get();
		ListView list = complications.findViewById(R.id.listView);
		// Row 0 is eye problems; checking it and saving finishes the list with a result.
		list.performItemClick(list.getChildAt(0), 0, 0);
		complications.findViewById(R.id.rel_save).performClick();
		waitFor(complications::isFinishing);
		// The result goes back by hand: the profile receives the complications screen's result
		// code and intent, then shows the count 1.
		shadowOf(profile).receiveResult(toList, shadowOf(complications).getResultCode(), shadowOf(complications).getResultIntent());
		assertEquals("1", text(profile, R.id.txt_complication));
		// Reading the user info back from the server shows what was uploaded: type 2, smoking 1
		// and the complication's key.
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getUserInfo(headers()));
		assertEquals(2, sent.getInt("DiabetesType"));
		assertEquals(1, sent.getInt("Smoking"));
		assertEquals("Eye_problems", sent.getJSONArray("Complication").getString(0));
		// A photo from the camera screen.
		profile.findViewById(R.id.lin_head).performClick();
		takePhoto(profile);
		// The stored logo url is filled only after the photo's upload answers, so the wait ends
		// when it is no longer empty.
		waitFor(() -> !UserInfoHelper.getInstance(app).loadUserInfo(app).getLogoUrl().equals(""));

		Data_TB_UserInfo stored = UserInfoHelper.getInstance(app).loadUserInfo(app);
		// Height is stored in inches: 66 is 5 ft 6 in. The weight goes to its own table as 151.5.
		assertEquals(66f, stored.getHeight(), 0f);
		assertEquals(1, count("TABLE_TB_WEIGHT", "WEIGHT_VALUE = 151.5"));
		assertEquals(2, stored.getDiabetesType());
		assertEquals(1, stored.getSmoking());
		assertEquals("[\"Eye_problems\"]", stored.getComplicationStr());
		sent = get(NetManager.getInstance().getRequestApi().getUserInfo(headers()));
		assertEquals(stored.getLogoUrl(), sent.getString("Logo"));
		// The photo's upload answers before the name is edited (its success closes the loading dialog).
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A new name is sent on leaving; the Settings header shows it and the completeness.
		((EditText) profile.findViewById(R.id.txt_name)).setText("Ann B");
		// The back row sends the edited name before the screen finishes.
		profile.findViewById(R.id.rel_back).performClick();
		waitFor(profile::isFinishing);
		// Pause and resume make the Settings header reload the name and completeness from storage.
		start.pause().resume();
		assertEquals("Ann B", text(main, R.id.txt_name));
		assertEquals("Complete your profile (100% done)", text(main, R.id.txt_progress));
	}

	@Test
	public void targetRangeSavedIsStoredAndSent() throws Exception {
		TargetRangeActivity range = open(R.id.target_range, TargetRangeActivity.class);
		// The before-meal low starts at 80 mg/dL.
		assertEquals("80", text(range, R.id.txt_befor_low));
		NumberPicker low = picker(range, R.id.rel_before_expend, R.id.numberpicker1);
		NumberPicker high = ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker2);
		// Each step moves the wheel by 1: the low goes from 80 to 90, and the high goes up 5 to
		// 135.
		step(low, 10);
		step(high, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals("90", text(range, R.id.txt_befor_low));
		assertEquals("135", text(range, R.id.txt_befor_high));
		range.findViewById(R.id.rel_save).performClick();
		// Saving asks to confirm; the positive button stores and sends the range, and the screen
		// finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(range::isFinishing);
		assertEquals(90, SPManager.getBgRange().getPreMin());
		assertEquals(135, SPManager.getBgRange().getPreMax());
		// The after-meal high was not touched and keeps its 180.
		assertEquals(180, SPManager.getBgRange().getPostMax());
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getBgRange(headers(), "1")).getJSONObject("BgRanges");
		assertEquals(90, sent.getInt("PreMin"));
		assertEquals(135, sent.getInt("PreMax"));
	}

	@Test
	public void unitChangeIsSentAndConvertsTheShownValues() throws Exception {
		UnitsActivty units = open(R.id.units_of_measurement, UnitsActivty.class);
		units.findViewById(R.id.lin_kg).performClick();
		// Each unit tap is applied at once; the wait holds until the stored unit has changed.
		waitFor(() -> SPManager.getUnit().getWeight().equals("kg"));
		units.findViewById(R.id.lin_cm).performClick();
		waitFor(() -> SPManager.getUnit().getHeight().equals("cm"));
		units.findViewById(R.id.lin_mmol).performClick();
		// Changing the glucose unit asks for confirmation before it applies.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(() -> SPManager.getUnit().getBloodSugar().equals("mmol/L"));
		JSONObject sent = get(NetManager.getInstance().getRequestApi().getConfig(headers())).getJSONObject("Units");
		assertEquals("kg", sent.getString("Weight"));
		assertEquals("cm", sent.getString("Height"));
		assertEquals("mmol/L", sent.getString("BloodSugar"));

		HealthProfileActivity profile = open(R.id.rel_head, HealthProfileActivity.class);
		// The height of 65 in times 2.54 is 165.1, shown as a whole 165 cm; the weight is shown to
		// one decimal in kg.
		assertEquals("165 cm", text(profile, R.id.txt_height));
		assertEquals("68.2 kg", text(profile, R.id.txt_weight));
		// The range screen shows mmol/L; a range chosen there is sent and kept in mg/dL.
		TargetRangeActivity range = open(R.id.target_range, TargetRangeActivity.class);
		// The mg/dL values are shown divided by 18: 80 becomes 4.4 and 180 becomes 10.0.
		assertEquals("4.4", text(range, R.id.txt_befor_low));
		assertEquals("10.0", text(range, R.id.txt_after_high));
		NumberPicker low = picker(range, R.id.rel_after_expend, R.id.numberpicker1);
		// The wheels move in 0.1 mmol/L: the low goes from 4.4 up 6 steps to 5.0, and the high
		// from 10.0 down 10 steps to 9.0.
		step(low, 6);
		step((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker2), -10);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals("5.0", text(range, R.id.txt_after_low));
		assertEquals("9.0", text(range, R.id.txt_after_high));
		range.findViewById(R.id.rel_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(range::isFinishing);
		// Kept in mg/dL at 18 per mmol/L: 5.0 is 90 and 9.0 is 162.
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
		// Breakfast is stored as milliseconds after midnight: 7:30 is 450 minutes, or 27,000,000
		// ms.
		assertEquals((7 * 60 + 30) * 60000L, SPManager.getBreakFast());
		assertEquals(SPManager.MEASURE_TIME_TAG_BEFORE_BREAKFAST, SPManager.getMealTypeBytime(8 * SPManager.HOUR_MS + 29 * 60000));
		// With breakfast at 7:30, readings up to 8:29 count as before breakfast and from 8:30 as
		// after; by 10:30 a reading counts as before lunch.
		assertEquals(SPManager.MEASURE_TIME_TAG_AFTER_BREAKFAST, SPManager.getMealTypeBytime(8 * SPManager.HOUR_MS + 30 * 60000));
		assertEquals(SPManager.MEASURE_TIME_TAG_BEFORE_LUNCH, SPManager.getMealTypeBytime(10 * SPManager.HOUR_MS + 30 * 60000));
		// A wake-up time after breakfast is refused and nothing changes.
		chooseTime(meals, R.id.rel_wakeup, 9, 0);
		assertEquals(app.getString(R.string.error_wakeup_later_than_breakfast), waitForMessage());
		// The wake-up time stays at 5 hours after midnight, as before the refused choice.
		assertEquals(5 * SPManager.HOUR_MS, SPManager.getWakeUp());
		assertEquals("05:00 AM", text(meals, R.id.txt_wakeup));

		// About and the terms show their texts and close on the back row.
		AboutUsActivity about = open(R.id.about_us, AboutUsActivity.class);
		assertTrue(text(about, R.id.txt_about_us_content).length() > 0);
		about.findViewById(R.id.rel_back).performClick();
		assertTrue(about.isFinishing());
		Terms_And_Conditions terms = open(R.id.terms_and_conditions, Terms_And_Conditions.class);
		assertTrue(text(terms, R.id.txt_content10).length() > 0);
	}

	@Test
	public void medicinePrescriptionAddedAndItsDoseChangedAreStoredAndSent() throws Exception {
		MyMedicinePrescriptionActivity mine = open(R.id.lin_medicine, MyMedicinePrescriptionActivity.class);
		mine.findViewById(R.id.add_medicine).performClick();
		Intent toCatalogue = shadowOf(mine).getNextStartedActivity();
		AddMedicineActivity catalogue = Robolectric.buildActivity(AddMedicineActivity.class, toCatalogue).setup().get();
		ListView oral = catalogue.findViewById(R.id.oralmedicine_list);
		// A null view is enough here: the tap selects the first oral medicine by position.
		oral.performItemClick(null, 0, 0);
		Intent toDose = shadowOf(catalogue).getNextStartedActivity();
		SelectMedicineActivity dose = Robolectric.buildActivity(SelectMedicineActivity.class, toDose).setup().get();
		((EditText) dose.findViewById(R.id.medicine_edit)).setText("500");
		dose.findViewById(R.id.save_rel).performClick();
		waitFor(dose::isFinishing);
		// Results are passed back in order, first dose to catalogue, then catalogue to list, as
		// each screen finishes.
		shadowOf(catalogue).receiveResult(toDose, shadowOf(dose).getResultCode(), shadowOf(dose).getResultIntent());
		shadowOf(mine).receiveResult(toCatalogue, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
		ListView rows = mine.findViewById(R.id.medslist);
		// populateItems lays out the rows, so getChildAt finds them.
		shadowOf(rows).populateItems();
		EditText row = rows.getChildAt(0).findViewById(R.id.dose);
		assertEquals("500", row.getText().toString());
		// The edited dose is saved when the screen is left by its back row.
		row.setText("750");
		mine.findViewById(R.id.back).performClick();
		waitFor(mine::isFinishing);
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_NUMBER = 750"));
		// The server's config holds the new dose on its first prescription.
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
		// Item 1 of the injectable list is the insulin aspart row checked below with 12 units.
		assertEquals(1, ((ListView) insulins.findViewById(R.id.medslist)).getAdapter().getCount());
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_BRANDNAME = 'Insulin aspart' AND PRESCRIPTION_NUMBER = 12"));
		// On resume, the main screen recounts both kinds of prescription.
		start.pause().resume();
		assertEquals("(1)", text(main, R.id.txt_medicine_kinds));
		assertEquals("(1)", text(main, R.id.txt_insulin_kinds));
		// A new log-in on a phone that holds nothing brings both back from the server, active.
		AccountDataCleaner.clearDatabase(app);
		logIn(app);
		start.pause().resume();
		assertEquals("(1)", text(main, R.id.txt_medicine_kinds));
		assertEquals("(1)", text(main, R.id.txt_insulin_kinds));
	}

	@Test
	public void aDoseTypedInTheSecondOfTwoPrescriptionsIsStoredOnIt() throws Exception {
		MyMedicinePrescriptionActivity mine = open(R.id.lin_medicine, MyMedicinePrescriptionActivity.class);
		// Catalogue items 0 and 1 differ, so the two rows have different brands.
		addPrescription(mine, 0, "500");
		addPrescription(mine, 1, "250");
		ListView rows = mine.findViewById(R.id.medslist);
		shadowOf(rows).populateItems();
		// The second row's brand names the stored prescription that must get the new dose.
		String brand = ((TextView) rows.getChildAt(1).findViewById(R.id.brandname_txt)).getText().toString();
		((EditText) rows.getChildAt(1).findViewById(R.id.dose)).setText("750");
		mine.findViewById(R.id.back).performClick();
		waitFor(mine::isFinishing);
		// Exactly one row holds 750, and the next count shows it is the second row's prescription,
		// not the first's.
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_NUMBER = 750"));
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_BRANDNAME = '" + brand + "' AND PRESCRIPTION_NUMBER = 750"));
	}

	@Test
	public void aPrescriptionWhoseDeleteFailsStaysOnTheList() throws Exception {
		MyMedicinePrescriptionActivity mine = open(R.id.lin_medicine, MyMedicinePrescriptionActivity.class);
		addPrescription(mine, 0, "500");
		ListView rows = mine.findViewById(R.id.medslist);
		shadowOf(rows).populateItems();
		// With no server to confirm the delete, the row stays.
		System.setProperty("iglucopro.server", "http://127.0.0.1:9");
		rows.getChildAt(0).findViewById(R.id.del_rel).performClick();
		assertEquals(app.getString(R.string.Network_error), waitForMessage());
		// Both the list and the table still hold the one prescription.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", null));
	}

	@Test
	public void reminderDueNowPostsItsNotificationWithItsSound() throws Exception {
		DailyRemindersActivity reminders = open(R.id.daily_reminders, DailyRemindersActivity.class);
		// The reminder is set to the current minute, so the tick sent later matches it.
		Calendar now = nextWholeMinuteIfLate();
		reminders.findViewById(R.id.rel_time_set).performClick();
		Dialog clock = ShadowDialog.getLatestDialog();
		((TimePicker) clock.findViewById(R.id.timePicker)).setHour(now.get(Calendar.HOUR_OF_DAY));
		((TimePicker) clock.findViewById(R.id.timePicker)).setMinute(now.get(Calendar.MINUTE));
		clock.findViewById(R.id.save).performClick();
		// DAYS starts with Sunday, and Calendar.DAY_OF_WEEK is 1 for Sunday, so subtracting 1
		// indexes today.
		reminders.findViewById(DAYS[now.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
		reminders.findViewById(R.id.lin_creatmy).performClick();
		((EditText) reminders.findViewById(R.id.edit_creatmyown)).setText("Walk before dinner");
		// The sound list: the fourth tone (flowers), heard when tapped.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		reminders.findViewById(R.id.rel_sound_set).performClick();
		Intent toSounds = shadowOf(reminders).getNextStartedActivity();
		// The sound screen opens at position 0, the sound chosen so far.
		assertEquals(0, toSounds.getIntExtra("select_position", -1));
		SoundListActivity sounds = Robolectric.buildActivity(SoundListActivity.class, toSounds).setup().get();
		ListView tones = sounds.findViewById(R.id.listView);
		// Position 3 is the fourth tone.
		tones.performItemClick(tones.getChildAt(3), 3, 3);
		sounds.findViewById(R.id.rel_save).performClick();
		shadowOf(reminders).receiveResult(toSounds, shadowOf(sounds).getResultCode(), shadowOf(sounds).getResultIntent());
		assertEquals("Flowers", text(reminders, R.id.txt_sound));
		reminders.findViewById(R.id.rel_save).performClick();
		assertTrue(reminders.isFinishing());
		// Opened again, it shows what was saved; another day is added.
		reminders = open(R.id.daily_reminders, DailyRemindersActivity.class);
		assertEquals("Flowers", text(reminders, R.id.txt_sound));
		assertEquals("Walk before dinner", text(reminders, R.id.edit_creatmyown));
		// % 7 picks tomorrow: Saturday (7) wraps round to index 0, Sunday.
		reminders.findViewById(DAYS[now.get(Calendar.DAY_OF_WEEK) % 7]).performClick();
		reminders.findViewById(R.id.rel_save).performClick();
		assertTrue(reminders.isFinishing());

		// The service the main screen started hears the minute's tick while the app is in the background.
		Intent toService = shadowOf((Application) app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), toService.getComponent().getClassName());
		// The service is built from the start the main screen recorded, then its start command
		// runs.
		Robolectric.buildService(NotificationService.class, toService).create().startCommand(0, 1);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		// IMPORTANCE_CACHED makes the app's process look like it is in the background, so the
		// reminder is posted as a notification.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		// The minute's tick is broadcast, and idling delivers it to the service.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getNotification(1);
		assertEquals("Walk before dinner", shadowOf(posted).getContentText());
		// From API 26 a notification sounds its channel's tone.
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.flowers),
				notifications.getNotificationChannel(posted.getChannelId()).getSound());
	}

	@Test
	public void reminderTickFiresOnlyOnItsDaysAndAlertsOverTheAppInFront() throws Exception {
		// As above, the current minute, moved on if it is about to end, is the reminder's time.
		Calendar now = nextWholeMinuteIfLate();
		ReminderDataClass reminder = new ReminderDataClass();
		reminder.setIsCreat_My_Own(1);
		reminder.setCreate_My_Own("Stretch");
		reminder.setAlarmHour(now.get(Calendar.HOUR_OF_DAY));
		reminder.setAlarmMin(now.get(Calendar.MINUTE));
		int[] days = new int[7];
		// Only tomorrow's slot is marked, so today's tick finds no matching day.
		days[now.get(Calendar.DAY_OF_WEEK) % 7] = 1;
		reminder.setIsRepeat(Method.getRepeatDayInt(days));
		// The reminder is written straight into storage as JSON under my_reminder for the current
		// user, bypassing the form.
		SPManager.setValue("my_reminder", UserSPUtil.getUserID(app), new Gson().toJson(reminder));
		// The service is built from the start the app recorded and given a start command, so it
		// hears the ticks below.
		Robolectric.buildService(NotificationService.class, shadowOf((Application) app).getNextStartedService()).create().startCommand(0, 1);
		// Tomorrow's reminder: nothing today.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// Today's, with the app in front: the overlay permission is asked for, then the reminder shows over the app.
		days[now.get(Calendar.DAY_OF_WEEK) - 1] = 1;
		// Today's slot is now marked as well, and the reminder is stored again before the next
		// tick.
		reminder.setIsRepeat(Method.getRepeatDayInt(days));
		SPManager.setValue("my_reminder", UserSPUtil.getUserID(app), new Gson().toJson(reminder));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		// With the app in front and no overlay permission, the tick opens the overlay settings
		// instead of alerting.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf((Application) app).getNextStartedActivity().getAction());
		// With the permission granted, the next tick shows an alert dialog carrying the reminder's
		// text, and no notification is posted.
		ShadowSettings.setCanDrawOverlays(true);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stretch", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void pickersKeepWhatTheyShowAndRefuseWhatIsOutOfRange() throws Exception {
		// Saved untouched, the profile pickers keep the stored values.
		HealthProfileActivity profile = open(R.id.rel_head, HealthProfileActivity.class);
		// Each wheel is opened and saved untouched; the stored values must not change.
		for (int row : new int[]{R.id.rel_diabetestype, R.id.rel_diagnosein, R.id.rel_gender}) {
			picker(profile, row, R.id.numberpicker);
			save();
		}
		Data_TB_UserInfo stored = UserInfoHelper.getInstance(app).loadUserInfo(app);
		assertEquals(1, stored.getDiabetesType());
		// The diagnosed year, 2015, comes back unchanged.
		assertEquals(2015, stored.getHowLongTime());
		// Gender 2 is the "Female" shown when the profile opened.
		assertEquals(2, stored.getGender());
		// A birthday under 16 years ago is held at 16 years ago.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		profile.findViewById(R.id.rel_birthday).performClick();
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datepicker)).updateDate(year - 10, 0, 1);
		// A date 10 years back is moved to 16 years back when saved.
		save();
		Calendar birthday = Calendar.getInstance();
		// The birthday is stored in seconds, hence the factor of 1000.
		birthday.setTimeInMillis(UserInfoHelper.getInstance(app).loadUserInfo(app).getBirthday() * 1000);
		assertEquals(year - 16, birthday.get(Calendar.YEAR));

		// The range wheels stop at 70 mg/dL, and a low end not below the high end is refused.
		TargetRangeActivity range = open(R.id.target_range, TargetRangeActivity.class);
		NumberPicker low = picker(range, R.id.rel_before_expend, R.id.numberpicker1);
		// Twenty steps down from 80 would give 60; the wheel stops at 70.
		step(low, -20);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals("70", text(range, R.id.txt_befor_low));
		range.findViewById(R.id.rel_after_expend).performClick();
		// 150 steps up on the after-meal low pass its high of 180, so the save is refused and both
		// values stay.
		step((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker1), 150);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.target_reminder), waitForMessage());
		assertEquals("80", text(range, R.id.txt_after_low));
		assertEquals("180", text(range, R.id.txt_after_high));
	}

	@Test
	public void reminderFormChecksItsDaysAndText() throws Exception {
		DailyRemindersActivity reminders = open(R.id.daily_reminders, DailyRemindersActivity.class);
		// With the app's notifications blocked, saving leads to the app's system settings.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With notifications blocked, saving shows a message; its positive button opens the app's
		// details settings.
		shadowOf(notifications).setNotificationsEnabled(false);
		reminders.findViewById(R.id.rel_save).performClick();
		assertEquals(app.getString(R.string.To_set_reminders), waitForMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(reminders).getNextStartedActivity().getAction());
		shadowOf(notifications).setNotificationsEnabled(true);
		reminders.findViewById(R.id.rel_save).performClick();
		// With notifications on and no day checked, saving shows the removing-alarm message; the
		// negative button leaves the form open.
		assertEquals(app.getString(R.string.removing_alarm), waitForMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.message_negative_btn).performClick();
		reminders.findViewById(R.id.lin_monday).performClick();
		reminders.findViewById(R.id.lin_creatmy).performClick();
		// Monday and create-my-own are chosen, but with no text the save is refused.
		reminders.findViewById(R.id.rel_save).performClick();
		assertEquals(app.getString(R.string.Please_edit_wish), waitForMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		reminders.findViewById(R.id.lin_default).performClick();
		// Choosing the default kind with check glucose is refused as well.
		reminders.findViewById(R.id.lin_check_glucose).performClick();
		reminders.findViewById(R.id.rel_save).performClick();
		assertEquals(app.getString(R.string.Please_edit_wish), waitForMessage());
		// Nothing was saved, so the stored repeat value is still 0.
		assertEquals(0, SPManager.getReminder().getIsRepeat());
	}

	/**
	 * Day rows from Sunday at 0 to Saturday at 6, matching Calendar.DAY_OF_WEEK - 1.
	 */
	static final int[] DAYS = {R.id.lin_sunday, R.id.lin_monday, R.id.lin_tuesday, R.id.lin_wednesday, R.id.lin_thursday, R.id.lin_friday, R.id.lin_saturday};

	/** Now, or the next minute when this one is about to end (a reminder fires on its minute). */
	static Calendar nextWholeMinuteIfLate() throws InterruptedException {
		Calendar now = Calendar.getInstance();
		// From second 50 on, waits until one second past the next minute: at 55 s it sleeps 6 s
		// and lands at :01.
		if (now.get(Calendar.SECOND) >= 50) {
			Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
			now = Calendar.getInstance();
		}
		return now;
	}

	/** Opens the section holding the Settings row if it is closed, taps the row and brings up the screen it starts. */
	<T extends Activity> T open(int row, Class<T> type) {
		// Drains the intents main started earlier, so the next intent read is the one this row
		// starts.
		while (shadowOf(main).getNextStartedActivity() != null) { }
		// Each pair is a collapsible section and the header row that toggles it.
		for (int[] section : new int[][]{{R.id.lin_part1, R.id.rel_prescriptions}, {R.id.lin_part2, R.id.rel_settings_and_privacy}}) {
			View part = main.findViewById(section[0]);
			if (part.findViewById(row) != null && part.getVisibility() != View.VISIBLE) {
				main.findViewById(section[1]).performClick();
				// One second of looper time lets the section open before the row is checked.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
		// isShown is false while the row sits inside a collapsed section, so the test stops here
		// rather than tapping a hidden row.
		assertTrue(main.findViewById(row).isShown());
		main.findViewById(row).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The list's add row, the catalogue's oral medicine at item and the dose screen: the prescription comes back to the list. */
	static void addPrescription(MyMedicinePrescriptionActivity mine, int item, String amount) throws Exception {
		mine.findViewById(R.id.add_medicine).performClick();
		Intent toCatalogue = shadowOf(mine).getNextStartedActivity();
		AddMedicineActivity catalogue = Robolectric.buildActivity(AddMedicineActivity.class, toCatalogue).setup().get();
		((ListView) catalogue.findViewById(R.id.oralmedicine_list)).performItemClick(null, item, item);
		Intent toDose = shadowOf(catalogue).getNextStartedActivity();
		SelectMedicineActivity dose = Robolectric.buildActivity(SelectMedicineActivity.class, toDose).setup().get();
		((EditText) dose.findViewById(R.id.medicine_edit)).setText(amount);
		dose.findViewById(R.id.save_rel).performClick();
		waitFor(dose::isFinishing);
		shadowOf(catalogue).receiveResult(toDose, shadowOf(dose).getResultCode(), shadowOf(dose).getResultIntent());
		shadowOf(mine).receiveResult(toCatalogue, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
	}

	/** Opens a row's picker dialog, laid out as on screen, and gives its wheel. */
	static NumberPicker picker(Activity screen, int row, int wheel) {
		screen.findViewById(row).performClick();
		// 100 ms of looper time lets the dialog lay out its wheels, so their child buttons exist
		// for step.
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
			// Child 0 is the wheel's up button and child 2 its down button; a step count of 0 taps
			// nothing.
			wheel.getChildAt(steps > 0 ? 0 : 2).performClick();
		}
	}

	/** The open picker's save button; then the upload runs until its loading dialog goes. */
	void save() throws Exception {
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.save).performClick();
		// Done when no other dialog has replaced the picker, or when the newest one, the loading
		// dialog, has closed.
		waitFor(() -> ShadowDialog.getLatestDialog() == picker || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The camera screen opened for a result: a shot confirmed in the preview comes back as "path". */
	static void takePhoto(Activity screen) throws Exception {
		// The camera screen must be FoodPictureActivity. Its take button starts the preview, whose
		// confirm sets the result that goes back through the camera to the screen.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(FoodPictureActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<FoodPictureActivity> camera = Robolectric.buildActivity(FoodPictureActivity.class, opened).setup();
		camera.get().findViewById(R.id.foodpicture_take).performClick();
		Intent preview = shadowOf(camera.get()).getNextStartedActivity();
		ActivityController<PhotoPreviewActivity> shot = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup();
		shot.get().findViewById(R.id.confirm).performClick();
		shadowOf(camera.get()).receiveResult(preview, shadowOf(shot.get()).getResultCode(), shadowOf(shot.get()).getResultIntent());
		// The preview and the camera are taken down before the camera's result is passed on to the
		// screen.
		shot.pause().stop().destroy();
		camera.pause().stop().destroy();
		shadowOf(screen).receiveResult(opened, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
	}

	/**
	 * The user name and access token from storage, which the request API needs to read the user's
	 * data back.
	 */
	Map<String, String> headers() {
		Map<String, String> headers = new HashMap<>();
		headers.put("UserName", UserSPUtil.getUserName(app));
		headers.put("AccessToken", UserSPUtil.getAccesstoken(app));
		return headers;
	}

	static JSONObject get(retrofit2.Call<okhttp3.ResponseBody> call) throws Exception {
		// Runs the call on this thread and unwraps the reply's data object; a reply without one
		// throws.
		return new JSONObject(call.execute().body().string()).getJSONObject("data");
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
