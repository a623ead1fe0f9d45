/*
 * Drives the main screen end to end under Robolectric. Each test seeds the local database or
 * preferences and calls start() to run the launch path into MainActivity. It then clicks views and
 * reads their text or background colour, and builds each follow-on activity from the intent
 * MainActivity queued. Changes made behind the screen appear only after main.pause().resume(),
 * which is why start() keeps the controller in a shared field. Server state is read through
 * call(), which runs a request synchronously with the headers() of the stored session and requires
 * errno 0. The test that changes the default time zone and the test that starts its own server
 * undo those changes in finally blocks.
 */
package com.ellelor.iglucopro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.WeightActivity;
import com.ellelor.iglucopro.activity.WelcomeActivity;
import com.ellelor.iglucopro.activity.discover.ArticleDetailActivity;
import com.ellelor.iglucopro.activity.discover.DiscoverRepository;
import com.ellelor.iglucopro.activity.history.OfflineMeasurementsActivity;
import com.ellelor.iglucopro.activity.more.account.AccountActivity;
import com.ellelor.iglucopro.activity.more.bgrange.TargetRangeActivity;
import com.ellelor.iglucopro.activity.myplan.MyPlanEditActivity;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.activity.setup.NoDeviceActicity;
import com.ellelor.iglucopro.activity.signin.UserLoginActivity;
import com.ellelor.iglucopro.activity.trends.Hba1cTrendsActivity;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_OfflineData;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.server.AppServer;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * The jobs of the main screen's My Plan, History summary and Discover tabs, from the launcher with a
 * signed-up user whose profile is done, against the app-server stand-in: the weekly plan edited is
 * what My Plan shows and the server holds; the target range saved is what the summary counts
 * against, stepping back and forth; a bookmark set while reading shows under Bookmarked and on the
 * server. Then the rules they rest on: a refused plan is not kept, the coaching messages, the user's
 * days, a logged-out account's readings, the window's limits, next after a bookmark taken off, an
 * expired and a refused session.
 */
@RunWith(RobolectricTestRunner.class)
public class TabJobsTest extends RecordTestBase {

	/**
	 * Controller of the MainActivity most recently built by start(). Tests pause and resume it so
	 * the screen reloads what was written to the database or preferences after launch.
	 */
	ActivityController<MainActivity> main;

	@Test
	public void aPlannedCheckEditedShowsInMyPlanAndOnTheServer() throws Exception {
		long now = Method.getTS();
		// One reading a second ago with tag 1 and value 100. The later colour check shows that tag
		// 1 fills the first plan cell, rel_1, and that 100 counts as in range.
		reading(now - 1, 1, 100);
		MainActivity screen = start();
		assertEquals(app.getString(R.string.no_plan_set), text(screen, R.id.remind_title));
		// The three texts are joined with spaces so that one failed assertion reports all of them.
		assertEquals("150.5 lbs --", text(screen, R.id.txt_weight_value) + " " + text(screen, R.id.txt_weight_unit) + " " + text(screen, R.id.txt_hba1c_value));
		screen.findViewById(R.id.weight).performClick();
		// getNextStartedActivity removes the intent from the queue, so each click's intent has to
		// be taken off before the next click is checked.
		assertEquals(WeightActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.addblood_img).performClick();
		assertEquals(NoDeviceActicity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.rel_edit).performClick();
		// The editor is built from the intent MainActivity queued, so whatever that intent carries
		// reaches the editor.
		MyPlanEditActivity edit = Robolectric.buildActivity(MyPlanEditActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		ListView week = (ListView) edit.findViewById(R.id.list_plan);
		// Rows run Sunday to Saturday; today's before- and after-breakfast checks.
		View today = week.getAdapter().getView(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, null, week);
		// Each click toggles one check in today's row. Together they plan the first two of the
		// day's eight slots.
		today.findViewById(R.id.rel_1).performClick();
		today.findViewById(R.id.rel_2).performClick();
		edit.findViewById(R.id.rel_save).performClick();
		// Saving goes over the network asynchronously. Reading the server before the editor
		// finishes could return the old plan.
		waitFor(() -> edit.isFinishing());

		JSONArray held = call(NetManager.getInstance().getRequestApi().getSmbgPlan(headers(), "1")).getJSONObject("data").getJSONArray("SmbgPlan");
		// The server numbers the days Monday 1 to Sunday 7.
		int weekIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// weekIndex maps Calendar's Sunday 1 to Saturday 7 onto the server's days. Sunday gives
		// (1+5)%7+1 = 7, Monday gives 0+1 = 1, and Saturday gives 12%7+1 = 6. Only that day's
		// entry has its first two slots set. The loop expects at least seven day objects, because
		// getJSONObject throws when there are fewer.
		for (int i = 0; i < 7; i++) {
			JSONObject day = held.getJSONObject(i);
			assertEquals(day.getInt("weekIndex") == weekIndex ? "[1,1,0,0,0,0,0,0]" : "[0,0,0,0,0,0,0,0]", day.getJSONArray("measurePlan").toString());
		}

		// The latest weight and HbA1c entered.
		ArrayList<Weight> weights = new ArrayList<>();
		ArrayList<HBA1CData> hba1c = new ArrayList<>();
		// With i = 0 the entries are now, 148.2 lbs and HbA1c 6.8. With i = 1 they are a day
		// earlier, 149.2 and 7.8. The screen must pick the newest pair, not the last row written.
		// Distinct server UUIDs keep the two rows apart.
		for (int i = 0; i < 2; i++) {
			weights.add(new Weight());
			weights.get(i).setUserID(UserSPUtil.getUserID(app));
			weights.get(i).setServer_UUID("w" + i);
			weights.get(i).setMeasureDateTime(now - i * 86400);
			weights.get(i).setWeightValue(148.2f + i);
			weights.get(i).setIsActive(1);
			hba1c.add(new HBA1CData());
			hba1c.get(i).setUserID(UserSPUtil.getUserID(app));
			hba1c.get(i).setServer_UUID("h" + i);
			hba1c.get(i).setMeasureDateTime(now - i * 86400);
			hba1c.get(i).setAoneCValue(6.8f + i);
			hba1c.get(i).setIsActive(1);
		}
		new DataBaseTools(app).addWeights(weights);
		new DataBaseTools(app).addHBA1Cs(hba1c);
		// The weight and HbA1c rows were written straight to the database, so only the reload on
		// resume can bring them onto the screen.
		main.pause().resume();
		assertEquals("148.2 lbs 6.8", text(screen, R.id.txt_weight_value) + " " + text(screen, R.id.txt_weight_unit) + " " + text(screen, R.id.txt_hba1c_value));
		screen.findViewById(R.id.Hba1c).performClick();
		assertEquals(Hba1cTrendsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The count is 2 because only today's two slots were planned in the editor above.
		assertEquals(app.getString(R.string.youhave) + " 2 " + app.getString(R.string.planned_checks), text(screen, R.id.remind_content));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tasks_view2).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tasks_view3).getVisibility());
		ListView day = (ListView) screen.findViewById(R.id.list_plan);
		// Row 0 is the day My Plan currently shows, which is today here.
		View cells = day.getAdapter().getView(0, null, day);
		// The check done is coloured as in range, the one still to do is white.
		assertEquals(0xFF39C5A2, ((ColorDrawable) cells.findViewById(R.id.rel_1).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) cells.findViewById(R.id.rel_2).getBackground()).getColor());
	}

	@Test
	public void aPlanTheServerRefusesIsNotKept() throws Exception {
		MainActivity screen = start();
		// Logging in on another phone ends this phone's session.
		call(NetManager.getInstance().getRequestApi().login(new HashMap<String, String>(), MyApplication.appKey, UserSPUtil.getUserName(app), Method.MD5("secret1")));
		screen.findViewById(R.id.rel_edit).performClick();
		MyPlanEditActivity edit = Robolectric.buildActivity(MyPlanEditActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		ListView week = (ListView) edit.findViewById(R.id.list_plan);
		// Row 0 is Sunday. Toggling its eighth slot makes a change that the refused save must not
		// keep.
		week.getAdapter().getView(0, null, week).findViewById(R.id.rel_8).performClick();
		edit.findViewById(R.id.rel_save).performClick();
		assertEquals(app.getString(R.string.log_in_again), waitForMessage());
		// After the refusal nothing is stored locally for Sunday, and the main screen still
		// reports no plan after reloading.
		assertNull(SPManager.getPlan().get(0));
		main.pause().resume();
		assertEquals(app.getString(R.string.no_plan_set), text(screen, R.id.remind_title));
	}

	@Test
	public void theCoachingMessageFollowsTheChecksOfYesterday() throws Exception {
		// Every day plans the checks before and after breakfast, as a login stores the plan.
		String day = "[{\"isPlaned\":1},{\"isPlaned\":1},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0}]";
		// The keys are "my_plan_day_" plus each name exactly as listed, stored under the current
		// user's ID. All seven days get the same plan.
		for (String name : new String[]{"sunday", "monday", "tuesday", "wensday", "thursday", "friday", "saturday"}) {
			SPManager.setValue("my_plan_day_" + name, UserSPUtil.getUserID(app), day);
		}
		// todayStart is midnight UTC, not local midnight. For example, now = 3*86400 + 3600 gives
		// todayStart = 3*86400.
		long now = Method.getTS(), todayStart = now - now % 86400;
		// This is noon UTC ten days before today, the only reading, so the title reports 10 days
		// ago and the content shows the general message.
		reading(todayStart - 10 * 86400 + 43200, 1, 100);
		MainActivity screen = start();
		assertEquals(app.getString(R.string.you_last) + " 10 " + app.getString(R.string.days_ago), text(screen, R.id.remind_title));
		assertEquals(app.getString(R.string.itis_general), text(screen, R.id.remind_content));
		// Yesterday only the first check of a pair was done.
		reading(todayStart - 43200, 1, 100);
		// After the reload the newest reading is yesterday's lone first check. That makes the
		// title and content switch to the paired-check prompt.
		main.pause().resume();
		assertEquals(app.getString(R.string.the_importents), text(screen, R.id.remind_title));
		assertEquals(app.getString(R.string.Paired_SMBG), text(screen, R.id.remind_content));
		// lin_yesterday switches the list to yesterday. Its first cell takes the in-range colour
		// and its second stays white because no second reading was taken.
		screen.findViewById(R.id.lin_yesterday).performClick();
		View cells = ((ListView) screen.findViewById(R.id.list_plan)).getAdapter().getView(0, null, null);
		assertEquals(0xFF39C5A2, ((ColorDrawable) cells.findViewById(R.id.rel_1).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) cells.findViewById(R.id.rel_2).getBackground()).getColor());
	}

	@Test
	public void yesterdaysChecksAreCountedInTheUsersDays() throws Exception {
		// A zone whose date differs from UTC's now: My Plan's days are the user's.
		TimeZone zone = zoneAwayFromUtc();
		// The finally block puts the previous default zone back, so later tests do not run in the
		// shifted zone.
		try {
			// Every day plans the checks before and after breakfast.
			String day = "[{\"isPlaned\":1},{\"isPlaned\":1},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0},{\"isPlaned\":0}]";
			for (String name : new String[]{"sunday", "monday", "tuesday", "wensday", "thursday", "friday", "saturday"}) {
				SPManager.setValue("my_plan_day_" + name, UserSPUtil.getUserID(app), day);
			}
			// The check before breakfast, taken yesterday at noon in the user's zone.
			Calendar noon = Calendar.getInstance();
			// The Calendar works in the default zone, so this is yesterday at 12:00:00 local time.
			// Milliseconds are left as they are and drop out when divided by 1000 for seconds.
			noon.add(Calendar.DAY_OF_YEAR, -1);
			noon.set(Calendar.HOUR_OF_DAY, 12);
			noon.set(Calendar.MINUTE, 0);
			noon.set(Calendar.SECOND, 0);
			reading(noon.getTimeInMillis() / 1000, 1, 100);
			MainActivity screen = start();
			assertEquals(app.getString(R.string.the_importents), text(screen, R.id.remind_title));
			View cells = ((ListView) screen.findViewById(R.id.list_plan)).getAdapter().getView(0, null, null);
			// Today's first cell stays white because the reading belongs to yesterday in the
			// user's zone.
			assertEquals(0xFFFFFFFF, ((ColorDrawable) cells.findViewById(R.id.rel_1).getBackground()).getColor());
			screen.findViewById(R.id.lin_yesterday).performClick();
			cells = ((ListView) screen.findViewById(R.id.list_plan)).getAdapter().getView(0, null, null);
			// Yesterday's cell is coloured only if day boundaries are taken in the local zone. In
			// a zone away from UTC, local noon can fall on another UTC date.
			assertEquals(0xFF39C5A2, ((ColorDrawable) cells.findViewById(R.id.rel_1).getBackground()).getColor());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theReadingsOfAnAccountLoggedOutLeaveMyPlan() throws Exception {
		// reading() stamps the user ID current at the time of the call, so this 300 belongs to the
		// account about to log out.
		reading(Method.getTS() - 1, 1, 300);
		start();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.rel_logout).performClick();
		// Logging out asks for confirmation in a dialog, and its positive button carries the
		// logout through.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		// Taken off the queue, so that the sign-up's waits see only the screens it starts.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		signUp();
		// This 100 is stored under the new account's ID and is the only reading that account has.
		reading(Method.getTS() - 2, 1, 100);
		MainActivity screen = start();
		View cells = ((ListView) screen.findViewById(R.id.list_plan)).getAdapter().getView(0, null, null);
		// The in-range colour shows that the cell reflects the new account's 100 and not the
		// earlier 300.
		assertEquals(0xFF39C5A2, ((ColorDrawable) cells.findViewById(R.id.rel_1).getBackground()).getColor());
	}

	@Test
	public void theSummaryCountsAgainstTheSavedRangeAndStepsBackAndForth() throws Exception {
		long now = Method.getTS();
		// Last 7 days: 125 with tag 1, 150 with tag 2 and 50 with tag 1. The 85 with tag 3 lies
		// ten days back, outside the first window. The offline 110 is stored in its own table.
		reading(now - 60, 1, 125);
		reading(now - 120, 2, 150);
		reading(now - 180, 1, 50);
		reading(now - 10 * 86400, 3, 85);
		Data_TB_OfflineData offline = new Data_TB_OfflineData();
		offline.setMeasureTime(now - 300);
		offline.setMeasureValue(110);
		offline.setClientBgDataUUID("off1");
		new DataBaseTools(app).addData("TABLE_TB_OFFLINEDATA", offline);
		MainActivity screen = start();
		screen.findViewById(R.id.rb_history).performClick();
		// Draining the main looper lets the summary's posted loading finish before its text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 " + app.getString(R.string.offlinedata_msg), text(screen, R.id.offline_msg));
		assertEquals(View.GONE, screen.findViewById(R.id.sync_rel).getVisibility());
		// Total 3, normal 2 (125 and 150), very low 1 (50). The offline 110 is not counted.
		assertCounts(screen, "3", "2", "0", "0", "1");
		assertEquals("80 - 130 mg/dL", text(screen, R.id.beforemeal_target));

		screen.findViewById(R.id.targetrange_rel).performClick();
		TargetRangeActivity range = Robolectric.buildActivity(TargetRangeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		range.findViewById(R.id.rel_before_expend).performClick();
		// The pickers list 70 to 400 mg/dL.
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker1)).setValue(90 - 70);
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberpicker2)).setValue(120 - 70);
		// The dialog's save applies the picked pair to the before-meal row. rel_save and the
		// confirm button then store it, and the activity finishes only once the save is done.
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		range.findViewById(R.id.rel_save).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(() -> range.isFinishing());

		main.pause().resume();
		assertEquals("90 - 120 mg/dL", text(screen, R.id.beforemeal_target));
		// Against 90 to 120, the tag 1 reading of 125 is now high. The average is (125+150+50)/3 =
		// 108.3, shown as 108, so the offline 110 stays out of it.
		assertCounts(screen, "3", "1", "1", "0", "1");
		assertEquals("108", text(screen, R.id.average));
		assertEquals("150", text(screen, R.id.highest));
		assertEquals("50", text(screen, R.id.lowest));

		// One step back moves the window seven days: from now-13 to now-7 days. It holds only the
		// 85 at now-10 days, which counts as low and is the only before-lunch value.
		screen.findViewById(R.id.left_btn).performClick();
		assertEquals(Method.LongToDateSlash2(now - 13 * 86400), text(screen, R.id.start_date_txt));
		assertEquals(Method.LongToDateSlash2(now - 7 * 86400), text(screen, R.id.end_date_txt));
		assertCounts(screen, "1", "0", "0", "1", "0");
		assertEquals("85", text(screen, R.id.avg_beforelunch));
		screen.findViewById(R.id.right_btn).performClick();
		assertEquals(Method.LongToDateSlash2(now), text(screen, R.id.end_date_txt));
		assertCounts(screen, "3", "1", "1", "0", "1");
		// The 30-day length starts at now-29 days and holds all four readings, one in each
		// category.
		screen.findViewById(R.id.days30_rel).performClick();
		assertEquals(Method.LongToDateSlash2(now - 29 * 86400), text(screen, R.id.start_date_txt));
		assertCounts(screen, "4", "1", "1", "1", "1");

		// The same window in mmol/L, as the units screen stores it.
		SPManager.setValue("unit", UserSPUtil.getUserID(app), "{\"BloodSugar\":\"mmol/L\",\"Height\":\"feet\",\"Weight\":\"lbs\"}");
		main.pause().resume();
		assertEquals("5.0 - 6.7 mmol/L 5.7 8.3 2.8", text(screen, R.id.beforemeal_target) + " " + text(screen, R.id.average)
				+ " " + text(screen, R.id.highest) + " " + text(screen, R.id.lowest));
		assertEquals(app.getString(R.string.less_than_3), text(screen, R.id.warningrange_txt));

		screen.findViewById(R.id.offline_rel).performClick();
		OfflineMeasurementsActivity kept = Robolectric.buildActivity(OfflineMeasurementsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The offline list shows the single offline row. It was kept apart from the summary counts
		// above.
		assertEquals(1, ((ListView) kept.findViewById(R.id.offlinedata_list)).getAdapter().getCount());
	}

	@Test
	public void theWindowStopsAtTheFirstReadingAndAtToday() throws Exception {
		long now = Method.getTS();
		// Both readings carry tag 5. The older one, at now-8 days, is the first reading of all.
		reading(now - 60, 5, 100);
		reading(now - 8 * 86400, 5, 100);
		MainActivity screen = start();
		screen.findViewById(R.id.rb_history).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No window after today's, none before the one holding the first reading.
		String start = text(screen, R.id.start_date_txt);
		// The window already ends today, so stepping forward leaves its start unchanged.
		screen.findViewById(R.id.right_btn).performClick();
		assertEquals(start, text(screen, R.id.start_date_txt));
		screen.findViewById(R.id.left_btn).performClick();
		// One step back shows the window from now-13 to now-7 days, which holds the 8-day-old
		// reading.
		assertCounts(screen, "1", "1", "0", "0", "0");
		String before = text(screen, R.id.start_date_txt);
		// No reading lies before this window, so a further step back is refused.
		screen.findViewById(R.id.left_btn).performClick();
		assertEquals(before, text(screen, R.id.start_date_txt));
		// Choosing the length already in use keeps the current window instead of jumping back to
		// today.
		screen.findViewById(R.id.days7_rel).performClick();
		assertEquals(before, text(screen, R.id.start_date_txt));
		// Another length starts again at today; 14 days already hold the first reading.
		screen.findViewById(R.id.days14_rel).performClick();
		// The 14-day window from now-13 days to today already holds the first reading, so stepping
		// back leaves it ending today.
		screen.findViewById(R.id.left_btn).performClick();
		assertEquals(Method.LongToDateSlash2(now), text(screen, R.id.end_date_txt));
		assertEquals("--", text(screen, R.id.avg_afterlunch));
	}

	@Test
	public void anArticleBookmarkedWhileReadingShowsUnderBookmarked() throws Exception {
		MainActivity screen = start();
		screen.findViewById(R.id.rb_discover).performClick();
		// waitFor polls until the lambda returns non-null. The adapter is set only after the
		// article list loads, and the lambda hands back the list.
		RecyclerView all = waitFor(() -> {
			RecyclerView list = (RecyclerView) discoverPage(screen, 0).findViewById(R.id.recyclerView);
			return list.getAdapter() != null ? list : null;
		});
		assertEquals(2, all.getAdapter().getItemCount());
		// Without a measure and layout pass the RecyclerView creates no child views, and
		// getChildAt(0) would be null.
		all.measure(0, 0);
		all.layout(0, 0, 1080, 1920);
		all.getChildAt(0).findViewById(R.id.rel_holder).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, opened).setup().get();
		WebView page = (WebView) article.findViewById(R.id.webview);
		// The detail screen's WebView loads a page whose URL contains the article's title.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("Checking your glucose"));
		assertEquals("Food and exercise", text(article, R.id.txt_next_title));

		article.findViewById(R.id.rel_fontsize).performClick();
		// One click on the font-size control raises the WebView text size to LARGER.
		assertEquals(WebSettings.TextSize.LARGER, page.getSettings().getTextSize());
		// The hit the opening sends carries the bookmark as it was: it reaches the server before the bookmark does.
		waitFor(() -> firstArticleOnServer().getInt("Hits") == 1);
		article.findViewById(R.id.rel_choose_collect).performClick();
		waitFor(() -> firstArticleOnServer().getInt("BookMarked") == 1);
		// Bookmarking updates the bookmark without adding a hit, so the count stays at the one
		// made by opening the article.
		assertEquals(1, firstArticleOnServer().getInt("Hits"));
		// Going to the next article finishes this one and queues the detail screen for the
		// following article.
		article.findViewById(R.id.rel_bottom).performClick();
		assertTrue(article.isFinishing());
		ArticleDetailActivity next = Robolectric.buildActivity(ArticleDetailActivity.class, shadowOf(article).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) next.findViewById(R.id.webview)).getLastLoadedUrl().contains("Food and exercise"));

		main.pause().resume();
		// The reload on resume takes in the bookmark, and the Bookmarked page then lists just that
		// one article.
		screen.findViewById(R.id.bookmarked_btn).performClick();
		RecyclerView marked = (RecyclerView) discoverPage(screen, 1).findViewById(R.id.recyclerView);
		assertEquals(1, marked.getAdapter().getItemCount());

		// The app started again opens Discover on the tab last chosen.
		MainActivity restarted = startMain(() -> Robolectric.buildActivity(MainActivity.class).setup().get());
		restarted.findViewById(R.id.rb_discover).performClick();
		marked = waitFor(() -> {
			RecyclerView list = (RecyclerView) discoverPage(restarted, 1).findViewById(R.id.recyclerView);
			return list.getAdapter() != null ? list : null;
		});
		// The pager opens on page 1 because Bookmarked was the tab last chosen before the restart.
		assertEquals(1, ((ViewPager) restarted.findViewById(R.id.vPager)).getCurrentItem());
		marked.measure(0, 0);
		marked.layout(0, 0, 1080, 1920);
		marked.getChildAt(0).findViewById(R.id.rel_holder).performClick();
		ArticleDetailActivity again = Robolectric.buildActivity(ArticleDetailActivity.class, shadowOf(restarted).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) again.findViewById(R.id.webview)).getLastLoadedUrl().contains("Checking your glucose"));
		// The only bookmarked article has no next one.
		assertEquals(View.GONE, again.findViewById(R.id.rel_bottom).getVisibility());
	}

	@Test
	public void nextAfterAnArticleUnbookmarkedUnderBookmarkedIsTheFollowingOne() throws Exception {
		// A server of its own: the hits sent here stay off the articles the other cases count.
		AppServer own = AppServer.start(0, "stubs/server/content.json");
		// The app reads its server address from this system property.
		System.setProperty("iglucopro.server", own.url());
		try {
			// A fresh user registered on this server, with no bookmarks of its own until those set
			// below.
			register(app, "next@example.com");
			MainActivity screen = start();
			// Both articles bookmarked, as on another phone.
			new DiscoverRepository(app).updateBookmark("article-1", 0, 1);
			new DiscoverRepository(app).updateBookmark("article-2", 0, 1);
			screen.findViewById(R.id.rb_discover).performClick();
			// waitFor ends once the adapter is non-null, meaning the All page has loaded.
			waitFor(() -> ((RecyclerView) discoverPage(screen, 0).findViewById(R.id.recyclerView)).getAdapter());
			screen.findViewById(R.id.bookmarked_btn).performClick();
			RecyclerView marked = (RecyclerView) discoverPage(screen, 1).findViewById(R.id.recyclerView);
			assertEquals(2, marked.getAdapter().getItemCount());
			marked.measure(0, 0);
			marked.layout(0, 0, 1080, 1920);
			marked.getChildAt(0).findViewById(R.id.rel_holder).performClick();
			ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			// This click takes the bookmark off the article being read, which was the first of the
			// two.
			article.findViewById(R.id.rel_choose_collect).performClick();
			// Next still leads to the following bookmarked article, even though the current one
			// has just left the Bookmarked list.
			article.findViewById(R.id.rel_bottom).performClick();
			ArticleDetailActivity next = Robolectric.buildActivity(ArticleDetailActivity.class, shadowOf(article).getNextStartedActivity()).setup().get();
			assertTrue(shadowOf((WebView) next.findViewById(R.id.webview)).getLastLoadedUrl().contains("Food and exercise"));
		} finally {
			// Stopping the server in finally means a failed assertion cannot leave it running.
			own.stop();
		}
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheArticlesShow() throws Exception {
		MainActivity screen = start();
		// The session's token expires: the one the server gives next lasts no time.
		server.tokenLifeMs = 0;
		// This fetches a token that expires at once, so the next request meets an expired session.
		new CommCloudUser(app).getAccessToken();
		// The refresh that Discover triggers must receive a token that lasts, or the articles
		// would not load.
		server.tokenLifeMs = 3600_000L;
		// The short sleep makes sure the zero-length token's expiry has passed before Discover
		// sends its request.
		Thread.sleep(5);
		screen.findViewById(R.id.rb_discover).performClick();
		RecyclerView all = waitFor(() -> {
			RecyclerView list = (RecyclerView) discoverPage(screen, 0).findViewById(R.id.recyclerView);
			return list.getAdapter() != null ? list : null;
		});
		assertEquals(2, all.getAdapter().getItemCount());
		// No dialog is showing, so the expired token was refreshed without asking the user to log
		// in again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefusedSessionAsksToLogInAgain() throws Exception {
		MainActivity screen = start();
		// A login elsewhere refuses this phone's token on Discover's next request.
		call(NetManager.getInstance().getRequestApi().login(new HashMap<String, String>(), MyApplication.appKey, UserSPUtil.getUserName(app), Method.MD5("secret1")));
		screen.findViewById(R.id.rb_discover).performClick();
		assertEquals(app.getString(R.string.log_in_again), waitForMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Only one dialog with a message_txt view was shown during the whole test, so the prompt
		// to log in again appeared once.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.message_txt) != null).count());
	}

	/** A page of the Discover tab: 0 all articles, 1 bookmarked. */
	static View discoverPage(MainActivity screen, int page) {
		// The fragment is found by its class name as the tag, so the Discover tab must have been
		// opened first. Otherwise this returns null and the next line throws.
		android.support.v4.app.Fragment discover = screen.getSupportFragmentManager().findFragmentByTag(DiscoverFragment.class.getName());
		return discover.getChildFragmentManager().getFragments().get(page).getView();
	}

	MainActivity start() throws Exception {
		// Both fields are static and survive between start() calls in the same test. Resetting
		// them makes every start run the launch path from the beginning.
		MyApplication.loggedIn = false;
		MyApplication.counter = 0;
		// The returned intent is the one the launcher issued after the profile was completed. The
		// assertion makes sure it leads to MainActivity.
		Intent toMain = completeProfileAndLaunch();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		main = startMain(() -> Robolectric.buildActivity(MainActivity.class, toMain).setup());
		// Draining the looper lets MainActivity's posted start-up work finish before any view is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The first-run guide.
		shadowOf(main.get()).getNextStartedActivity();
		return main.get();
	}

	/** A reading the server already holds. */
	void reading(long time, int tag, int value) {
		Data_TB_BGResult reading = new Data_TB_BGResult();
		reading.setUserID(UserSPUtil.getUserID(app));
		// Both UUIDs are built from the time, so each call needs a distinct second. Every caller
		// here passes different times.
		reading.setServiceBgDataUUID("s" + time);
		reading.setClientBgDataUUID("c" + time);
		reading.setMeasureValue(value);
		reading.setMeasureTime(time);
		reading.setMeasureTimeTag(tag);
		new DataBaseTools(app).addData("TABLE_TB_BGRESULT", reading);
	}

	/**
	 * The five counts are joined into one string so that a single failure shows them all side by
	 * side.
	 */
	static void assertCounts(Activity screen, String total, String normal, String high, String low, String veryLow) {
		assertEquals(total + " " + normal + " " + high + " " + low + " " + veryLow, text(screen, R.id.total_times) + " " + text(screen, R.id.normal_times)
				+ " " + text(screen, R.id.high_times) + " " + text(screen, R.id.low_times) + " " + text(screen, R.id.warning_times));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The list is fetched again on every call, so each poll in waitFor sees the server's current
	 * hits and bookmark.
	 */
	JSONObject firstArticleOnServer() throws Exception {
		return call(NetManager.getInstance().getRequestApi().getArticles(headers())).getJSONObject("data").getJSONArray("TopArticles").getJSONObject(0);
	}

	/**
	 * The token is read from preferences at each call, so the headers carry whatever token is
	 * current, including one refreshed mid-test.
	 */
	Map<String, String> headers() {
		Map<String, String> headers = new HashMap<>();
		headers.put("UserName", UserSPUtil.getUserName(app));
		headers.put("AccessToken", UserSPUtil.getAccesstoken(app));
		return headers;
	}

	static JSONObject call(Call<ResponseBody> call) throws Exception {
		// execute() runs on the calling thread and blocks. The whole answer serves as the failure
		// message when errno is not 0.
		JSONObject answer = new JSONObject(call.execute().body().string());
		assertEquals(answer.toString(), 0, answer.getInt("errno"));
		return answer;
	}
}
