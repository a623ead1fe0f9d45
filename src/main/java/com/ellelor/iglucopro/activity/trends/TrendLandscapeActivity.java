/*
 * Shows a landscape, scrollable trend chart of four meal-slot glucose series (breakfast, lunch,
 * dinner, and bedtime or snack) for either before-meal or after-meal readings, chosen by the
 * trendsType Intent extra. initLayout sets the labels and target range for that type and registers
 * the click targets. onResume loads results through TrendsDataManager, reads the saved span for
 * this type, and calls selectInterval. selectInterval builds the dataset once into trendData and
 * on later calls only rescales it with refreshTrendData. Scrolling the chart calls back into
 * onTimeChanged, which rewrites the date label for the new start time.
 */
package com.ellelor.iglucopro.activity.trends;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.TrendsView.BrokenLineLandscapeTrendView;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the chart as its ScrollListener in initLayout, so start-time changes from
 * scrolling arrive in onTimeChanged.
 */
public class TrendLandscapeActivity extends BasicActivity implements BrokenLineLandscapeTrendView.ScrollListener {

    private BrokenLineLandscapeTrendView chartView;

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_trendslandscape);

        // Intent 传递的类型
        trendsType = getIntent().getIntExtra("trendsType", 1);

        chartView = (BrokenLineLandscapeTrendView) findViewById(R.id.trends_landscape);
        txt_breaskfast = (TextView) findViewById(R.id.txt_breaskfast);
        txt_lunch = (TextView) findViewById(R.id.txt_lunch);
        txt_dinner = (TextView) findViewById(R.id.txt_dinner);
        relate_date_beformeal = (RelativeLayout) findViewById(R.id.rel_date_beformeal);
        txt_snack = (TextView) findViewById(R.id.trends_text_view_bedtime_snack);

        txt_sevendays = (TextView) findViewById(R.id.txt_sevendays);
        txt_thritydays = (TextView) findViewById(R.id.txt_thritydays);
        txt_fourteendays = (TextView) findViewById(R.id.txt_fourteendays);
        txt_nintydays = (TextView) findViewById(R.id.txt_nintydays);

        chartView.setScrollListener(this);
        // Only 1 and 2 set the labels and the target range. Any other extra value falls into
        // default, which keeps the layout's own text and makes no setTargetRange call.
        // buildTrendData and the preference key then take the after-meal branch, because they only
        // test trendsType == 1.
        switch (trendsType) {
            default:
                break;
            case 1:
                ((TextView) findViewById(R.id.trends_text_view_before_after_meal)).setText(getString(R.string.beforemeal));

                ((TextView) findViewById(R.id.trends_text_view_bedtime_snack)).setText(getString(R.string.bedtime));
                chartView.setTargetRange(SPManager.getBgRange().getPreMin(), SPManager.getBgRange().getPreMax());
                break;

            case 2:
                ((TextView) findViewById(R.id.trends_text_view_before_after_meal)).setText(getString(R.string.aftermeal));

                ((TextView) findViewById(R.id.trends_text_view_bedtime_snack)).setText(getString(R.string.snack));
                chartView.setTargetRange(SPManager.getBgRange().getPostMin(), SPManager.getBgRange().getPostMax());
                break;
        }

        // The four span tabs, the four series toggles and the back button all route to onClick.
        findViewById(R.id.trends_time_interval_7days_ll).setOnClickListener(this);
        findViewById(R.id.trends_time_interval_14days_ll).setOnClickListener(this);
        findViewById(R.id.trends_time_interval_30days_ll).setOnClickListener(this);
        findViewById(R.id.trends_time_interval_90days_ll).setOnClickListener(this);

        findViewById(R.id.trends_view_breakfast_ll).setOnClickListener(this);
        findViewById(R.id.trends_view_lunch_ll).setOnClickListener(this);
        findViewById(R.id.trends_view_dinner_ll).setOnClickListener(this);
        findViewById(R.id.trends_view_snack_ll).setOnClickListener(this);

        findViewById(R.id.rel_left).setOnClickListener(this);
        // Points at the same view that updateIntervalText looks up by id. selectInterval writes
        // through this field and scrolling writes through the lookup.
        tvInterval = (TextView) findViewById(R.id.trends_time_interval_tv);
    }

    @Override
    protected void logic() {

    }

    private TextView txt_breaskfast;
    private TextView txt_lunch;
    private TextView txt_dinner;
    private TextView txt_snack;
    private RelativeLayout relate_date_beformeal;

    private TextView txt_sevendays;
    private TextView txt_fourteendays;

    private TextView txt_nintydays;
    private TextView txt_thritydays;

    /**
     * The current span in days. It starts at 7 and is replaced from the type's saved preference in
     * onResume.
     */
    private int interval = 7;

    /**
     * The four series flags start true and are not saved. Each toggle passes all four to the chart
     * through refreshItemVisibility.
     */
    private boolean isBreskfastVisible = true;

    private boolean isLunchVisible = true;

    private boolean isDinnerVisible = true;

    private boolean isSnackVisible = true;

    @Override
    public void onClick(View v) {

        // Back closes the screen and the span tabs choose an interval. Each series toggle flips
        // its flag, restyles its switch and label, and then pushes all four flags to the chart.
        switch (v.getId()) {

            case R.id.rel_left:
                finish();
                break;
            case R.id.trends_time_interval_7days_ll:
                selectInterval(7);
                break;
            case R.id.trends_time_interval_14days_ll:
                selectInterval(14);
                break;
            case R.id.trends_time_interval_30days_ll:
                selectInterval(30);
                break;
            case R.id.trends_time_interval_90days_ll:
                selectInterval(90);
                break;
            case R.id.trends_view_breakfast_ll:
                isBreskfastVisible = !isBreskfastVisible;
                findViewById(R.id.image_switch_breakfast).setBackgroundResource(isBreskfastVisible ? R.drawable.switch_on_green : R.drawable.switch_off);
                txt_breaskfast.setTextColor(Color.parseColor(isBreskfastVisible ? "#6b6b6b" : "#cccccc"));

                refreshItemVisibility();
                break;
            case R.id.trends_view_lunch_ll:
                isLunchVisible = !isLunchVisible;
                findViewById(R.id.image_switch_lunch).setBackgroundResource(isLunchVisible ? R.drawable.switch_on_yellow : R.drawable.switch_off);
                txt_lunch.setTextColor(Color.parseColor(isLunchVisible ? "#6b6b6b" : "#cccccc"));

                refreshItemVisibility();
                break;
            case R.id.trends_view_dinner_ll:
                isDinnerVisible = !isDinnerVisible;
                findViewById(R.id.image_switch_dinner).setBackgroundResource(isDinnerVisible ? R.drawable.switch_on_blue : R.drawable.switch_off);
                txt_dinner.setTextColor(Color.parseColor(isDinnerVisible ? "#6b6b6b" : "#cccccc"));
                refreshItemVisibility();
                break;
            case R.id.trends_view_snack_ll:
                isSnackVisible = !isSnackVisible;
                findViewById(R.id.image_switch_snack).setBackgroundResource(isSnackVisible ? R.drawable.switch_on_red : R.drawable.switch_off);
                txt_snack.setTextColor(Color.parseColor(isSnackVisible ? "#6b6b6b" : "#cccccc"));
                refreshItemVisibility();
                break;

        }
    }


    /**
     * Updates data in place and returns the same instance. count, startTime, the x labels and the
     * y-axis steps are recomputed. bgDataItems, endTime and each item's isMarked keep the values
     * from the first build.
     */
    private TrendChartData refreshTrendData(int count, TrendChartData data, long startTime) {
        data.count = count;
        data.startTime = startTime;
        data.dataItems = TrendsDataManager.labelsForRange(count);

        int lstResult = TrendsDataManager.maxBgValue(data.bgDataItems);

        data.valueList = TrendsDataManager.yAxisBgValues(lstResult);

        return data;
    }

    private void refreshItemVisibility() {
        // Sends the four flags in the fixed order breakfast, lunch, dinner, snack, matching the
        // order the items were added in buildTrendData.
        chartView.setItemVisibility(isBreskfastVisible, isLunchVisible, isDinnerVisible, isSnackVisible);
    }

    /**
     * Saves type under the key for this screen's type, with the user id: "trends_time_interval"
     * for type 1, "trends_aftermeal_interval" otherwise. For example, 14 with type 2 stores 14
     * under the after-meal key, sets time_selected_two, and turns only txt_fourteendays blue. A
     * value outside 7, 14, 30 and 90 is saved but leaves the highlight as it was.
     */
    private void selectInterval(int type) {
        SPManager.setValue(trendsType == 1 ? "trends_time_interval" : "trends_aftermeal_interval", UserSPUtil.getUserID(this), type);
        interval = type;

        boolean is7 = false, is14 = false, is30 = false, is90 = false;
        switch (type) {
            case 7:
                is7 = true;
                break;
            case 14:
                is14 = true;
                break;
            case 30:
                is30 = true;
                break;
            case 90:
                is90 = true;
                break;

        }

        if (is7) {
            relate_date_beformeal.setBackground(getDrawable(R.drawable.time_selected_one));

            txt_sevendays.setTextColor(Color.parseColor("#22A0F9"));
            txt_thritydays.setTextColor(Color.parseColor("#999999"));
            txt_nintydays.setTextColor(Color.parseColor("#999999"));
            txt_fourteendays.setTextColor(Color.parseColor("#999999"));

        } else if (is14) {
            relate_date_beformeal.setBackground(getDrawable(R.drawable.time_selected_two));

            txt_fourteendays.setTextColor(Color.parseColor("#22A0F9"));
            txt_sevendays.setTextColor(Color.parseColor("#999999"));
            txt_thritydays.setTextColor(Color.parseColor("#999999"));
            txt_nintydays.setTextColor(Color.parseColor("#999999"));

        } else if (is30) {
            relate_date_beformeal.setBackground(getDrawable(R.drawable.time_selected_three));

            txt_thritydays.setTextColor(Color.parseColor("#22A0F9"));
            txt_sevendays.setTextColor(Color.parseColor("#999999"));
            txt_fourteendays.setTextColor(Color.parseColor("#999999"));
            txt_nintydays.setTextColor(Color.parseColor("#999999"));

        } else if (is90) {
            relate_date_beformeal.setBackground(getDrawable(R.drawable.time_selected_four));

            txt_nintydays.setTextColor(Color.parseColor("#22A0F9"));
            txt_sevendays.setTextColor(Color.parseColor("#999999"));
            txt_fourteendays.setTextColor(Color.parseColor("#999999"));
            txt_thritydays.setTextColor(Color.parseColor("#999999"));

        }

        tvInterval.setText(TrendsDataManager.dateRangeLabelWithOffset(interval, 0));
        // Passes 0 as the chart's trend flag each time a span is chosen, in step with the
        // startTime of 0 used in the data.
        chartView.setTrendFlag(0);
        // The first call after creation builds and keeps trendData. Later calls, including those
        // from a later onResume, reuse it, so the points fetched at that first build stay on the
        // chart and only the span-related fields change.
        if (trendData == null) {
            trendData = buildTrendData(interval);

            chartView.setBrokenLineTrendData(trendData);
        } else {
            chartView.setBrokenLineTrendData(refreshTrendData(interval, trendData, 0));
        }
    }

    /**
     * Builds four series that end at the current time. Type 1 reads tags 1, 3, 5 and 7, and any
     * other type reads 2, 4, 6 and 8. Each series uses one color for both measureValue and
     * measureType, and takes isMarked from its current flag.
     */
    private TrendChartData buildTrendData(int count) {

        // In seconds, not milliseconds. The same value goes to every getTag call and is stored as
        // endTime, so all four series share one end point.
        long endTime = System.currentTimeMillis() / 1000;
        TrendChartData trendChartData = new TrendChartData();

        List<TrendItem> barItems = new ArrayList<>();

        TrendItem bf = new TrendItem();
        bf.bgDataList = trendsType == 1 ? TrendsDataManager.getTag1Points(endTime) : TrendsDataManager.getTag2Points(endTime);
        bf.measureValue = getResources().getColor(R.color.igluco_green);
        bf.measureType = getResources().getColor(R.color.igluco_green);
        bf.label = "Breakfast";
        bf.isMarked = isBreskfastVisible;


        TrendItem ln = new TrendItem();
        ln.bgDataList = trendsType == 1 ? TrendsDataManager.getTag3Points(endTime) : TrendsDataManager.getTag4Points(endTime);
        ln.measureValue = getResources().getColor(R.color.igluco_yellow);
        ln.measureType = getResources().getColor(R.color.igluco_yellow);
        ln.label = "Lunch";
        ln.isMarked = isLunchVisible;


        TrendItem dn = new TrendItem();
        dn.bgDataList = trendsType == 1 ? TrendsDataManager.getTag5Points(endTime) : TrendsDataManager.getTag6Points(endTime);
        dn.measureValue = getResources().getColor(R.color.igluco_blue);
        dn.measureType = getResources().getColor(R.color.igluco_blue);
        dn.label = "Dinner";
        dn.isMarked = isDinnerVisible;


        TrendItem sk = new TrendItem();
        sk.bgDataList = trendsType == 1 ? TrendsDataManager.getTag7Points(endTime) : TrendsDataManager.getTag8Points(endTime);
        sk.measureValue = getResources().getColor(R.color.igluco_red);
        sk.measureType = getResources().getColor(R.color.igluco_red);
        // The label follows the type, so it matches the text that initLayout set for the fourth
        // toggle.
        sk.label = trendsType == 1 ? "Bedtime" : "Snack";
        sk.isMarked = isSnackVisible;

        barItems.add(bf);
        barItems.add(ln);
        barItems.add(dn);
        barItems.add(sk);

        // The y-axis steps come from the highest reading across all four series, as computed by
        // maxBgValue.
        int lstResult = TrendsDataManager.maxBgValue(barItems);

        trendChartData.valueList = TrendsDataManager.yAxisBgValues(lstResult);
        trendChartData.dataItems = TrendsDataManager.labelsForRange(count);
        trendChartData.bgDataItems = barItems;
        trendChartData.count = count;
        trendChartData.startTime = 0;
        trendChartData.endTime = endTime;
        // maxValue holds trendsType itself, not a reading.
        trendChartData.maxValue = trendsType;
        return trendChartData;
    }

    /**
     * Null until the first selectInterval call, and refreshed in place afterwards.
     */
    private TrendChartData trendData;

    @Override
    protected void onResume() {
        super.onResume();
        // Loads results before selectInterval, so a first build of trendData reads after the load.
        TrendsDataManager.loadBgResults();

        // Uses the same key choice as selectInterval, so each type keeps its own span, defaulting
        // to 7.
        interval = SPManager.getIntValue(trendsType == 1 ? "trends_time_interval" : "trends_aftermeal_interval", 7);
        selectInterval(interval);
    }

    private TextView tvInterval;

    /**
     * timePoint is passed straight to dateRangeLabelWithOffset; selectInterval passes 0, and scrolling
     * passes the chart's new start time.
     */
    private void updateIntervalText(long timePoint) {
        ((TextView) findViewById(R.id.trends_time_interval_tv)).setText(TrendsDataManager.dateRangeLabelWithOffset(interval, timePoint));
    }

    // 1 = before meal, 2 = after meal
    private int trendsType = 1;

    @Override
    public void onTimeChanged(long startTime) {
        // The label follows the chart's scroll position. interval is unchanged, and only the
        // offset passed as startTime moves.
        updateIntervalText(startTime);


    }
}
