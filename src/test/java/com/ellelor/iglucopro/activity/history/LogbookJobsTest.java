/*
 * Drives the history logbook through its screens. Readings are either entered through
 * RecordTestBase's enterReading or written straight into TABLE_TB_BGRESULT. logbook hosts
 * HistoryLogbookFragment in a bare FragmentActivity and chooses the list or the grid by setting
 * MyApplication.initialized. click taps a row and returns the intent the screen started; each test
 * builds that intent into its own activity to carry on. Table counts then check what the result
 * page saved or deleted.
 */
package com.ellelor.iglucopro.activity.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.RecordTestBase;
import com.ellelor.iglucopro.activity.resultpage.ResultPageActivity;
import com.ellelor.iglucopro.activity.resultpage.PoorNetworkResultPage;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.RefreshListView;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The logbook jobs through their screens: the list view opens a reading, which is edited and
 * deleted on the result page; a grid cell with several readings opens their list; a keyword search
 * finds a reading.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookJobsTest extends RecordTestBase {

	@Test
	public void aReadingOpenedFromTheListIsEditedThenDeleted() throws Exception {
		// enterReading gives the reading's uuid, which the count below uses to find its row.
		String id = enterReading(130, "rice");
		FragmentActivity host = logbook(true);
		ListView list = (ListView) host.findViewById(R.id.logbooklist_list);
		// Row 0 is the day, row 1 the reading.
		assertEquals(2, list.getCount());
		// Tapping row 1 records a start of ResultPageActivity; the page is built here from that
		// intent.
		ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, click(host, list, 1)).setup().get();

		((EditText) page.findViewById(R.id.Memo).findViewById(R.id.memo_edit)).setText("rice and beans");
		page.findViewById(R.id.save_rel).performClick();
		// Saving goes back to MainActivity; nextScreen waits for that start before the table is
		// read.
		assertEquals(MainActivity.class.getName(), nextScreen(page).getComponent().getClassName());
		assertEquals(1, count("TABLE_TB_BGRESULT", "BGRESULT_UUID = '" + id + "' AND BGRESULT_NOTE = 'rice and beans'"));

		final ResultPageActivity again = Robolectric.buildActivity(ResultPageActivity.class, click(host, list, 1)).setup().get();
		again.findViewById(R.id.delete_rel).performClick();
		// Deleting asks for confirmation; the positive button commits it, and the page finishing
		// marks the delete as done before the table is counted.
		ShadowDialog.getLatestDialog().findViewById(R.id.message_positive_btn).performClick();
		waitFor(() -> again.isFinishing());
		assertEquals(0, count("TABLE_TB_BGRESULT", null));
	}

	@Test
	public void aDayCellWithSeveralReadingsListsThem() throws Exception {
		String first = enterReading(110, "first");
		String second = enterReading(150, "second");
		FragmentActivity host = logbook(false);
		ListView grid = (ListView) host.findViewById(R.id.list_view);
		// Both readings fall in the first row's breakfast_pre cell, so tapping the cell opens a
		// list of them rather than a single reading.
		grid.getChildAt(0).findViewById(R.id.breakfast_pre).performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(LogbookListActivity.class.getName(), opened.getComponent().getClassName());

		LogbookListActivity cell = Robolectric.buildActivity(LogbookListActivity.class, opened).setup().get();
		ListView list = (ListView) cell.findViewById(R.id.logbooklist_list);
		assertEquals(2, list.getCount());
		Intent reading = click(cell, list, 0);
		assertEquals(ResultPageActivity.class.getName(), reading.getComponent().getClassName());
		// Which of the two readings comes first is not fixed here, so either id passes.
		assertTrue(Arrays.asList(first, second).contains(reading.getStringExtra("BGID")));
	}

	@Test
	public void aKeywordFindsItsReading() throws Exception {
		enterReading(120, "pasta");
		String id = enterReading(140, "soup");
		SearchHistoryActivity search = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_input)).setText("soup");
		search.findViewById(R.id.search_rel).performClick();
		ListView results = (ListView) search.findViewById(R.id.list);
		// Two rows: the day header and the one reading matching "soup", so row 1 holds that
		// reading.
		assertEquals(2, results.getCount());
		assertEquals(id, click(search, results, 1).getStringExtra("BGID"));
	}

	@Test
	public void theListLoadsOlderReadingsAtItsEndAndOpensOneKeptOnlyOnThePhone() throws Exception {
		DataBaseTools db = new DataBaseTools(app);
		long now = System.currentTimeMillis() / 1000;
		// 51 readings, i = 0 to 50, which is more than the 50 one page holds.
		for (int i = 0; i <= 50; i++) {
			Data_TB_BGResult reading = new Data_TB_BGResult();
			reading.setUserID(UserSPUtil.getUserID(app));
			// The newest was stored while the server did not answer: it has no server id.
			reading.setServiceBgDataUUID(i == 0 ? "" : "s" + i);
			reading.setClientBgDataUUID("c" + i);
			reading.setMeasureValue(100 + i);
			// Reading i lies i days back, so every reading sits under its own day row.
			reading.setMeasureTime(now - i * 86400L);
			reading.setMeasureTimeTag(1);
			db.addData("TABLE_TB_BGRESULT", reading);
		}
		FragmentActivity host = logbook(true);
		RefreshListView list = (RefreshListView) host.findViewById(R.id.logbooklist_list);
		// A page holds 50 readings, each under its day.
		assertEquals(100, list.getAdapter().getCount());
		// Selecting the last row, idling, then reporting the scroll as idle triggers the next
		// page's load. It adds the 51st reading and its day row, giving 102.
		list.setSelection(99);
		shadowOf(Looper.getMainLooper()).idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(102, list.getAdapter().getCount());

		// Row 1 is the newest reading, i = 0, stored without a server id. It opens the page for
		// readings kept only on the phone and is named there by its client id, c0.
		Intent opened = click(host, list, 1);
		assertEquals(PoorNetworkResultPage.class.getName(), opened.getComponent().getClassName());
		assertEquals("c0", opened.getStringExtra("ClientId"));
	}

	/** The logbook tab as the history page shows it: the list view once readings exist, else the grid. */
	static FragmentActivity logbook(boolean list) {
		// A static flag read by the fragment to choose between the list and the grid; each call
		// sets it before building the host.
		MyApplication.initialized = list;
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment at once, so its views exist before the looper runs.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HistoryLogbookFragment()).commitNow();
		// One second of looper time lets the fragment's posted loading finish before a test reads
		// the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return host;
	}

	/** Taps a row of a list and gives the screen it opens. */
	static Intent click(Activity screen, ListView list, int position) {
		// getView builds a fresh row for the position, so rows not laid out on screen can still be
		// clicked; the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(screen).getNextStartedActivity();
	}
}
