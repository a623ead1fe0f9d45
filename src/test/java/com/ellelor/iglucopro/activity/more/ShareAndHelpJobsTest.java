/*
 * Drives the app's Settings-tab screens through Robolectric and checks what each one produces: a
 * report request recorded by the test server, a share chooser, a dial intent, FAQ page launches
 * and a video that plays and can be fetched. Shared setup such as app, server, startMain and the
 * waiting helpers comes from RecordTestBase. Each test that starts at the main screen goes through
 * settingsRow, which returns the intent a row fires, and then through open, which checks that
 * intent's target before building that screen. The last test fills the report and ticket forms
 * step by step and checks that nothing reaches the server.
 */
package com.ellelor.iglucopro.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.contactus.ContactUsActivity;
import com.ellelor.iglucopro.activity.more.contactus.EmailActivity;
import com.ellelor.iglucopro.activity.more.faq.AlignFAQActivity;
import com.ellelor.iglucopro.activity.more.faq.FAQActivity;
import com.ellelor.iglucopro.activity.more.faq.GlucometerNotRespondingActivity;
import com.ellelor.iglucopro.activity.more.faq.HowtoCSTActivity;
import com.ellelor.iglucopro.activity.more.faq.HowtoMeasureActivity;
import com.ellelor.iglucopro.activity.more.faq.SmartFAQActivity;
import com.ellelor.iglucopro.activity.more.faq.TestStripPrecautionsActivity;
import com.ellelor.iglucopro.activity.more.faq.VideoViewActivity;
import com.ellelor.iglucopro.activity.more.sharereport.ShareReportActivity;
import com.ellelor.iglucopro.activity.more.sharereport.ShareReportExcelActivity;
import com.ellelor.iglucopro.activity.more.util.NumberChooseDialog;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Sharing, contact and FAQ from the main screen's Settings tab, against the app-server stand-in: a
 * report for a chosen period, a share through a mail app, a support call and the FAQ pages and
 * videos; then the empty fields the report and ticket forms refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndHelpJobsTest extends RecordTestBase {

	@Test
	public void reportRequestCarriesTheChosenPeriod() throws Exception {
		// A zone whose date differs from UTC's now: the period is counted in the user's days.
		TimeZone zone = zoneAwayFromUtc();
		// The finally block sets the default zone back to the value zoneAwayFromUtc returned, so
		// later tests are not left in the shifted zone.
		try {
			ShareReportExcelActivity screen = open(settingsRow(R.id.share_report), ShareReportExcelActivity.class);
			screen.findViewById(R.id.rel_time_frame).performClick();
			NumberChooseDialog frames = (NumberChooseDialog) ShadowDialog.getLatestDialog();
			// Moving the picker from index 0 to 1 and saving picks the second period length, which
			// the rest of the test treats as 14 days.
			shadowOf(frames.getPicker()).getOnValueChangeListener().onValueChange(frames.getPicker(), 0, 1);
			frames.getSaveButton().performClick();
			// 14 days, one period back: the 14 days that end 14 days ago.
			screen.findViewById(R.id.image_left).performClick();
			SimpleDateFormat day = new SimpleDateFormat("MM/dd/yy");
			Calendar last = Calendar.getInstance();
			// The expected range is built in the same default zone as the screen. If today is the
			// 30th, last is the 16th and first is the 3rd, which is 14 inclusive days.
			last.add(Calendar.DAY_OF_YEAR, -14);
			Calendar first = (Calendar) last.clone();
			first.add(Calendar.DAY_OF_YEAR, -13);
			String period = day.format(first.getTime()) + " - " + day.format(last.getTime());
			assertEquals(period, ((TextView) screen.findViewById(R.id.time_range_txt)).getText().toString());
			screen.findViewById(R.id.rel_Preview).performClick();
			// Preview sends the request and closes the screen, so the test waits for it to finish
			// before reading what the server recorded.
			waitFor(screen::isFinishing);

			JsonObject report = server.reports(UserSPUtil.getUserName(app)).get(0);
			assertEquals("pdf", report.get("Format").getAsString());
			// The report goes to the signed-in user name, because the address field is left at its
			// default.
			assertEquals(UserSPUtil.getUserName(app), report.get("SendTo").getAsString());
			long start = report.get("StartDateTime").getAsLong(), end = report.get("EndDateTime").getAsLong();
			// The server stores epoch seconds, so they are multiplied by 1000 for Date and
			// formatted the same way as the on-screen range.
			assertEquals(period, day.format(new Date(start * 1000)) + " - " + day.format(new Date(end * 1000)));
			// 14 * 86400 - 1 = 1209599 seconds, which is midnight of the first day through
			// 23:59:59 of the last.
			assertEquals(14 * 86400 - 1, end - start);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void shareOffersTheMailAppsOnly() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Two apps answer text/plain sends, so the test can show that the Bluetooth one is left
		// out of the share.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, target("com.example.mail", "com.example.mail.Compose"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, target("com.android.bluetooth", "com.android.bluetooth.Send"));
		ShareReportActivity screen = Robolectric.buildActivity(ShareReportActivity.class).setup().get();
		screen.findViewById(R.id.rel_Preview).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("com.example.mail.Compose", mail.getComponent().getClassName());
		// An empty initial-intents list means the chooser adds no targets beyond the mail intent.
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	@Test
	public void supportCallAndFaqPagesOpen() throws Exception {
		ContactUsActivity contact = open(settingsRow(R.id.contact_us), ContactUsActivity.class);
		contact.findViewById(R.id.rel_phone).performClick();
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Only the scheme is checked, so the support number itself can change without breaking
		// this test.
		assertEquals("tel", dial.getData().getScheme());
		contact.findViewById(R.id.rel_email).performClick();
		assertEquals(EmailActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());

		FAQActivity faq = open(settingsRow(R.id.how_to_use), FAQActivity.class);
		int[] rows = {R.id.rel_Smart_BG5, R.id.rel_Align_BG1, R.id.rel_Glucometer_not_respond, R.id.rel_Test_strip,
				R.id.rel_Test_result_accuracy};
		Class<?>[] pages = {SmartFAQActivity.class, AlignFAQActivity.class, GlucometerNotRespondingActivity.class,
				TestStripPrecautionsActivity.class, HowtoCSTActivity.class};
		// rows and pages are parallel arrays: the click on rows[i] must start pages[i], and open
		// fails with both class names if it does not.
		for (int i = 0; i < rows.length; i++) {
			faq.findViewById(rows[i]).performClick();
			open(shadowOf(faq).getNextStartedActivity(), pages[i].asSubclass(Activity.class));
		}
		faq.findViewById(R.id.rel_How_to_measure).performClick();
		HowtoMeasureActivity videos = open(shadowOf(faq).getNextStartedActivity(), HowtoMeasureActivity.class);
		// The address the sign-up's config stored, which the server serves.
		videos.findViewById(R.id.rel_bg5_player).performClick();
		VideoViewActivity player = open(shadowOf(videos).getNextStartedActivity(), VideoViewActivity.class);
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		// The URL is built from server.url(), so the video address comes from config the server
		// served, not from a constant in the app.
		assertEquals(server.url() + "/videos/bg5-guide.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// A real HTTP request to the same URI proves the server can serve the clip, not just that
		// the player was given an address.
		HttpURLConnection clip = (HttpURLConnection) new URL(video.getVideoURIString()).openConnection();
		assertEquals(200, clip.getResponseCode());
		assertEquals("video/mp4", clip.getContentType());
	}

	@Test
	public void reportAndTicketFormsRefuseEmptyFields() throws Exception {
		ShareReportExcelActivity report = Robolectric.buildActivity(ShareReportExcelActivity.class).setup().get();
		report.findViewById(R.id.image_delete).performClick();
		report.findViewById(R.id.rel_Preview).performClick();
		// With the address field cleared, the first Preview shows the empty-address message. The
		// dialog is dismissed so the next waitForMessage reads a new one.
		assertEquals(app.getString(R.string.enter_email_address), waitForMessage());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) report.findViewById(R.id.edit_send_email)).setText("ann.example.com");
		report.findViewById(R.id.rel_Preview).performClick();
		assertEquals(app.getString(R.string.enter_valid_email), waitForMessage());
		assertTrue(server.reports(UserSPUtil.getUserName(app)).isEmpty());

		// The ticket count is taken first, so the final check proves that neither refused send
		// added a ticket.
		int tickets = server.tickets().size();
		EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
		email.findViewById(R.id.rel_send).performClick();
		// An empty subject is reported through the field's hint, not a dialog.
		assertEquals(app.getString(R.string.Please_enter_a_subject), ((EditText) email.findViewById(R.id.edit_subject)).getHint().toString());
		((EditText) email.findViewById(R.id.edit_subject)).setText("Strip error");
		email.findViewById(R.id.rel_send).performClick();
		assertEquals(app.getString(R.string.Please_tell_us), ((EditText) email.findViewById(R.id.eidt_discription)).getHint().toString());
		// Idling runs any work the click posted before the test checks that the screen stayed
		// open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(email.isFinishing());
		assertEquals(tickets, server.tickets().size());
	}

	/** Clicks a row of the main screen's Settings tab; gives the screen it opens. */
	private Intent settingsRow(int row) throws Exception {
		// Every call builds a new MainActivity, so each row is clicked on a fresh main screen.
		MainActivity main = startMain(() -> Robolectric.buildActivity(MainActivity.class).setup().get());
		main.findViewById(R.id.rb_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first-run guide.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		// The loop above drains every start already queued, so the intent read after this click is
		// the one this row fired.
		main.findViewById(row).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Intent intent, Class<T> type) {
		// Checking the target class before building means a wrong launch fails with both class
		// names rather than a cast error.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static ResolveInfo target(String packageName, String name) {
		// Only the package and class names are set, which is all the share screen's filtering and
		// the chooser checks read.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		return info;
	}
}
