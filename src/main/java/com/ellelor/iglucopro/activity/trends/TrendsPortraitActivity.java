/*
 * Builds the portrait trends screen: four small broken-line charts (before meal, after meal,
 * glucose by time of day, weight) and an HbA1c date row, each of which opens a detail screen when
 * tapped. initLayout finds the views, registers this activity as their click listener, fills the
 * date-range labels and replaces dayLabels with day-of-month labels for the last 7 days. logic
 * then builds a TrendChartData for each chart from TrendsDataManager point lists and hands it to
 * the matching view, together with target ranges or a target weight. createMealTrendData and
 * createWeightTrendData read dayLabels, so the charts show the day-of-month labels only when
 * initLayout has run before logic.
 */
package com.ellelor.iglucopro.activity.trends;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.TrendsView.BrokenLineTrendView;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrendsPortraitActivity extends BasicActivity{
	private RelativeLayout hba1cDateLayout;
	private RelativeLayout beforeMealDateLayout;
	private RelativeLayout afterMealDateLayout;
	private RelativeLayout timeOfDayDateLayout;
	private RelativeLayout weightDateLayout;
	private BrokenLineTrendView beforeMealTrendView;
	private BrokenLineTrendView afterMealTrendView;
	private BrokenLineTrendView timeOfDayTrendView;
	private BrokenLineTrendView weightTrendView;
	private TrendChartData beforeMealData;
	private TrendChartData afterMealData;

	/**
	 * Default x-axis labels for the 7-day charts, which initLayout overwrites. The builders wrap
	 * whichever array the field holds at call time with Arrays.asList, so reassigning the field
	 * later does not change charts already built.
	 */
	private String[] dayLabels = new String[] { "01", "02", "03", "04", "05", "06", "07" };
	/**
	 * X-axis labels for the time-of-day comparison chart: four entries, while that chart's count
	 * is still 7.
	 */
	private String[] mealLabels = new String[] { "12 &#160; am", "06am", "12pm", "06pm" };

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_trendsportrait);
		beforeMealTrendView = (BrokenLineTrendView) findViewById(R.id.trends_beformeal);
		afterMealTrendView = (BrokenLineTrendView) findViewById(R.id.trends_aftermeal);
		timeOfDayTrendView = (BrokenLineTrendView) findViewById(R.id.trends_timeofday);
		weightTrendView = (BrokenLineTrendView) findViewById(R.id.trends_weight);
		beforeMealTrendView.setOnClickListener(this);
		afterMealTrendView.setOnClickListener(this);
		timeOfDayTrendView.setOnClickListener(this);
		weightTrendView.setOnClickListener(this);
		hba1cDateLayout = (RelativeLayout) findViewById(R.id.rel_date);
		beforeMealDateLayout = (RelativeLayout) findViewById(R.id.rel_date_beformeal);
		afterMealDateLayout = (RelativeLayout) findViewById(R.id.rel_date_aftermeal);
		timeOfDayDateLayout = (RelativeLayout) findViewById(R.id.rel_date_timeofday);
		weightDateLayout = (RelativeLayout) findViewById(R.id.rel_date_weight);
		hba1cDateLayout.setOnClickListener(this);
		afterMealDateLayout.setOnClickListener(this);
		beforeMealDateLayout.setOnClickListener(this);
		timeOfDayDateLayout.setOnClickListener(this);
		weightDateLayout.setOnClickListener(this);
		TextView dateText = (TextView) findViewById(R.id.text_date);
		// The HbA1c row shows the current month and year, and each of the four chart rows shows a
		// 7-day range.
		dateText.setText(TrendsDataManager.currentMonthYearLabel());
		TextView beforeMealText = (TextView) findViewById(R.id.text_date_beformeal);
		beforeMealText.setText(TrendsDataManager.dateRangeLabel(7));
		TextView afterMealText = (TextView) findViewById(R.id.text_date_aftermeal);
		afterMealText.setText(TrendsDataManager.dateRangeLabel(7));
		TextView timeofdayText = (TextView) findViewById(R.id.text_date_timeofday);
		timeofdayText.setText(TrendsDataManager.dateRangeLabel(7));
		TextView weightText = (TextView) findViewById(R.id.text_date_weight);
		weightText.setText(TrendsDataManager.dateRangeLabel(7));
		// Must run before logic, because the chart builders take their x-axis labels from this
		// field.
		dayLabels = TrendsDataManager.dayOfMonthLabels(7);
	}

	@Override
	protected void logic() {
		// Flag 1 selects the first of each tag pair (1, 3, 5, 7) and labels the fourth series
		// Bedtime; any other value selects tags 2, 4, 6, 8 and labels it Snack. The before-meal
		// chart gets target range 76–110 and the after-meal chart 79–140.
		beforeMealData = createMealTrendData(1);
		beforeMealTrendView.setTargetRange(76, 110);
		beforeMealTrendView.setBrokenLineTrendData(beforeMealData);
		// Each chart kind gets its own flag: 0 for the single meal charts, 1 for the comparison
		// chart, 2 for weight.
		beforeMealTrendView.setTrendFlag(0);

		afterMealData = createMealTrendData(2);
		afterMealTrendView.setTargetRange(79, 140);
		afterMealTrendView.setBrokenLineTrendData(afterMealData);
		afterMealTrendView.setTrendFlag(0);

		// The four-argument form passes both target ranges, the before-meal pair first, in the
		// same order as the comparison chart's two series.
		timeOfDayTrendView.setTargetRange(76, 110, 79, 140);
		timeOfDayTrendView.setBrokenLineTrendData(createMealCompareTrendData(beforeMealData, afterMealData));
		timeOfDayTrendView.setTrendFlag(1);

		// Here the target weight is a literal, not the stored goal that WeightTrendsActivity
		// reads.
		weightTrendView.setTargetWeight(137);
		weightTrendView.setBrokenLineTrendData(createWeightTrendData());
		weightTrendView.setTrendFlag(2);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.trends_aftermeal:
			mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("trends_afterMeals").build());
			intent.setClass(this, TrendLandscapeActivity.class);
			// The trendsType extra uses the same values as createMealTrendData's flag: 1 for
			// before meal, 2 for after meal.
			intent.putExtra("trendsType", 2);
			startActivity(intent);
			break;
		case R.id.trends_beformeal:
			mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("trends_beforeMeals").build());
			intent.setClass(this, TrendLandscapeActivity.class);
			intent.putExtra("trendsType", 1);
			startActivity(intent);
			break;
		case R.id.trends_timeofday:
			mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event")
			.setAction("trends_GlucoseByTime").build());
			intent.setClass(this, TrendByTimeofDayActivity.class);
			startActivity(intent);
			break;
		case R.id.trends_weight:
			mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("trends_weight").build());
			intent.setClass(this, WeightTrendsActivity.class);
			startActivity(intent);
			break;
		case R.id.rel_date:
			mTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("click_event")
			.setAction("Trends_HbA1C").build());
			intent.setClass(this, Hba1cTrendsActivity.class);
			startActivity(intent);
			break;
		case R.id.rel_date_beformeal:
			break;
		case R.id.rel_date_aftermeal:
			break;
		case R.id.rel_date_timeofday:
			break;
		case R.id.rel_date_weight:
			break;
		}

	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

	}

	/**
	 * Builds one weight series from the 7 most recent weight points. The y-axis values are derived
	 * from that series, and minValue receives the step computed from those y-axis values.
	 */
	private TrendChartData createWeightTrendData() {
		// The end time is in whole seconds since the epoch.
		long currentTime = System.currentTimeMillis() / 1000;
		TrendChartData chartData = new TrendChartData();

		List<TrendItem> bgDataItems = new ArrayList<TrendItem>();
		// a data item
		TrendItem d1 = new TrendItem();
		d1.bgDataList = TrendsDataManager.recentWeightPoints(7);
		// measureValue and measureType are both set to the same resolved colour int, and the other
		// builders do the same.
		d1.measureValue = getResources().getColor(R.color.igluco_blue);
		d1.measureType = getResources().getColor(R.color.igluco_blue);
		d1.label = "Weight";
		bgDataItems.add(d1);


		chartData.valueList = TrendsDataManager.yAxisWeightValues(bgDataItems);
		// day label
		chartData.dataItems = Arrays.asList(dayLabels);
		chartData.bgDataItems = bgDataItems;
		chartData.endTime = currentTime;
		chartData.count = 7;
		chartData.startTime = 0;
		// Unlike the meal builders, the weight chart sets minValue, taking it from yAxisStep of
		// the y-axis values.
		chartData.minValue = TrendsDataManager.yAxisStep(chartData.valueList);
		return chartData;
	}

	/**
	 * Builds four series (Breakfast, Lunch, Dinner, and Bedtime or Snack) over 7 days, each with
	 * its own colour. The flag picks the tag source for each series.
	 */
	private TrendChartData createMealTrendData(int flag) {
		long currentTime = System.currentTimeMillis() / 1000;
		TrendChartData chartData = new TrendChartData();

		List<TrendItem> bgDataItems = new ArrayList<TrendItem>();
		// a data item
		TrendItem d1 = new TrendItem();
		d1.bgDataList = flag == 1 ? TrendsDataManager.recentTag1Points(7) : TrendsDataManager.recentTag2Points(7);
		d1.measureValue = getResources().getColor(R.color.igluco_green);
		d1.measureType = getResources().getColor(R.color.igluco_green);
		d1.label = "Breakfast";
		TrendItem d2 = new TrendItem();
		d2.bgDataList = flag == 1 ? TrendsDataManager.recentTag3Points(7) : TrendsDataManager.recentTag4Points(7);
		d2.measureValue = getResources().getColor(R.color.igluco_yellow);
		d2.measureType = getResources().getColor(R.color.igluco_yellow);
		d2.label = "Lunch";
		TrendItem d3 = new TrendItem();
		d3.bgDataList = flag == 1 ? TrendsDataManager.recentTag5Points(7) : TrendsDataManager.recentTag6Points(7);
		d3.measureValue = getResources().getColor(R.color.igluco_blue);
		d3.measureType = getResources().getColor(R.color.igluco_blue);
		d3.label = "Dinner";
		TrendItem d4 = new TrendItem();
		d4.bgDataList = flag == 1 ? TrendsDataManager.recentTag7Points(7) : TrendsDataManager.recentTag8Points(7);
		d4.measureValue = getResources().getColor(R.color.igluco_red);
		d4.measureType = getResources().getColor(R.color.igluco_red);
		d4.label = flag == 1 ? "Bedtime" : "Snack";
		bgDataItems.add(d1);
		bgDataItems.add(d2);
		bgDataItems.add(d3);
		bgDataItems.add(d4);

		// The y-axis scale comes from the largest value across all four series, so every series
		// shares one scale.
		chartData.valueList = TrendsDataManager.yAxisBgValues(TrendsDataManager.maxBgValue(bgDataItems));
		// day label
		chartData.dataItems = Arrays.asList(dayLabels);
		chartData.bgDataItems = bgDataItems;
		chartData.endTime = currentTime;
		chartData.count = 7;
		chartData.startTime = 0;

		return chartData;
	}

	/**
	 * Builds the two-series chart: odd-tag points as the before-meal line and even-tag points as
	 * the after-meal line, both over 7 days. The x-axis uses mealLabels, and the y-axis scale
	 * comes from the larger of the two series.
	 */
	private TrendChartData createMealCompareTrendData(TrendChartData beforeMealData,
			TrendChartData afterMealData) {
		TrendChartData chartData = new TrendChartData();

		List<TrendItem> bgDataItems = new ArrayList<TrendItem>();
		TrendItem d1 = new TrendItem();
		// Odd tags feed the before-meal line and even tags the after-meal line, matching the tag
		// split used in createMealTrendData.
		d1.bgDataList = TrendsDataManager.recentOddTagPoints(7);
		d1.measureValue = getResources().getColor(R.color.light_igluco_blue);
		Log.e("hss22","d1.mBrokenLineColor=="+d1.measureValue);
		d1.measureType = getResources().getColor(R.color.light_igluco_blue);
		d1.label = "Befor Meal";

		TrendItem d2 = new TrendItem();
		d2.bgDataList = TrendsDataManager.recentEvenTagPoints(7);
		d2.measureValue = getResources().getColor(R.color.light_igluco_yellow);
		d2.measureType = getResources().getColor(R.color.light_igluco_yellow);
		Log.e("hss22","d2.mBrokenPointColor=="+d2.measureType);
		d2.label = "After Meal";

		bgDataItems.add(d1);
		bgDataItems.add(d2);

		chartData.valueList = TrendsDataManager.yAxisBgValues(TrendsDataManager.maxBgValue(bgDataItems));
		chartData.dataItems = Arrays.asList(mealLabels);
		chartData.bgDataItems = bgDataItems;
		// endTime is set from the clock here rather than from a local variable, but it is in the
		// same seconds unit as the other builders.
		chartData.endTime = System.currentTimeMillis() / 1000;
		chartData.count = 7;
		chartData.startTime = 0;
		return chartData;
	}

}
