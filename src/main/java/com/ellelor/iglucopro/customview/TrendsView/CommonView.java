/*
 * Provides a base View with the paints, data lists, layout metrics and target thresholds that
 * trend charts share, plus helpers that turn a reading into a y pixel and find the highest and
 * lowest entry in valueList. The paints stay null until initPaints runs. valueToY reads
 * chartHeight, rangeSpan and labelPadding, so those must be set before drawing uses it. The blood
 * glucose unit is read from SPManager on every call and is not cached.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;

import java.util.ArrayList;
import java.util.List;

public class CommonView extends View {
    protected Paint textPaint;
    protected Paint linePaint;
    protected Paint pointPaint;
    protected Paint highlightPaint;
    protected Paint fillPaint;

    protected List<Integer> valueList = new ArrayList<>();
    protected List<? extends Object> dataItems = new ArrayList<>();
    protected List<TrendItem> bgDataItems = new ArrayList<>();
    protected List<List<Point>> pointGroups;
    protected TrendChartData chartData;
    protected float chartLeft;
    protected float xStep;
    protected float yStep;
    protected float chartHeight;
    protected float axisOffset;
    protected int rangeSpan;
    protected boolean needsRedraw = true;
    /**
     * Field initializers run after the View constructor returns, so getResources and getContext
     * already work here; the dp sizes are converted to pixels once per view.
     */
    protected int lineColor = getResources().getColor(R.color.line_trends_Y);
    protected float lineWidth = DensityUtil.dpToPx(getContext(), 1.5f);
    protected int textColor = getResources().getColor(R.color.text_trends_y);
    protected int gridCount;
    protected int textSize = DensityUtil.dpToPx(getContext(), 13.0f);
    protected int labelPadding = DensityUtil.dpToPx(getContext(), 11.0f);
    protected int trendState = 1;
    /**
     * The two threshold sets are independent: the two-argument setTargetRange writes only
     * targetLow and targetHigh, and the four-argument one writes only the range fields.
     */
    protected int targetLow = 76;
    protected int targetHigh = 110;
    protected int rangeLow = 76;
    protected int rangeMid = 110;
    protected int rangeHigh = 79;
    protected int rangeTop = 140;
    protected int sectionCount;

    public CommonView(Context context) {
        super(context);
    }

    public CommonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Maps a blood sugar value to a y coordinate inside the chart
    protected int valueToY(float value) {
        int ret = 0;
        // The unit must equal "mmol/L" exactly, and any other string takes the unconverted branch.
        // In mmol/L mode the value is divided by 18.0 before scaling. In both branches y grows
        // downward from chartHeight plus labelPadding. Example in mg/dL with chartHeight 300,
        // rangeSpan 200, labelPadding 30 and value 100: 300 - 100*300/200 + 30 = 180. rangeSpan
        // must be non-zero.
        if (SPManager.getUnit().getBloodSugar().equals("mmol/L")) {
            ret = (int) (chartHeight - value / 18.0 * (chartHeight) / rangeSpan + labelPadding);
        } else {
            ret = (int) (chartHeight - value * (chartHeight) / rangeSpan + labelPadding);
        }

        return ret;
    }

    /**
     * Stores the flag that getTrendFlag reads back and returns the same value unchanged.
     */
    public int setTrendFlag(int value) {
        this.trendState = value;
        return value;
    }

    /**
     * Line height as descent minus ascent, where ascent is negative; the font's leading is not
     * included.
     */
    protected int getTextHeight(Paint p) {
        Paint.FontMetrics metrics = p.getFontMetrics();
        return (int) (metrics.descent - metrics.ascent);
    }

    /**
     * Builds new paints from lineColor, lineWidth, textColor and textSize as they are at call
     * time, so later changes to those fields need another call before they take effect.
     */
    protected void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(Color.GREEN);
        pointPaint.setStrokeWidth(lineWidth);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(Color.GREEN);
        highlightPaint.setStrokeWidth(lineWidth);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        // fillPaint gets no colour here and keeps Paint's default black until a caller sets one.
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    protected void initChartData() {
        chartData = new TrendChartData();
    }

    /**
     * Linear scan of valueList. An empty list returns Integer.MIN_VALUE, which callers must check
     * for. For [80, 120, 95] the result is 120.
     */
    protected int getMaxY() {
        int max = Integer.MIN_VALUE;
        for (int value : valueList) {
            if (max < value) {
                max = value;
            }
        }
        return max;
    }


    /**
     * Mirrors getMaxY; an empty list returns Integer.MAX_VALUE, and [80, 120, 95] gives 80.
     */
    protected int getMinY() {
        int min = Integer.MAX_VALUE;
        for (int value : valueList) {
            if (min > value) {
                min = value;
            }
        }
        return min;
    }

    protected int getTrendFlag() {
        return trendState;
    }

    /**
     * Returns 5 for mmol/L and 100 for mg/dL or any other string, because the default branch keeps
     * the initial 100.
     */
    protected int getUnitValueByUnitType() {
        String type = SPManager.getUnit().getBloodSugar();
        int ret = 100;
        switch (type) {
            case "mg/dL":
                ret = 100;
                break;
            case "mmol/L":
                ret = 5;
                break;
            default:
                break;
        }
        return ret;
    }

    public void setTargetRange(int targetLow, int targetHigh) {
        this.targetLow = targetLow;
        this.targetHigh = targetHigh;
    }

    public void setTargetRange(int rangeLow, int rangeMid, int rangeHigh, int rangeTop) {
        this.rangeLow = rangeLow;
        this.rangeMid = rangeMid;
        this.rangeHigh = rangeHigh;
        this.rangeTop = rangeTop;
    }

}
