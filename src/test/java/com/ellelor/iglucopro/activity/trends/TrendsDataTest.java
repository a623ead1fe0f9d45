/*
 * Writes readings, weights and HbA1c rows for user "u1" straight into the database, then checks
 * what TrendsDataManager loads from them and which chart points it makes. The static helpers
 * reset, bg, weight, hba1c and values are shared with TrendScreensTest. reset must run before each
 * test: it sets the signed-in id, empties the three tables, clears the manager's caches and zeroes
 * the goals and unit, so rows and cached data do not carry over from one test to the next. All
 * times are in seconds, counted back from now in multiples of DAY.
 */
package com.ellelor.iglucopro.activity.trends;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ellelor.iglucopro.activity.trends.data.BGData;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TrendsDataManager over database rows: the list screens' reload after a delete, then the rules the
 * charts rest on (interval filtering, meal-tag grouping, axis range). The screens themselves are in
 * customview.TrendsView.TrendScreensTest, which uses the helpers here.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendsDataTest {

	/**
	 * One day in seconds, to match now, which is currentTimeMillis divided by 1000.
	 */
	public static final long DAY = 86400;
	final long now = System.currentTimeMillis() / 1000;
	/**
	 * Static so the static helpers can share it; reset replaces it before each test.
	 */
	static DataBaseTools db;

	@Before
	public void setUp() {
		reset();
	}

	/** A signed-in user "u1" with no readings, weights, HbA1c rows or goals. */
	public static void reset() {
		Context app = RuntimeEnvironment.getApplication();
		UserSPUtil.setUserID(app, "u1");
		db = new DataBaseTools(app);
		db.deleteData("TABLE_TB_BGRESULT");
		db.deleteData("TABLE_TB_WEIGHT");
		db.deleteData("TABLE_TB_HBA1C");
		TrendsDataManager.clearAllCaches();
		// The goals under "weight" and "hba0nec" and the unit are reset for "u1", so a test that
		// sets them does not affect the next.
		SPManager.setValue("weight", "u1", 0f);
		SPManager.setValue("hba0nec", "u1", 0f);
		SPManager.setValue("unit", "u1", "");
	}

	public static void bg(int value, int tag, long time) {
		// A reading with a value, a meal tag from 1 to 8 and a time in seconds.
		Data_TB_BGResult r = new Data_TB_BGResult();
		r.setUserID("u1");
		r.setMeasureValue(value);
		r.setMeasureTimeTag(tag);
		r.setMeasureTime(time);
		db.addData("TABLE_TB_BGRESULT", r);
	}

	public static void weight(String uuid, float value, long time) {
		Weight w = new Weight();
		w.setUserID("u1");
		// The UUID is stored as the server UUID, which is the column the delete statements below
		// match on.
		w.setServer_UUID(uuid);
		w.setWeightValue(value);
		w.setMeasureDateTime(time);
		// Active rows only, with isActive set to 1.
		w.setIsActive(1);
		db.addWeights(new ArrayList<>(Collections.singletonList(w)));
	}

	public static void hba1c(String uuid, float value, long time) {
		HBA1CData h = new HBA1CData();
		h.setUserID("u1");
		h.setServer_UUID(uuid);
		h.setAoneCValue(value);
		h.setMeasureDateTime(time);
		h.setIsActive(1);
		db.addHBA1Cs(new ArrayList<>(Collections.singletonList(h)));
	}

	/**
	 * The points' integer values in their original order, for comparing with Arrays.asList.
	 */
	public static List<Integer> values(List<BGData> points) {
		List<Integer> list = new ArrayList<>();
		for (BGData p : points) {
			list.add(p.getValue());
		}
		return list;
	}

	// ---- jobs whose screens need the server (delete) ----

	@Test
	public void listsDropTheRowTheServerDeletedOnReload() {
		weight("w1", 150f, now - 3 * DAY);
		weight("w2", 145f, now - DAY);
		hba1c("h1", 6.5f, now - 40 * DAY);
		hba1c("h2", 7.5f, now - 5 * DAY);
		// Both rows of each kind are present before the deletes.
		assertEquals(2, TrendsDataManager.loadWeightRecords().size());
		assertEquals(2, TrendsDataManager.loadHba1cRecords(false).size());
		// what ShowAlDataWeightActivity / ShowAlDataHba1cActivity do when the server confirms a delete
		db.deleteData("TABLE_TB_WEIGHT", "WEIGHT_SERVER_UUID='w2'");
		db.deleteData("TABLE_TB_HBA1C", "HBA1C_SERVER_UUID='h2'");
		// A reload after the delete returns only the w1 row, with 150.
		assertEquals(150f, TrendsDataManager.loadWeightRecords().get(0).getWeightValue(), 0);
		assertEquals(Arrays.asList(150), values(TrendsDataManager.getWeightPoints(now)));
		assertEquals(6.5f, TrendsDataManager.loadHba1cRecords(false).get(0).getAoneCValue(), 0);
		// The 6.5 HbA1c row becomes the point 65, ten times its value.
		assertEquals(Arrays.asList(65), values(TrendsDataManager.getHba1cPoints(now)));
	}

	// ---- rules ----

	@Test
	public void intervalKeepsTheLastDaysWhileTheScrollingChartKeepsAll() {
		bg(101, 1, now - 5 * DAY);
		bg(102, 1, now - 8 * DAY);
		bg(103, 1, now - 100 * DAY);
		TrendsDataManager.loadBgResults();
		// A 7-day interval keeps only the reading from 5 days ago; 30 days also keeps the one from
		// 8 days ago, with the older one first.
		assertEquals(Arrays.asList(101), values(TrendsDataManager.recentTag1Points(7)));
		assertEquals(Arrays.asList(102, 101), values(TrendsDataManager.recentTag1Points(30)));
		// The scrolling chart keeps every reading, including the one from 100 days ago.
		assertEquals(Arrays.asList(103, 102, 101), values(TrendsDataManager.getTag1Points(now)));
		// The 90-day labels number exactly bgDayCount after the load.
		assertEquals(TrendsDataManager.bgDayCount, TrendsDataManager.labelsForRange(90).size());
	}

	@Test
	public void mealTagsGroupOddBeforeAndEvenAfterAndDropOutOfRangeReadings() {
		for (int tag = 1; tag <= 8; tag++) {
			// Tags 1 to 8 get the values 101 to 108, all from one day ago.
			bg(100 + tag, tag, now - DAY);
		}
		// The readings 10 and 700 fall outside the accepted range and are dropped, so 8 rows
		// remain.
		bg(10, 1, now - DAY);
		bg(700, 2, now - DAY);
		TrendsDataManager.loadBgResults();
		assertEquals(8, TrendsDataManager.getBgResults().size());
		List<Integer> before = values(TrendsDataManager.recentOddTagPoints(7));
		List<Integer> after = values(TrendsDataManager.recentEvenTagPoints(7));
		// Sorted, because only membership is checked and not the order of same-day points.
		Collections.sort(before);
		Collections.sort(after);
		assertEquals(Arrays.asList(101, 103, 105, 107), before);
		assertEquals(Arrays.asList(102, 104, 106, 108), after);
		// The tag-6 series holds only its single reading, 106.
		assertEquals(Arrays.asList(106), values(TrendsDataManager.recentTag6Points(7)));
	}

	@Test
	public void bgAxisCoversTheTargetRangeAndTheHighestReading() {
		assertEquals(Arrays.asList(0, 100, 200, 300, 400), TrendsDataManager.yAxisBgValues(0));
		assertEquals(Arrays.asList(0, 100, 200), TrendsDataManager.yAxisBgValues(150)); // default target max 180
		assertEquals(Arrays.asList(0, 100, 200, 300, 400, 500), TrendsDataManager.yAxisBgValues(500));
		// Switching the unit to mmol/L gives a blood-sugar axis in steps of 5 and a weight axis in
		// kg.
		SPManager.setValue("unit", "u1", "{\"BloodSugar\":\"mmol/L\",\"Weight\":\"kg\"}");
		assertEquals(Arrays.asList(0, 5, 10, 15, 20), TrendsDataManager.yAxisBgValues(250));
		// An empty weight list in kg still gets the axis 50 to 80.
		assertEquals(Arrays.asList(50, 60, 70, 80), TrendsDataManager.yAxisWeightValues(new ArrayList<TrendItem>()));
	}
}
