/*
 * Draws a horizontally scrollable weight trend chart. It shows day labels under the plot, value
 * labels right of a vertical axis line, horizontal grid lines, a dashed target line, per-day
 * markers, one edge-clipped polyline per marked series and rings on its visible points. Time maps
 * to x through pixelsPerSecond and startTime, which are set from the view width in onSizeChanged
 * or again in setBrokenLineTrendData. Added to that is chartData.startTime, a scroll offset in
 * seconds that drags and flings change through scrollBy and report to the PositionListener. onDraw
 * keeps a fixed order: drawXLabels sets chartHeight, which every later step reads, and
 * drawDataLines fills pointGroups, which drawDataPoints reads by series index.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.DecelerateInterpolator;

import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.data.BGData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;

import java.util.ArrayList;
import java.util.List;

public class BrokenLineWeightTrendView extends CommonView{



    public BrokenLineWeightTrendView(Context context) {
        this(context,null);
    }

    public BrokenLineWeightTrendView(Context context, AttributeSet attrs) {
        this(context, attrs,-1);
    }

    /**
     * The one- and two-argument constructors delegate here with null attributes and -1 as the
     * style, so init runs once per construction.
     */
    public BrokenLineWeightTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    /**
     * 时间戳 转换成控件坐标x值
     * */
    private int timeToX(long timeStamp){
        // Shifts the timestamp by the scroll offset and measures it from startTime. With offset 0,
        // a timestamp two days after the first day's start lands at leftPadding + 2 days of pixels
        // + leftOffset. That is the same x that drawDayMarkers gives day index 2, because
        // startTime sits leftOffset pixels' worth of seconds before that day start.
        return (int)(leftPadding  + (timeStamp + chartData.startTime -startTime)*pixelsPerSecond );
    }

    /**
     * Pixel gap between the left edge of the plotting band and the first day when unscrolled. It
     * is folded into startTime, added to every day x, and widens the upper scroll limit to
     * maxScrollX + leftOffset.
     */
    private int leftOffset = DensityUtil.dpToPx(getContext(),20);


    /**
     * 对超出控件左侧边的线段落点重新计算
     */
    private Point clipLeftPoint(Point p1, Point p2) {
        // Expects p1 left of leftPadding and p2 at or right of it, so p2.x - p1.x is positive.
        // Returns where segment p1-p2 crosses x = leftPadding. Both branches step back from p2 by
        // slope times (p2.x - leftPadding), one for a falling and one for a rising segment.
        // Example: p1 (-10,100), p2 (30,60) and leftPadding 0 give y = 40/40*30 + 60 = 90.
        Point reload = new Point();
        reload.x = leftPadding;
        if (p1.y > p2.y) {
            reload.y = (int) ((float) (p1.y - p2.y) * 1 / (p2.x - p1.x) * (p2.x - leftPadding) + p2.y);
        } else {
            reload.y = p2.y - (int) ((float) (p2.y - p1.y) * 1 / (p2.x - p1.x) * (p2.x - leftPadding));
        }

        return reload;
    }

    /**
     * Extra x shift for 30-day titles, subtitles and hints on top of xLabelOffset; at 0 dp those
     * texts start at the day x plus xLabelOffset.
     */
    private int labelOffsetX = DensityUtil.dpToPx(getContext(),0);


    private float yLabelGap = DensityUtil.dpToPx(getContext(),18);                        //y轴label和y轴线的距离
    /**
     * Text size for the subtitle row under day titles; titles start each item at the base
     * textSize.
     */
    private int dateTextSize = DensityUtil.dpToPx(getContext(),10);
    /**
     * Used as the text size of the 90-day subtitles drawn in the title row.
     */
    private int yLabelTextSize = DensityUtil.dpToPx(getContext(),14);
    private int leftPadding = DensityUtil.dpToPx(getContext(),0);                     //控件左侧预留位置
    private int labelSpacing = DensityUtil.dpToPx(getContext(),12);                  //图中预留label坐标轴间隔
    private int topPadding = DensityUtil.dpToPx(getContext(),11);                   //图表顶部预留位置

    /**
     * Subtracted twice from the view height when sizing chartHeight, and once more when placing
     * the title and subtitle rows above the bottom.
     */
    private int tickLength = DensityUtil.dpToPx(getContext(),5);


    private int bottomGap = DensityUtil.dpToPx(getContext(),10);         //x轴label 底边到 控件底边的距离


    private int xLabelSpacing = DensityUtil.dpToPx(getContext(),15);

    private int valueTopMargin = DensityUtil.dpToPx(getContext(),20);

    /**
     * Fixed height of one label row. drawXLabels subtracts it together with the measured text
     * height when sizing chartHeight, and places titles one row above the subtitles.
     */
    private int labelHeight = DensityUtil.dpToPx(getContext(),14);

    private int lineGap = DensityUtil.dpToPx(getContext(),3);       //x轴线距离label间隔

    /**
     * Added to a day's x before its texts are drawn. Subtitles and hints also need the day to be
     * this far past the left bound before they show.
     */
    private int xLabelOffset = DensityUtil.dpToPx(getContext(),3);

    private int dotRadius = DensityUtil.dpToPx(getContext(),2.5F);   //点半径

    /**
     * Lower bound of scrollX, set to the right edge of the plotting band. scrollX starts here, so
     * scrollX - minScrollX is the distance scrolled toward older days.
     */
    private float minScrollX;
    /**
     * Upper scroll bound before the extra leftOffset. It stays at Float.MAX_VALUE until the scale
     * is computed, so the upper clamp has no effect until then.
     */
    private float maxScrollX = Float.MAX_VALUE;

    /**
     * Created in initPaints; drawTargetLine sets its colour, width and dash on every draw.
     */
    private Paint targetPaint;

    /**
     * Target in tenths of the chart unit, because drawTargetLine divides it by 10. So 150 is 15.0,
     * or 15.0 / 2.2063 when the unit is kg.
     */
    private int targetWeight = 150;
    /**
     * 初始化相关参数
     */
    private void init(Context context, AttributeSet attrs) {
        // Construction only runs initChartData; the scale and scroll state wait until both the
        // size and the data are known.
        initChartData();
    }

    /**
     * Day index of dataItems[0] relative to the first day of the window, computed as count minus
     * weightDayCount. With 7 days shown and 10 days of data it is -3, so the first three items sit
     * left of the window until scrolled in.
     */
    private int startDayIndex;




    private void drawTargetLine(Canvas canvas) {
        Log.e("canvas", "mTargetWeightValue = " + targetWeight + " mMaxYPoint = " + rangeSpan + " mMinYPoint = " + sectionCount);

        float value;
        // The range check below uses this converted value, while valueToY2 receives targetWeight /
        // 10 and applies the kg division itself, so both work from the same number.
        if (SPManager.getUnit().getWeight().equals("kg")){
            value = (targetWeight/10f) /2.2063f;
        }else {
            value = targetWeight / 10f;
        }

        // Draws only when sectionCount <= value <= rangeSpan and value > 0. For example, with
        // range 50..100 and targetWeight 750 in a non-kg unit, 75.0 passes and the line goes at
        // valueToY2(75).
        if (!(value >rangeSpan) && ! (value < sectionCount)) {
            if (value <= 0) {
                return;

            }
            int coordinateY = valueToY2((float) targetWeight / 10);
            Log.e("canvas", "coordinateY = " + coordinateY);
            targetPaint.setColor(Color.parseColor("#FF00C9A0"));
            targetPaint.setStrokeWidth(4);
            float[] dashPathValues = {10, 10,};
            PathEffect pathEffect = new DashPathEffect(dashPathValues, 2);
            targetPaint.setPathEffect(pathEffect);
            canvas.save();
            Path path = new Path();
            path.reset();
            // Starts at the moving left bound from getOutOfRange, so the line stays out of the
            // empty area left of the oldest day, and ends at the axis line.
            path.moveTo(leftPadding + getOutOfRange(), coordinateY);
            path.lineTo(leftPadding + chartLeft, coordinateY);
            canvas.drawPath(path, targetPaint);

            canvas.restore();
        }
    }




    /**
     * 点击状态
     */
    private float lastTouchX;
    private float scrollX; //滚动的距离
    /**
     * True from the fling animator's start until it ends or is cancelled; touch and new data
     * cancel a running fling only while this is set.
     */
    private boolean isFlinging = false;

    /**
     * Obtained on the first tracked event and recycled on ACTION_UP or ACTION_CANCEL, so each
     * gesture starts with fresh samples.
     */
    private VelocityTracker velocityTracker;

    private void trackVelocity(MotionEvent ev) {
        // Called for every event that reaches the scroll logic, including ACTION_DOWN, so the
        // tracker has samples from the whole gesture by ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private float pixelsPerSecond;  //每秒钟的像素宽度
    private long startTime;         //x轴最左侧的时间
    /**
     * Farthest scroll offset in seconds, measured from the window's startTime back to the start of
     * the day of TrendsDataManager.weightMinTime; 90-day charts round it up to whole three-day
     * steps. Offsets beyond it only move the left drawing bound, through getOutOfRange.
     */
    private long maxOffset;

    /**
     * 将时间转化为像素数量
     */
    private int durationToPixels(long seconds) {
        // Truncates toward zero, so offsets turn into whole pixels before they are added to day
        // positions.
        return (int) (seconds * pixelsPerSecond);
    }

    /**
     * 对超出控件右侧边的线段落点重新计算
     */
    private Point clipRightPoint(Point p1, Point p2) {
        // Mirror of clipLeftPoint for the right edge at leftPadding + chartLeft: it expects p1 at
        // or left of the edge and p2 beyond it, and walks back from p2 along the segment. Example:
        // p1 (600,50), p2 (800,150) and an edge at 700 give y = 150 - 100/200*100 = 100.
        Point reload = new Point();
        reload.x = (int) (leftPadding+chartLeft);
        if (p1.y > p2.y) {
            reload.y = (int) ((float) (p1.y - p2.y) * 1 / (p2.x - p1.x) * (p2.x - leftPadding-chartLeft) + p2.y);
        } else {
            reload.y = p2.y - (int) ((float) (p2.y - p1.y) * 1 / (p2.x - p1.x) * (p2.x - leftPadding-chartLeft));
        }

        return reload;
    }


    /**
     * 平移时间坐标轴并更新视图
     *
     * @param distance 距离
     */
    private void scrollBy(float distance) {
        // Pixels become seconds truncated to whole seconds; at about 130 px per day one pixel is
        // about 664 seconds. A positive distance raises the offset and moves content right,
        // bringing older days in from the left.
        final long duration = (long) (distance / pixelsPerSecond);
        chartData.startTime += duration;
        // The offset never goes below zero, the unscrolled position that shows the window ending
        // with endTime's day.
        if (chartData.startTime < 0) {
            chartData.startTime = 0;
        }
        // The listener sees the offset capped at maxOffset, although the stored offset can run
        // past it by up to leftOffset pixels' worth of seconds.
        if (mPositionListener != null) {
            if (chartData.startTime > maxOffset) {
                mPositionListener.onPositionChanged(maxOffset);
            } else {
                mPositionListener.onPositionChanged(chartData.startTime);
            }

        }

        // Every element reads chartData.startTime at draw time, so a redraw is all that is needed
        // to show the new position.
        postInvalidate();
    }

    private void drawGridLines(Canvas canvas){

        // Two lines per y label: n labels give 2n - 1 lines, n of them at the labels (even i) and
        // n - 1 halfway between them (odd i).
        int count = valueList.size() *2;
        if(count > 0){
            canvas.save();
            linePaint.setPathEffect(new DashPathEffect(new float[]{2,0},4));
            linePaint.setStrokeWidth(2);    //线框的宽度
            float lineX = leftPadding + getOutOfRange();         //线框在X轴上的位置（x轴距离控件左侧的距离）
            float lineXEnd = leftPadding + chartLeft;     //线框在X轴上的结束位置
            for(int i=0;i<count-1;i++) {
                Path path;
                float lineY;
                if (i % 2 == 0) {
                    linePaint.setColor(Color.parseColor("#7fBFBFBF"));
                    // A {2,0} dash has no gap, so even lines are continuous and odd lines are
                    // 4-on, 4-off dashes.
                    linePaint.setPathEffect(new DashPathEffect(new float[]{2,0},2));
                    // Line i sits i * minValue / 2 above the bottom of the value range. Example:
                    // with range 50..100, chartData.minValue 10, chartHeight 400 and topPadding
                    // 30, i = 1 gives 400 - 10*400/100 + 30 = 390. i = 2 gives 350, where
                    // drawYLabels puts its second label.
                    lineY = chartHeight - chartData.minValue * i * chartHeight/((rangeSpan-sectionCount)*2) + topPadding;                           //线框在Y轴上的位置(y轴距离顶部的距离)
                    path = new Path();
                }else {
                    linePaint.setColor(Color.parseColor("#E5E5E5"));
                    linePaint.setPathEffect(new DashPathEffect(new float[]{4,4},4));
                    lineY = chartHeight - chartData.minValue * i * chartHeight / ((rangeSpan-sectionCount)*2) + topPadding;                           //线框在Y轴上的位置(y轴距离顶部的距离)
                    path = new Path();
                }
                path.reset();
                path.moveTo(lineX, lineY);
                path.lineTo(lineXEnd, lineY);
                canvas.drawPath(path, linePaint);
            }
            canvas.restore();
        }
    }
    /**
     * 将纵向值转化为控件坐标y值
     */
    private int valueToY2(float value) {
        // Maps linearly so that sectionCount (getMinY) sits at topPadding + chartHeight and
        // rangeSpan (getMaxY) sits at topPadding; values outside the range fall outside that band.
        // Example: with range 50..100, chartHeight 400 and topPadding 30, value 75 gives 400 -
        // 25*400/50 + 30 = 230.
        float mYheight = 0;
        mYheight = chartHeight;
        // With the kg unit the input is divided by 2.2063 first, so measurements and the target
        // line are scaled the same way before mapping.
        if (SPManager.getUnit().getWeight().equals("kg")){
             value = value / 2.2063f;
        }

        return (int)(mYheight - (value - sectionCount) * chartHeight/(rangeSpan-sectionCount) + topPadding);
    }

    private void releaseVelocityTracker() {
        // Clearing the field makes the next gesture obtain a new tracker in trackVelocity.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void drawDayMarkers(Canvas canvas){
        // One vertical marker per data item, at the start of day startDayIndex + i. An item is
        // skipped when its x falls outside the range from 5 px left of the getOutOfRange bound up
        // to, but not including, the axis line.
        int count = dataItems.size();
        if(count > 0) {
            //绘日期竖线
            canvas.save();
            float lineY1 = chartHeight + topPadding;
            Path path;
            // Only counts 7, 14, 30 and 90 draw anything. The first three cases behave the same:
            // expanded items get a continuous line from the top down into the label rows, and the
            // others get a faint dashed line down to the chart bottom.
            switch (chartData.count) {
                case 7://7天
                    for (int i = 0; i < count; i++) {
                        // Example: about 130 px per day, startDayIndex -3, i = 5, offset 0 and
                        // leftOffset 60 give x = leftPadding + 2*130 + 60 = leftPadding + 320.
                        float lineX = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                        if (lineX >= (leftPadding-5+getOutOfRange()) && lineX < leftPadding + chartLeft) {
                            if (((TrendChartData.ChartOptions) dataItems.get(i)).isExpanded()) {//高亮
                                linePaint.setPathEffect(new DashPathEffect(new float[]{2,0},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#CCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX, 0);
                                // Ends lineGap above the subtitle baseline used in drawXLabels, so
                                // the highlighted line runs past the chart bottom into the title
                                // row.
                                path.lineTo(lineX, yStep - tickLength - bottomGap - lineGap);
                            } else {//非高亮
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4,4},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX, 0);
                                path.lineTo(lineX, lineY1);
                            }
                            canvas.drawPath(path, linePaint);
                        }
                    }
                    break;
                case 14:
                    for (int i = 0; i < count; i++) {
                        float lineX = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                        if (lineX >= (leftPadding-5+getOutOfRange()) && lineX < leftPadding + chartLeft) {
                            if (((TrendChartData.ChartOptions) dataItems.get(i)).isExpanded()) {//高亮
                                linePaint.setPathEffect(new DashPathEffect(new float[]{2,0},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#CCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX, 0);
                                path.lineTo(lineX, yStep - tickLength - bottomGap - lineGap);
                            } else {//非高亮
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4,4},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX, 0);
                                path.lineTo(lineX, lineY1);
                            }
                            canvas.drawPath(path, linePaint);
                        }
                    }
                    break;
                case 30:
                    for (int i = 0; i < count; i++) {
                        float lineX = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                        if (lineX >= (leftPadding-5+getOutOfRange()) && lineX < leftPadding + chartLeft) {
                            if (((TrendChartData.ChartOptions) dataItems.get(i)).isExpanded()) {//高亮
                                linePaint.setPathEffect(new DashPathEffect(new float[]{2,0},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#CCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX, 0);
                                path.lineTo(lineX, yStep - tickLength - bottomGap - lineGap);
                            } else {//非高亮
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4,4},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX,0);
                                path.lineTo(lineX,lineY1);
                            }
                            canvas.drawPath(path,linePaint);
                        }
                    }
                    break;
                case 90:
                    for (int i = 0; i < count; i++) {
                        // For 90 days, locked items get the faint dashed line and expanded items
                        // get a filled dot of radius dotRadius on the chart's bottom edge; one
                        // item can get both.
                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        if (options.isLocked()){
                            float lineX = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                            if (lineX >= (leftPadding-5+getOutOfRange()) && lineX < leftPadding + chartLeft) {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4,4},4));
                                linePaint.setStrokeWidth(2);    //线框的宽度
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                path = new Path();
                                path.reset();
                                path.moveTo(lineX,0);
                                path.lineTo(lineX,lineY1);
                                canvas.drawPath(path,linePaint);
                            }
                        }
                        if (options.isExpanded()){//高亮
                            float cx = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                            if (cx >= (leftPadding-5+getOutOfRange()) && cx < leftPadding + chartLeft) {
                                highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(),2.5F));
                                highlightPaint.setStyle(Paint.Style.FILL);
                                highlightPaint.setColor(Color.parseColor("#999999"));
                                canvas.drawCircle(cx,chartHeight + topPadding,dotRadius,highlightPaint);
                            }
                        }
                    }
                    break;
            }
            canvas.restore();
        }
    }

    private void startFling() {
        // Velocity is in px per second. Below 10000 px/s the animator starts at |v| / 10,
        // otherwise at 1000. For example, -4000 px/s starts at 400 and lasts 1200 ms. The duration
        // grows with |v| without a cap, so 20000 px/s runs 6000 ms from 1000.
        final float velocity = getVelocity();
        if (Math.abs(velocity) < 10000) {
            flingAnimator = ValueAnimator.ofFloat(Math.abs(velocity) / 10000 * 1000, 0);
        } else {
            flingAnimator = ValueAnimator.ofFloat(1000,0);
        }

        flingAnimator.setDuration((long) (Math.abs(velocity) / 10000 * 1000*3));
        flingAnimator.setInterpolator(new DecelerateInterpolator());
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value is a per-frame step, not a running total. Each frame moves
                // half of it, so a first frame at 400 moves 200 px, and the total distance depends
                // on how many frames run.
                float distance = (float) valueAnimator.getAnimatedValue() / 2;
                // Negative velocity (finger moving left) scrolls toward the newest days and stops
                // at minScrollX. Positive velocity scrolls toward older days and stops at
                // maxScrollX + leftOffset. The last step is shortened to land exactly on the
                // bound. At zero velocity neither branch runs.
                if (velocity < 0 && scrollX > minScrollX) {
                    if (scrollX - distance < minScrollX) {
                        distance = scrollX - minScrollX;
                        scrollX = minScrollX;
                    } else {
                        scrollX -= distance;
                    }
                    scrollBy(-distance);
                } else if (velocity > 0 && scrollX < maxScrollX+leftOffset) {
                    if (scrollX + distance > maxScrollX+leftOffset) {
                        distance = maxScrollX+leftOffset - scrollX;
                        scrollX = maxScrollX+leftOffset;
                    } else {
                        scrollX += distance;
                    }
                    scrollBy(distance);
                }
            }
        });
        // isFlinging follows the animator's lifetime, so onTouchEvent and setBrokenLineTrendData
        // know to cancel it.
        flingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isFlinging = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isFlinging = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isFlinging = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        flingAnimator.start();
    }

    /**
     * A new animator is built by each startFling; the previous one is cancelled only while
     * isFlinging is still set.
     */
    ValueAnimator flingAnimator;

    //画纵坐标
    private void drawAxisLine(Canvas canvas){
        // Vertical line at leftPadding + chartLeft, the right edge of the plotting band, running
        // from the top of the view to the chart bottom. Polylines, their dashed extensions and the
        // grid stop here, and the y labels sit to its right.
        canvas.save();
        linePaint.setPathEffect(new DashPathEffect(new float[]{2,0},4));
        linePaint.setStrokeWidth(2);    //线框的宽度
        linePaint.setColor(Color.parseColor("#7fBFBFBF"));
        Path path = new Path();
        path.reset();
        path.moveTo(leftPadding + chartLeft, 0);
        path.lineTo(leftPadding + chartLeft, chartHeight + topPadding);
        canvas.drawPath(path, linePaint);
    }

    //画Y轴坐标label
    private void drawYLabels(Canvas canvas){
        canvas.save();
        int count = valueList.size();
        if(count > 0) {
            for (int i = 0; i < count; i++) {
                textPaint.setColor(textColor);
                // Label i is drawn i * minValue above the bottom, matching the even grid lines.
                // The positions assume valueList[i] equals sectionCount + i * minValue, while the
                // text is whatever the list holds.
                float mY = chartHeight - chartData.minValue * i * chartHeight / (rangeSpan-sectionCount) + topPadding;
                String value = String.valueOf(valueList.get(i));          //y轴刻度label
                float textHeight = getTextHeight(textPaint);
                // x = xStep - labelSpacing - yLabelGap, which is labelSpacing / 2 right of the
                // axis line given chartLeft from onSizeChanged. A quarter of the text height added
                // to the baseline roughly centres the digits on the grid line.
                canvas.drawText(value, xStep  - labelSpacing- yLabelGap, mY + textHeight / 4, textPaint);
            }

        }
        canvas.restore();
    }

    //画X轴坐标label
    private void drawXLabels(Canvas canvas){
        // Runs first in onDraw because item 0 of every case resets chartHeight from its measured
        // text height. The view height loses two ticks, bottomGap, that height, one labelHeight
        // row, lineGap and topPadding. Example: 600-15-30-28-15-42-9-33 = 428. With no items
        // chartHeight keeps its previous value.
        int count = dataItems.size();
        if(count > 0) {
            canvas.save();
            // Rows from top to bottom are the title, the subtitle (enabled items, dateTextSize)
            // and the hint (selected items, 10 dp, at yStep - lineGap). The right bound subtracts
            // the title width so a title never crosses the axis line.
            switch (chartData.count) {
                case 7://7天
                    for (int i = 0; i < count; i++) {
                        textPaint.setTextSize(textSize);
                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        float mX = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                        Rect rect = new Rect();
                        textPaint.getTextBounds(options.getTitle(), 0, options.getTitle().length(), rect);
                        float labelHeight = rect.height();
                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0){
                            chartHeight = yStep - tickLength - bottomGap - labelHeight - tickLength - this.labelHeight - lineGap - topPadding;
                        }
                        // For 7 days every item in range gets a title; its subtitle and hint also
                        // need the day to be more than xLabelOffset past the left bound.
                        if (mX > (leftPadding-5+getOutOfRange()) && mX <= leftPadding + chartLeft - rect.width()) {
                            canvas.drawText(options.getTitle(), mX+xLabelOffset, yStep - tickLength - bottomGap -this.labelHeight - lineGap, textPaint);
                            if (options.isEnabled()&&mX>(leftPadding-5+getOutOfRange()+xLabelOffset)){
                                textPaint.setTextSize(dateTextSize);
                                canvas.drawText(options.getSubtitle(), mX+xLabelOffset, yStep - tickLength - bottomGap, textPaint);
                                if (options.isSelected()&&mX>=(leftPadding-5+getOutOfRange()+xLabelOffset)){
                                    textPaint.setColor(Color.parseColor("#999999"));
                                    textPaint.setTextSize(DensityUtil.dpToPx(getContext(),10));
                                    canvas.drawText(options.getHint(), mX+xLabelOffset, yStep - lineGap, textPaint);
                                }
                            }
                        }
                    }
                    break;
                case 14://14天
                    for (int i = 0; i < count; i++) {
                        textPaint.setTextSize(textSize);
                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        float mX = leftPadding + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                        Rect rect = new Rect();
                        textPaint.getTextBounds(options.getTitle(), 0, options.getTitle().length(), rect);
                        float labelHeight = rect.height();
                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0){
                            chartHeight = yStep - tickLength - bottomGap - labelHeight - tickLength - this.labelHeight - lineGap - topPadding;
                        }
                        // For 14 days titles appear only for highlighted items; subtitles and
                        // hints are checked against the left bound only.
                        if (options.isHighlighted()) {
                            if (mX >= (leftPadding-5+getOutOfRange()) && mX <= leftPadding + chartLeft - rect.width()) {
                                canvas.drawText(options.getTitle(), mX + xLabelOffset, yStep - tickLength - bottomGap - this.labelHeight - lineGap, textPaint);
                            }
                        }
                        if (options.isEnabled()&&mX>=(leftPadding-5+getOutOfRange()+xLabelOffset)){
                            textPaint.setTextSize(dateTextSize);
                            canvas.drawText(options.getSubtitle(), mX+xLabelOffset, yStep - tickLength - bottomGap, textPaint);
                            if (options.isSelected()&&mX>=(leftPadding-5+getOutOfRange()+xLabelOffset)){
                                textPaint.setColor(Color.parseColor("#999999"));
                                textPaint.setTextSize(DensityUtil.dpToPx(getContext(),10));
                                canvas.drawText(options.getHint(), mX+xLabelOffset, yStep - lineGap, textPaint);
                            }
                        }
                    }
                    break;
                case 30:
                    for (int i = 0; i < count; i++) {
                        textPaint.setTextSize(textSize);
                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        Rect rect = new Rect();
                        textPaint.getTextBounds(options.getTitle(), 0, options.getTitle().length(), rect);
                        float labelHeight = rect.height();
                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0){
                            chartHeight = yStep - tickLength - bottomGap - labelHeight - tickLength - this.labelHeight - lineGap - topPadding;
                        }
                        // For 30 days titles appear only for visible items and subtitles for
                        // enabled ones, both placed from an x already shifted by xLabelOffset.
                        if (options.isVisible()) {
                            float mXLabel = leftPadding + xLabelOffset + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                            if (mXLabel>=(leftPadding-5+getOutOfRange())&& mXLabel <= leftPadding + chartLeft - rect.width()) {
                                canvas.drawText(options.getTitle(), mXLabel+labelOffsetX , yStep - tickLength - bottomGap - this.labelHeight - lineGap, textPaint);
                            }
                        }
                        if (options.isEnabled()){
                            float mXLabel = leftPadding + xLabelOffset + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                            if (mXLabel>=(leftPadding-5+getOutOfRange()+xLabelOffset)){
                                textPaint.setTextSize(dateTextSize);
                                canvas.drawText(options.getSubtitle(), mXLabel+labelOffsetX, yStep - tickLength - bottomGap, textPaint);
                                if (options.isSelected()&&mXLabel>=(leftPadding-5+getOutOfRange()+xLabelOffset)){
                                    textPaint.setColor(Color.parseColor("#999999"));
                                    textPaint.setTextSize(DensityUtil.dpToPx(getContext(),10));
                                    canvas.drawText(options.getHint(), mXLabel+labelOffsetX, yStep - lineGap, textPaint);
                                }
                            }
                        }
                    }
                    break;
                case 90:
                    for (int i = 0; i <count; i++) {
                        // For 90 days only expanded items get text. The subtitle, measured here
                        // instead of the title, goes in the title row at mX - xLabelOffset, which
                        // cancels the offset in mX so the text starts on the day marker. Selected
                        // items add their hint in the subtitle row. The colour is reset for each
                        // item.
                        textPaint.setColor(Color.parseColor("#6B6B6B"));
                        textPaint.setTextSize(yLabelTextSize);
                        TrendChartData.ChartOptions bloodGlucoseOptions = (TrendChartData.ChartOptions) dataItems.get(i);
                        float mX = leftPadding + xLabelOffset + (startDayIndex + i) * pixelsPerSecond * 86400.0F + durationToPixels(chartData.startTime)+leftOffset;
                        Rect rect = new Rect();
                        textPaint.getTextBounds(bloodGlucoseOptions.getSubtitle(), 0, bloodGlucoseOptions.getSubtitle().length(), rect);
                        float labelHeight = rect.height();
                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0){
                            chartHeight = yStep - tickLength - bottomGap - labelHeight - tickLength - this.labelHeight - lineGap - topPadding;
                        }

                        if (bloodGlucoseOptions.isExpanded()) {
                            if (mX>=(leftPadding-5+getOutOfRange())&& mX <= leftPadding + chartLeft - rect.width()) {
                                canvas.drawText(bloodGlucoseOptions.getSubtitle(), mX-xLabelOffset, yStep - tickLength - bottomGap - this.labelHeight - lineGap, textPaint);
                            }
                            if (bloodGlucoseOptions.isSelected()&&mX>=(leftPadding-5+getOutOfRange()+xLabelOffset)){
                                textPaint.setColor(Color.parseColor("#999999"));
                                textPaint.setTextSize(DensityUtil.dpToPx(getContext(),10));
                                canvas.drawText(bloodGlucoseOptions.getHint(), mX-xLabelOffset, yStep - tickLength - bottomGap, textPaint);
                            }

                        }
                    }
                    break;
            }
            canvas.restore();
        }

    }


    /**
     * 画数据线
     *
     * @param canvas 画布
     */
    private void drawDataLines(Canvas canvas) {
        // Builds one list of screen points per series in bgDataItems and stores the lists in
        // pointGroups, adding one list for every series whether marked or not, so drawDataPoints
        // can index them in step with bgDataItems. Only marked series are drawn.
        int countItem = bgDataItems.size();

       if (countItem > 0){
            pointGroups = new ArrayList<>();
            for (TrendItem item : bgDataItems) {
                List<Point> points = new ArrayList<>();
                List<BGData> bgDataList = item.bgDataList;
                int count = bgDataList.size();
                Point lastPoint = null;
                Point lastPoint2 = null;
                // Keeps only what the visible band needs: the last point left of it, every point
                // inside it and the first point right of it. The loop stops at that first right
                // point, so it relies on bgDataList being in time order.
                for (int i = 0; i < count; i++) {
                    Point point = new Point();
                    point.x = timeToX(bgDataList.get(i).getMeasureTime());
                    point.y = valueToY2(bgDataList.get(i).getValue());
                    // Each later left point overwrites this, so only the one nearest the band
                    // survives.
                    if (point.x < leftPadding) {  //一个点的x坐标小于控件左侧边
                        lastPoint = point;      //记录这个点
                    }
                    if (point.x > (leftPadding + chartLeft)) {    //一个点的x坐标大于控件右侧边
                        // With points already kept, the right point closes the line; otherwise it
                        // is held in lastPoint2 in case a segment spans the whole band.
                        if (points.size() > 0) {
                            points.add(point);
                        } else {
                            lastPoint2 = point;
                        }
                        break;
                    }
                    if ((point.x >= (leftPadding)) && (point.x <= (leftPadding + chartLeft))){    //一个点的坐标在控件内
                        // The held left point is added once, before the first in-band point, so
                        // the line can be clipped at the left edge.
                        if (lastPoint != null) {
                            points.add(lastPoint);
                            lastPoint = null;
                        }
                        points.add(point);
                    }
                }

                // When no point lies in the band, the neighbours on each side are kept so a
                // segment crossing the band is still drawn edge to edge. If only a left point
                // exists, it remains alone to be drawn as a level line.
                if (points.size() == 0){
                    if (lastPoint != null) {
                        points.add(lastPoint);
                    }
                    if (lastPoint2 != null) {
                        points.add(lastPoint2);
                    }
                }


                if(item.isMarked){
                    int size = points.size();
                    if (size>0){
                        canvas.save();
                        Path path = new Path();  // 划线
                        path.reset();
                        //虚线
                        Path dashPath = new Path(); // 划线
                        dashPath.reset();

                        pointPaint.setStrokeWidth(lineWidth);    //线框的宽度
                        // The series' measureValue is used as the line colour.
                        lineColor = item.measureValue;
                        pointPaint.setColor(lineColor);
                        for (int j=0;j<size;j++){
                                if (j == 0) {
                                    // An end lying off either side is replaced by its crossing
                                    // point on that edge. The left case needs a following point
                                    // and the right case a preceding one, hence size > 1.
                                    if (points.get(j).x < leftPadding && size > 1) {
                                        Point p = clipLeftPoint(points.get(j), points.get(j + 1));
                                        path.moveTo(p.x, p.y);
                                    } else {
                                        path.moveTo(points.get(j).x, points.get(j).y);
                                    }

                                } else if (j == (size - 1) && points.get(j).x > (leftPadding + chartLeft) && size > 1) {
                                    Point p = clipRightPoint(points.get(j - 1), points.get(j));
                                    path.lineTo(p.x, p.y);
                                } else {
                                    path.lineTo(points.get(j).x, points.get(j).y);
                                }
                        }

                        pointPaint.setColor(lineColor);
                        if (size > 1){
                            canvas.drawPath(path, pointPaint);
                        }

                        // When the newest kept point is inside the band, a dashed line runs level
                        // from it to x = xStep - 1.5 * labelSpacing - yLabelGap, which equals
                        // leftPadding + chartLeft, the axis line.
                        if ((points.get(size-1).x >= leftPadding) && (points.get(size-1).x <= leftPadding + chartLeft)){
                            pointPaint.setPathEffect(new DashPathEffect(new float[]{10,10}, 2));   //设置路径添加效果
                            dashPath.moveTo(points.get(size - 1).x, points.get(size - 1).y);
                            dashPath.lineTo(xStep - labelSpacing - (labelSpacing / 2) -yLabelGap, points.get(size - 1).y);
                            canvas.drawPath(dashPath, pointPaint);
                        }

                        // A single kept point left of the band means the series has no reading in
                        // or after the window, so its value is drawn as a dashed level line across
                        // the whole band.
                        if (size == 1){
                            if (points.get(size-1).x < leftPadding){
                                pointPaint.setPathEffect(new DashPathEffect(new float[]{10,10}, 2));   //设置路径添加效果
                                dashPath.moveTo(leftPadding, points.get(size - 1).y);
                                dashPath.lineTo(xStep - labelSpacing - (labelSpacing / 2)- yLabelGap, points.get(size - 1).y);
                                canvas.drawPath(dashPath, pointPaint);
                            }
                        }

                        // White dots of the paint's stroke width mark in-band points only;
                        // drawDataPoints later adds rings around the same points.
                        for(int j=0;j<size;j++){
                            pointPaint.setColor(Color.WHITE);
                            if ((points.get(j).x >= leftPadding) && (points.get(j).x <= leftPadding + chartLeft)){
                                canvas.drawPoint((float) points.get(j).x,(float)points.get(j).y,pointPaint);
                            }
                        }
                    }
                }
                // Added for every series, drawn or not, so indexes stay aligned with bgDataItems.
                pointGroups.add(points);
            }
            canvas.restore();
        }
    }

    /**
     * Offset of the left drawing bound in pixels. When scrolling is possible (needsRedraw) it is 0
     * until the offset passes maxOffset and then grows with the excess; for example, 0.0015 px/s
     * and 20000 s past maxOffset give 30 px. Without scrolling it is leftOffset, so grids and
     * labels start where the first day does.
     */
    private float getOutOfRange() {

        if (needsRedraw) {
            if ((chartData.startTime) > maxOffset ) {
                return ((chartData.startTime) - maxOffset) * pixelsPerSecond;
            }
        } else {
            return leftOffset;
        }
        return  0;
    }

    /**
     * Velocity in pixels per second along x from the samples so far. It is 0 when no tracker
     * exists, which makes startFling a zero-length animation that moves nothing.
     */
    private float getVelocity(){
        if(velocityTracker != null){
            velocityTracker.computeCurrentVelocity(1000);           //计算速率的单位，这里是px/s 即每秒移动的像素数
            return velocityTracker.getXVelocity();                  //得到在X方向的移动速度
        }
        return 0;
    }



    /**
     * Notified from scrollBy after each drag or fling step.
     */
    private PositionListener mPositionListener;


    //画点
    private void drawDataPoints(Canvas canvas) {
        // Reads the pointGroups that drawDataLines built in the same onDraw. For each in-band
        // point of a marked series it draws a white ring of radius 1.5 dp, then a ring of radius
        // 2.5 dp in the series' measureType colour, both with a 1.5 dp stroke.
        int countItem = bgDataItems.size();
        if(countItem > 0){
            canvas.save();
            for (int i = 0; i < countItem; i++) {
                TrendItem item = bgDataItems.get(i);
                if (item.isMarked) {
                    int size = pointGroups.get(i).size();

                    for (int j = 0; j < size; j++) {
                        if ((pointGroups.get(i).get(j).x >= (leftPadding)) && (pointGroups.get(i).get(j).x <= (leftPadding + chartLeft))) {
                            int measuredValue = item.measureType;
                            highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 1.5F));
                            highlightPaint.setStyle(Paint.Style.STROKE);
                            highlightPaint.setColor(Color.WHITE);
                            canvas.drawCircle((float) pointGroups.get(i).get(j).x, (float) pointGroups.get(i).get(j).y, DensityUtil.dpToPx(getContext(), 1.5F), highlightPaint);
                            highlightPaint.setStyle(Paint.Style.STROKE);
                            highlightPaint.setColor(measuredValue);
                            canvas.drawCircle((float) pointGroups.get(i).get(j).x, (float) pointGroups.get(i).get(j).y, DensityUtil.dpToPx(getContext(), 2.5F), highlightPaint);
                        }
                    }

                }
            }

            canvas.restore();
        }
    }

    @Override
    protected void initPaints() {
        // Runs at the start of every onDraw, so targetPaint is rebuilt each frame before
        // drawTargetLine configures it.
        super.initPaints();
        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setStyle(Paint.Style.STROKE); //设置空心
    }



    public void setPositionListener(PositionListener mPositionListener) {
        this.mPositionListener = mPositionListener;
    }
    /**
     * 绘制组件
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Later calls paint over earlier ones, so data lines and points sit above the grid, target
        // line and day markers.
        super.onDraw(canvas);
        initPaints();
        drawXLabels(canvas);
        drawYLabels(canvas);
        drawAxisLine(canvas);
        drawGridLines(canvas);
        drawTargetLine(canvas);
        drawDayMarkers(canvas);
        drawDataLines(canvas);
        drawDataPoints(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.e("hss","onLayout");
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        xStep = w;
        yStep = h;
        // chartLeft is the width of the plotting band: the view width less leftPadding, 1.5 *
        // labelSpacing and yLabelGap, which leaves room for the y labels on the right. Example:
        // width 1080, leftPadding 0, labelSpacing 36 and yLabelGap 54 give 1080 - 36 - 54 - 18 =
        // 972.
        chartLeft = xStep - leftPadding- labelSpacing -yLabelGap -labelSpacing/2; //图表在X轴上的宽度
        // Skipped until data with a day count exists; setBrokenLineTrendData repeats the same
        // steps once data arrives.
        if(chartData.count > 0){
            minScrollX = leftPadding + chartLeft;
            scrollX = leftPadding + chartLeft;
            // The band minus leftOffset holds count days. Example: (972 - 60) / (7 * 86400) is
            // about 0.00151 px per second, roughly 130 px per day.
            pixelsPerSecond = (chartLeft-leftOffset) / (chartData.count * 86400L);     //每秒钟的像素宽度
            // Takes the start of endTime's day (endTime minus endTime % 86400), moves back count -
            // 1 days, then back by the seconds that leftOffset pixels cover, so the first day
            // begins leftOffset pixels inside the band. The sum is evaluated in float before the
            // cast to long.
            startTime = (long) (chartData.endTime - (chartData.count-1) * 86400L - chartData.endTime % 86400L - leftOffset/pixelsPerSecond);
            // maxOffset is the number of seconds from startTime back to the start of the earliest
            // weight day, and maxScrollX is that span in pixels beyond minScrollX.
            long minDayStart = TrendsDataManager.weightMinTime - TrendsDataManager.weightMinTime % 86400L;
            maxScrollX = (startTime - minDayStart) * pixelsPerSecond +minScrollX;//用于限制滚动范围
            maxOffset = startTime - minDayStart;
            // 90-day charts round up to whole three-day steps: 10 days becomes (10 / 3 + 1) * 3 =
            // 12 days. A fractional day is dropped first, so 10.5 days also becomes 12.
            if (chartData.count == 90) {
                if((maxOffset / 86400L)%3 !=0){
                    maxOffset = ((maxOffset / 86400L) / 3 + 1) * 3 * 86400L;
                    maxScrollX = maxOffset * pixelsPerSecond + minScrollX;
                }
            }
            // True when the earliest weight record is older than the first day shown; this enables
            // touch scrolling and the moving getOutOfRange bound.
            needsRedraw = TrendsDataManager.weightMinTime < (startTime + leftOffset/pixelsPerSecond);
        }
        // Value range for y mapping: rangeSpan holds getMaxY and sectionCount holds getMinY.
        valueList = chartData.valueList;
        rangeSpan = getMaxY();
        sectionCount = getMinY();
        Log.e("hss","onSizeChanged  mXWidth = "+chartLeft + " pixelWidthPerSecond ="+pixelsPerSecond);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without older data to scroll to, drags are left to the default View handling.
        if (!needsRedraw) {
            return super.onTouchEvent(event);
        }

        // Any new touch stops a running fling so the finger takes over at once.
        if (isFlinging && flingAnimator != null && flingAnimator.isRunning()) {
            flingAnimator.cancel();
        }

        // Keeps scrolling parents from taking the gesture until up or cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        trackVelocity(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float distance = event.getX() - lastTouchX; //平移的距离

                lastTouchX = event.getX();
                // scrollX is clamped to the range minScrollX to maxScrollX + leftOffset, and only
                // the clamped step scrolls. Example: at minScrollX a 30 px drag to the left
                // becomes 0; 25 px short of the upper bound, a 40 px drag to the right becomes 25.
                if (scrollX + distance < minScrollX) {
                    distance = minScrollX - scrollX;
                    scrollX = minScrollX;
                } else if (scrollX + distance > maxScrollX+leftOffset) {
                    distance = maxScrollX + leftOffset - scrollX;
                    scrollX = maxScrollX+leftOffset;
                } else {
                    scrollX += distance;
                }
                Log.e("hss","distance "+distance );
                scrollBy(distance);
                break;
            }
            case MotionEvent.ACTION_UP:
                // The fling starts before falling through because the cancel branch recycles the
                // tracker that getVelocity reads.
                startFling();//开启惯性滑动
                // fall through
            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                releaseVelocityTracker();
                break;
            }
        }
        // Returning true keeps the rest of the gesture's events coming here.
        return true;
    }

    public void setBrokenLineTrendData(TrendChartData chartData) {
        // Stops a running fling so it does not keep scrolling the newly set data.
        if (isFlinging && flingAnimator != null && flingAnimator.isRunning()) {
            flingAnimator.cancel();
        }
        this.chartData = chartData;
        bgDataItems = this.chartData.bgDataItems;
        dataItems = this.chartData.dataItems;
        // The scale is recomputed only when the width is known and the new data carries no scroll
        // offset; otherwise the values from onSizeChanged or an earlier call remain. The steps
        // match onSizeChanged.
        if (chartLeft > 0 && this.chartData.startTime == 0) {
            minScrollX = leftPadding + chartLeft;
            scrollX = leftPadding + chartLeft;
            pixelsPerSecond = (chartLeft-leftOffset) / (this.chartData.count * 86400L);     //每秒钟的像素宽度
            startTime = (long) (this.chartData.endTime - (this.chartData.count-1) * 86400L - this.chartData.endTime % 86400L - leftOffset/pixelsPerSecond);
            long minDayStart = TrendsDataManager.weightMinTime - TrendsDataManager.weightMinTime % 86400L;
            maxScrollX = (startTime - minDayStart) * pixelsPerSecond +minScrollX;//用于限制滚动范围
            maxOffset = startTime - minDayStart;
            if (this.chartData.count == 90) {
                if((maxOffset / 86400L)%3 !=0){
                    maxOffset = ((maxOffset / 86400L) / 3 + 1) * 3 * 86400L;
                    maxScrollX = maxOffset * pixelsPerSecond + minScrollX;
                }
            }
            needsRedraw = TrendsDataManager.weightMinTime < (startTime + leftOffset/pixelsPerSecond);
        }
        // Set on every call, even when the scale block above is skipped.
        startDayIndex = this.chartData.count - TrendsDataManager.weightDayCount;
        valueList = this.chartData.valueList;
        rangeSpan = getMaxY();
        sectionCount = getMinY();
        // onDraw picks up the new lists and value range on the next frame.
        postInvalidate();
    }

    public void setTargetWeight(int targetWeight) {
        // Takes effect at the next draw; nothing here requests one.
        this.targetWeight = targetWeight;
    }

    /**
     * 位置改变监听器
     */
    public interface PositionListener {
        /**
         * Receives the scroll offset in seconds, between 0 and maxOffset.
         */
        void onPositionChanged(long newTime);
    }
}
