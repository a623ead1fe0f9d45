/*
 * Checks the rules the meter jobs rest on. These cover how the BG5S control decodes, counts and
 * time-adjusts offline records, the unit and error handling of the measure screen, and the licence
 * refusal for the BG5S and the BG1. This test registers its own client callback and keeps events
 * in a plain list, which event polls through MeterScreens.await. linkBg5s links the meter and
 * waits for the state 1 event before taking the control, so getOfflineData is only called on a
 * linked control.
 */
package com.ellelor.communication.manager;

import static com.ellelor.communication.manager.MeterScreens.MAC;
import static com.ellelor.communication.manager.MeterScreens.app;
import static com.ellelor.communication.manager.MeterScreens.await;
import static com.ellelor.communication.manager.MeterScreens.open;
import static com.ellelor.communication.manager.MeterScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellelor.communication.base.audio.Bg1Meter;
import com.ellelor.communication.control.Bg5sControl;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.measure.BG1MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5SMeasureActivity;
import com.ellelor.iglucopro.activity.resultpage.MeasureResultPageActivity2;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;
import com.ellelor.meters.Bg5sMeter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules the meter jobs rest on, with the stand-in meters behind the SDK's own transports.
 * Past the licence gate, the tests begin where connectDevice would go on once the licence allows
 * the meter (the manager's link).
 */
@RunWith(RobolectricTestRunner.class)
public class MeterRulesTest {

	/**
	 * Same singleton as the screens use; listen calls init on it again after MeterScreens.setUp.
	 */
	private final iHealthDevicesManager manager = iHealthDevicesManager.getInstance();
	/**
	 * Holds "state status" and "action message" entries; event scans a copy, so removing the match
	 * leaves the loop undisturbed.
	 */
	private final List<String> events = new ArrayList<>();

	@Before
	public void listen() {
		MeterScreens.setUp();
		manager.init(app(), 2, 2);
		manager.registerClientCallback(new iHealthDevicesCallback() {
			@Override
			public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {
				events.add("state " + status);
			}

			@Override
			public void onDeviceNotify(String mac, String deviceType, String action, String message) {
				events.add(action + " " + message);
			}
		});
	}

	@After
	public void tearDown() {
		MeterScreens.tearDown();
	}

	/** The message of the next event starting with prefix. */
	private String event(final String prefix) throws Exception {
		// The first match is removed, so one event answers only one call.
		String event = await(() -> {
			for (String e : new ArrayList<>(events)) {
				if (e.startsWith(prefix)) {
					events.remove(e);
					return e;
				}
			}
			return null;
		});
		// "action_get_offline_data {...}" asked for with prefix "action_get_offline_data" yields
		// the JSON alone.
		return event.substring(prefix.length()).trim();
	}

	private Bg5sControl linkBg5s() throws Exception {
		manager.link("", MAC, "BG5S", DeviceModelEnum.DBG5S);
		// This callback records only the status, so "state 1" matches whatever the address.
		event("state 1");
		return manager.getBg5sControl(MAC);
	}

	@Test
	public void bg5sOfflineRecordsDecodeTimeProofZoneAndValueBits() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		// The zone argument is in quarter hours, going by the expected JSON: 32 gives 8.0 and -14
		// gives -3.5.
		meter.records.add(new Bg5sMeter.Record(2024, 3, 5, 7, 30, 41, 32, true, 300));
		meter.records.add(new Bg5sMeter.Record(2023, 12, 31, 23, 59, 2, -14, false, 612));
		Bg5sControl control = linkBg5s();
		control.getOfflineData();
		String message = event("action_get_offline_data");
		JSONArray records = new JSONObject(message).getJSONArray("offline_data");
		assertEquals(2, records.length());
		JSONObject first = records.getJSONObject(0);
		JSONObject second = records.getJSONObject(1);
		assertEquals("2024-03-05 07:30:41", first.getString("data_measure_time"));
		assertEquals(8.0, first.getDouble("data_measure_timezone"), 0);
		assertTrue(first.getBoolean("data_time_proof"));
		assertEquals(300, first.getInt("data_value"));
		assertEquals("2023-12-31 23:59:02", second.getString("data_measure_time"));
		assertEquals(-3.5, second.getDouble("data_measure_timezone"), 0);
		assertFalse(second.getBoolean("data_time_proof"));
		assertEquals(612, second.getInt("data_value"));

		// a flagged record moves by the meter clock's error (here one hour slow); the others stay
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The meter's clock is put one hour behind now, in UTC; adjustOfflineData moves flagged
		// records by that 3600 seconds, allowing 2 seconds of drift.
		String meterTime = utc.format(new Date(System.currentTimeMillis() - 3600000));
		JSONArray adjusted = new JSONObject(control.adjustOfflineData(meterTime, message)).getJSONArray("offline_data");
		long moved = utc.parse(adjusted.getJSONObject(0).getString("data_measure_time")).getTime()
				- utc.parse("2024-03-05 07:30:41").getTime();
		assertEquals(3600, moved / 1000, 2);
		// The moved record loses its proof flag; the unflagged second record keeps its time as
		// read.
		assertFalse(adjusted.getJSONObject(0).getBoolean("data_time_proof"));
		assertEquals("2023-12-31 23:59:02", adjusted.getJSONObject(1).getString("data_measure_time"));
	}

	@Test
	public void bg5sRecordCountMismatchIsAnError() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.records.add(new Bg5sMeter.Record(2024, 1, 1, 8, 0, 0, 0, false, 120));
		meter.records.add(new Bg5sMeter.Record(2024, 1, 2, 8, 0, 0, 0, false, 130));
		Bg5sControl control = linkBg5s();
		// Overrides the count the meter announces: 3 against two records gives error 401.
		meter.reportedCount = 3;
		control.getOfflineData();
		assertEquals(401, new JSONObject(event("action_error")).getInt("error_num"));
		// a count past one packet, and a short first packet
		meter.reportedCount = 20;
		control.getOfflineData();
		assertEquals(402, new JSONObject(event("action_error")).getInt("error_num"));
	}

	@Test
	public void bg5sFetchAfterAFailedOneStartsAfresh() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		for (int i = 0; i < 20; i++) {
			meter.records.add(new Bg5sMeter.Record(2024, 2, 1 + i, 8, 0, 0, 0, false, 100 + i));
		}
		Bg5sControl control = linkBg5s();
		// a full first packet, then a short second one where a full one was due
		meter.reportedCount = 40;
		control.getOfflineData();
		assertEquals(402, new JSONObject(event("action_error")).getInt("error_num"));
		// the next fetch keeps none of the failed one's records
		meter.reportedCount = null;
		control.getOfflineData();
		assertEquals(20, new JSONObject(event("action_get_offline_data")).getJSONArray("offline_data").length());
	}

	@Test
	public void theMeterMeasuresInTheUsersUnit() throws Exception {
		// The unit preference is JSON under "unit" for the user id; mmol/L makes the screen set
		// unit 1 and show 180 through Method.getBgmgTommlo.
		SPManager.setValue("unit", UserSPUtil.getUserID(app()), "{\"BloodSugar\":\"mmol/L\"}");
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.bloodValue = 180;
		BG5SMeasureActivity screen = open(BG5SMeasureActivity.class, new Intent().putExtra("DeviceId", MAC));
		manager.link("", MAC, "BG5S", DeviceModelEnum.DBG5S);
		Intent result = started(screen, MeasureResultPageActivity2.class);
		assertEquals(1, meter.unit);
		assertEquals(Method.getBgmgTommlo(180) + "",
				((TextView) open(MeasureResultPageActivity2.class, result).findViewById(R.id.bgresult_value)).getText().toString());
	}

	@Test
	public void aMeterErrorShowsTheAppsMessageForIt() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		// The meter reports error 3; the dialog must show both the error text and the contaminated
		// strip text.
		meter.errorNum = 3;
		open(BG5SMeasureActivity.class, new Intent().putExtra("DeviceId", MAC));
		manager.link("", MAC, "BG5S", DeviceModelEnum.DBG5S);
		final String message = app().getString(R.string.device_authentication_error_03);
		// Polls the latest dialog until it is showing with the message anywhere in its views.
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(message);
		});
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(app().getString(R.string.Contaminated_test_strip)));
	}

	private static List<String> texts(View view) {
		// Collects the text of every TextView under view, depth first; a view that is not a
		// ViewGroup ends the loop at once.
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	@Test
	public void withoutLicenceTheConnectionIsRefused() throws Exception {
		final Bg5sMeter meter = new Bg5sMeter(MAC);
		// The controller is kept so the screen can be paused, stopped and destroyed before the BG1
		// part.
		ActivityController<BG5SMeasureActivity> bg5s = Robolectric.buildActivity(BG5SMeasureActivity.class,
				new Intent().putExtra("DeviceId", MAC)).setup();
		// advertise keeps the meter visible until the manager logs the licence refusal under the
		// iHealthDevicesManager tag.
		await(() -> meter.advertise() && ShadowLog.getLogsForTag("iHealthDevicesManager").stream()
				.anyMatch(log -> log.msg.endsWith("is not allowed by the SDK licence")));
		// refused with no report: the screen, which answers a failed connection by connecting
		// again, is not set off, and the main looper goes idle
		await(() -> shadowOf(Looper.getMainLooper()).isIdle());
		// No status 3 event and no link: the refusal never reaches the callback or the meter.
		assertFalse(events.contains("state 3"));
		assertFalse(meter.isLinked());
		// The screen stays on its connecting text rather than reacting to a failure.
		assertEquals(app().getString(R.string.connecting),
				((TextView) bg5s.get().findViewById(R.id.connecting_txt)).getText().toString());
		bg5s.pause().stop().destroy();

		// the BG1 on the jack: identified, then refused, and the screen asks for the meter again
		final List<Integer> results = new ArrayList<>();
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 would show a broadcast without the result extra.
				results.add(intent.getIntExtra("connect_result_for_bg1", -1));
			}
		}, new IntentFilter("action_connect_result_for_bg1"));
		BG1MeasureActivity bg1 = open(BG1MeasureActivity.class, new Intent());
		// Plugged in through app() directly, unlike the AudioTrackManager.plugIn used by the
		// measuring job.
		new Bg1Meter().plugIn(app());
		await(() -> !results.isEmpty());
		// Result 5 is the refusal; the screen answers it by asking for the meter again.
		assertEquals(5, (int) results.get(0));
		assertEquals(app().getString(R.string.insert_the_meter), ((TextView) bg1.findViewById(R.id.connecting_txt)).getText().toString());
	}
}
