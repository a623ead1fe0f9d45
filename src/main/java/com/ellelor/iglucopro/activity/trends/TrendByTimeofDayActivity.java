/*
 * Shows a landscape chart of two blood-glucose series, before meal and after meal, laid out over
 * one fixed set of eight time-of-day labels for a chosen 7, 14, 30 or 90 day span. initLayout
 * wires up the chart, the target ranges read from SPManager, and the click targets. onResume reads
 * the saved span and hands it to selectInterval, which stores it, highlights the matching tab,
 * updates the range label and rebuilds the chart data through buildTrendData. The two series
 * toggles only flip flags held by this instance and tell the chart which series to show; they are
 * not saved.
 */
package com.ellelor.iglucopro.activity.trends;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.TrendsView.ByTimeofDayTrendView;
import com.ellelor.iglucopro.customview.TrendsView.TrendChartData;
import com.ellelor.iglucopro.customview.TrendsView.TrendItem;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrendByTimeofDayActivity extends BasicActivity {

    private ByTimeofDayTrendView view;

    /**
     * Eight x-axis labels, three hours apart. buildTrendData uses them as the category list for
     * every span, so the horizontal axis stays the same whatever interval is chosen.
     */
    private String[] days = new String[]{"12 am", "03 am", "06 am", "09 am", "12 pm", "03 pm", "06 pm", "09 pm"};

    private TextView txt_beformeal;
    private TextView txt_aftermeal;

    private TextView txt_sevendays;
    private TextView txt_fourteendays;

    private TextView txt_thritydays;
    private TextView txt_nintydays;

    /**
     * The current span in days. It starts at 7 and is replaced from saved preferences in onResume.
     */
    private int interval = 7;

    /**
     * Both visibility flags start true and last only as long as this instance. They set isMarked
     * on the next rebuild, and each toggle passes them to setSeriesVisibility.
     */
    private boolean isBreforemealVisible = true;

    private boolean isAftermealVisible = true;


    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activty_bytimeofday);

        view = (ByTimeofDayTrendView) findViewById(R.id.trends_landscape_bytimeofday);
        // The chart gets both the before-meal (pre) and after-meal (post) min and max, one pair
        // for each series.
        view.setTargetRange(SPManager.getBgRange().getPreMin(), SPManager.getBgRange().getPreMax()
                , SPManager.getBgRange().getPostMin(), SPManager.getBgRange().getPostMax());
        // Builds a dataset for the starting 7-day span. Each later selectInterval call replaces it
        // with a fresh build.
        view.setBrokenLineTrendData(buildTrendData(interval));

        txt_beformeal = (TextView) findViewById(R.id.txt_beformeal);
        txt_aftermeal = (TextView) findViewById(R.id.txt_aftermeal);

        txt_sevendays = (TextView) findViewById(R.id.txt_sevendays);
        txt_thritydays = (TextView) findViewById(R.id.txt_thritydays);
        txt_fourteendays = (TextView) findViewById(R.id.txt_fourteendays);
        txt_nintydays = (TextView) findViewById(R.id.txt_nintydays);

        findViewById(R.id.trends_view_beformeal).setOnClickListener(this);
        findViewById(R.id.trends_view_aftermeal).setOnClickListener(this);

        findViewById(R.id.trends_time_interval_7days_ll).setOnClickListener(this);
        findViewById(R.id.trends_time_interval_14days_ll).setOnClickListener(this);
        findViewById(R.id.trends_time_interval_30days_ll).setOnClickListener(this);
        findViewById(R.id.trends_time_interval_90days_ll).setOnClickListener(this);

        findViewById(R.id.rel_left).setOnClickListener(this);
    }


    /**
     * Builds a new dataset for the last count days. The before-meal series comes from
     * recentOddTagPoints and the after-meal series from recentEvenTagPoints. Each series uses one
     * color for both measureValue and measureType, and takes isMarked from its current toggle
     * flag.
     */
    private TrendChartData buildTrendData(int count) {


        TrendChartData trendChartData = new TrendChartData();

        List<TrendItem> barItems = new ArrayList<>();

        TrendItem befromMeal = new TrendItem();
        befromMeal.bgDataList = TrendsDataManager.recentOddTagPoints(count);
        befromMeal.measureValue = getResources().getColor(R.color.light_igluco_blue);
        befromMeal.measureType = getResources().getColor(R.color.light_igluco_blue);
        befromMeal.isMarked = isBreforemealVisible;
        befromMeal.label = "Befor Meal";

        TrendItem afterMeal = new TrendItem();
        afterMeal.bgDataList = TrendsDataManager.recentEvenTagPoints(count);
        afterMeal.measureValue = getResources().getColor(R.color.light_igluco_yellow);
        afterMeal.measureType = getResources().getColor(R.color.light_igluco_yellow);
        afterMeal.label = "After Meal";
        afterMeal.isMarked = isAftermealVisible;

        barItems.add(befromMeal);
        barItems.add(afterMeal);

        // The y-axis steps come from the highest reading across both series, as computed by
        // maxBgValue, so changing the span can rescale the axis.
        int data = TrendsDataManager.maxBgValue(barItems);

        trendChartData.valueList = TrendsDataManager.yAxisBgValues(data);
        trendChartData.dataItems = Arrays.asList(days);
        trendChartData.bgDataItems = barItems;
        trendChartData.count = count;
        // startTime stays 0 here, and count carries the span length.
        trendChartData.startTime = 0;

        return trendChartData;
    }

    /**
     * Saves type under a per-user key, makes it the current interval, and redraws. Only 7, 14, 30
     * and 90 change the highlight. Any other value is still saved, labelled and rebuilt, but the
     * tab background and text colors stay as they were.
     */
    private void selectInterval(int type) {
        SPManager.setValue("trends_time_bytimeofday_interval", UserSPUtil.getUserID(context), type);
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

        // Exactly one tab text turns #22A0F9 and the other three turn #999999, and the strip
        // background switches to the drawable for that position. For example, 30 gives
        // time_selected_three and turns txt_thritydays blue.
        if (is7) {
            findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_one));

            txt_sevendays.setTextColor(Color.parseColor("#22A0F9"));
            txt_thritydays.setTextColor(Color.parseColor("#999999"));
            txt_nintydays.setTextColor(Color.parseColor("#999999"));
            txt_fourteendays.setTextColor(Color.parseColor("#999999"));

        } else if (is14) {
            findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_two));

            txt_fourteendays.setTextColor(Color.parseColor("#22A0F9"));
            txt_sevendays.setTextColor(Color.parseColor("#999999"));
            txt_thritydays.setTextColor(Color.parseColor("#999999"));
            txt_nintydays.setTextColor(Color.parseColor("#999999"));

        } else if (is30) {
            findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_three));

            txt_thritydays.setTextColor(Color.parseColor("#22A0F9"));
            txt_sevendays.setTextColor(Color.parseColor("#999999"));
            txt_fourteendays.setTextColor(Color.parseColor("#999999"));
            txt_nintydays.setTextColor(Color.parseColor("#999999"));

        } else if (is90) {
            findViewById(R.id.rel_date_beformeal).setBackground(getDrawable(R.drawable.time_selected_four));

            txt_nintydays.setTextColor(Color.parseColor("#22A0F9"));
            txt_sevendays.setTextColor(Color.parseColor("#999999"));
            txt_fourteendays.setTextColor(Color.parseColor("#999999"));
            txt_thritydays.setTextColor(Color.parseColor("#999999"));

        }


        ((TextView) findViewById(R.id.trends_time_interval_tv)).setText(TrendsDataManager.dateRangeLabelWithOffset(interval, 0));

        // Rebuilds from TrendsDataManager on every call, so the new span and the current toggle
        // flags are both applied to the fresh data.
        view.setBrokenLineTrendData(buildTrendData(interval));
    }

    @Override
    protected void logic() {

    }

    @Override
    public void onClick(View v) {

        // Back closes the screen. Each series toggle flips its flag, restyles its switch and
        // label, and then passes both flags to the chart together.
        switch (v.getId()) {
            case R.id.rel_left:
                finish();
                break;

            case R.id.trends_view_beformeal:
                isBreforemealVisible = !isBreforemealVisible;
                findViewById(R.id.image_switch_beforemeal).setBackgroundResource(isBreforemealVisible ? R.drawable.switch_on_light_blue : R.drawable.switch_off);
                txt_beformeal.setTextColor(Color.parseColor(isBreforemealVisible ? "#6b6b6b" : "#cccccc"));

                view.setSeriesVisibility(isBreforemealVisible, isAftermealVisible);
                break;

            case R.id.trends_view_aftermeal:
                isAftermealVisible = !isAftermealVisible;
                findViewById(R.id.image_switch_aftermeal).setBackgroundResource(isAftermealVisible ? R.drawable.switch_on_light_yellow : R.drawable.switch_off);
                txt_aftermeal.setTextColor(Color.parseColor(isAftermealVisible ? "#6b6b6b" : "#cccccc"));
                view.setSeriesVisibility(isBreforemealVisible, isAftermealVisible);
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
        }
        // Runs for every click after the switch, including after finish() on the back button.
        super.onClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the saved span with a default of 7 and reapplies it through selectInterval, which
        // also writes it back.
        interval = SPManager.getIntValue("trends_time_bytimeofday_interval", 7);
        selectInterval(interval);
    }

}
