/*
 * Fills the database through TrendsDataTest's helpers, opens each trend screen or fragment, and
 * forces a 1920x1080 measure, layout and draw. It then reads the chart's TrendChartData and the
 * screen's text views. setUp calls TrendsDataTest.reset, so rows, caches and goals start empty.
 * Some tests call a TrendsDataManager load first, because the screen relies on data that another
 * screen would already have loaded.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import static com.ellelor.iglucopro.activity.trends.TrendsDataTest.DAY;
import static com.ellelor.iglucopro.activity.trends.TrendsDataTest.bg;
import static com.ellelor.iglucopro.activity.trends.TrendsDataTest.hba1c;
import static com.ellelor.iglucopro.activity.trends.TrendsDataTest.values;
import static com.ellelor.iglucopro.activity.trends.TrendsDataTest.weight;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.HistoryTrendsFragment;
import com.ellelor.iglucopro.activity.trends.Hba1cTrendsActivity;
import com.ellelor.iglucopro.activity.trends.ShowAlDataHba1cActivity;
import com.ellelor.iglucopro.activity.trends.ShowAlDataWeightActivity;
import com.ellelor.iglucopro.activity.trends.TrendByTimeofDayActivity;
import com.ellelor.iglucopro.activity.trends.TrendLandscapeActivity;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.TrendsDataTest;
import com.ellelor.iglucopro.activity.trends.WeightTrendsActivity;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.fragment.MyPlanFragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The trend screens drawn from database rows: each chart gets the rows' values as its points and the
 * screen shows the matching labels. In this package so the charts' data can be read back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendScreensTest {

	/**
	 * Seconds, on the same clock as the helpers' DAY.
	 */
	final long now = System.currentTimeMillis() / 1000;

	@Before
	public void setUp() {
		TrendsDataTest.reset();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The chart's data, after the screen has been laid out and drawn with it. */
	static TrendChartData chart(Activity a, int id) {
		// An exact size is forced because the bare host window has no real size, and drawing into
		// the bitmap makes the chart build its data.
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1920, 1080);
		root.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
		return ((CommonView) a.findViewById(id)).chartData;
	}

	@Test
	public void historyTabShowsTheWeeksReadingsWeightAndLatestHba1c() {
		bg(100, 1, now - 2 * DAY);
		bg(150, 2, now - 2 * DAY);
		// This reading is 20 days old, outside the week, so no chart of the History tab shows 300.
		bg(300, 1, now - 20 * DAY);
		weight("w1", 150f, now - DAY);
		hba1c("h1", 7.2f, now - 10 * DAY);
		TrendsDataManager.loadWeightRecords(); // My Plan, the first tab, loads weights at start
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HistoryTrendsFragment()).commitNow();

		// The latest HbA1c is shown, and its blank layout is hidden.
		assertEquals("7.2", text(host, R.id.hba1c_data));
		assertEquals(View.GONE, host.findViewById(R.id.lin_HbA1c_blank).getVisibility());
		assertEquals(TrendsDataManager.dateRangeLabel(7), text(host, R.id.text_date_beformeal));
		TrendChartData before = chart(host, R.id.trends_beformeal);
		assertEquals(Arrays.asList(100), values(before.bgDataItems.get(0).bgDataList));
		// The x labels are the day-of-month labels for 7 days.
		assertEquals(Arrays.asList(TrendsDataManager.dayOfMonthLabels(7)), before.dataItems);
		assertEquals(Arrays.asList(150), values(chart(host, R.id.trends_aftermeal).bgDataItems.get(0).bgDataList));
		assertEquals(Arrays.asList(100), values(chart(host, R.id.trends_timeofday).bgDataItems.get(0).bgDataList));
		// The 150 lbs weight appears as the point 150.
		assertEquals(Arrays.asList(150), values(chart(host, R.id.trends_weight).bgDataItems.get(0).bgDataList));
	}

	@Test
	public void landscapeChartShowsEveryBeforeMealReadingAndSwitchesInterval() {
		bg(120, 3, now - 2 * DAY);
		bg(140, 3, now - 50 * DAY);
		bg(160, 4, now - 3 * DAY);
		TrendLandscapeActivity screen = Robolectric.buildActivity(TrendLandscapeActivity.class,
				new Intent().putExtra("trendsType", 1)).setup().get();
		TrendChartData data = chart(screen, R.id.trends_landscape);
		// The 50-day-old reading is kept and comes first, oldest to newest.
		assertEquals(Arrays.asList(140, 120), values(data.bgDataItems.get(1).bgDataList)); // lunch
		// The chart starts on a 7-day interval.
		assertEquals(7, data.count);
		assertEquals(TrendsDataManager.labelsForRange(7), data.dataItems);

		screen.findViewById(R.id.trends_time_interval_30days_ll).performClick();
		assertEquals(30, chart(screen, R.id.trends_landscape).count);
		assertEquals(TrendsDataManager.dateRangeLabelWithOffset(30, 0), text(screen, R.id.trends_time_interval_tv));
		// The chosen interval is also saved in SPManager under "trends_time_interval".
		assertEquals(30, (int) SPManager.getIntValue("trends_time_interval", 7));
	}

	@Test
	public void readingsByTimeOfDayFollowTheChosenInterval() {
		bg(110, 5, now - DAY);
		bg(130, 7, now - 10 * DAY);
		bg(170, 6, now - 2 * DAY);
		TrendsDataManager.loadBgResults(); // the History tab this screen is opened from loads them
		TrendByTimeofDayActivity screen = Robolectric.buildActivity(TrendByTimeofDayActivity.class).setup().get();
		TrendChartData data = chart(screen, R.id.trends_landscape_bytimeofday);
		// Series 0 holds the tag-5 reading and series 1 the tag-6 one; the tag-7 reading from 10
		// days ago is outside the 7 days.
		assertEquals(Arrays.asList(110), values(data.bgDataItems.get(0).bgDataList));
		assertEquals(Arrays.asList(170), values(data.bgDataItems.get(1).bgDataList));

		screen.findViewById(R.id.trends_time_interval_14days_ll).performClick();
		// With 14 days the tag-7 reading 130 joins series 0, ahead of the newer 110.
		assertEquals(Arrays.asList(130, 110), values(chart(screen, R.id.trends_landscape_bytimeofday).bgDataItems.get(0).bgDataList));
	}

	@Test
	public void weightTrendShowsPointsGoalAndTheList() {
		weight("w1", 150.9f, now - 3 * DAY);
		weight("w2", 145f, now - DAY);
		SPManager.setValue("weight", "u1", 120f);
		TrendsDataManager.loadWeightRecords();
		WeightTrendsActivity screen = Robolectric.buildActivity(WeightTrendsActivity.class).setup().get();
		// 150.9 appears as the point 150, since points are integers.
		assertEquals(Arrays.asList(150, 145), values(chart(screen, R.id.trends_weight).bgDataItems.get(0).bgDataList));
		// The goal shows in lbs because reset left the unit empty.
		assertEquals("120.0lbs", text(screen, R.id.text_percent));
		// The axis runs from 110 to 150 in steps of 10, covering both the goal of 120 and the
		// points.
		assertEquals(Arrays.asList(110, 120, 130, 140, 150), chart(screen, R.id.trends_weight).valueList);

		ShowAlDataWeightActivity list = Robolectric.buildActivity(ShowAlDataWeightActivity.class).setup().get();
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void hba1cTrendShowsTenfoldPointsGoalAndTheList() {
		hba1c("h1", 6.5f, now - 40 * DAY);
		hba1c("h2", 12.5f, now - 5 * DAY);
		SPManager.setValue("hba0nec", "u1", 7.0f);
		TrendsDataManager.loadHba1cRecords(false);
		Hba1cTrendsActivity screen = Robolectric.buildActivity(Hba1cTrendsActivity.class).setup().get();
		TrendChartData data = chart(screen, R.id.view_hbac);
		// The values 6.5 and 12.5 become the points 65 and 125, and the axis covers 0 to 15.
		assertEquals(Arrays.asList(65, 125), values(data.bgDataItems.get(0).bgDataList));
		assertEquals(Arrays.asList(0, 5, 10, 15), data.valueList);
		assertEquals("7.0%", text(screen, R.id.text_percent));
		// The label is built from a 366-day range at offset 0.
		assertEquals(TrendsDataManager.monthRangeLabel(366, 0), text(screen, R.id.trends_time_interval_tv));

		ShowAlDataHba1cActivity list = Robolectric.buildActivity(ShowAlDataHba1cActivity.class).setup().get();
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void myPlanShowsTheNewestWeightAndHba1c() {
		weight("w1", 150.5f, now - 9 * DAY);
		weight("w2", 145.5f, now - DAY);
		hba1c("h1", 6.5f, now - 90 * DAY);
		hba1c("h2", 7.2f, now - 5 * DAY);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyPlanFragment()).commitNow();
		// The fragment shows the newer of the two rows, and lbs because the unit is empty.
		assertEquals("145.5", text(host, R.id.txt_weight_value));
		assertEquals("lbs", text(host, R.id.txt_weight_unit));
		assertEquals("7.2", text(host, R.id.txt_hba1c_value));
	}
}
