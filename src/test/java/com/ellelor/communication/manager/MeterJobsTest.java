package com.ellelor.communication.manager;

import static com.ellelor.communication.manager.MeterScreens.MAC;
import static com.ellelor.communication.manager.MeterScreens.app;
import static com.ellelor.communication.manager.MeterScreens.await;
import static com.ellelor.communication.manager.MeterScreens.open;
import static com.ellelor.communication.manager.MeterScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelor.communication.base.audio.AudioTrackManager;
import com.ellelor.communication.base.audio.Bg1Meter;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.OfflineMeasurementsActivity;
import com.ellelor.iglucopro.activity.measure.BG1MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5SMeasureActivity;
import com.ellelor.iglucopro.activity.more.control_solution_testing.BG5SControlSolutionTestingActivity;
import com.ellelor.iglucopro.activity.more.control_solution_testing.CSTResultActivity;
import com.ellelor.iglucopro.activity.more.device_manager.GlucometersActivity;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.resultpage.MeasureResultPageActivity2;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.activity.setup.BG5SSetupCompleteActivity;
import com.ellelor.iglucopro.activity.setup.BG5sSearchAndMeasureActivity;
import com.ellelor.iglucopro.activity.setup.SearchBG5SActivity;
import com.ellelor.iglucopro.activity.setup.SetupBG5SActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.server.AppServer;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.meters.Bg5Meter;
import com.ellelor.meters.Bg5sMeter;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The meter jobs through the app's own screens and callbacks, with the stand-in meters behind the
 * SDK's own transports. Each begins behind the licence gate: the manager links the meter, what
 * connectDevice does once the licence allows it (for the BG1, the control's connect result).
 */
@RunWith(RobolectricTestRunner.class)
public class MeterJobsTest {

	/**
	 * Left null unless a test uploads readings; tearDown uses that to know whether a server must
	 * be stopped.
	 */
	private AppServer server;

	@Before
	public void setUp() {
		MeterScreens.setUp();
	}

	@After
	public void tearDown() {
		MeterScreens.tearDown();
		// the app's one loading dialog outlives the test's window when a test ends with it shown
		ReflectionHelpers.setStaticField(LoadingDialog.class, "dialog", null);
		if (server != null) {
			server.stop();
			// The property carries the server's address into the app, so it is cleared together
			// with the server it names.
			System.clearProperty("iglucopro.server");
		}
	}

	private void linkBehindGate(String mac, DeviceModelEnum model) {
		// The device name passed is the enum's own modelName, and each test calls this only after
		// its screen is open.
		iHealthDevicesManager.getInstance().link("", mac, model.modelName, model);
	}

	private static String text(Activity screen, int id) {
		// The view under id must exist and be a TextView; anything else fails the test through the
		// cast or a null view.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void bg5sMeasureEndsOnTheResultPageWithTheMetersValue() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.bloodValue = 123;
		BG5SMeasureActivity screen = open(BG5SMeasureActivity.class, new Intent().putExtra("DeviceId", MAC));
		linkBehindGate(MAC, DeviceModelEnum.DBG5S);
		Intent result = started(screen, MeasureResultPageActivity2.class);
		assertEquals(2, meter.unit);
		assertEquals(123, result.getIntExtra("bgvalue", 0));
		// The result intent is opened as a screen of its own, to check that the value is also what
		// the page shows.
		assertEquals("123", text(open(MeasureResultPageActivity2.class, result), R.id.bgresult_value));
	}

	@Test
	public void bg5sScreenReleasesItsChimeWhenClosed() throws Exception {
		new Bg5sMeter(MAC);
		ActivityController<BG5SMeasureActivity> screen = Robolectric.buildActivity(BG5SMeasureActivity.class,
				new Intent().putExtra("DeviceId", MAC)).setup();
		// The player is a private field of the screen, so it is read by reflection before the
		// screen is destroyed.
		MediaPlayer chime = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
		screen.pause().stop().destroy();
		// A MediaPlayer reaches the END state only once released, so this shows the screen
		// released it on destroy.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(chime).getState());
	}

	@Test
	public void bg5MeasureEndsOnTheResultPageWithTheMetersValue() throws Exception {
		Bg5Meter meter = new Bg5Meter(MAC);
		meter.bloodValue = 145;
		BG5MeasureActivity screen = open(BG5MeasureActivity.class, new Intent());
		linkBehindGate(MAC, DeviceModelEnum.DBG5);
		assertEquals(145, started(screen, MeasureResultPageActivity2.class).getIntExtra("bgvalue", 0));
		// The BG5 blood measurement runs in mode 1; the control solution test below expects mode
		// 2.
		assertEquals(1, meter.measureMode);
		meter.switchOff();
	}

	@Test
	public void bg1MeasureEndsOnTheResultPageWithTheMetersValue() throws Exception {
		Bg1Meter meter = new Bg1Meter();
		meter.bloodValue = 98;
		// The BG1 is reached through the audio transport, so it is plugged in here instead of
		// being linked over Bluetooth.
		AudioTrackManager.plugIn(meter);
		BG1MeasureActivity screen = open(BG1MeasureActivity.class, new Intent());
		// what the control reports for an identified meter the licence allows
		app().sendBroadcast(new Intent("action_idps_for_bg1").putExtra("idps_for_bg1",
				"{\"IDPS\":[{\"DeviceId\":\"" + meter.deviceId + "\",\"FirmWare\":\"1.0.2\",\"HardWare\":\"1.0.1\"}]}"));
		app().sendBroadcast(new Intent("action_connect_result_for_bg1").putExtra("connect_result_for_bg1", 0));
		assertEquals(98, started(screen, MeasureResultPageActivity2.class).getIntExtra("bgvalue", 0));
		assertEquals(1, meter.measureType);
	}

	@Test
	public void readingsStoredInTheMeterAreImportedEachUnderItsOwnId() throws Exception {
		server = AppServer.start(0, "stubs/server/content.json");
		System.setProperty("iglucopro.server", server.url());
		// A registered user is needed before readings can be saved and uploaded to the local
		// server.
		RecordTestBase.register(app(), "meter@example.com");
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.records.add(new Bg5sMeter.Record(2024, 4, 1, 7, 15, 0, 0, false, 110));
		meter.records.add(new Bg5sMeter.Record(2024, 4, 1, 12, 40, 0, 0, false, 165));
		BG5SMeasureActivity screen = open(BG5SMeasureActivity.class, new Intent().putExtra("DeviceId", MAC));
		linkBehindGate(MAC, DeviceModelEnum.DBG5S);
		started(screen, MeasureResultPageActivity2.class);
		// Reaching the result page reads the stored records off the meter, leaving its list empty.
		assertTrue(meter.records.isEmpty());
		assertEquals(2, new DataBaseTools(app()).selectData("TABLE_TB_OFFLINEDATA", null, null).getCount());
		OfflineMeasurementsActivity imports = open(OfflineMeasurementsActivity.class, new Intent());
		assertEquals(2, ((ListView) imports.findViewById(R.id.offlinedata_list)).getAdapter().getCount());

		// both imported in one go, each under its own id
		imports.findViewById(R.id.selectall_img).performClick();
		imports.findViewById(R.id.offlinesave_rel).performClick();
		// The save runs asynchronously, so the query is repeated until it returns both rows; until
		// then the lambda gives null.
		Cursor rows = await(() -> {
			Cursor saved = new DataBaseTools(app()).selectData("TABLE_TB_BGRESULT", null, null);
			return saved.getCount() == 2 ? saved : null;
		});
		Set<String> ids = new HashSet<>();
		while (rows.moveToNext()) {
			ids.add(rows.getString(rows.getColumnIndex("BGRESULT_CLIENTID")));
			ids.add(rows.getString(rows.getColumnIndex("BGRESULT_UUID")));
		}
		// Two rows with two ids each give four values; four distinct values means no id repeats,
		// either between the rows or between a row's two columns.
		assertEquals(4, ids.size());
	}

	@Test
	public void readingsSavedOneAtATimeAreStoredOnce() throws Exception {
		server = AppServer.start(0, "stubs/server/content.json");
		System.setProperty("iglucopro.server", server.url());
		RecordTestBase.register(app(), "meter@example.com");
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.records.add(new Bg5sMeter.Record(2024, 4, 2, 7, 15, 0, 0, false, 120));
		meter.records.add(new Bg5sMeter.Record(2024, 4, 2, 12, 40, 0, 0, false, 175));
		BG5SMeasureActivity screen = open(BG5SMeasureActivity.class, new Intent().putExtra("DeviceId", MAC));
		linkBehindGate(MAC, DeviceModelEnum.DBG5S);
		started(screen, MeasureResultPageActivity2.class);
		OfflineMeasurementsActivity imports = open(OfflineMeasurementsActivity.class, new Intent());
		ListView list = (ListView) imports.findViewById(R.id.offlinedata_list);

		// the first row saved alone, then the row left: the second save sends that row only
		for (int save = 0; save < 2; save++) {
			// getView with no view to reuse builds a fresh row, so index 0 is always the first row
			// still listed.
			list.getAdapter().getView(0, null, list).findViewById(R.id.select_rel).performClick();
			imports.findViewById(R.id.offlinesave_rel).performClick();
			// The next save starts only after the latest dialog is hidden, that is, after the
			// previous save has finished.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		assertEquals(0, list.getAdapter().getCount());
		// Two rows, not three, shows that the first row was not sent again by the second save.
		assertEquals(2, new DataBaseTools(app()).selectData("TABLE_TB_BGRESULT", null, null).getCount());
	}

	@Test
	public void aMeterIsFoundPairedAndListed() throws Exception {
		final Bg5sMeter meter = new Bg5sMeter(MAC);
		SearchBG5SActivity search = open(SearchBG5SActivity.class, new Intent().putExtra("isSetup", true));
		final ListView found = (ListView) search.findViewById(R.id.nearbydevices_list);
		// advertise is called on every poll until the nearby list shows exactly one meter.
		await(() -> meter.advertise() && found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		Intent setupIntent = started(search, SetupBG5SActivity.class);
		// The setup screen receives the address of the meter that was picked.
		assertEquals(MAC, setupIntent.getStringExtra("DeviceId"));
		SetupBG5SActivity setup = open(SetupBG5SActivity.class, setupIntent);
		linkBehindGate(MAC, DeviceModelEnum.DBG5S);
		started(setup, BG5SSetupCompleteActivity.class);
		GlucometersActivity meters = open(GlucometersActivity.class, new Intent());
		Adapter listed = ((ListView) meters.findViewById(R.id.list_devices)).getAdapter();
		boolean paired = false;
		for (int i = 0; i < listed.getCount(); i++) {
			// The whole list is scanned, because other meters may be listed before this one.
			paired |= MAC.equals(((DeviceUpload) listed.getItem(i)).getmDeviceId());
		}
		assertTrue(paired);
		meters.findViewById(R.id.rel_not_use_meter).performClick();
		// Choosing not to use a meter sets the manual status to 1.
		assertEquals(1, UserSPUtil.getManualStatus(app()));
	}

	@Test
	public void controlSolutionTestEndsOnItsResult() throws Exception {
		Bg5sMeter meter = new Bg5sMeter(MAC);
		meter.bloodValue = 130;
		BG5SControlSolutionTestingActivity screen = open(BG5SControlSolutionTestingActivity.class, new Intent().putExtra("DeviceId", MAC));
		linkBehindGate(MAC, DeviceModelEnum.DBG5S);
		Intent result = started(screen, CSTResultActivity.class);
		// Mode 2 is the control solution measurement, unlike the mode 1 of a blood test.
		assertEquals(2, meter.measureMode);
		assertEquals("130", text(open(CSTResultActivity.class, result), R.id.bgresult_value));
	}

	@Test
	public void searchAndMeasureFindsTheMeterAndMeasures() throws Exception {
		final Bg5sMeter meter = new Bg5sMeter(MAC);
		BG5sSearchAndMeasureActivity screen = open(BG5sSearchAndMeasureActivity.class, new Intent());
		final ListView found = (ListView) screen.findViewById(R.id.nearbydevices_list);
		await(() -> meter.advertise() && found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		linkBehindGate(MAC, DeviceModelEnum.DBG5S);
		// the screen has no result page of its own: it ends measuring the meter's blood
		final View measuring = screen.findViewById(R.id.measuring_rel);
		await(() -> measuring.getVisibility() == View.VISIBLE);
		// The meter reports no strips used, because the screen stops at measuring without a
		// result.
		assertEquals(0, meter.strips);
	}
}
