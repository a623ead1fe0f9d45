/*
 * Shows blood-glucose statistics for a date window picked by four period tabs and left/right
 * arrows. onResume reads the target range and earliest measurement time, binds views, shows an
 * offline-data banner, then applyPeriod resets the window to end at the current time, while
 * reloadData keeps the saved window. Every change of window follows one sequence: set the start
 * and end TextViews, update the arrow images, copy the texts into startDate and endDate, save them
 * with UserSPUtil, then call loadSummaryData and refreshViews. loadSummaryData asks SummaryUtils
 * for averages, extremes, per-meal counts and category percentages and stores them in fields in
 * the chosen unit; refreshViews only copies those fields into the views. The date TextViews act as
 * state, since every path that changes the window reads startDate and endDate back from them.
 */
package com.ellelor.iglucopro.activity.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.activity.more.bgrange.TargetRangeActivity;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.SummaryProgressbar;
import com.ellelor.iglucopro.datebase.Data_TB_OfflineData;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;
import com.ellelor.iglucopro.util.SummaryUtils;

import java.util.ArrayList;

public class HistorySummaryFragment extends Fragment implements OnClickListener{
	
	private Context context;
	private View rootView;
	private Tracker analyticsTracker;
	private RelativeLayout offlineLayout;
	private TextView offlineMsgText;
	private RelativeLayout leftButton, rightButton;
	private TextView startDateText, endDateText;
	private ImageView leftImage, rightImage;
	
	/**
	 * Earliest measurement time from HistoryDataQuery. A value of 0 means no data and keeps the
	 * left arrow on its date_left_0 image. Most checks compare it against a parsed date divided by
	 * 1000.
	 */
	private long firstDataTime = 0;
	private RelativeLayout days7Layout, days14Layout, days30Layout, days90Layout;
	private TextView days7Text, days14Text, days30Text, days90Text;
	private View days7Line, days14Line, days30Line, days90Line;
	private SummaryProgressbar normalBar, highBar, lowBar, warningBar;
	private TextView normalTimesText, highTimesText, lowTimesText, warningTimesText, totalTimesText;
	private TextView averageUnitText, highestUnitText, lowestUnitText;
	private TextView averageText, highestText, lowestText, beforeMealTargetText, afterMealTargetText;
	private RelativeLayout targetRangeLayout;
	private RelativeLayout syncLayout;
	private TextView avgBeforeBreakfastText, avgBeforeBreakfastUnitText, beforeBreakfastWarnText, beforeBreakfastLowText, beforeBreakfastNormText, beforeBreakfastHighText;
	private TextView avgAfterBreakfastText, avgAfterBreakfastUnitText, afterBreakfastWarnText, afterBreakfastLowText, afterBreakfastNormText, afterBreakfastHighText;
	private TextView avgBeforeLunchText, avgBeforeLunchUnitText, beforeLunchWarnText, beforeLunchLowText, beforeLunchNormText, beforeLunchHighText;
	private TextView avgAfterLunchText, avgAfterLunchUnitText, afterLunchWarnText, afterLunchLowText, afterLunchNormText, afterLunchHighText;
	private TextView avgBeforeDinnerText, avgBeforeDinnerUnitText, beforeDinnerWarnText, beforeDinnerLowText, beforeDinnerNormText, beforeDinnerHighText;
	private TextView avgAfterDinnerText, avgAfterDinnerUnitText, afterDinnerWarnText, afterDinnerLowText, afterDinnerNormText, afterDinnerHighText;
	private TextView avgBedtimeText, avgBedtimeUnitText, bedtimeWarnText, bedtimeLowText, bedtimeNormText, bedtimeHighText;
	private TextView avgNighttimeText, avgNighttimeUnitText, nighttimeWarnText, nighttimeLowText, nighttimeNormText, nighttimeHighText;
	private TextView avgAfterSnackText, avgAfterSnackUnitText, afterSnackWarnText, afterSnackLowText, afterSnackNormText, afterSnackHighText;
	private TextView warningRangeText;
	
	/**
	 * Also passed as-is to Method.getEndDate, getEndDateFromDate and getStartDateFromDate, and
	 * saved with UserSPUtil.setProgressDateType. Values outside 1 to 4 fall into the default
	 * branches of every switch.
	 */
	private int periodType = 1;       //1表示7天  2表示14天  3表示30天  4表示90天
	/**
	 * Query bounds passed to every SummaryUtils call. They are copies of the start and end
	 * TextViews, taken after each change to those views, so they always match what is shown.
	 */
	private String startDate = "";
	private String endDate = "";
	/**
	 * Percentages for the four bars after rounding and the sum correction in loadSummaryData, so
	 * each may be a point away from its raw share.
	 */
	private int normalPercent = 0;
	private int highPercent = 0;
	private int lowPercent = 0;
	private int warningPercent = 0;
	/**
	 * Raw reading counts per category for the current window, shown next to the bars.
	 */
	private int normalTimes = 0;
	private int highTimes = 0;
	private int lowTimes = 0;
	private int warningTimes = 0;
	private int totalCount = 0;
	/**
	 * "--" is the no-data placeholder. loadSummaryData puts it in place of a zero average, max or
	 * min.
	 */
	private String totalAverage = "--";
	private String maxValue = "--";
	private String minValue = "--";
	/**
	 * Read from SPManager at the start of each loadSummaryData. refreshViews relies on it already
	 * being set when it picks labels.
	 */
	private String bloodSugarUnit = "";

	/**
	 * Each meal slot has an average string and four counts (warn, low, norm, high).
	 * loadSummaryData fills them and refreshViews shows them. A zero average stays "0" here and
	 * becomes "--" only when it is displayed.
	 */
	private String avgBeforeBreakfast = "--";
	private int beforeBreakfastWarnCount = 0;
	private int beforeBreakfastLowCount = 0;
	private int beforeBreakfastNormCount = 0;
	private int beforeBreakfastHighCount = 0;
	
	private String avgAfterBreakfast = "--";
	private int afterBreakfastWarnCount = 0;
	private int afterBreakfastLowCount = 0;
	private int afterBreakfastNormCount = 0;
	private int afterBreakfastHighCount = 0;
	
	private String avgBeforeLunch = "--";
	private int beforeLunchWarnCount = 0;
	private int beforeLunchLowCount = 0;
	private int beforeLunchNormCount = 0;
	private int beforeLunchHighCount = 0;
	
	private String avgAfterLunch = "--";
	private int afterLunchWarnCount = 0;
	private int afterLunchLowCount = 0;
	private int afterLunchNormCount = 0;
	private int afterLunchHighCount = 0;
	
	private String avgBeforeDinner = "--";
	private int beforeDinnerWarnCount = 0;
	private int beforeDinnerLowCount = 0;
	private int beforeDinnerNormCount = 0;
	private int beforeDinnerHighCount = 0;
	
	private String avgAfterDinner = "--";
	private int afterDinnerWarnCount = 0;
	private int afterDinnerLowCount = 0;
	private int afterDinnerNormCount = 0;
	private int afterDinnerHighCount = 0;
	
	private String avgAfterSnack = "--";
	private int afterSnackWarnCount = 0;
	private int afterSnackLowCount = 0;
	private int afterSnackNormCount = 0;
	private int afterSnackHighCount = 0;
	
	private String avgBedtime = "--";
	private int bedtimeWarnCount = 0;
	private int bedtimeLowCount = 0;
	private int bedtimeNormCount = 0;
	private int bedtimeHighCount = 0;
	
	private String avgNighttime = "--";
	private int nighttimeWarnCount = 0;
	private int nighttimeLowCount = 0;
	private int nighttimeNormCount = 0;
	private int nighttimeHighCount = 0;
	
	/**
	 * Target bounds read from SPManager on each onResume. They are kept on the mg/dL scale: they
	 * are printed raw with an mg/dL suffix, or converted with getBgmgTommlo for mmol/L labels.
	 */
	private int preRangeMin;
	private int preRangeMax;
	private int postRangeMin;
	private int postRangeMax;
	/**
	 * Display labels for the target ranges, rebuilt in the current unit by every loadSummaryData.
	 */
	private String preRangeText = "";
	private String postRangeText = "";
	
	/**
	 * Obtained and given the target range in onResume. loadSummaryData needs it set, so a load can
	 * only happen after the fragment has resumed once.
	 */
	private SummaryUtils summaryUtils;
	
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
	
	/**
	 * Replaced on each onResume. Only its size is used here, for the banner text.
	 */
	ArrayList<Data_TB_OfflineData> offlineDataList = new ArrayList<Data_TB_OfflineData>();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view. bindViews needs
		// rootView assigned first.
		rootView = inflater.inflate(R.layout.fragment_history_summary, container, false);
		bindViews();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-read on every resume, so a range changed while the fragment was away is in place
		// before any summary is loaded.
		preRangeMin = SPManager.getBgRange().getPreMin();
		preRangeMax = SPManager.getBgRange().getPreMax();
		postRangeMin = SPManager.getBgRange().getPostMin();
		postRangeMax = SPManager.getBgRange().getPostMax();
		
		summaryUtils = SummaryUtils.getInstance(getActivity());
		// The range is passed to SummaryUtils before any count or percentage is requested from it.
		summaryUtils.setTargetRange(preRangeMin, preRangeMax, postRangeMin, postRangeMax);
		
		// Fetched before restoreDateRange and applyPeriod, because both use it to set the
		// left-arrow image.
		firstDataTime = HistoryDataQuery.getInstance(getActivity()).getEarliestMeasureTime();
		
		// Runs again on resume, so the sync banner's visibility is recomputed from the current
		// transfer status each time.
		bindViews();
		
		restoreDateRange();
		
		offlineDataList = HistoryDataQuery.getInstance(getActivity()).getOfflineDataList();
		// The banner shows the number of offline records followed by the offlinedata_msg string,
		// and is hidden when there are none.
		if (offlineDataList.size() > 0) {
			offlineLayout.setVisibility(View.VISIBLE);
			offlineMsgText.setText(offlineDataList.size() + " " + getResources().getString(R.string.offlinedata_msg));
		} else {
			offlineLayout.setVisibility(View.GONE);
		}

		// Set here and read by the target-range click in onClick.
		analyticsTracker = ((MyApplication)getActivity().getApplication()).getTracker();

		// Overwrites the window restoreDateRange just set with one ending at the current time for
		// the current periodType, then saves it and loads the summary.
		applyPeriod(periodType);
	}
	
	/**
	 * Finds every view under rootView and registers this fragment as the click handler for the
	 * eight clickable layouts. It is called from onCreateView and again on each onResume, so it
	 * must stay safe to repeat and needs rootView to be non-null.
	 */
	private void bindViews(){
		syncLayout = (RelativeLayout) rootView.findViewById(R.id.sync_rel);
		
		offlineLayout = (RelativeLayout) rootView.findViewById(R.id.offline_rel);
		leftButton = (RelativeLayout) rootView.findViewById(R.id.left_btn);
		rightButton = (RelativeLayout) rootView.findViewById(R.id.right_btn);
		startDateText = (TextView) rootView.findViewById(R.id.start_date_txt);
		endDateText = (TextView) rootView.findViewById(R.id.end_date_txt);
		offlineMsgText = (TextView) rootView.findViewById(R.id.offline_msg);
		leftImage = (ImageView) rootView.findViewById(R.id.left_img);
		rightImage = (ImageView) rootView.findViewById(R.id.right_img);
		
		days7Layout = (RelativeLayout) rootView.findViewById(R.id.days7_rel);
		days7Text = (TextView) rootView.findViewById(R.id.days7_txt);
		days7Line = rootView.findViewById(R.id.days7_line);
		days14Layout = (RelativeLayout) rootView.findViewById(R.id.days14_rel);
		days14Text = (TextView) rootView.findViewById(R.id.days14_txt);
		days14Line = rootView.findViewById(R.id.days14_line);
		days30Layout = (RelativeLayout) rootView.findViewById(R.id.days30_rel);
		days30Text = (TextView) rootView.findViewById(R.id.days30_txt);
		days30Line = rootView.findViewById(R.id.days30_line);
		days90Layout = (RelativeLayout) rootView.findViewById(R.id.days90_rel);
		days90Text = (TextView) rootView.findViewById(R.id.days90_txt);
		days90Line = rootView.findViewById(R.id.days90_line);
		
		normalBar = (SummaryProgressbar) rootView.findViewById(R.id.normal_bar);
		highBar = (SummaryProgressbar) rootView.findViewById(R.id.high_bar);
		lowBar = (SummaryProgressbar) rootView.findViewById(R.id.low_bar);
		warningBar = (SummaryProgressbar) rootView.findViewById(R.id.warning_bar);
		normalTimesText = (TextView) rootView.findViewById(R.id.normal_times);
		highTimesText = (TextView) rootView.findViewById(R.id.high_times);
		lowTimesText = (TextView) rootView.findViewById(R.id.low_times);
		warningTimesText = (TextView) rootView.findViewById(R.id.warning_times);
		totalTimesText = (TextView) rootView.findViewById(R.id.total_times);
		warningRangeText = (TextView) rootView.findViewById(R.id.warningrange_txt);
		
		averageUnitText = (TextView) rootView.findViewById(R.id.average_unit);
		highestUnitText = (TextView) rootView.findViewById(R.id.highest_unit);
		lowestUnitText = (TextView) rootView.findViewById(R.id.lowest_unit);
		averageText = (TextView) rootView.findViewById(R.id.average);
		highestText = (TextView) rootView.findViewById(R.id.highest);
		lowestText = (TextView) rootView.findViewById(R.id.lowest);
		beforeMealTargetText = (TextView) rootView.findViewById(R.id.beforemeal_target);
		afterMealTargetText = (TextView) rootView.findViewById(R.id.aftermeal_target);
		targetRangeLayout = (RelativeLayout) rootView.findViewById(R.id.targetrange_rel);
		
		avgBeforeBreakfastText = (TextView) rootView.findViewById(R.id.avg_beforebreakfast);
		avgBeforeBreakfastUnitText = (TextView) rootView.findViewById(R.id.avg_beforebreakfastunit);
		beforeBreakfastWarnText = (TextView) rootView.findViewById(R.id.beforebreakfast_warn);
		beforeBreakfastLowText = (TextView) rootView.findViewById(R.id.beforebreakfast_low);
		beforeBreakfastNormText = (TextView) rootView.findViewById(R.id.beforebreakfast_norm);
		beforeBreakfastHighText = (TextView) rootView.findViewById(R.id.beforebreakfast_high);
		
		avgAfterBreakfastText = (TextView) rootView.findViewById(R.id.avg_afterbreakfast);
		avgAfterBreakfastUnitText = (TextView) rootView.findViewById(R.id.avg_afterbreakfastunit);
		afterBreakfastWarnText = (TextView) rootView.findViewById(R.id.afterbreakfast_warn);
		afterBreakfastLowText = (TextView) rootView.findViewById(R.id.afterbreakfast_low);
		afterBreakfastNormText = (TextView) rootView.findViewById(R.id.afterbreakfast_norm);
		afterBreakfastHighText = (TextView) rootView.findViewById(R.id.afterbreakfast_high);
		
		avgBeforeLunchText = (TextView) rootView.findViewById(R.id.avg_beforelunch);
		avgBeforeLunchUnitText = (TextView) rootView.findViewById(R.id.avg_beforelunchunit);
		beforeLunchWarnText = (TextView) rootView.findViewById(R.id.beforelunch_warn);
		beforeLunchLowText = (TextView) rootView.findViewById(R.id.beforelunch_low);
		beforeLunchNormText = (TextView) rootView.findViewById(R.id.beforelunch_norm);
		beforeLunchHighText = (TextView) rootView.findViewById(R.id.beforelunch_high);
		
		avgAfterLunchText = (TextView) rootView.findViewById(R.id.avg_afterlunch);
		avgAfterLunchUnitText = (TextView) rootView.findViewById(R.id.avg_afterlunchunit);
		afterLunchWarnText = (TextView) rootView.findViewById(R.id.afterlunch_warn);
		afterLunchLowText = (TextView) rootView.findViewById(R.id.afterlunch_low);
		afterLunchNormText = (TextView) rootView.findViewById(R.id.afterlunch_norm);
		afterLunchHighText = (TextView) rootView.findViewById(R.id.afterlunch_high);
		
		avgBeforeDinnerText = (TextView) rootView.findViewById(R.id.avg_beforedinner);
		avgBeforeDinnerUnitText = (TextView) rootView.findViewById(R.id.avg_beforedinnerunit);
		beforeDinnerWarnText = (TextView) rootView.findViewById(R.id.beforedinner_warn);
		beforeDinnerLowText = (TextView) rootView.findViewById(R.id.beforedinner_low);
		beforeDinnerNormText = (TextView) rootView.findViewById(R.id.beforedinner_norm);
		beforeDinnerHighText = (TextView) rootView.findViewById(R.id.beforedinner_high);
		
		avgAfterDinnerText = (TextView) rootView.findViewById(R.id.avg_afterdinner);
		avgAfterDinnerUnitText = (TextView) rootView.findViewById(R.id.avg_afterdinnerunit);
		afterDinnerWarnText = (TextView) rootView.findViewById(R.id.afterdinner_warn);
		afterDinnerLowText = (TextView) rootView.findViewById(R.id.afterdinner_low);
		afterDinnerNormText = (TextView) rootView.findViewById(R.id.afterdinner_norm);
		afterDinnerHighText = (TextView) rootView.findViewById(R.id.afterdinner_high);

		avgAfterSnackText = (TextView) rootView.findViewById(R.id.avg_aftersnack);
		avgAfterSnackUnitText = (TextView) rootView.findViewById(R.id.avg_aftersnackunit);
		afterSnackWarnText = (TextView) rootView.findViewById(R.id.aftersnack_warn);
		afterSnackLowText = (TextView) rootView.findViewById(R.id.aftersnack_low);
		afterSnackNormText = (TextView) rootView.findViewById(R.id.aftersnack_norm);
		afterSnackHighText = (TextView) rootView.findViewById(R.id.aftersnack_high);
		
		avgBedtimeText = (TextView) rootView.findViewById(R.id.avg_bedtime);
		avgBedtimeUnitText = (TextView) rootView.findViewById(R.id.avg_bedtimeunit);
		bedtimeWarnText = (TextView) rootView.findViewById(R.id.bedtime_warn);
		bedtimeLowText = (TextView) rootView.findViewById(R.id.bedtime_low);
		bedtimeNormText = (TextView) rootView.findViewById(R.id.bedtime_norm);
		bedtimeHighText = (TextView) rootView.findViewById(R.id.bedtime_high);
		
		avgNighttimeText = (TextView) rootView.findViewById(R.id.avg_nighttime);
		avgNighttimeUnitText = (TextView) rootView.findViewById(R.id.avg_nighttimeunit);
		nighttimeWarnText = (TextView) rootView.findViewById(R.id.nighttime_warn);
		nighttimeLowText = (TextView) rootView.findViewById(R.id.nighttime_low);
		nighttimeNormText = (TextView) rootView.findViewById(R.id.nighttime_norm);
		nighttimeHighText = (TextView) rootView.findViewById(R.id.nighttime_high);
		
		// These ids match the cases handled in onClick. Any new clickable layout needs both a
		// listener here and a case there.
		offlineLayout.setOnClickListener(this);
		days7Layout.setOnClickListener(this);
		days14Layout.setOnClickListener(this);
		days30Layout.setOnClickListener(this);
		days90Layout.setOnClickListener(this);
		targetRangeLayout.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		// A transfer status of 2 or 4 hides the sync banner; any other status shows it again. This
		// undoes an earlier hideSyncLayout.
		if (UserSPUtil.getTransferStatus(getActivity()) == 2 || UserSPUtil.getTransferStatus(getActivity()) == 4) {
			syncLayout.setVisibility(View.GONE);
		} else {
			syncLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Public entry for refreshing after new data arrives. Like onResume, it bases the left-arrow
	 * check on getEarliestMeasureTime. Unlike onResume, it keeps the restored saved window instead
	 * of snapping to today.
	 */
	public void reloadData() {
		// Refreshed before restoreDateRange, which sets the left-arrow image from it.
		firstDataTime = HistoryDataQuery.getInstance(getActivity()).getEarliestMeasureTime();
		
		restoreDateRange();
		// The load must come before refreshViews, because refreshViews only copies fields into
		// views.
		loadSummaryData();
		refreshViews();
	}
	
	/**
	 * Queries SummaryUtils for the startDate to endDate window and formats the results into
	 * fields. Every average, max, min and range label is turned into a string in the current unit.
	 * Counts are kept as ints, and the four category shares become whole percentages corrected to
	 * sum to 100 in the common rounding cases. It touches no views.
	 */
	private void loadSummaryData() {
		bloodSugarUnit = SPManager.getUnit().getBloodSugar();
		// Only the exact string "mg/dL" takes this branch. Any other unit value is treated as
		// mmol/L below.
		if (bloodSugarUnit.equals("mg/dL")) {
			// The (int) cast truncates, while the meal averages below use Math.round. A raw
			// average of 123.7 shows as 123 overall but 124 for a meal slot.
			totalAverage = "" + (int)summaryUtils.getTotalAveragebyDate(startDate, endDate);
			maxValue = "" + (int)summaryUtils.getMaxValuebyDate(startDate, endDate);
			minValue = "" + (int)summaryUtils.getMinValuebyDate(startDate, endDate);
			// The stored bounds are printed unchanged here, e.g. 70 and 130 give "70 - 130 mg/dL".
			preRangeText = preRangeMin + " - " + preRangeMax + " mg/dL";
			postRangeText = postRangeMin + " - " + postRangeMax + " mg/dL";
			
			avgBeforeBreakfast = "" + Math.round(summaryUtils.getBeforeBreakfastAverageByDate(startDate, endDate));
			avgAfterBreakfast = "" + Math.round(summaryUtils.getAfterBreakfastAveragebyDate(startDate, endDate));
			avgBeforeLunch = "" + Math.round(summaryUtils.getBeforeLunchAveragebyDate(startDate, endDate));
			avgAfterLunch = "" + Math.round(summaryUtils.getAfterLunchAveragebyDate(startDate, endDate));
			avgBeforeDinner = "" + Math.round(summaryUtils.getBeforeDinnerAveragebyDate(startDate, endDate));
			avgAfterDinner = "" + Math.round(summaryUtils.getAfterDinnerAveragebyDate(startDate, endDate));
			avgBedtime = "" + Math.round(summaryUtils.getBedtimeAveragebyDate(startDate, endDate));
			avgAfterSnack = "" + Math.round(summaryUtils.getSnackAveragebyDate(startDate, endDate));
			avgNighttime = "" + Math.round(summaryUtils.getNittimeAveragebyDate(startDate, endDate));
			
		} else {
			// SummaryUtils results go through Method.getBgmgTommlo here, so they are treated as
			// mg/dL in both branches and converted only for display.
			totalAverage = "" + Method.getBgmgTommlo(summaryUtils.getTotalAveragebyDate(startDate, endDate));
			maxValue = "" + Method.getBgmgTommlo(summaryUtils.getMaxValuebyDate(startDate, endDate));
			minValue = "" + Method.getBgmgTommlo(summaryUtils.getMinValuebyDate(startDate, endDate));	
			// Bounds are converted one at a time and joined with " - " and an " mmol/L" suffix.
			preRangeText = Method.getBgmgTommlo(preRangeMin) + " - " + Method.getBgmgTommlo(preRangeMax) + " mmol/L";
			postRangeText = Method.getBgmgTommlo(postRangeMin) + " - " + Method.getBgmgTommlo(postRangeMax) + " mmol/L";
			
			
			avgBeforeBreakfast = "" + Method.getBgmgTommlo(summaryUtils.getBeforeBreakfastAverageByDate(startDate, endDate));
			avgAfterBreakfast = "" + Method.getBgmgTommlo(summaryUtils.getAfterBreakfastAveragebyDate(startDate, endDate));
			avgBeforeLunch = "" + Method.getBgmgTommlo(summaryUtils.getBeforeLunchAveragebyDate(startDate, endDate));
			avgAfterLunch = "" + Method.getBgmgTommlo(summaryUtils.getAfterLunchAveragebyDate(startDate, endDate));
			avgBeforeDinner = "" + Method.getBgmgTommlo(summaryUtils.getBeforeDinnerAveragebyDate(startDate, endDate));
			avgAfterDinner = "" + Method.getBgmgTommlo(summaryUtils.getAfterDinnerAveragebyDate(startDate, endDate));
			avgBedtime = "" + Method.getBgmgTommlo(summaryUtils.getBedtimeAveragebyDate(startDate, endDate));
			avgAfterSnack = "" + Method.getBgmgTommlo(summaryUtils.getSnackAveragebyDate(startDate, endDate));
			avgNighttime = "" + Method.getBgmgTommlo(summaryUtils.getNittimeAveragebyDate(startDate, endDate));
		}

		// Counts do not depend on the unit, so they are fetched outside the unit branch.
		beforeBreakfastWarnCount = summaryUtils.getBeforeBreakfastWarnCount(startDate, endDate);
		beforeBreakfastLowCount = summaryUtils.getBeforeBreakfastLowCount(startDate, endDate);
		beforeBreakfastNormCount = summaryUtils.getBeforeBreakfastNormCount(startDate, endDate);
		beforeBreakfastHighCount = summaryUtils.getBeforeBreakfastHighCount(startDate, endDate);
		afterBreakfastWarnCount = summaryUtils.getAfterBreakfastWarnCount(startDate, endDate);
		afterBreakfastLowCount = summaryUtils.getAfterBreakfastLowCount(startDate, endDate);
		afterBreakfastNormCount = summaryUtils.getAfterBreakfastNormCount(startDate, endDate);
		afterBreakfastHighCount = summaryUtils.getAfterBreakfastHighCount(startDate, endDate);
		beforeLunchWarnCount = summaryUtils.getBeforeLunchWarnCount(startDate, endDate);
		beforeLunchLowCount = summaryUtils.getBeforeLunchLowCount(startDate, endDate);
		beforeLunchNormCount = summaryUtils.getBeforeLunchNormCount(startDate, endDate);
		beforeLunchHighCount = summaryUtils.getBeforeLunchHighCount(startDate, endDate);
		afterLunchWarnCount = summaryUtils.getAfterLunchWarnCount(startDate, endDate);
		afterLunchLowCount = summaryUtils.getAfterLunchLowCount(startDate, endDate);
		afterLunchNormCount = summaryUtils.getAfterLunchNormCount(startDate, endDate);
		afterLunchHighCount = summaryUtils.getAfterLunchHighCount(startDate, endDate);
		beforeDinnerWarnCount = summaryUtils.getBeforeDinnerWarnCount(startDate, endDate);
		beforeDinnerLowCount = summaryUtils.getBeforeDinnerLowCount(startDate, endDate);
		beforeDinnerNormCount = summaryUtils.getBeforeDinnerNormCount(startDate, endDate);
		beforeDinnerHighCount = summaryUtils.getBeforeDinnerHighCount(startDate, endDate);
		afterDinnerWarnCount = summaryUtils.getAfterDinnerWarnCount(startDate, endDate);
		afterDinnerLowCount = summaryUtils.getAfterDinnerLowCount(startDate, endDate);
		afterDinnerNormCount = summaryUtils.getAfterDinnerNormCount(startDate, endDate);
		afterDinnerHighCount = summaryUtils.getAfterDinnerHighCount(startDate, endDate);
		bedtimeWarnCount = summaryUtils.getBedtimeWarnCount(startDate, endDate);
		bedtimeLowCount = summaryUtils.getBedtimeLowCount(startDate, endDate);
		bedtimeNormCount = summaryUtils.getBedtimeNormCount(startDate, endDate);
		bedtimeHighCount = summaryUtils.getBedtimeHighCount(startDate, endDate);
		nighttimeWarnCount = summaryUtils.getNighttimeWarnCount(startDate, endDate);
		nighttimeLowCount = summaryUtils.getNighttimeLowCount(startDate, endDate);
		nighttimeNormCount = summaryUtils.getNighttimeNormCount(startDate, endDate);
		nighttimeHighCount = summaryUtils.getNighttimeHighCount(startDate, endDate);
		afterSnackWarnCount = summaryUtils.getAfterSnackWarnCount(startDate, endDate);
		afterSnackLowCount = summaryUtils.getAfterSnackLowCount(startDate, endDate);
		afterSnackNormCount = summaryUtils.getAfterSnackNormCount(startDate, endDate);
		afterSnackHighCount = summaryUtils.getAfterSnackHighCount(startDate, endDate);
		
		// A zero is read as no data. "0" is the form the mg/dL branch produces, and "0.0" is how
		// Java prints a zero float or double, which the converted branch may produce.
		if (totalAverage.equals("0") || totalAverage.equals("0.0")) {
			totalAverage = "--";
		}
		
		if (maxValue.equals("0") || maxValue.equals("0.0")) {
			maxValue = "--";
		}
		
		if (minValue.equals("0") || minValue.equals("0.0")) {
			minValue = "--";
		}
		
		// Each share is multiplied by 100, passed through Method.getOnePoint and then
		// Method.get4_5, and finally rounded to a whole percent.
		normalPercent = Math.round(Method.get4_5(Method.getOnePoint(summaryUtils.getNormalsbyDate(startDate, endDate) * 100)));
		highPercent = Math.round(Method.get4_5(Method.getOnePoint(summaryUtils.getHighsbyDate(startDate, endDate) * 100)));
		lowPercent = Math.round(Method.get4_5(Method.getOnePoint(summaryUtils.getLowsbyDate(startDate, endDate) * 100)));
		warningPercent = Math.round(Method.get4_5(Method.getOnePoint(summaryUtils.getWarningsbyDate(startDate, endDate) * 100)));
		
		// Counts come straight from SummaryUtils and are not checked against totalCount.
		normalTimes = summaryUtils.getNormalsTimes(startDate, endDate);
		lowTimes = summaryUtils.getLowsTimes(startDate, endDate);
		highTimes = summaryUtils.getHighsTimes(startDate, endDate);
		warningTimes = summaryUtils.getWarningTimesbyDate(startDate, endDate);
		totalCount = summaryUtils.getTotalCountbyDate(startDate, endDate);
		
		// rounded percentages may not add up to 100; nudge them back
		if (normalPercent + highPercent + lowPercent + warningPercent == 102) {
			// Example: 60 normal, 25 high, 17 low and 0 warning sum to 102. Normal is above 1, so
			// normal and low each lose a point, giving 59+25+16+0 = 100. When normal is 0 or 1,
			// low and high lose the points instead.
			if (normalPercent > 1) {
				normalPercent--;
				lowPercent--;
			} else {
				lowPercent--;
				highPercent--;
			}
		} else if (normalPercent + highPercent + lowPercent + warningPercent == 101) {
			// A total of 101 takes one point from low if low is above 1, otherwise from normal if
			// normal is above 1. For example 34+33+34+0 becomes 34+33+33+0. If neither is above 1,
			// the total stays 101.
			if (lowPercent > 1) {
				lowPercent--;
			} else if (normalPercent > 1){
				normalPercent--;
			}
		} else if (normalPercent + highPercent + lowPercent + warningPercent == 99) {
			// A total of 99 gives the missing point to warning. For example 33+33+33+0 becomes
			// 33+33+33+1, and the next check then moves that point to high, giving 33+34+33+0.
			warningPercent++;
		}

		// A warning share of exactly 1 moves into high: warning becomes 0 and high gains the
		// point, so the total does not change.
		if (warningPercent == 1.0) {
			warningPercent = 0;
			highPercent++;
		}
	}
	
	/**
	 * Writes the fields left by loadSummaryData into the views without querying anything. It must
	 * follow loadSummaryData whenever the window or unit changes, or it will show stale values.
	 */
	private void refreshViews() {
		// The warning-threshold label uses the same exact "mg/dL" test as loadSummaryData, so it
		// stays in step with the converted values.
		if (bloodSugarUnit.equals("mg/dL")) {
			warningRangeText.setText(getResources().getString(R.string.less_than_54));
		} else {
			warningRangeText.setText(getResources().getString(R.string.less_than_3));
		}
		averageUnitText.setText(bloodSugarUnit);
		highestUnitText.setText(bloodSugarUnit);
		lowestUnitText.setText(bloodSugarUnit);
		averageText.setText(totalAverage);
		beforeMealTargetText.setText(preRangeText);
		afterMealTargetText.setText(postRangeText);
		
		avgBeforeBreakfastUnitText.setText(bloodSugarUnit);
		avgAfterBreakfastUnitText.setText(bloodSugarUnit);
		avgBeforeLunchUnitText.setText(bloodSugarUnit);
		avgAfterLunchUnitText.setText(bloodSugarUnit);
		avgBeforeDinnerUnitText.setText(bloodSugarUnit);
		avgAfterDinnerUnitText.setText(bloodSugarUnit);
		avgAfterSnackUnitText.setText(bloodSugarUnit);
		avgBedtimeUnitText.setText(bloodSugarUnit);
		avgNighttimeUnitText.setText(bloodSugarUnit);
		
		// The bars receive the percentages after the sum correction, not the raw shares.
		normalBar.setProgress(normalPercent);
		highBar.setProgress(highPercent);
		lowBar.setProgress(lowPercent);
		warningBar.setProgress(warningPercent);
		
		normalTimesText.setText("" + normalTimes);
		lowTimesText.setText("" + lowTimes);
		highTimesText.setText("" + highTimes);
		warningTimesText.setText("" + warningTimes);
		totalTimesText.setText("" + totalCount);
		
		// Max and min already had zero replaced by "--" in loadSummaryData. The meal averages are
		// checked here instead.
		highestText.setText(maxValue);
		lowestText.setText(minValue);
		
		// A zero meal average means no readings for that slot and is shown as "--". The same
		// "0"/"0.0" test is repeated for each of the nine slots below. The counts are always
		// shown, even when zero.
		if (avgBeforeBreakfast.equals("0") || avgBeforeBreakfast.equals("0.0")) {
			avgBeforeBreakfastText.setText("--");
		} else {
			avgBeforeBreakfastText.setText(avgBeforeBreakfast);
		}
		beforeBreakfastWarnText.setText("" + beforeBreakfastWarnCount);
		beforeBreakfastLowText.setText("" + beforeBreakfastLowCount);
		beforeBreakfastNormText.setText("" + beforeBreakfastNormCount);
		beforeBreakfastHighText.setText("" + beforeBreakfastHighCount);
		
		if (avgAfterBreakfast.equals("0") || avgAfterBreakfast.equals("0.0")) {
			avgAfterBreakfastText.setText("--");
		} else {
			avgAfterBreakfastText.setText(avgAfterBreakfast);
		}
		afterBreakfastWarnText.setText("" + afterBreakfastWarnCount);
		afterBreakfastLowText.setText("" + afterBreakfastLowCount);
		afterBreakfastNormText.setText("" + afterBreakfastNormCount);
		afterBreakfastHighText.setText("" + afterBreakfastHighCount);
		
		if (avgBeforeLunch.equals("0") || avgBeforeLunch.equals("0.0")) {
			avgBeforeLunchText.setText("--");
		} else {
			avgBeforeLunchText.setText(avgBeforeLunch);
		}
		beforeLunchWarnText.setText("" + beforeLunchWarnCount);
		beforeLunchLowText.setText("" + beforeLunchLowCount);
		beforeLunchNormText.setText("" + beforeLunchNormCount);
		beforeLunchHighText.setText("" + beforeLunchHighCount);
		
		if (avgAfterLunch.equals("0") || avgAfterLunch.equals("0.0")) {
			avgAfterLunchText.setText("--");
		} else {
			avgAfterLunchText.setText(avgAfterLunch);
		}
		afterLunchWarnText.setText("" + afterLunchWarnCount);
		afterLunchLowText.setText("" + afterLunchLowCount);
		afterLunchNormText.setText("" + afterLunchNormCount);
		afterLunchHighText.setText("" + afterLunchHighCount);
		
		if (avgBeforeDinner.equals("0") || avgBeforeDinner.equals("0.0")) {
			avgBeforeDinnerText.setText("--");
		} else {
			avgBeforeDinnerText.setText(avgBeforeDinner);
		}
		beforeDinnerWarnText.setText("" + beforeDinnerWarnCount);
		beforeDinnerLowText.setText("" + beforeDinnerLowCount);
		beforeDinnerNormText.setText("" + beforeDinnerNormCount);
		beforeDinnerHighText.setText("" + beforeDinnerHighCount);
		
		if (avgAfterDinner.equals("0") || avgAfterDinner.equals("0.0")) {
			avgAfterDinnerText.setText("--");
		} else {
			avgAfterDinnerText.setText(avgAfterDinner);
		}
		afterDinnerWarnText.setText("" + afterDinnerWarnCount);
		afterDinnerLowText.setText("" + afterDinnerLowCount);
		afterDinnerNormText.setText("" + afterDinnerNormCount);
		afterDinnerHighText.setText("" + afterDinnerHighCount);
		
		if (avgBedtime.equals("0") || avgBedtime.equals("0.0")) {
			avgBedtimeText.setText("--");
		} else {
			avgBedtimeText.setText(avgBedtime);
		}
		bedtimeWarnText.setText("" + bedtimeWarnCount);
		bedtimeLowText.setText("" + bedtimeLowCount);
		bedtimeNormText.setText("" + bedtimeNormCount);
		bedtimeHighText.setText("" + bedtimeHighCount);
		
		if (avgNighttime.equals("0") || avgNighttime.equals("0.0")) {
			avgNighttimeText.setText("--");
		} else {
			avgNighttimeText.setText(avgNighttime);
		}
		nighttimeWarnText.setText("" + nighttimeWarnCount);
		nighttimeLowText.setText("" + nighttimeLowCount);
		nighttimeNormText.setText("" + nighttimeNormCount);
		nighttimeHighText.setText("" + nighttimeHighCount);
		
		if (avgAfterSnack.equals("0") || avgAfterSnack.equals("0.0")) {
			avgAfterSnackText.setText("--");
		} else {
			avgAfterSnackText.setText(avgAfterSnack);
		}
		afterSnackWarnText.setText("" + afterSnackWarnCount);
		afterSnackLowText.setText("" + afterSnackLowCount);
		afterSnackNormText.setText("" + afterSnackNormCount);
		afterSnackHighText.setText("" + afterSnackHighCount);
	}

	/**
	 * Fills the start and end TextViews, highlights the tab for periodType and sets both arrow
	 * images, then copies the texts into startDate and endDate. It reads the saved window from
	 * UserSPUtil and does not load or refresh data.
	 */
	private void restoreDateRange() {

		// An empty saved start date means no window has been saved yet. In that case the window is
		// built from the current time and periodType; otherwise the saved start and end strings
		// are shown.
		if (UserSPUtil.getProgressStartdate(getActivity()).equals("")) {
			// The end is the current time from Method.getTS, formatted with LongToDateSlash2. The
			// else branch compares against this same formatted string to detect a window that ends
			// today.
			String endDateStr = Method.LongToDateSlash2(Method.getTS());
			endDateText.setText(endDateStr);
			
			// Throughout this class, date_right_0 marks a window ending at the current date and
			// date_right_1 a window that ends earlier.
			rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
			// Sets only the tab colour and underline; unlike setTabSelected, the typeface is left
			// as it is. The start comes from Method.getEndDate with the same period number.
			switch (periodType) {
			case 1:
				days7Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days14Text.setTextColor(getResources().getColor(R.color.icon));
				days30Text.setTextColor(getResources().getColor(R.color.icon));
				days90Text.setTextColor(getResources().getColor(R.color.icon));
				days7Line.setVisibility(View.VISIBLE);
				days14Line.setVisibility(View.GONE);
				days30Line.setVisibility(View.GONE);
				days90Line.setVisibility(View.GONE);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(1)));
				break;
			case 2:
				days7Text.setTextColor(getResources().getColor(R.color.icon));
				days14Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days30Text.setTextColor(getResources().getColor(R.color.icon));
				days90Text.setTextColor(getResources().getColor(R.color.icon));
				days7Line.setVisibility(View.GONE);
				days14Line.setVisibility(View.VISIBLE);
				days30Line.setVisibility(View.GONE);
				days90Line.setVisibility(View.GONE);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(2)));
				break;
			case 3:
				days7Text.setTextColor(getResources().getColor(R.color.icon));
				days14Text.setTextColor(getResources().getColor(R.color.icon));
				days30Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days90Text.setTextColor(getResources().getColor(R.color.icon));
				days7Line.setVisibility(View.GONE);
				days14Line.setVisibility(View.GONE);
				days30Line.setVisibility(View.VISIBLE);
				days90Line.setVisibility(View.GONE);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(3)));
				break;
			case 4:
				days7Text.setTextColor(getResources().getColor(R.color.icon));
				days14Text.setTextColor(getResources().getColor(R.color.icon));
				days30Text.setTextColor(getResources().getColor(R.color.icon));
				days90Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days7Line.setVisibility(View.GONE);
				days14Line.setVisibility(View.GONE);
				days30Line.setVisibility(View.GONE);
				days90Line.setVisibility(View.VISIBLE);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(4)));
				break;
			default:
				break;
			}
			
		} else {
			// The saved end string is shown as-is, so it must be in the format that
			// LongToDateSlash2 writes and string2Long_MMddyy reads.
			endDateText.setText(UserSPUtil.getProgressEnddate(getActivity()));
			// Today is detected by string equality with the formatted current time, so a saved end
			// written in a different format would always look like a past window.
			if (endDateText.getText().toString().equals(Method.LongToDateSlash2(Method.getTS()))) {
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
			} else {
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_1));
			}
			
			// Same highlighting as the first branch, but every case shows the saved start date
			// whatever periodType is, so the window length shown follows what was saved.
			switch (periodType) {
			case 1:
				days7Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days14Text.setTextColor(getResources().getColor(R.color.icon));
				days30Text.setTextColor(getResources().getColor(R.color.icon));
				days90Text.setTextColor(getResources().getColor(R.color.icon));
				days7Line.setVisibility(View.VISIBLE);
				days14Line.setVisibility(View.GONE);
				days30Line.setVisibility(View.GONE);
				days90Line.setVisibility(View.GONE);
				startDateText.setText(UserSPUtil.getProgressStartdate(getActivity()));
				break;
			case 2:
				days7Text.setTextColor(getResources().getColor(R.color.icon));
				days14Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days30Text.setTextColor(getResources().getColor(R.color.icon));
				days90Text.setTextColor(getResources().getColor(R.color.icon));
				days7Line.setVisibility(View.GONE);
				days14Line.setVisibility(View.VISIBLE);
				days30Line.setVisibility(View.GONE);
				days90Line.setVisibility(View.GONE);
				startDateText.setText(UserSPUtil.getProgressStartdate(getActivity()));
				break;
			case 3:
				days7Text.setTextColor(getResources().getColor(R.color.icon));
				days14Text.setTextColor(getResources().getColor(R.color.icon));
				days30Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days90Text.setTextColor(getResources().getColor(R.color.icon));
				days7Line.setVisibility(View.GONE);
				days14Line.setVisibility(View.GONE);
				days30Line.setVisibility(View.VISIBLE);
				days90Line.setVisibility(View.GONE);
				startDateText.setText(UserSPUtil.getProgressStartdate(getActivity()));
				break;
			case 4:
				days7Text.setTextColor(getResources().getColor(R.color.icon));
				days14Text.setTextColor(getResources().getColor(R.color.icon));
				days30Text.setTextColor(getResources().getColor(R.color.icon));
				days90Text.setTextColor(getResources().getColor(R.color.igluco_blue));
				days7Line.setVisibility(View.GONE);
				days14Line.setVisibility(View.GONE);
				days30Line.setVisibility(View.GONE);
				days90Line.setVisibility(View.VISIBLE);
				startDateText.setText(UserSPUtil.getProgressStartdate(getActivity()));
				break;
			default:
				break;
			}
		}
		
		// The left arrow uses date_left_1 only when data exists (firstDataTime is not 0) and is
		// older than the shown start. The start is parsed with string2Long_MMddyy and divided by
		// 1000 before comparing, so the units of both sides must keep that factor.
		if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
			leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
		} else {
			leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
		}
		
		// The TextViews hold the window, and copying them here keeps startDate and endDate, which
		// every SummaryUtils query uses, equal to what is on screen.
		startDate = startDateText.getText().toString();
		endDate = endDateText.getText().toString();
	}
	
	
	@Override
	public void onClick(View view) {
		new Bundle();
		Intent intent;
		// Tab clicks reset the window to end at the current time. Arrow clicks move to the
		// adjacent window. The target-range and offline layouts open other activities.
		switch (view.getId()) {
		case R.id.days7_rel:
			// Tapping the active tab again returns at once, without resetting the window or
			// reloading.
			if(periodType == 1) {
				return;
			} else {
				periodType = 1;
				setTabSelected(periodType);
				// The start comes from Method.getEndDate(1) and the end from the current time.
				// These steps match applyPeriod's case 1, so a change to one should be made to the
				// other as well.
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(1)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				// The type is saved here, and the start and end below are saved so
				// restoreDateRange can show this window again on a later resume.
				UserSPUtil.setProgressDateType(getActivity(), periodType);
				
				startDate = startDateText.getText().toString();
				endDate = endDateText.getText().toString();
				UserSPUtil.setProgressStartdate(getActivity(), startDate);
				UserSPUtil.setProgressEnddate(getActivity(), endDate);
				
				// loadSummaryData must run before refreshViews, which only copies fields into
				// views.
				loadSummaryData();
				refreshViews();
			}
			break;
		// Same steps as the 7-day tab, with period 2.
		case R.id.days14_rel:
			if (periodType == 2) {
				return;
			} else {
				periodType = 2;
				setTabSelected(periodType);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(2)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				UserSPUtil.setProgressDateType(getActivity(), periodType);
				
				startDate = startDateText.getText().toString();
				endDate = endDateText.getText().toString();
				UserSPUtil.setProgressStartdate(getActivity(), startDate);
				UserSPUtil.setProgressEnddate(getActivity(), endDate);
				
				loadSummaryData();
				refreshViews();
			}
			break;
		// Same steps as the 7-day tab, with period 3.
		case R.id.days30_rel:
			if (periodType == 3) {
				return;
			} else {
				periodType = 3;
				setTabSelected(periodType);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(3)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				UserSPUtil.setProgressDateType(getActivity(), periodType);
				
				startDate = startDateText.getText().toString();
				endDate = endDateText.getText().toString();
				UserSPUtil.setProgressStartdate(getActivity(), startDate);
				UserSPUtil.setProgressEnddate(getActivity(), endDate);
				
				loadSummaryData();
				refreshViews();
			}
			break;
		// Same steps as the 7-day tab, with period 4.
		case R.id.days90_rel:
			if (periodType == 4) {
				return;
			} else {
				periodType = 4;
				setTabSelected(periodType);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(4)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				UserSPUtil.setProgressDateType(getActivity(), periodType);
				
				startDate = startDateText.getText().toString();
				endDate = endDateText.getText().toString();
				UserSPUtil.setProgressStartdate(getActivity(), startDate);
				UserSPUtil.setProgressEnddate(getActivity(), endDate);
				
				loadSummaryData();
				refreshViews();
			}
			break;
		case R.id.targetrange_rel:
			// Sends an analytics event, then opens TargetRangeActivity. analyticsTracker is
			// assigned in onResume, so this depends on the fragment having resumed. A range edited
			// there is picked up by the next onResume.
			analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Summary_TargetRange").build());
			intent = new Intent(getActivity(),TargetRangeActivity.class);
			startActivity(intent);
			break;
		case R.id.offline_rel:
			// Opens the offline measurements screen. The banner count refreshes on the next
			// onResume.
			intent = new Intent(getActivity(), OfflineMeasurementsActivity.class);
			startActivity(intent);
			break;
		case R.id.left_btn:
			// The guard recomputes the current window's start from its end, the same way the new
			// start is derived below. When that start is already before firstDataTime, or there is
			// no data at all, the click does nothing.
			if (Method.getEndDateFromDate(periodType, endDateText.getText().toString()) < firstDataTime || firstDataTime == 0) {
				return;
			}
			// The order of steps matters: the new end is the day Method.getPreviousday returns for
			// the current start, and the new start is derived from that new end text. So the end
			// must be written before the start is recomputed.
			endDateText.setText(Method.LongToDateSlash2(Method.getPreviousday(startDateText.getText().toString())));
			startDateText.setText(Method.LongToDateSlash2(Method.getEndDateFromDate(periodType, endDateText.getText().toString())));
			
			// After a step back the end lies in the past, so the right arrow switches to its
			// date_right_1 image.
			rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_1));
			
			// This only turns the left arrow off. If the next step back would still reach data,
			// the image set before stays unchanged.
			if (Method.getEndDateFromDate(periodType, endDateText.getText().toString()) < firstDataTime) {
				leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
			}
			
			// The new window is copied into the query fields and saved, then the summary is
			// reloaded.
			startDate = startDateText.getText().toString();
			endDate = endDateText.getText().toString();
			UserSPUtil.setProgressStartdate(getActivity(), startDate);
			UserSPUtil.setProgressEnddate(getActivity(), endDate);
			
			loadSummaryData();
			refreshViews();
			
			break;
		case R.id.right_btn:
			// A window that already ends today has nothing after it, so the click is ignored.
			if (Method.isToday(endDateText.getText().toString())) {
				return;
			}
			// The mirror of the left step: the start becomes the day after the current end, and
			// the end is then derived from that new start with getStartDateFromDate. So the start
			// must be written first.
			startDateText.setText(Method.LongToDateSlash2(Method.getNextday(endDateText.getText().toString())));
			endDateText.setText(Method.LongToDateSlash2(Method.getStartDateFromDate(periodType, startDateText.getText().toString())));
			
			// The right arrow turns off only once the end reaches today; otherwise its
			// date_right_1 image stays.
			if (Method.isToday(endDateText.getText().toString())) {
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
			}
			
			// Here the new start is parsed at 23:59:59 of that day with string2Long_MMddyy_endtime
			// and divided by 1000. The left arrow is enabled when firstDataTime is before that
			// moment.
			if (firstDataTime < Method.string2Long_MMddyy_endtime(startDateText.getText().toString() + " 23:59:59") / 1000) {
				leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
			} else {
				leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
			}
			
			// The new window is copied into the query fields and saved, then the summary is
			// reloaded.
			startDate = startDateText.getText().toString();
			endDate = endDateText.getText().toString();

			UserSPUtil.setProgressStartdate(getActivity(), startDate);
			UserSPUtil.setProgressEnddate(getActivity(), endDate);
			
			loadSummaryData();
			refreshViews();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a window ending at the current time for the given period and highlights its tab, then
	 * saves the type and dates and reloads. The parameter hides the field of the same name, and
	 * the field is not changed here.
	 */
	private void applyPeriod(int periodType) {
		switch (periodType) {
			case 1:
				setTabSelected(periodType);
				// The start comes from Method.getEndDate with the same period number and the end
				// from Method.getTS. Both are formatted with LongToDateSlash2.
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(1)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				// Same left-arrow rule as restoreDateRange: data must exist and be older than the
				// shown start, after dividing by 1000.
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				break;
			case 2:
				setTabSelected(periodType);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(2)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				break;
			case 3:
				setTabSelected(periodType);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(3)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				break;
			case 4:
				setTabSelected(periodType);
				startDateText.setText(Method.LongToDateSlash2(Method.getEndDate(4)));
				endDateText.setText(Method.LongToDateSlash2(Method.getTS()));
				rightImage.setImageDrawable(getResources().getDrawable(R.drawable.date_right_0));
				if (firstDataTime < Method.string2Long_MMddyy(startDateText.getText().toString()) / 1000 && firstDataTime != 0) {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_1));
				} else {
					leftImage.setImageDrawable(getResources().getDrawable(R.drawable.date_left_0));
				}
				break;
			// An unknown period returns before anything is saved or loaded, leaving the previous
			// window and data on screen.
			default:
				return;
		}
		
		// Saved in the same order as the tab clicks: the type, then the start and end strings read
		// back from the views.
		UserSPUtil.setProgressDateType(getActivity(), periodType);
		startDate = startDateText.getText().toString();
		endDate = endDateText.getText().toString();
		
		UserSPUtil.setProgressStartdate(getActivity(), startDate);
		UserSPUtil.setProgressEnddate(getActivity(), endDate);
		
		loadSummaryData();
		refreshViews();
	}
	
	/**
	 * Highlights the tab that matches periodType by colour, bold typeface and a visible underline,
	 * and resets the other three to normal. An unknown value changes nothing.
	 */
	private void setTabSelected(int periodType) {		
		switch (periodType) {
		case 1:
			days7Text.setTextColor(getResources().getColor(R.color.igluco_blue));
			days14Text.setTextColor(getResources().getColor(R.color.icon));
			days30Text.setTextColor(getResources().getColor(R.color.icon));
			days90Text.setTextColor(getResources().getColor(R.color.icon));
			days7Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			days14Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days30Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days90Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days7Line.setVisibility(View.VISIBLE);
			days14Line.setVisibility(View.GONE);
			days30Line.setVisibility(View.GONE);
			days90Line.setVisibility(View.GONE);
			break;
		case 2:
			days7Text.setTextColor(getResources().getColor(R.color.icon));
			days14Text.setTextColor(getResources().getColor(R.color.igluco_blue));
			days30Text.setTextColor(getResources().getColor(R.color.icon));
			days90Text.setTextColor(getResources().getColor(R.color.icon));
			days7Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days14Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			days30Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days90Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days7Line.setVisibility(View.GONE);
			days14Line.setVisibility(View.VISIBLE);
			days30Line.setVisibility(View.GONE);
			days90Line.setVisibility(View.GONE);
			break;
		case 3:
			days7Text.setTextColor(getResources().getColor(R.color.icon));
			days14Text.setTextColor(getResources().getColor(R.color.icon));
			days30Text.setTextColor(getResources().getColor(R.color.igluco_blue));
			days90Text.setTextColor(getResources().getColor(R.color.icon));
			days7Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days14Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days30Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			days90Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days7Line.setVisibility(View.GONE);
			days14Line.setVisibility(View.GONE);
			days30Line.setVisibility(View.VISIBLE);
			days90Line.setVisibility(View.GONE);
			break;
		case 4:
			days7Text.setTextColor(getResources().getColor(R.color.icon));
			days14Text.setTextColor(getResources().getColor(R.color.icon));
			days30Text.setTextColor(getResources().getColor(R.color.icon));
			days90Text.setTextColor(getResources().getColor(R.color.igluco_blue));
			days7Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days14Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days30Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			days90Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			days7Line.setVisibility(View.GONE);
			days14Line.setVisibility(View.GONE);
			days30Line.setVisibility(View.GONE);
			days90Line.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Hides the sync banner when called from outside. bindViews recomputes its visibility from the
	 * transfer status on every onResume, so the banner can come back. It needs bindViews to have
	 * run first, since syncLayout is assigned there.
	 */
	public void hideSyncLayout() {
		syncLayout.setVisibility(View.GONE);
	}
}
