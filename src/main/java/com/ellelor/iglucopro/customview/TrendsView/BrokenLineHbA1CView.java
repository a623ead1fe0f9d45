/*
 * Draws a horizontally scrollable line chart of time-stamped readings laid out by day, with day
 * labels and markers, value labels on the right, grid lines, a dashed target line and per-series
 * dots. onSizeChanged and setBrokenLineTrendData work out the seconds-to-pixels scale, the base
 * time and the scroll limits. Drags and flings turn pixel distances into seconds added to
 * chartData.startTime, which every x formula reads on the next frame. onDraw must call drawXLabels
 * first, because it sets chartHeight for every valueToY call, and drawTrendLines before
 * drawDataPoints, which reads the pointGroups it builds.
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
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.DecelerateInterpolator;

import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.data.BGData;

import java.util.ArrayList;
import java.util.List;

public class BrokenLineHbA1CView extends CommonView {

    /**
     * Used three ways: as blank time before the first day, as extra scroll travel past maxScrollX,
     * and as the left clip edge when the chart cannot scroll.
     */
    private int leftPadding = DensityUtil.dpToPx(getContext(), 20);//左x轴空出20dp的间距
    private float yLabelWidth = DensityUtil.dpToPx(getContext(), 18);//y坐标值宽度
    private int smallTextSize = DensityUtil.dpToPx(getContext(), 10);
    private int topPadding = DensityUtil.dpToPx(getContext(), 14);//y值上方间距
    private int leftOffset = DensityUtil.dpToPx(getContext(), 0);
    private int axisGap = DensityUtil.dpToPx(getContext(), 12);
    private int labelGap = DensityUtil.dpToPx(getContext(), 5);//dp
    private int bottomGap = DensityUtil.dpToPx(getContext(), 10);//dp
    private int markerGap = DensityUtil.dpToPx(getContext(), 15);
    private int headerGap = DensityUtil.dpToPx(getContext(), 20);//dp
    private int iconGap = DensityUtil.dpToPx(getContext(), 14);//dp
    private int dotGap = DensityUtil.dpToPx(getContext(), 3);
    private int textGap = DensityUtil.dpToPx(getContext(), 3);
    private int strokeGap = DensityUtil.dpToPx(getContext(),  2.5f);

    /**
     * Base time in seconds that sits at x = leftOffset while chartData.startTime is 0; it lies
     * leftPadding worth of seconds before the first shown day's boundary.
     */
    private long startTime;
    /**
     * Horizontal scale, chosen so that chartData.count days fill the plot width minus leftPadding.
     */
    private float pixelsPerSecond;
    private ScrollListener callback;

    private int startDayIndex;//画日期标记时对应的开始index
    /**
     * Largest scroll offset, in seconds, that the listener is told about; at this offset the
     * earliest data day reaches the left edge.
     */
    private long rightLimitTime;
    /**
     * Pixel-space mirror of the scroll offset, kept in [minScrollX, maxScrollX + leftPadding] so
     * drags and flings stop at both ends.
     */
    private float minScrollX;
    private float maxScrollX = Float.MAX_VALUE;
    private float scrollX;
    private float lastTouchX;
    private VelocityTracker velocityTracker;
    private float targetHbA1c=7.7f;
    /**
     * Kept in a field so a new touch or new data can cancel a running fling.
     */
    ValueAnimator flingAnimator;
    private boolean isFlinging = false;
    private Paint targetPaint;

    /**
     * Maps a reading time to x. Example: with chartData.startTime 0, a reading at startTime +
     * leftPadding / pixelsPerSecond lands at x = leftPadding, the first day boundary. Raising
     * chartData.startTime shifts every point right.
     */
    private int timeToX(long time) {
        return (int) (leftOffset + (time + chartData.startTime - startTime) * pixelsPerSecond);
    }

    /**
     * Linear interpolation of the segment start-end at x = leftOffset, so a line entering from off
     * screen begins exactly at the left edge. Example: start (-10, 100), end (10, 50) gives 50 /
     * 20 * 10 + 50 = 75.
     */
    private Point clipPointToLeft(Point start, Point end) {
        Point point = new Point();
        point.x = leftOffset;
        if (start.y > end.y) {//下降
            point.y = (int) ((start.y - end.y) * 1.0f / (end.x - start.x) * (end.x - leftOffset) + end.y);
        } else {
            point.y = end.y - (int) ((end.y - start.y) * 1.0f / (end.x - start.x) * (end.x - leftOffset));
        }
        return point;
    }

    //裁剪到右边界
    private Point clipPointToRight(Point start, Point end) {
        Point point = new Point();
        point.x = (int) (leftOffset + chartLeft);
        if (start.y > end.y) {//下降
            point.y = (int) ((start.y - end.y) * 1.0f / (end.x - start.x) * (end.x - leftOffset - chartLeft) + end.y);
        } else {
            point.y = end.y - (int) ((end.y - start.y) * 1.0f / (end.x - start.x) * (end.x - leftOffset - chartLeft));
        }
        return point;
    }

    /**
     * 时长换算成宽度
     */
    private int durationToPixels(long duration) {
        return (int) (duration * pixelsPerSecond);
    }

    public BrokenLineHbA1CView(Context context) {
        this(context, null);
    }

    public BrokenLineHbA1CView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * A defStyleAttr of -1 is passed through to the superclass unchanged.
     */
    public BrokenLineHbA1CView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }

    //初始化
    private void init(Context context, AttributeSet attrs) {

        initChartData();

    }

    /**
     * 糖化血红蛋白的目标参考线，虚线
     *
     * @param canvas
     */
    private void drawTargetLine(Canvas canvas) {
        Log.e("canvas", "mTargetHbA1cValue = " + targetHbA1c + " mMaxYPoint = " + rangeSpan + " mMinYPoint = " + sectionCount);
        if (targetHbA1c > rangeSpan || targetHbA1c < sectionCount) {//目标值不显示

        } else if (targetHbA1c > 0) {
            int startY = valueToY(targetHbA1c);
            targetPaint.setColor(Color.parseColor("#FF00C9A0"));
            targetPaint.setStrokeWidth(4.0f);
            // Dashes of 10 px on and 10 px off with a phase of 2; the paint is configured again on
            // every draw because initPaints recreates it each frame.
            targetPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 2));
            canvas.save();
            Path path = new Path();
            path.reset();
            path.moveTo(leftOffset + getOutOfRange(), startY);
            path.lineTo(leftOffset + chartLeft, startY);
            canvas.drawPath(path, targetPaint);
            canvas.restore();
        }
    }

    /**
     * The tracker is obtained lazily on the first event of a gesture and released on ACTION_UP or
     * ACTION_CANCEL.
     */
    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Converts pixels to seconds, truncated toward zero, and moves the scroll offset by that much,
     * never below 0. Example: at 0.001 px/s, 50 px adds 50000 s. The offset itself may pass
     * rightLimitTime, but the listener is given the capped value. postInvalidate lets this run
     * from animator callbacks as well.
     */
    private void scrollBy(float distance) {
        long time = (long) (distance / pixelsPerSecond);
        chartData.startTime += time;
        if (chartData.startTime < 0) {
            chartData.startTime = 0;
        }

        if (callback != null) {
            if (chartData.startTime > rightLimitTime) {
                callback.onTimeChanged(rightLimitTime);
            } else {
                callback.onTimeChanged(chartData.startTime);
            }
        }

        postInvalidate();
    }

    /**
     * 虚线
     *
     * @param canvas
     */
    private void drawGridLines(Canvas canvas) {
        int lineCount = valueList.size() * 2;//虚线的条数
        if (lineCount > 0) {
            canvas.save();
            // A dash interval of {2, 0} has no gap, so it draws a solid line; the loop sets the
            // effect again for each pass.
            linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
            linePaint.setStrokeWidth(2);
            float startX = leftOffset + getOutOfRange();
            float endX = leftOffset + chartLeft;

            for (int i = 0; i < lineCount - 1; i++) {
                float y;
                Path path;
                if (i % 2 == 0) {
                    linePaint.setColor(Color.parseColor("#7fBFBFBF"));
                    linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 2));
                    y = valueToY(valueList.get(i / 2));
                } else {
                    linePaint.setColor(Color.parseColor("#E5E5E5"));
                    linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                    y = valueToY(valueList.get(i / 2) + 2.5f);
                }
                path = new Path();
                path.reset();
                path.moveTo(startX, y);
                path.lineTo(endX, y);
                canvas.drawPath(path, linePaint);
            }

            canvas.restore();
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Each expanded day item gets a vertical line one day width after the previous one, shifted
     * right by the scroll offset. A selected day gets a solid, darker line that reaches 20 dp
     * below the plot; other days get a light dashed line.
     */
    private void drawDayMarkers(Canvas canvas) {
        int entryCount = dataItems.size();
        if (entryCount > 0) {
            canvas.save();
            float endY = chartHeight + labelPadding;
            for (int i = 0; i < entryCount; i++) {
                TrendChartData.ChartOptions dataItem = (TrendChartData.ChartOptions) dataItems.get(i);

                if (!dataItem.isExpanded()) {
                    continue;
                }

                float x = (startDayIndex + i) * pixelsPerSecond * 86400 + leftOffset + durationToPixels(chartData.startTime) + leftPadding;

                // Visible range runs from the left clip edge (with a one-pixel allowance) to the
                // right border, excluding the border itself.
                if (x >= leftOffset - 1 + getOutOfRange()
                        && x < leftOffset + chartLeft) {
                    Path path;
                    if (dataItem.isSelected()) {
                        linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
                        linePaint.setStrokeWidth(2);
                        linePaint.setColor(Color.parseColor("#AAAAAA"));
                        path = new Path();
                        path.reset();
                        path.moveTo(x, 0);
                        path.lineTo(x, DensityUtil.dpToPx(getContext(), 20) + endY);
                    } else {
                        linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                        linePaint.setStrokeWidth(2);
                        linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                        path = new Path();
                        path.reset();
                        path.moveTo(x, 0);
                        path.lineTo(x, endY);
                    }
                    canvas.drawPath(path, linePaint);
                }
            }

            canvas.restore();
        }
    }

    /**
     * Velocity is in px/s. The animated value starts at |v| / 10000 * 1000, capped at 1000, and
     * falls to 0. The animation lasts three times that amount in ms, without the cap. Example: v =
     * -5000 starts at 500 over 1500 ms; v = 20000 starts at 1000 over 6000 ms.
     */
    private void startFling() {

        float velocity = getVelocity();
        float duration;
        if (Math.abs(velocity) < 10000) {
            duration = Math.abs(velocity) / 10000 * 1000;
        } else {
            duration = 1000;
        }
        flingAnimator = ValueAnimator.ofFloat(duration, 0);
        flingAnimator.setDuration((long) (Math.abs(velocity) / 10000 * 1000 * 3));
        flingAnimator.setInterpolator(new DecelerateInterpolator());
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Each frame moves by half the current animated value, not by a change since the
                // last frame, so the total distance depends on how many frames run. Once scrollX
                // hits a limit, later frames do nothing.
                float by = (float) animation.getAnimatedValue() / 2;
                // A negative velocity (swipe left) scrolls toward minScrollX. A positive one
                // scrolls toward maxScrollX + leftPadding, the same bounds the drag uses. Zero
                // velocity matches neither branch.
                if (velocity < 0 && scrollX > minScrollX) {
                    if (scrollX - by < minScrollX) {
                        by = scrollX - minScrollX;
                        scrollX = minScrollX;
                    } else {
                        scrollX -= by;
                    }
                    scrollBy(-by);
                } else if (velocity > 0 && scrollX < maxScrollX + leftPadding) {
                    if (scrollX + by > maxScrollX + leftPadding) {
                        by = maxScrollX + leftPadding - scrollX;
                        scrollX = maxScrollX + leftPadding;
                    } else {
                        scrollX += by;
                    }
                    scrollBy(by);
                }
            }
        });
        flingAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isFlinging = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFlinging = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isFlinging = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        flingAnimator.start();
    }

    /**
     * 右侧边框线
     *
     * @param canvas
     */
    private void drawRightBorder(Canvas canvas) {
        canvas.save();

        linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.parseColor("#7fBFBFBF"));
        Path path = new Path();
        path.reset();
        path.moveTo(leftOffset + chartLeft, 0);
        path.lineTo(leftOffset + chartLeft, chartHeight + labelPadding);
        canvas.drawPath(path, linePaint);
    }

    /**
     * y轴标签的数值
     *
     * @param canvas
     */
    private void drawYLabels(Canvas canvas) {
        canvas.save();
        int valueCount = valueList.size();
        if (valueCount > 0) {
            for (int i = 0; i < valueCount; i++) {
                textPaint.setColor(textColor);
                float y = valueToY(valueList.get(i));
                String valueText = String.valueOf(valueList.get(i));
                float textHeight = getTextHeight(textPaint);
                canvas.drawText(valueText, xStep - axisGap - yLabelWidth, y + textHeight / 4, textPaint);
            }
        }
        canvas.restore();
    }

    /**
     * x轴标签日期
     *
     * @param canvas
     */
    private void drawXLabels(Canvas canvas) {
        int entryCount = dataItems.size();
        if (entryCount > 0) {
            canvas.save();
            for (int i = 0; i < entryCount; i++) {
                // Reset on every pass because a selected item switches the paint to smallTextSize.
                textPaint.setTextSize(textSize);
                TrendChartData.ChartOptions dataItem = (TrendChartData.ChartOptions) dataItems.get(i);

                if (!dataItem.isExpanded()) {
                    continue;
                }

                float x = leftOffset + textGap + (startDayIndex + i) * pixelsPerSecond * 86400 + durationToPixels(chartData.startTime) + leftPadding;

                Rect bounds = new Rect();
                textPaint.getTextBounds(dataItem.getSubtitle().substring(0, 1), 0, 1, bounds);
                float textWidth = bounds.width();
                float textHeight = bounds.height();
                textPaint.setStyle(Paint.Style.STROKE);
                // chartHeight is recomputed here from the view height minus the label rows and
                // gaps. Every later valueToY call in the frame depends on it. If no item is
                // expanded, the previous value stays.
                chartHeight = (yStep - labelGap - bottomGap - textHeight - labelGap - iconGap - dotGap) - labelPadding;
                if (x >= leftOffset - 1 + getOutOfRange() && x <= leftOffset + chartLeft - textWidth) {
                    canvas.drawText(dataItem.getSubtitle().substring(0, 1), x, yStep - labelGap - bottomGap - iconGap - dotGap, textPaint);
                }
                if (dataItem.isSelected()) {
                    textPaint.setTextSize(smallTextSize);
                    textPaint.getTextBounds(dataItem.getHint(), 0, dataItem.getHint().length(), bounds);
                    textWidth = bounds.width();
                    if (x >= leftOffset - 1 + getOutOfRange() && x <= leftOffset + chartLeft - textWidth) {
                        canvas.drawText(dataItem.getHint(), x, yStep - labelGap - bottomGap, textPaint);
                    }
                }
            }
            canvas.restore();
        }
    }

    /**
     * 数据折线
     *
     * @param canvas
     */
    private void drawTrendLines(Canvas canvas) {
        if (bgDataItems.size() > 0) {
            pointGroups = new ArrayList<>();
            for (TrendItem dataItem : bgDataItems) {
                List<Point> points = new ArrayList<>();
                List<BGData> list = dataItem.bgDataList;
                int count = list.size();

                Point firstPoint = null;
                Point pointFirst = null;
                for (int i = 0; i < count; i++) {
                    Point point = new Point();
                    point.x = timeToX(list.get(i).getMeasureTime());
                    // Stored values are divided by 10 before scaling.
                    point.y = valueToY(list.get(i).getValue() / 10.0f);

                    if (point.x < leftOffset) {//左侧
                        firstPoint = point;
                    }

                    if (point.x > leftOffset + chartLeft) {//右侧大于终点
                        if (points.size() > 0) {
                            points.add(point);
                        } else {
                            pointFirst = point;
                        }
                        break;
                    }

                    if (point.x >= leftOffset && point.x <= leftOffset + chartLeft) {
                        if (firstPoint != null) {
                            points.add(firstPoint);
                            firstPoint = null;
                        }
                        points.add(point);
                        continue;
                    }
                }
                // When no reading falls inside the plot, the neighbours on either side are still
                // kept, so a segment that crosses the whole view is still drawn.
                if (points.size() == 0) {
                    if (firstPoint != null) {
                        points.add(firstPoint);
                    }
                    if (pointFirst != null) {
                        points.add(pointFirst);
                    }
                }
                //画线
                if (dataItem.isMarked) {

                    int size = points.size();
                    if (size > 0) {
                        canvas.save();
                        Path path = new Path();
                        path.reset();
                        Path dot = new Path();
                        dot.reset();
                        pointPaint.setStrokeWidth(lineWidth);
                        // The series' measureValue is used directly as the colour int.
                        lineColor = dataItem.measureValue;
                        pointPaint.setColor(lineColor);
                        for (int i = 0; i < size; i++) {
                            if (i == 0) {
                                if (points.get(i).x < leftOffset && size > 1) {//当第一个点的x值不在坐标原点时候
                                    Point point = clipPointToLeft(points.get(i), points.get(i + 1));
                                    path.moveTo(point.x, point.y);
                                } else {
                                    path.moveTo(points.get(i).x, points.get(i).y);
                                }
                            } else if (i == size - 1) {
                                //当右侧的最后一个点显示没有问题时候，无需计算
                                if (points.get(i).x > leftOffset + chartLeft && size > 1) {//当最后的点 的x值不在总的width范围时 需要裁剪
                                    Point point = clipPointToRight(points.get(i - 1), points.get(i));
                                    path.lineTo(point.x, point.y);
                                } else {
                                    path.lineTo(points.get(i).x, points.get(i).y);
                                }
                            } else {
                                path.lineTo(points.get(i).x, points.get(i).y);
                            }
                        }

                        pointPaint.setColor(lineColor);
                        if (size > 1) {
                            canvas.drawPath(path, pointPaint);
                        }

                        for (int i = 0; i < size; i++) {
                            pointPaint.setColor(Color.WHITE);//线上各点颜色

                            if (points.get(i).x >= leftOffset && points.get(i).x <= leftOffset + chartLeft) {
                                canvas.drawPoint(points.get(i).x, points.get(i).y, pointPaint);
                            }
                        }
                    }
                }
                // Groups are added for unmarked series too, so pointGroups indices stay aligned
                // with bgDataItems for drawDataPoints.
                pointGroups.add(points);
            }
            canvas.restore();
        }
    }

    /**
     * Left clip edge in pixels. When the chart cannot scroll it is leftPadding. Otherwise it grows
     * by however far the offset has passed rightLimitTime, blanking that strip. Example: 86400 s
     * past the limit at 0.001 px/s gives 86.4 px.
     */
    private float getOutOfRange() {
        return needsRedraw ? (chartData.startTime > rightLimitTime ? (chartData.startTime - rightLimitTime) * pixelsPerSecond : 0) : leftPadding;
    }

    private float getVelocity() {
        if (velocityTracker != null) {
            // Units of 1000 give the velocity in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);
            return velocityTracker.getXVelocity();
        }
        return 0;
    }

    /**
     * Draws two rings on each visible point of each marked series: a white ring of radius 1.5 dp,
     * then a ring of radius 2.5 dp in the series' measureType, used as a colour int.
     */
    private void drawDataPoints(Canvas canvas) {
        int entryCount = bgDataItems.size();
        if (entryCount > 0) {
            canvas.save();
            for (int i = 0; i < entryCount; i++) {
                TrendItem dataItem = bgDataItems.get(i);

                if (!dataItem.isMarked) {
                    continue;
                }
                int size = pointGroups.get(i).size();
                for (int j = 0; j < size; j++) {
                    if ((pointGroups.get(i).get(j).x >= leftOffset ) && (pointGroups.get(i).get(j).x <= leftOffset + chartLeft )) {
                        int colorCircle = dataItem.measureType;

                        highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 1.5f));
                        highlightPaint.setStyle(Paint.Style.STROKE);
                        highlightPaint.setColor(Color.WHITE);
                        canvas.drawCircle(pointGroups.get(i).get(j).x, pointGroups.get(i).get(j).y, DensityUtil.dpToPx(getContext(),1.5f),  highlightPaint);
                        highlightPaint.setStyle(Paint.Style.STROKE);
                        highlightPaint.setColor(colorCircle);
                        canvas.drawCircle(pointGroups.get(i).get(j).x, pointGroups.get(i).get(j).y, DensityUtil.dpToPx(getContext(),2.5f),   highlightPaint);
                    }
                }
            }

            canvas.restore();
        }
    }

    @Override
    protected int valueToY(float value) {
        return (int) (chartHeight - value * chartHeight / rangeSpan + labelPadding);
    }

    @Override
    protected void initPaints() {
        // Called at the start of every onDraw, so paint settings do not carry over between frames.
        super.initPaints();
        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setStyle(Paint.Style.STROKE);
    }

    public void setListener(ScrollListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initPaints();
        drawXLabels(canvas);
        drawYLabels(canvas);
        drawDayMarkers(canvas);
        drawRightBorder(canvas);
        drawGridLines(canvas);
        drawTargetLine(canvas);
        drawTrendLines(canvas);
        drawDataPoints(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        xStep = w;
        yStep = h;

        chartLeft = xStep - leftOffset - axisGap - yLabelWidth - axisGap / 2;

        if (chartData.count > 0) {

            minScrollX = chartLeft + leftOffset;
            scrollX = minScrollX;
            pixelsPerSecond = (chartLeft - leftPadding) / (chartData.count * 86400L);

            // endTime - endTime % 86400 is the start of endTime's day in whole 86400 s days. Going
            // back count - 1 days, then leftPadding / pixelsPerSecond more seconds, puts that
            // first day boundary at x = leftPadding.
            startTime = (long) (chartData.endTime - (chartData.count - 1) * 86400L - chartData.endTime % 86400L - leftPadding / pixelsPerSecond);
            long minTime=TrendsDataManager.hba1cMinTime;
            maxScrollX = (startTime - (minTime - minTime % 86400)) * pixelsPerSecond + minScrollX;

            // The offset that brings the earliest data day, hba1cMinTime rounded down to a day, to
            // the left edge; timeToX gives 0 for it at exactly this offset.
            rightLimitTime = startTime - (minTime - minTime % 86400);
            // For 90-day charts the limit is rounded up to a whole multiple of 3 days. Example:
            // 100 days gives 100 / 3 + 1 = 34, times 3 = 102 days. maxScrollX is then recomputed
            // to match.
            if (chartData.count==90&&(rightLimitTime/86400)%3!=0){
                rightLimitTime=(rightLimitTime/86400/3+1)*3*86400;
                maxScrollX = (rightLimitTime) * pixelsPerSecond + minScrollX;
            }
            // Scrolling is enabled only when the earliest data falls before the first shown day
            // boundary; onTouchEvent and getOutOfRange branch on this flag.
            needsRedraw = minTime < startTime + leftPadding / pixelsPerSecond;

        }

        valueList = chartData.valueList;
        rangeSpan = getMaxY();
        sectionCount = getMinY();


        Log.e("hss", "onSizeChanged " + " mXWidth = " + chartLeft + " pixelWidthPerSecond =" + pixelsPerSecond);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With nothing earlier to show, touches go to the default handling and the chart does not
        // scroll.
        if (!needsRedraw) {
            return super.onTouchEvent(event);
        }

        if (isFlinging && (flingAnimator != null && flingAnimator.isRunning())) {
            flingAnimator.cancel();
        }

        // Keeps a scrolling parent from taking over the drag; this is undone on ACTION_UP and
        // ACTION_CANCEL.
        getParent().requestDisallowInterceptTouchEvent(true);

        trackVelocity(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getX() - lastTouchX;
                lastTouchX = event.getX();
                // The drag distance is clamped so scrollX stays in range, and the clamped distance
                // is what scrollBy receives. Example: at minScrollX, a -20 px drag becomes 0.
                if (scrollX + distance < minScrollX) {
                    distance = minScrollX - scrollX;
                    scrollX = minScrollX;
                } else if (scrollX + distance > maxScrollX + leftPadding) {
                    distance = maxScrollX + leftPadding - scrollX;
                    scrollX = maxScrollX + leftPadding;
                } else {
                    scrollX += distance;
                }

                Log.e("hss", "distance " + distance);
                scrollBy(distance);
                break;
            case MotionEvent.ACTION_UP:

                // Must run before releaseVelocityTracker below, because getVelocity reads the
                // tracker.
                startFling();
                //抬起后继续执行取消时的释放
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                releaseVelocityTracker();
                break;
        }
        return true;
    }


    /**
     * Cancels any fling before swapping data, because the fling's update listener writes to
     * chartData. The scale and scroll limits are recomputed only when the size is already known
     * and the new data is unscrolled (startTime 0). Otherwise the current ones stay, or
     * onSizeChanged sets them later. The 90-day rounding from onSizeChanged is not applied here.
     */
    public void setBrokenLineTrendData(TrendChartData chartData) {
        if (isFlinging && (flingAnimator != null && flingAnimator.isRunning())) {
            flingAnimator.cancel();
        }

        this.chartData = chartData;

        bgDataItems = this.chartData.bgDataItems;
        dataItems = this.chartData.dataItems;

        if (chartLeft > 0 && this.chartData.startTime == 0) {
            minScrollX = chartLeft + leftOffset;
            scrollX = minScrollX;
            pixelsPerSecond = (chartLeft - leftPadding) / (this.chartData.count * 86400L);

            startTime = (long) (this.chartData.endTime - (this.chartData.count - 1) * 86400L - this.chartData.endTime % 86400L - leftPadding / pixelsPerSecond);
            long minTime=TrendsDataManager.hba1cMinTime;
            maxScrollX = (startTime - (minTime - minTime % 86400)) * pixelsPerSecond + minScrollX;
            rightLimitTime = startTime - (minTime - minTime % 86400);
            needsRedraw = minTime < startTime + leftPadding / pixelsPerSecond;
        }
        // Day offset of the first day item, added to each item's index when placing day markers
        // and labels.
        startDayIndex = this.chartData.count - TrendsDataManager.hba1cDayCount*5;
        valueList = this.chartData.valueList;
        rangeSpan = getMaxY();
        sectionCount = getMinY();


        invalidate();
    }

    /**
     * 糖化血红蛋白需要画出参考线，如果超出了，不画
     */
    public void setTargetHbA1c(float mTargetHbA1cValue) {
        // No redraw is requested here; the new target shows on the next draw.
        this.targetHbA1c = mTargetHbA1cValue;
    }

    public interface ScrollListener {
        /**
         * Receives the scroll offset in seconds, capped at the right limit.
         */
        void onTimeChanged(long startTime);
    }
}
