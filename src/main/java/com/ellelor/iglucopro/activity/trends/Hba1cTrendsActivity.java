/*
 * Shows the HbA1c trend chart with the user's stored HbA1c goal, and links to the full data list
 * and the goal-setting page. initLayout binds the views and click targets. logic sets the initial
 * time-range label and registers this activity as the chart's scroll listener. onResume, which
 * runs again on every return to the page, reloads the goal and either builds or refreshes the
 * chart data. When the chart scrolls it calls onTimeChanged, which rewrites the time-range label
 * for the reported time.
 */
package com.ellelor.iglucopro.activity.trends;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.TrendsView.BrokenLineHbA1CView;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: Hba1cTrendsActivity
 * @Description: HbA1c Trends Page
 */
public class Hba1cTrendsActivity extends BasicActivity implements BrokenLineHbA1CView.ScrollListener{
	
	private RelativeLayout showAllDataLayout ,setGoalLayout;
	
	private BrokenLineHbA1CView brokenLineView;
	
	/**
	 * Chart model kept across resumes; it is null until the first onResume and is refreshed in
	 * place after that rather than recreated.
	 */
	private TrendChartData trendData;
	private TextView percentText;
	private TextView timeIntervalText;

	/**
	 * Builds the HbA1c trend data for the given time type.
	 */
	private TrendChartData createTrendData(int timeType)
	{
		// Seconds since the epoch; both the data points and the end time are derived from this
		// moment.
		long time = System.currentTimeMillis()/1000;
		
		TrendChartData trendChartData = new TrendChartData();
		
		List<TrendItem> list = new ArrayList<TrendItem>();
		
		TrendItem trendItem = new TrendItem();

		trendItem.bgDataList = TrendsDataManager.getHba1cPoints(time);
		
		// measureValue and measureType both receive the same colour int from igluco_blue.
		trendItem.measureValue = getResources().getColor(R.color.igluco_blue);
		
		trendItem.measureType = getResources().getColor(R.color.igluco_blue);

		trendItem.label = "HbA1c";
		
		trendItem.isMarked = true;
		
		list.add(trendItem);
		
		// The y-axis values are computed from the single series just built, so the axis scale
		// follows the HbA1c points.
		trendChartData.valueList = TrendsDataManager.yAxisHba1cValues(list);
		
		trendChartData.dataItems = TrendsDataManager.hba1cLabels(timeType);
		trendChartData.bgDataItems = list;
		// count holds the time type; onResume passes 366.
		trendChartData.count = timeType;
		trendChartData.startTime = 0;
		trendChartData.endTime = TrendsDataManager.shiftByMonthLength(time);
		
		return trendChartData;
	}
	
	/**
	 * Reuses the existing series and recomputes only the labels and y-axis values, so the HbA1c
	 * points fetched at creation are kept. It mutates and returns the same object that was passed
	 * in.
	 */
	private TrendChartData updateTrendData(int timeType,TrendChartData _trendData,long time)
	{
		
		_trendData.count = timeType;
		_trendData.startTime = time;
		_trendData.dataItems = TrendsDataManager.hba1cLabels(timeType);
		_trendData.valueList = TrendsDataManager.yAxisHba1cValues(_trendData.bgDataItems);
		return _trendData;
	}
	
	/**
	 * Looks the label up by id on each call instead of using timeIntervalText; both refer to
	 * trends_time_interval_tv.
	 */
	private void updateTimeIntervalText(long time){
		
		((TextView) findViewById(R.id.trends_time_interval_tv)).setText(TrendsDataManager.monthRangeLabel(366, time));
	}

	/**
	 * BrokenLineHbA1CView calls this through ScrollListener after logic registers the activity;
	 * the label then follows the time the chart reports.
	 */
	@Override
	public void onTimeChanged(long time) {
		updateTimeIntervalText(time);
	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj,
			Message msg) {
		
	}

	@Override
	protected void initLayout() {
		
		Log.e("ssh", "initLayout");
		this.setContentView(R.layout.activity_hba1c_trends);
			
		showAllDataLayout = (RelativeLayout)findViewById(R.id.rel_showalldata);		
		setGoalLayout = (RelativeLayout)findViewById(R.id.rel_setagoal);
		
		brokenLineView = (BrokenLineHbA1CView)findViewById(R.id.view_hbac);

		percentText = (TextView)findViewById(R.id.text_percent);
		
		findViewById(R.id.rel_left).setOnClickListener(this);
		showAllDataLayout.setOnClickListener(this);
		setGoalLayout.setOnClickListener(this);	
		
		timeIntervalText = (TextView) findViewById(R.id.trends_time_interval_tv);

	}

	@Override
	protected void logic() {
		Log.e("SSH", "logic ");
		
		// The initial label uses time 0, the same start time the chart data receives in onResume.
		timeIntervalText.setText(TrendsDataManager.monthRangeLabel(366, 0));
		
		brokenLineView.setListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.rel_left:
			finish();
			break;
		case R.id.rel_showalldata:
			
			Intent intentShowAllData = new Intent(Hba1cTrendsActivity.this,ShowAlDataHba1cActivity.class);
			startActivity(intentShowAllData);
			break;
		case R.id.rel_setagoal:
			
			Intent intent = new Intent(Hba1cTrendsActivity.this,SetaGoalActivity.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}
		
		
		super.onClick(v);
	}

	@Override
	protected void onResume() {
		
		
		// The goal is read with a default of 0, and 0 means no goal, so the label is blank. A
		// stored 6.5 would show as "6.5%".
		Float goal =  SPManager.getFloatValue("hba0nec", 0.0f);
		
		if(goal != 0)
		{
			percentText.setText(goal + "%");
		}else{
			percentText.setText("");
		}
		
		// The chart receives the goal even when it is 0.
		brokenLineView.setTargetHbA1c(goal);
		
		// The first resume builds the data. Later resumes reuse trendData with start time 0, so
		// returning from the goal page hands the chart refreshed data along with the new target.
		if(trendData == null)
		{
			trendData = createTrendData(366);
			brokenLineView.setBrokenLineTrendData(trendData);
		}else{
			TrendChartData _trendData = updateTrendData(366,trendData,0);
			brokenLineView.setBrokenLineTrendData(_trendData);
		}
		
		super.onResume();
	}
}
