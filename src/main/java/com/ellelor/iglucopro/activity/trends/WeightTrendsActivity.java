/*
 * Shows the weight trend detail screen, where the user picks a 7-, 14-, 30- or 90-day window. The
 * chosen window is stored through SPManager and read back in onResume, which also loads the saved
 * goal weight, shows it in lbs or kg and sets the chart's target line. selectInterval builds the
 * chart data on its first call; later calls reuse the same TrendChartData and its weight points,
 * and only recompute the count, labels and y-axis. When the chart scrolls, it reports a new start
 * offset through PositionListener, and the date-range text is refreshed from that offset and the
 * current window.
 */
package com.ellelor.iglucopro.activity.trends;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.TrendsView.BrokenLineWeightTrendView;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class WeightTrendsActivity extends BasicActivity implements BrokenLineWeightTrendView.PositionListener{

	private BrokenLineWeightTrendView weightTrendView;

	private TrendChartData trendData;
	/**
	 * The number of days in the window: set to 7, 14, 30 or 90 by the tabs, or to the stored value
	 * on resume.
	 */
	private int timeInterval = 7;
	private TextView sevenDaysText;
	private TextView thirtyDaysText;
	private TextView fourteenDaysText;
	private TextView ninetyDaysText;
	private TextView percentText;
	/**
	 * Stays "lbs" unless onResume finds a non-empty stored weight unit.
	 */
	private String weightUnit = "lbs";

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_weight_trends);
		sevenDaysText = (TextView) findViewById(R.id.txt_sevendays);
		thirtyDaysText = (TextView) findViewById(R.id.txt_thritydays);
		fourteenDaysText = (TextView) findViewById(R.id.txt_fourteendays);
		ninetyDaysText = (TextView) findViewById(R.id.txt_nintydays);
		percentText = (TextView) findViewById(R.id.text_percent);
		findViewById(R.id.trends_time_interval_7days_ll).setOnClickListener(this);
		findViewById(R.id.trends_time_interval_14days_ll).setOnClickListener(this);
		findViewById(R.id.trends_time_interval_30days_ll).setOnClickListener(this);
		findViewById(R.id.trends_time_interval_90days_ll).setOnClickListener(this);
		findViewById(R.id.rel_left).setOnClickListener(this);
		findViewById(R.id.rel_showalldata).setOnClickListener(this);
		findViewById(R.id.rel_setagoal).setOnClickListener(this);
		weightTrendView = (BrokenLineWeightTrendView) findViewById(R.id.trends_weight);
		// Registering as the listener lets chart scrolling drive refreshIntervalText.
		weightTrendView.setPositionListener(this);

	}

	/**
	 * The chart is filled from onResume through selectInterval, not here.
	 */
	@Override
	protected void logic() {

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.trends_time_interval_7days_ll:
			timeInterval = 7;
			selectInterval(timeInterval);
			break;
		case R.id.trends_time_interval_14days_ll:
			timeInterval = 14;
			selectInterval(timeInterval);
			break;
		case R.id.trends_time_interval_30days_ll:
			timeInterval = 30;
			selectInterval(timeInterval);
			break;
		case R.id.trends_time_interval_90days_ll:
			timeInterval = 90;
			selectInterval(timeInterval);
			break;
		case R.id.rel_left:
			finish();
			break;
		case R.id.rel_showalldata:
			intent.setClass(WeightTrendsActivity.this, ShowAlDataWeightActivity.class);
			startActivity(intent);
			break;
		case R.id.rel_setagoal:
			intent.setClass(WeightTrendsActivity.this, SetWeightGoalActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void selectInterval(int timeInterval) {
		// The window is stored before the screen refreshes, so the next onResume reopens the same
		// window.
		SPManager.setValue("trends_time_weight_interval", UserSPUtil.getUserID(this), timeInterval);
		this.timeInterval = timeInterval;
		// The selected tab's background drawable is swapped, its label turns blue and the other
		// three labels turn grey. A value other than 7, 14, 30 or 90 leaves the highlight
		// unchanged, but the chart is still rebuilt with that count.
		switch (timeInterval) {
		case 7:
			findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_one));
			sevenDaysText.setTextColor(Color.parseColor("#22A0F9"));
			thirtyDaysText.setTextColor(Color.parseColor("#999999"));
			ninetyDaysText.setTextColor(Color.parseColor("#999999"));
			fourteenDaysText.setTextColor(Color.parseColor("#999999"));
			break;
		case 14:
			findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_two));
			fourteenDaysText.setTextColor(Color.parseColor("#22A0F9"));
			sevenDaysText.setTextColor(Color.parseColor("#999999"));
			thirtyDaysText.setTextColor(Color.parseColor("#999999"));
			ninetyDaysText.setTextColor(Color.parseColor("#999999"));
			break;
		case 30:
			findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_three));
			thirtyDaysText.setTextColor(Color.parseColor("#22A0F9"));
			sevenDaysText.setTextColor(Color.parseColor("#999999"));
			fourteenDaysText.setTextColor(Color.parseColor("#999999"));
			ninetyDaysText.setTextColor(Color.parseColor("#999999"));
			break;
		case 90:
			findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_four));
			ninetyDaysText.setTextColor(Color.parseColor("#22A0F9"));
			fourteenDaysText.setTextColor(Color.parseColor("#999999"));
			sevenDaysText.setTextColor(Color.parseColor("#999999"));
			thirtyDaysText.setTextColor(Color.parseColor("#999999"));
			break;
		}
		TextView timeInterval_tv = (TextView) findViewById(R.id.trends_time_interval_tv);
		// An offset of 0 labels the unscrolled range.
		timeInterval_tv.setText(TrendsDataManager.dateRangeLabelWithOffset(this.timeInterval, 0));
		// The first call fetches the series. Later calls keep the existing points and reset
		// startTime to 0, so changing the window also moves the chart back to its unscrolled
		// position.
		if (trendData == null) {
			trendData = createWeightTrendData(this.timeInterval);
			weightTrendView.setBrokenLineTrendData(trendData);
		} else {
			trendData = fillTrendData(this.timeInterval, trendData, 0);
			weightTrendView.setBrokenLineTrendData(trendData);
		}
	}

	@Override
	protected void onResume() {
		// The goal is read as a float (0 when unset) and rounded half-up to one decimal place; for
		// example, 72.25 becomes 72.3.
		Float value=SPManager.getFloatValue("weight",0f);
		BigDecimal   bi =new BigDecimal(value);
		Float   f1  =  bi.setScale(1,   BigDecimal.ROUND_HALF_UP).floatValue();
		Log.e("hss","goal=="+f1);

		// A goal of 0 clears the text. If the stored unit is null or empty, the text is left as it
		// was.
		if(f1!=0){
			if(SPManager.getUnit()!=null&&(!SPManager.getUnit().getWeight().equals(""))){
				weightUnit=SPManager.getUnit().getWeight();

				if(weightUnit.equals("lbs")){
					percentText.setText(f1+"lbs");
				}else{
					// For any unit other than "lbs", the goal is converted with
					// Method.getWeight_formLbtoKg and shown with a "kg" suffix.
					percentText.setText(Method.getWeight_formLbtoKg(f1)+"kg");
				}
			}
		}else{
			percentText.setText("");
		}

		// The target is passed in tenths, so 72.3 becomes 723; without a goal it is 0.
		weightTrendView.setTargetWeight((int) (f1*10));
		// Reads the stored window, defaulting to 7; selectInterval writes it back and redraws.
		timeInterval = SPManager.getIntValue("trends_time_weight_interval", 7);
		selectInterval(timeInterval);
		super.onResume();
	}

	/**
	 * Fetches weight points for the current time in one marked series. The interval sets only the
	 * count and the x-axis labels, not which points are fetched.
	 */
	private TrendChartData createWeightTrendData(int timeInterval) {
		long currentTime = System.currentTimeMillis() / 1000;
		TrendChartData chartData = new TrendChartData();

		List<TrendItem> bgDataItems = new ArrayList<TrendItem>();
		// a data item
		TrendItem d1 = new TrendItem();
		d1.bgDataList = TrendsDataManager.getWeightPoints(currentTime);
		d1.measureValue = getResources().getColor(R.color.igluco_blue);
		d1.measureType = getResources().getColor(R.color.igluco_blue);
		d1.label = "weight";
		d1.isMarked = true;

		bgDataItems.add(d1);

		chartData.valueList = TrendsDataManager.yAxisWeightValues(bgDataItems);
		// day label
		chartData.dataItems = TrendsDataManager.labelsForWeightRange(timeInterval);
		chartData.bgDataItems = bgDataItems;
		chartData.count = timeInterval;
		chartData.startTime = 0;
		chartData.endTime = currentTime;
		chartData.minValue = TrendsDataManager.yAxisStep(chartData.valueList);
		return chartData;
	}

	/**
	 * Changes the given object in place and returns it, keeping its bgDataItems. The offset is
	 * stored as startTime, and the labels, y-axis values and step are recomputed for the new
	 * window.
	 */
	private TrendChartData fillTrendData(int timeInterval, TrendChartData chartData, long offsetDays) {

		chartData.count = timeInterval;
		chartData.startTime = offsetDays;
		chartData.dataItems = TrendsDataManager.labelsForWeightRange(timeInterval);
		chartData.valueList = TrendsDataManager.yAxisWeightValues(chartData.bgDataItems);
		chartData.minValue = TrendsDataManager.yAxisStep(chartData.valueList);
		return chartData;
	}

	@Override
	public void onPositionChanged(long startTime) {
		refreshIntervalText(startTime);
	}

	private void refreshIntervalText(long startTime) {
		TextView timeInterval_tv = (TextView) findViewById(R.id.trends_time_interval_tv);
		// The label uses the currently selected window, so it stays consistent with the chart's
		// count.
		timeInterval_tv.setText(TrendsDataManager.dateRangeLabelWithOffset(timeInterval, startTime));
	}

}
