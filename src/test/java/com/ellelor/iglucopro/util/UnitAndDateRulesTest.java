/*
 * Exercises HistorySummaryFragment and WeightActivity under the app's own Application with no
 * launch flow. The summary test stores a user ID, an mmol/L unit and three readings around the
 * 7-day window's edges in the local database. It then attaches the fragment to a bare
 * FragmentActivity and checks the labels, counts and converted values while stepping back and
 * forward. The weight tests click the unit and date controls and read the fields back. The static
 * helpers turn day offsets from local midnight into seconds and labels.
 */
package com.ellelor.iglucopro.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.WeightActivity;
import com.ellelor.iglucopro.activity.history.HistorySummaryFragment;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own application (from the manifest) runs, then: the summary screen's date window
 * (labels written as "MM/dd/yy", parsed back for the query, stepped a period back and forth) and its
 * mg/dL to mmol/L text; the weight screen's lbs/kg switch converting both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitAndDateRulesTest {

	/**
	 * Same pattern as the summary's date labels, using the default zone, so label() yields exactly
	 * the text the screen shows.
	 */
	private static final SimpleDateFormat LABEL = new SimpleDateFormat("MM/dd/yy");

	@Test
	public void summaryWindowAndMmolText() {
		Application app = RuntimeEnvironment.getApplication();
		UserSPUtil.setUserID(app, "u1");
		SPManager.setValue("unit", "u1", "{\"BloodSugar\":\"mmol/L\",\"Weight\":\"lbs\",\"Height\":\"feet\"}");
		Calendar today = Calendar.getInstance();
		// Local midnight today. Every window edge below is counted in whole days from it.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		DataBaseTools db = new DataBaseTools(app);
		// First second of the 7-day window, first second of today, last second before the window.
		db.addData("TABLE_TB_BGRESULT", reading(100, day(today, -6) + 1));
		db.addData("TABLE_TB_BGRESULT", reading(131, day(today, 0) + 1));
		db.addData("TABLE_TB_BGRESULT", reading(90, day(today, -6) - 1));

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment synchronously. Idling the looper then lets its loading
		// finish.
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new HistorySummaryFragment()).commitNow();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(label(today, -6), text(activity, R.id.start_date_txt));
		assertEquals(label(today, 0), text(activity, R.id.end_date_txt));
		// Only two readings fall inside the window. The 90 stored one second before it starts is
		// left out.
		assertEquals("2", text(activity, R.id.total_times));
		// (100 + 131) / 2 = 115.5 mg/dL = 6.42 mmol/L; 131 = 7.28; the range 80-130 = 4.44-7.22
		assertEquals("6.4", text(activity, R.id.average));
		assertEquals("7.3", text(activity, R.id.highest));
		assertEquals("4.4 - 7.2 mmol/L", text(activity, R.id.beforemeal_target));

		activity.findViewById(R.id.left_btn).performClick();
		assertEquals(label(today, -13), text(activity, R.id.start_date_txt));
		assertEquals(label(today, -7), text(activity, R.id.end_date_txt));
		assertEquals("1", text(activity, R.id.total_times));
		// One step back covers today-13 to today-7, which holds only the 90: 90 / 18 = 5.0 mmol/L.
		assertEquals("5.0", text(activity, R.id.average));

		activity.findViewById(R.id.right_btn).performClick();
		assertEquals(label(today, -6), text(activity, R.id.start_date_txt));
		assertEquals(label(today, 0), text(activity, R.id.end_date_txt));
		// Stepping forward returns exactly to the first window and its count.
		assertEquals("2", text(activity, R.id.total_times));
	}

	@Test
	public void weightSwitchConvertsBothWays() {
		WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();
		EditText lbs = (EditText) activity.findViewById(R.id.weight_lbs_edit);
		EditText kg = (EditText) activity.findViewById(R.id.weight_kg_edit);
		// The field caps, 562.6 lbs and 255.0 kg, are the same weight.
		lbs.setText("562.6");
		activity.findViewById(R.id.kg_rel).performClick();
		assertEquals("255.0", kg.getText().toString());
		// The value typed in kg is converted into the lbs field when the switch goes back to lbs,
		// and the lbs field becomes visible again.
		kg.setText("70");
		activity.findViewById(R.id.lbs_rel).performClick();
		assertEquals("154.4", lbs.getText().toString());
		assertEquals(View.VISIBLE, lbs.getVisibility());
	}

	@Test
	public void weightDatePickerReopensOnTheChosenDate() {
		WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();
		DatePicker picker = (DatePicker) activity.findViewById(R.id.datepicker);
		Calendar chosen = Calendar.getInstance();
		chosen.add(Calendar.DAY_OF_MONTH, -3);
		activity.findViewById(R.id.measure_time_rel).performClick();
		// Both Calendar and DatePicker count months from 0, so the comparison below needs no
		// adjustment.
		picker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
		activity.findViewById(R.id.done).performClick();
		// Reopening the picker must show the date chosen before, not today.
		activity.findViewById(R.id.measure_time_rel).performClick();
		assertEquals(chosen.get(Calendar.MONTH) + "/" + chosen.get(Calendar.DAY_OF_MONTH),
				picker.getMonth() + "/" + picker.getDayOfMonth());
	}

	/**
	 * Every reading has tag 1 and user u1, matching the user ID set in the test.
	 */
	private static Data_TB_BGResult reading(int mgdl, long seconds) {
		Data_TB_BGResult result = new Data_TB_BGResult();
		result.setUserID("u1");
		result.setClientBgDataUUID("c" + seconds);
		result.setMeasureValue(mgdl);
		result.setMeasureTime(seconds);
		result.setMeasureTimeTag(1);
		return result;
	}

	private static long day(Calendar today, int days) {
		// The clone leaves today untouched for later calls, and add rolls across month and year
		// ends.
		Calendar c = (Calendar) today.clone();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis() / 1000;
	}

	private static String label(Calendar today, int days) {
		// day() gives seconds, while format needs milliseconds.
		return LABEL.format(day(today, days) * 1000);
	}

	private static String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
