/*
 * Shows a trends screen with four seven-day line charts (before meal, after meal, before/after by
 * time of day, and weight) plus a panel for the latest HbA1c value. onCreateView binds the charts,
 * date rows and HbA1c panels, sets the seven-day range labels, and fills dateLabels, which the
 * chart builders later read. Each onResume loads results through static TrendsDataManager calls,
 * shows either the HbA1c value or a blank placeholder, and calls updateCharts. updateCharts builds
 * a TrendChartData per chart and applies saved target ranges and target weight. Each click logs an
 * analytics event and opens the matching detail activity.
 */
package com.ellelor.iglucopro.activity.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.HbA1cActivity;
import com.ellelor.iglucopro.activity.trends.Hba1cTrendsActivity;
import com.ellelor.iglucopro.activity.trends.TrendByTimeofDayActivity;
import com.ellelor.iglucopro.activity.trends.TrendLandscapeActivity;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.WeightTrendsActivity;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.TrendsView.BrokenLineTrendView;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;
import com.ellelor.iglucopro.datebase.TargetRangeBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryTrendsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Taken from the application in onCreateView; onClick sends every event through it, and clicks
	 * can only come from views bound there.
	 */
	private Tracker tracker;

	/**
	 * Root layout kept so onResume can still look up the HbA1c date label after onCreateView
	 * returns.
	 */
	private View view;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// activity_trendsportrait
		view = inflater.inflate(R.layout.activity_trendsportrait, container, false);

		// These chart fields must be set here, because onResume calls updateCharts, which uses
		// them without null checks.
		beforeMealTrendView = (BrokenLineTrendView) view.findViewById(R.id.trends_beformeal);
		afterMealTrendView = (BrokenLineTrendView) view.findViewById(R.id.trends_aftermeal);
		timeOfDayTrendView = (BrokenLineTrendView) view.findViewById(R.id.trends_timeofday);
		weightTrendView = (BrokenLineTrendView) view.findViewById(R.id.trends_weight);

		hba1cValueText = (TextView) view.findViewById(R.id.hba1c_data);
		hba1cBlankLayout = (LinearLayout) view.findViewById(R.id.lin_HbA1c_blank);
		hba1cDataPanel = (RelativeLayout) view.findViewById(R.id.lin_HbA1c_data);
		beforeMealTrendView.setOnClickListener(this);
		afterMealTrendView.setOnClickListener(this);
		timeOfDayTrendView.setOnClickListener(this);
		weightTrendView.setOnClickListener(this);

		// Same view id as hba1cDataPanel, so both fields hold one view: this one gets the click
		// listener and hba1cDataPanel gets its visibility toggled.
		hba1cDataLayout = (RelativeLayout) view.findViewById(R.id.lin_HbA1c_data);
		beforeMealDateLayout = (RelativeLayout) view.findViewById(R.id.rel_date_beformeal);
		afterMealDateLayout = (RelativeLayout) view.findViewById(R.id.rel_date_aftermeal);
		timeOfDayDateLayout = (RelativeLayout) view.findViewById(R.id.rel_date_timeofday);
		weightDateLayout = (RelativeLayout) view.findViewById(R.id.rel_date_weight);
		hba1cDataLayout.setOnClickListener(this);
		afterMealDateLayout.setOnClickListener(this);
		beforeMealDateLayout.setOnClickListener(this);
		timeOfDayDateLayout.setOnClickListener(this);
		weightDateLayout.setOnClickListener(this);

		((TextView) view.findViewById(R.id.text_date_beformeal)).setText(TrendsDataManager.dateRangeLabel(7));
		((TextView) view.findViewById(R.id.text_date_aftermeal)).setText(TrendsDataManager.dateRangeLabel(7));
		((TextView) view.findViewById(R.id.text_date_timeofday)).setText(TrendsDataManager.dateRangeLabel(7));
		((TextView) view.findViewById(R.id.text_date_weight)).setText(TrendsDataManager.dateRangeLabel(7));

		// Replaces the placeholder "01".."07" labels; it must run before updateCharts, since the
		// meal and weight charts take their x-axis from this array.
		dateLabels = TrendsDataManager.dayOfMonthLabels(7);

		// Requires the fragment to be attached, and the host's Application must be a
		// MyApplication, or the cast throws.
		tracker = ((MyApplication) (getActivity()).getApplication()).getTracker();

		return view;
	}

	@Override
	public void onResume() { // trendsportrait
		super.onResume();
		Log.e("hss-->", "onResume");

		// Loading runs on every resume, ahead of updateCharts below.
		TrendsDataManager.loadBgResults();
		TrendsDataManager.loadHba1cRecords(true);
		// Only the list returned for false is used; its first element supplies both the displayed
		// value and the month/year label.
		ArrayList<HBA1CData> mHB1c = TrendsDataManager.loadHba1cRecords(false);
		// An empty list shows the blank layout, which opens HbA1cActivity; otherwise the data
		// panel, which opens Hba1cTrendsActivity.
		if (mHB1c.size() > 0) {
			hba1cBlankLayout.setVisibility(View.GONE);
			hba1cDataPanel.setVisibility(View.VISIBLE);
			hba1cValueText.setText(mHB1c.get(0).getAoneCValue() + "");
			((TextView) view.findViewById(R.id.text_date)).setText(TrendsDataManager.monthYearLabel(mHB1c.get(0).getMeasureDateTime()));
		} else {
			hba1cBlankLayout.setVisibility(View.VISIBLE);
			hba1cDataPanel.setVisibility(View.GONE);
		}

		updateCharts();
		// The blank layout's listener is set here on each resume, unlike the other listeners,
		// which are set once in onCreateView.
		hba1cBlankLayout.setOnClickListener(this);
	}

	/**
	 * 餐前餐后趋势图数据
	 */
	private TrendChartData beforeMealTrendData, afterMealTrendData;
	/**
	 * 各个趋势图表
	 */
	private BrokenLineTrendView beforeMealTrendView, afterMealTrendView, timeOfDayTrendView, weightTrendView;
	/**
	 * 餐前餐后趋势时的横坐标数据
	 */
	private String[] dateLabels = { "01", "02", "03", "04", "05", "06", "07" };
	/**
	 * 按时间段趋势图时的横坐标数据
	 */
	private String[] timeLabels = { "12 am", "06 am", "12 pm", "06 pm" };
	/**
	 * hba1c数据显示
	 */
	private TextView hba1cValueText;

	/**
	 * 整块点击区域
	 */
	private RelativeLayout hba1cDataLayout, beforeMealDateLayout, afterMealDateLayout, timeOfDayDateLayout, weightDateLayout;
	private LinearLayout hba1cBlankLayout;
	private RelativeLayout hba1cDataPanel;

	/**
	 * 得到餐前或餐后的趋势数据
	 * 
	 * @param mealType
	 *            1 = 餐前趋势图；2 = 餐后趋势图
	 * @return 餐前或餐后的趋势数据
	 */
	private TrendChartData createMealTrendData(int mealType) {
		// Current time in seconds, not milliseconds.
		long endTime = System.currentTimeMillis() / 1000;
		// 趋势图数据
		TrendChartData result = new TrendChartData();
		// 显示的数据类
		List<TrendItem> listItem = new ArrayList<TrendItem>();

		TrendItem breakfastItem = new TrendItem();
		// mealType 1 selects tags 1, 3, 5 and 7 for the four series; any other value, not just 2,
		// selects tags 2, 4, 6 and 8.
		breakfastItem.bgDataList = mealType == 1 ? TrendsDataManager.recentTag1Points(7) : TrendsDataManager.recentTag2Points(7);
		// The color goes into both measureValue and measureType, so each series uses one color for
		// both.
		breakfastItem.measureValue = getResources().getColor(R.color.igluco_green);
		breakfastItem.measureType = getResources().getColor(R.color.igluco_green);
		breakfastItem.label = "Breakfast";
		TrendItem lunchItem = new TrendItem();
		lunchItem.bgDataList = mealType == 1 ? TrendsDataManager.recentTag3Points(7) : TrendsDataManager.recentTag4Points(7);
		lunchItem.measureValue = getResources().getColor(R.color.igluco_yellow);
		lunchItem.measureType = getResources().getColor(R.color.igluco_yellow);
		lunchItem.label = "Lunch";
		TrendItem supperItem = new TrendItem();
		supperItem.bgDataList = mealType == 1 ? TrendsDataManager.recentTag5Points(7) : TrendsDataManager.recentTag6Points(7);
		supperItem.measureValue = getResources().getColor(R.color.igluco_blue);
		supperItem.measureType = getResources().getColor(R.color.igluco_blue);
		supperItem.label = "Dinner";
		TrendItem snackItem = new TrendItem();
		snackItem.bgDataList = mealType == 1 ? TrendsDataManager.recentTag7Points(7) : TrendsDataManager.recentTag8Points(7);
		snackItem.measureValue = getResources().getColor(R.color.igluco_red);
		snackItem.measureType = getResources().getColor(R.color.igluco_red);
		// The fourth series is labelled Bedtime on the before-meal chart and Snack on the
		// after-meal chart.
		snackItem.label = mealType == 1 ? "Bedtime" : "Snack";

		listItem.add(breakfastItem);
		listItem.add(lunchItem);
		listItem.add(supperItem);
		listItem.add(snackItem);

		// The y-axis comes from the maximum over all recent points, not only these four series, so
		// both meal charts get the same scale.
		result.valueList = TrendsDataManager.yAxisBgValues(TrendsDataManager.maxPointValue(TrendsDataManager.recentAllBgPoints(7)));
		// Seven labels, matching count = 7 below.
		result.dataItems = Arrays.asList(dateLabels);
		result.bgDataItems = listItem;
		result.endTime = endTime;
		result.count = 7;
		result.startTime = 0;
		return result;
	}

	/**
	 * 按时间段趋势图的展示数据
	 * 
	 * @param beforeTrendChartData
	 *            餐前数据
	 * @param afterTrendChartData
	 *            餐后数据
	 * @return 按时间段趋势图的展示数据
	 */
	private TrendChartData createBeforeAfterTrendData(TrendChartData beforeTrendChartData, TrendChartData afterTrendChartData) {
		// 趋势图数据
		TrendChartData result = new TrendChartData();
		// 显示的数据类
		List<TrendItem> listItem = new ArrayList<TrendItem>();

		// The two series come from odd and even tags, the same split as mealType 1 versus 2 above.
		TrendItem breforeItem = new TrendItem();
		breforeItem.bgDataList = TrendsDataManager.recentOddTagPoints(7);
		breforeItem.measureValue = getResources().getColor(R.color.light_igluco_blue);
		breforeItem.measureType = getResources().getColor(R.color.light_igluco_blue);
		breforeItem.label = "Befor Meal";
		TrendItem afterItem = new TrendItem();
		afterItem.bgDataList = TrendsDataManager.recentEvenTagPoints(7);
		afterItem.measureValue = getResources().getColor(R.color.light_igluco_yellow);
		afterItem.measureType = getResources().getColor(R.color.light_igluco_yellow);
		afterItem.label = "After Meal";

		listItem.add(breforeItem);
		listItem.add(afterItem);

		// Unlike the meal charts, the scale here comes from the maximum of only these two series.
		result.valueList = TrendsDataManager.yAxisBgValues(TrendsDataManager.maxBgValue(listItem));
		// X-axis uses the four fixed time-of-day labels instead of dates.
		result.dataItems = Arrays.asList(timeLabels);
		result.bgDataItems = listItem;
		result.endTime = System.currentTimeMillis() / 1000;
		result.count = 7;
		result.startTime = 0;
		return result;
	}

	/**
	 * 体重趋势数据
	 */
	private TrendChartData createWeightTrendData() {
		long endTime = System.currentTimeMillis() / 1000;
		// 趋势图数据
		TrendChartData result = new TrendChartData();
		// 显示的数据类
		List<TrendItem> listItem = new ArrayList<TrendItem>();

		TrendItem weightItem = new TrendItem();
		weightItem.bgDataList = TrendsDataManager.recentWeightPoints(7);
		weightItem.measureValue = getResources().getColor(R.color.igluco_blue);
		weightItem.measureType = getResources().getColor(R.color.igluco_blue);
		weightItem.label = "Weight";
		listItem.add(weightItem);

		// The weight axis is derived from the weight series itself rather than from a glucose
		// maximum.
		result.valueList = TrendsDataManager.yAxisWeightValues(listItem);
		result.dataItems = Arrays.asList(dateLabels);
		result.bgDataItems = listItem;
		result.endTime = endTime;
		result.count = 7;
		result.startTime = 0;
		// minValue is taken from the step between the axis values just computed, so it must follow
		// the valueList assignment.
		result.minValue = TrendsDataManager.yAxisStep(result.valueList);
		return result;
	}

	/**
	 * 更新图表
	 */
	protected void updateCharts() {

		// 设置餐前图表数据等
		beforeMealTrendData = createMealTrendData(1);
		// 设置目标值范围
		beforeMealTrendView.setTargetRange(76, 110);
		// 设置数据
		beforeMealTrendView.setBrokenLineTrendData(beforeMealTrendData);
		// 设置图表类型
		beforeMealTrendView.setTrendFlag(0);
		// 设置餐后图表数据等
		afterMealTrendData = createMealTrendData(2);
		// 设置目标值范围
		afterMealTrendView.setTargetRange(79, 140);
		// 设置数据
		afterMealTrendView.setBrokenLineTrendData(afterMealTrendData);
		// 设置图表类型
		afterMealTrendView.setTrendFlag(0);
		// 设置按时间段图表数据等
		// 设置目标值范围并设置数据
		timeOfDayTrendView.setTargetRange(76, 110, 79, 140);
		// The defaults 76-110 and 79-140 set above stay in force unless a saved range replaces
		// them below.
		timeOfDayTrendView.setBrokenLineTrendData(createBeforeAfterTrendData(beforeMealTrendData, afterMealTrendData));
		timeOfDayTrendView.setTrendFlag(1);

		// 设置当前餐前餐后范围
		TargetRangeBean bean = SPManager.getBgRange();
		// A saved post-meal maximum of 0 is treated as no range ever set; for example, a saved pre
		// 70-120 and post 80-160 replace all three charts' defaults.
		if (bean != null && bean.getPostMax() != 0) {// 从未设置范围时没有数据
			beforeMealTrendView.setTargetRange(bean.getPreMin(), bean.getPreMax());
			afterMealTrendView.setTargetRange(bean.getPostMin(), bean.getPostMax());
			timeOfDayTrendView.setTargetRange(bean.getPreMin(), bean.getPreMax(), bean.getPostMin(), bean.getPostMax());
		}

		// 设置体重趋势图数据等
		// 设置数据并设置目标图表类型数据
		float weight = SPManager.getFloatValue("weight", 0.0f);
		// The float is widened to its exact binary value, then rounded half-up to one decimal, so
		// 65.27 becomes 65.3.
		BigDecimal mBigDecimal = new BigDecimal(weight);
		float mFloat = mBigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		// The target is passed in tenths: 65.3 becomes 653, and a missing weight (default 0)
		// becomes 0.
		weightTrendView.setTargetWeight((int) (mFloat * 10));
		weightTrendView.setBrokenLineTrendData(createWeightTrendData());
		// Flags used here: 0 for both meal charts, 1 for time of day, 2 for weight.
		weightTrendView.setTrendFlag(2);
	}

	@Override
	public void onClick(View v) {
		// Replaced in every matched case; for an unmatched id nothing is started.
		Intent intent = new Intent();
		switch (v.getId()) {
		// The date row and the chart itself lead to the same screen.
		case R.id.rel_date_beformeal:
		case R.id.trends_beformeal:
			tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("trends_beforeMeals").build());
			intent = new Intent(getActivity(), TrendLandscapeActivity.class);
			// trendsType 1 here and 2 below match the mealType values used to build the two meal
			// charts.
			intent.putExtra("trendsType", 1);
			startActivity(intent);
			break;
		case R.id.rel_date_aftermeal:
		case R.id.trends_aftermeal:
			tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("trends_afterMeals").build());
			intent = new Intent(getActivity(), TrendLandscapeActivity.class);
			intent.putExtra("trendsType", 2);
			startActivity(intent);
			break;
		case R.id.rel_date_timeofday:
		case R.id.trends_timeofday:
			tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("trends_GlucoseByTime").build());
			intent = new Intent(getActivity(), TrendByTimeofDayActivity.class);
			startActivity(intent);
			break;
		case R.id.rel_date_weight:
		case R.id.trends_weight:
			tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("trends_weight").build());
			intent = new Intent(getActivity(), WeightTrendsActivity.class);
			startActivity(intent);
			break;
		// The blank and data HbA1c panels log the same event but open different activities.
		case R.id.lin_HbA1c_blank:
			tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Trends_HbA1C").build());
			intent = new Intent(getActivity(), HbA1cActivity.class);
			startActivity(intent);
			break;
		case R.id.lin_HbA1c_data:
			tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Trends_HbA1C").build());
			intent = new Intent(getActivity(), Hba1cTrendsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
