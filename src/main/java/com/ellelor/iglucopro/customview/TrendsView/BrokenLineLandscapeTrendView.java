/*
 * Draws a horizontally scrollable line chart of blood-glucose readings in landscape, with day
 * markers, axis labels, a target band and one polyline per reading series; chartData.count picks
 * one of four marker and label styles (7, 14, 30 or 90 days). onSizeChanged and
 * setBrokenLineTrendData work out the time-to-pixel scale, the left-edge start time and the scroll
 * limits. Touch drags and a fling animator then change chartData.startTime through scrollBy, which
 * reports the offset to a ScrollListener and requests a redraw. onDraw must call its helpers in a
 * fixed order: drawXLabels recomputes chartHeight, and drawDataLines fills pointGroups, which
 * drawDataPoints reads.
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

/**
 * 横屏折线统计图
 */

public class BrokenLineLandscapeTrendView extends CommonView {

    /**
     * Offset in days added to each dataItems index when placing day markers and labels.
     * setBrokenLineTrendData sets it to chartData.count minus TrendsDataManager.bgDayCount, so
     * with 30 days shown and 28 days of data the first item lands on day 2.
     */
    private int startDayIndex;

    /**
     * Pixel gap between the left axis and the first day boundary when the chart is unscrolled. It
     * is also the extra overscroll allowed past maxScrollX, and the grid inset that getOutOfRange
     * returns when scrolling is off.
     */
    private int leftPadding = DensityUtil.dpToPx(getContext(), 40f);

    /**
     * Together with rightMargin, reserves the strip on the right where drawYLabels writes the
     * value labels; it is subtracted when chartLeft is derived.
     */
    private float labelOffset = DensityUtil.dpToPx(getContext(), 22.5f);

    /**
     * Fixed dp spacings converted to pixels once, at construction. drawXLabels adds several of
     * them together to stack the title, subtitle and hint rows above the bottom edge and to work
     * out chartHeight.
     */
    private int smallTextSize = DensityUtil.dpToPx(getContext(), 10f);
    private int axisLeft = DensityUtil.dpToPx(getContext(), 0f);
    private int rightMargin = DensityUtil.dpToPx(getContext(), 20f);
    private int textGap = DensityUtil.dpToPx(getContext(), 10f);
    private int lineGap = DensityUtil.dpToPx(getContext(), 5f);
    private int labelIndent = DensityUtil.dpToPx(getContext(), 5f);
    private int topMargin = DensityUtil.dpToPx(getContext(), 15f);
    private int xLabelOffset = DensityUtil.dpToPx(getContext(), 20f);
    private int textHeightGap = DensityUtil.dpToPx(getContext(), 14f);

    private int strokeGap = DensityUtil.dpToPx(getContext(), 1.65F);
    /**
     * Extra length, below the bottom of the plot, of the solid marker line drawn for an expanded
     * day, so that line reaches down into the label rows.
     */
    private int bottomExtra = DensityUtil.dpToPx(getContext(), 41.5f);
    /**
     * Pixel bounds for scrollX. minScrollX is the unscrolled position (the right plot edge), and
     * maxScrollX is the position where the earliest data day reaches the left axis; drags and
     * flings may pass maxScrollX by leftPadding.
     */
    private float minScrollX;
    private float maxScrollX = Float.MAX_VALUE;
    /**
     * Largest scroll offset in seconds that is reported to the listener: the chartData.startTime
     * value at which the day holding the earliest reading sits on the left axis.
     */
    private long limitTime;

    private VelocityTracker velocityTracker;
    /**
     * Last seen touch x, updated on every move so that each ACTION_MOVE yields an incremental
     * delta.
     */
    private float touchDownX;
    /**
     * True while the fling animator runs, so that a new touch or new data can cancel the fling
     * first.
     */
    private boolean animating = false;
    /**
     * The time that timeToX maps to the left axis when chartData.startTime is zero; it lies
     * leftPadding/axisOffset seconds before the start of the first displayed day.
     */
    private long startTime;

    ValueAnimator flingAnimator;

    /**
     * Pixel counterpart of chartData.startTime, used only to clamp drags and flings between
     * minScrollX and maxScrollX plus leftPadding.
     */
    private float scrollX;

    private ScrollListener scrollListener;

    public BrokenLineLandscapeTrendView(Context context) {
        this(context, null);
    }

    public BrokenLineLandscapeTrendView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BrokenLineLandscapeTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Maps a reading time to an x pixel. chartData.startTime acts as a scroll offset in seconds
     * that shifts every point right, and axisOffset is pixels per second. For example, with
     * axisOffset 0.001 px/s and an offset of zero, a reading one day after startTime lands 86.4 px
     * right of axisLeft.
     */
    private int timeToX(long measureTime) {
        return (int) (axisLeft + (measureTime + chartData.startTime - startTime) * axisOffset);
    }

    /**
     * Returns where segment p1–p2 crosses the left axis x = axisLeft, by linear interpolation from
     * p2 back toward p1; the two branches differ only in how the y difference is signed. For p1
     * (-10,100), p2 (10,50) and axisLeft 0 it gives y = 50/20*10 + 50 = 75. The two x values must
     * differ.
     */
    private Point interpolateLeft(Point p1, Point p2) {

        Point p = new Point();
        p.x = axisLeft;

        if (p1.y > p2.y) {
            p.y = (int) ((p1.y - p2.y) * 1.0f / (p2.x - p1.x) * (p2.x - axisLeft) + p2.y);
        } else {
            p.y = p2.y - (int) ((p2.y - p1.y) * 1.0f / (p2.x - p1.x) * (p2.x - axisLeft));
        }

        return p;
    }

    /**
     * Runs from the constructor, before any size or data callback.
     */
    private void initView(Context context, AttributeSet attrs) {


        initChartData();
    }

    /**
     * Draws horizontal lines at every half step of the y scale. Even indices get a solid pale line
     * that matches a value label from drawYLabels; odd indices get a 4 px dash midway between
     * labels. Lines start at axisLeft plus getOutOfRange, so they begin no further left than the
     * earliest data day.
     */
    private void drawGridLines(Canvas canvas) {
        int count = valueList.size() * 2;
        if (count > 0) {
            int i;
            float y;
            canvas.save();


            // A DashPathEffect with a zero-length gap draws a continuous line.
            linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
            linePaint.setStrokeWidth(2);

            float x1 = axisLeft + getOutOfRange();
            float x2 = axisLeft + chartLeft;

            for (i = 0; i < count; i++) {

                Path dashLinePath;

                if (i % 2 == 0) {
                    linePaint.setColor(Color.parseColor("#7fBFBFBF"));
                    linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
                    y = chartHeight - getUnitValueByUnitType() * i * chartHeight / (rangeSpan * 2) + labelPadding;
                    dashLinePath = new Path();
                } else {
                    linePaint.setColor(Color.parseColor("#E5E5E5"));
                    linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                    y = chartHeight - getUnitValueByUnitType() * i * chartHeight / (rangeSpan * 2) + labelPadding;
                    dashLinePath = new Path();
                }

                dashLinePath.reset();
                dashLinePath.moveTo(x1, y);
                dashLinePath.lineTo(x2, y);
                canvas.drawPath(dashLinePath, linePaint);
            }

            canvas.restore();
        }
    }

    /**
     * 速度追踪
     */
    private void trackVelocity(MotionEvent ev) {
        // Obtained lazily and released in recycleVelocityTracker at the end of each gesture, so
        // one tracker covers one down-to-up sequence.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Converts a span in seconds to pixels at the current scale; used to turn the scroll offset
     * into a shift of the markers.
     */
    private int durationToPixels(long duration) {
        return (int) (duration * axisOffset);
    }

    /**
     * Same interpolation as interpolateLeft, but against the right plot edge axisLeft + chartLeft,
     * giving the y where the line leaves the plot. For p1 (90,40), p2 (110,80) and a right edge at
     * 100 it gives 80 - 40/20*10 = 60.
     */
    private Point interpolateRight(Point p1, Point p2) {

        Point p = new Point();
        p.x = (int) (axisLeft + chartLeft);

        if (p1.y > p2.y) {
            p.y = (int) ((p1.y - p2.y) * 1.0f / (p2.x - p1.x) * (p2.x - axisLeft - chartLeft) + p2.y);
        } else {
            p.y = p2.y - (int) ((p2.y - p1.y) * 1.0f / (p2.x - p1.x) * (p2.x - axisLeft - chartLeft));
        }

        return p;
    }

    /**
     * Turns a pixel delta into seconds and adds it to chartData.startTime, so a positive dx moves
     * the data right and reveals earlier days. The offset is clamped at zero. The listener gets
     * the offset capped at limitTime, although the stored offset may go past that limit within the
     * overscroll band.
     */
    private void scrollBy(float dx) {
        long deltaTime = (long) (dx / axisOffset);

        chartData.startTime += deltaTime;
        if (chartData.startTime < 0) {
            chartData.startTime = 0;
        }

        if (scrollListener != null) {

            if (chartData.startTime > limitTime) {
                scrollListener.onTimeChanged(limitTime);
            } else {
                scrollListener.onTimeChanged(chartData.startTime);
            }
        }

        postInvalidate();
    }

    /**
     * Draws a vertical day boundary for each dataItems entry inside the visible plot, styled by
     * chartData.count. Expanded days get a solid darker line that runs down into the label rows;
     * other days get a short dashed line ending at the bottom axis.
     */
    private void drawDateMarkers(Canvas canvas) {
        int count = dataItems.size();
        if (count > 0) {
            canvas.save();
            float y = chartHeight + labelPadding;

            int i;
            float x = 0;
            switch (chartData.count) {

                case 7:
                    // Pixels for 12 hours. In the 7-day view each day also gets dashed midday
                    // lines half a day away from its boundary.
                    float distance = axisOffset * 12 * 3600;
                    for (i = 0; i < count; i++) {
                        // Day boundary for item i: its day index times one day in pixels, shifted
                        // from axisLeft by the scroll offset and leftPadding. The -5 in the test
                        // lets a boundary up to 5 px left of the grid start still be drawn.
                        x = (startDayIndex + i) * axisOffset * 86400 + axisLeft + durationToPixels(chartData.startTime) + leftPadding;
                        if (x > axisLeft - 5 + getOutOfRange() && x < axisLeft + chartLeft) {
                            Path dashLinePath;
                            if (((TrendChartData.ChartOptions) dataItems.get(i)).isExpanded()) {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#AAAAAA"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, chartHeight + bottomExtra + labelPadding);
                            } else {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, y);
                            }
                            canvas.drawPath(dashLinePath, linePaint);

                            // Draws the midday line before this boundary, but only when it also
                            // falls right of the grid start.
                            if (x - distance > axisLeft - 5 + getOutOfRange()) {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 2));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#DCDCDC"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x - distance, 0);
                                dashLinePath.lineTo(x - distance, y);
                                canvas.drawPath(dashLinePath, linePaint);
                            }


                            // True only for the last boundary whose following midday still fits on
                            // the plot. The next boundary is 2*distance away and past the right
                            // edge, so its own earlier midday line is never drawn, and this line
                            // stands in for it.
                            if (x > axisLeft + chartLeft - 2 * distance && x < axisLeft + chartLeft - distance) {
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#DCDCDC"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x + distance, 0);
                                dashLinePath.lineTo(x + distance, y);
                                canvas.drawPath(dashLinePath, linePaint);
                            }
                        }
                    }

                    break;

                case 14:
                    for (i = 0; i < count; i++) {
                        x = (startDayIndex + i) * axisOffset * 86400 + axisLeft + durationToPixels(chartData.startTime) + leftPadding;
                        if (x > axisLeft - 5 + getOutOfRange() && x < axisLeft + chartLeft) {
                            Path dashLinePath;
                            if (((TrendChartData.ChartOptions) dataItems.get(i)).isExpanded()) {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#AAAAAA"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, chartHeight + bottomExtra + labelPadding);
                            } else {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, y);
                            }
                            canvas.drawPath(dashLinePath, linePaint);
                        }
                    }
                    break;

                case 30:
                    for (i = 0; i < count; i++) {
                        x = (startDayIndex + i) * axisOffset * 86400 + axisLeft + durationToPixels(chartData.startTime) + leftPadding;
                        if (x > axisLeft - 5 + getOutOfRange() && x < axisLeft + chartLeft) {
                            Path dashLinePath;
                            if (((TrendChartData.ChartOptions) dataItems.get(i)).isExpanded()) {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#AAAAAA"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, chartHeight + bottomExtra + labelPadding);
                            } else {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, y);
                            }
                            canvas.drawPath(dashLinePath, linePaint);
                        }
                    }
                    break;

                // In the 90-day view, locked items get a dashed boundary and expanded items get a
                // small filled dot on the bottom axis; one item can get both.
                case 90:
                    for (i = 0; i < count; i++) {

                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);

                        if (options.isLocked()) {
                            x = (startDayIndex + i) * axisOffset * 86400 + axisLeft + durationToPixels(chartData.startTime) + leftPadding;
                            if (x > axisLeft - 5 + getOutOfRange() && x < axisLeft + chartLeft) {
                                linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                                linePaint.setStrokeWidth(2);
                                linePaint.setColor(Color.parseColor("#7fCCCCCC"));
                                Path dashLinePath = new Path();
                                dashLinePath.reset();
                                dashLinePath.moveTo(x, 0);
                                dashLinePath.lineTo(x, y);
                                canvas.drawPath(dashLinePath, linePaint);
                            }
                        }

                        if (options.isExpanded()) {

                            x = (startDayIndex + i) * axisOffset * 86400 + axisLeft + durationToPixels(chartData.startTime) + leftPadding;
                            if (x > axisLeft - 5 + getOutOfRange() && x < axisLeft + chartLeft) {

                                highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 2.5f));
                                highlightPaint.setStyle(Paint.Style.FILL);
                                highlightPaint.setColor(Color.parseColor("#999999"));
                                canvas.drawCircle(x, chartHeight + labelPadding, DensityUtil.dpToPx(getContext(), 2.5f), highlightPaint);
                            }
                        }
                    }
                    break;
            }

            canvas.restore();
        }
    }

    /**
     * Releases the tracker after each gesture; trackVelocity obtains a fresh one on the next
     * event.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Draws a solid vertical line on the right plot edge, long enough to reach the first x-label
     * row.
     */
    private void drawRightBorder(Canvas canvas) {

        canvas.save();

        linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.parseColor("#7fBFBFBF"));
        Path dashLinePath = new Path();
        dashLinePath.reset();

        dashLinePath.moveTo(axisLeft + chartLeft, 0);
        dashLinePath.lineTo(axisLeft + chartLeft, chartHeight + xLabelOffset + labelPadding);
        canvas.drawPath(dashLinePath, linePaint);

    }

    /**
     * Starts a decelerating animation from the release velocity in pixels per second. The start
     * value is the speed scaled into 0–1000 and capped at 1000; the duration is three times
     * |v|/10000 seconds, with no cap. Each frame scrolls by half the current animated value,
     * clamped to the same bounds as a drag. For example, v = -5000 gives a 500-to-0 animation over
     * 1500 ms whose first frames move about 250 px toward minScrollX.
     */
    private void startFling() {
        final float velocity = getVelocity();

        float base = Math.abs(velocity) < 10000 ? Math.abs(velocity) / 10000 * 1000 : 1000;
        flingAnimator = ValueAnimator.ofFloat(base, 0);
        flingAnimator.setDuration((long) (Math.abs(velocity) / 10000 * 1000 * 3));
        flingAnimator.setInterpolator(new DecelerateInterpolator());
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();

                // The step is applied once per animation frame and is not scaled by elapsed time,
                // so the total distance depends on the frame rate.
                float dx = animatedValue / 2;

                // A leftward fling (negative velocity) lowers scrollX and passes a negative delta
                // to scrollBy. Once a bound is reached, later frames return early, but the
                // animator keeps running.
                if (velocity < 0) {
                    if (scrollX > minScrollX) {
                        if (scrollX - dx < minScrollX) {
                            dx = scrollX - minScrollX;

                            scrollX = minScrollX;
                        } else {
                            scrollX -= dx;
                        }
                        // scrolling toward the minimum moves the time backwards
                        dx = -dx;
                    } else {
                        return;
                    }
                } else if (velocity > 0) {
                    // maxScrollX plus leftPadding is the furthest allowed position, the same bound
                    // as the drag clamp in onTouchEvent.
                    if (scrollX < maxScrollX + leftPadding) {
                        if (scrollX + dx > maxScrollX + leftPadding) {
                            dx = maxScrollX + leftPadding - scrollX;
                            scrollX = maxScrollX + leftPadding;
                        } else {
                            scrollX += dx;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                scrollBy(dx);

            }
        });

        flingAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // onTouchEvent and setBrokenLineTrendData read this flag to cancel a fling still
                // in progress.
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        flingAnimator.start();

    }


    /**
     * Writes one value label per valueList entry at the right of the view, with labels
     * chartHeight/rangeSpan apart, scaled by getUnitValueByUnitType. The baseline is lowered by a
     * quarter of the text height so each label sits roughly centred on its grid line.
     */
    private void drawYLabels(Canvas canvas) {

        canvas.save();
        int count = valueList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                textPaint.setColor(textColor);
                float y = chartHeight - getUnitValueByUnitType() * i * chartHeight / rangeSpan + labelPadding;

                String text = String.valueOf(valueList.get(i));

                canvas.drawText(text, xStep - rightMargin - labelOffset, y + getTextHeight(textPaint) / 4f, textPaint);
            }
        }

        canvas.restore();
    }

    /**
     * Draws day labels under the plot, styled by chartData.count, and on the first item recomputes
     * chartHeight from the measured title height. onDraw calls this first so that every later
     * helper uses the updated plot height.
     */
    private void drawXLabels(Canvas canvas) {
        int count = dataItems.size();
        if (count > 0) {
            int i;
            float x;
            canvas.save();
            switch (chartData.count) {
                case 7:
                case 14:
                    for (i = 0; i < count; i++) {

                        textPaint.setTextSize(textSize);
                        textPaint.setColor(textColor);

                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        x = axisLeft + (startDayIndex + i) * axisOffset * 86400 + durationToPixels(chartData.startTime) + leftPadding;

                        Rect bounds = new Rect();
                        textPaint.getTextBounds(options.getTitle(), 0, options.getTitle().length(), bounds);
                        float titleHeight = bounds.height();

                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0) {
                            // Plot height is the view height minus the label rows: two textGaps,
                            // lineGap, textHeightGap, strokeGap, labelPadding and the title's text
                            // height.
                            chartHeight = yStep - textGap - lineGap - titleHeight - textGap - textHeightGap - strokeGap - labelPadding;
                        }
                        // A label is drawn only if all of its text fits left of the right plot
                        // edge, so a label is skipped rather than cut off at the edge.
                        if (x >= axisLeft - 5 + getOutOfRange() && x <= axisLeft + chartLeft - bounds.width() - labelIndent) {
                            // Title, subtitle and hint rows are stacked upward from the bottom of
                            // the view; the subtitle needs isEnabled, and the hint also needs
                            // isSelected.
                            canvas.drawText(options.getTitle(), x + labelIndent, yStep - textGap - lineGap - textHeightGap - strokeGap, textPaint);

                            if (options.isEnabled()) {
                                textPaint.setTextSize(smallTextSize);
                                canvas.drawText(options.getSubtitle(), x + labelIndent, yStep - textGap - lineGap, textPaint);
                                if (options.isSelected()) {
                                    textPaint.setTextSize(smallTextSize);
                                    canvas.drawText(options.getHint(), x + labelIndent, yStep - lineGap, textPaint);
                                }
                            }
                        }
                    }

                    break;

                case 30:
                    for (i = 0; i < count; i++) {

                        // Colour and size are reset at the top of each pass because the subtitle
                        // branch switches to grey and to the small size.
                        textPaint.setTextSize(textSize);
                        textPaint.setColor(textColor);
                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        Rect bounds = new Rect();
                        textPaint.getTextBounds(options.getTitle(), 0, options.getTitle().length(), bounds);
                        float titleHeight = bounds.height();

                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0) {
                            chartHeight = yStep - textGap - lineGap - titleHeight - textGap - textHeightGap - strokeGap - labelPadding;
                        }
                        // The 30-day labels start 2 dp further right than the day boundary, and
                        // their rows are placed relative to chartHeight rather than the bottom of
                        // the view.
                        x = axisLeft + DensityUtil.dpToPx(getContext(), 2f) + (startDayIndex + i) * axisOffset * 86400 + durationToPixels(chartData.startTime) + leftPadding;
                        if (options.isVisible() && x >= axisLeft - 5 + getOutOfRange() && x <= axisLeft + chartLeft - bounds.width()) {
                            canvas.drawText(options.getTitle(), x + labelIndent, chartHeight + xLabelOffset + labelPadding, textPaint);
                        }
                        if (options.isEnabled() && x >= axisLeft - 5 + getOutOfRange() && x <= axisLeft + chartLeft - bounds.width()) {
                            textPaint.setColor(Color.parseColor("#999999"));
                            textPaint.setTextSize(smallTextSize);
                            canvas.drawText(options.getSubtitle(), x + labelIndent, chartHeight + xLabelOffset + labelPadding + textHeightGap, textPaint);
                            if (options.isSelected()) {
                                Log.e("hss", "ShowYear");
                                textPaint.setTextSize(smallTextSize);
                                canvas.drawText(options.getHint(), x + labelIndent, chartHeight + xLabelOffset + labelPadding + textHeightGap + textGap, textPaint);
                            }
                        }
                    }
                    break;
                case 90:
                    for (i = 0; i < count; i++) {

                        textPaint.setTextSize(textSize);
                        textPaint.setColor(textColor);
                        TrendChartData.ChartOptions options = (TrendChartData.ChartOptions) dataItems.get(i);
                        x = axisLeft + (startDayIndex + i) * axisOffset * 86400 + durationToPixels(chartData.startTime) + leftPadding;

                        Rect bounds = new Rect();
                        // The height is measured from the subtitle, because in this view only the
                        // subtitles and hints of expanded items are drawn, without labelIndent.
                        textPaint.getTextBounds(options.getSubtitle(), 0, options.getSubtitle().length(), bounds);
                        float titleHeight = bounds.height();

                        textPaint.setStyle(Paint.Style.STROKE);
                        if (i == 0) {
                            chartHeight = yStep - textGap - lineGap - titleHeight - textGap - textHeightGap - strokeGap - labelPadding;
                        }

                        if (x >= axisLeft - 5 + getOutOfRange() && x <= axisLeft + chartLeft - bounds.width()) {
                            if (options.isExpanded()) {
                                canvas.drawText(options.getSubtitle(), x, yStep - textGap - lineGap - textHeightGap - strokeGap, textPaint);
                                if (options.isSelected()) {
                                    textPaint.setTextSize(smallTextSize);
                                    canvas.drawText(options.getHint(), x, yStep - textGap - lineGap, textPaint);
                                }
                            }
                        }
                    }
                    break;
            }

            canvas.restore();
        }
    }

    /**
     * Builds one point list per TrendItem and draws the marked ones as polylines. The scan treats
     * bgDataList as time-ordered: points left of the plot overwrite leftPoint, so only the last
     * one survives and goes ahead of the first visible point. Visible points are added, and the
     * first point past the right edge ends the scan. When no point is visible, the left and right
     * neighbours alone form a line across the whole plot.
     */
    private void drawDataLines(Canvas canvas) {
        int subCount = bgDataItems.size();
        if (subCount > 0) {
            int i;

            // Rebuilt on every draw and filled for every item, marked or not, so drawDataPoints
            // can index it in step with bgDataItems.
            pointGroups = new ArrayList<>();

            for (TrendItem item : bgDataItems) {
                List<Point> points = new ArrayList<>();

                List<BGData> subItems = item.bgDataList;
                int size = subItems.size();
                Point leftPoint = null, rightPoint = null;
                for (i = 0; i < size; i++) {
                    Point p = new Point();
                    p.x = timeToX(subItems.get(i).getMeasureTime());
                    p.y = valueToY((float) subItems.get(i).getValue());

                    if (p.x < axisLeft) {
                        leftPoint = p;
                    }

                    // The first point beyond the right edge is kept so the line can be cut at the
                    // edge. If no visible point came before it, it is held as rightPoint for the
                    // case where nothing is visible.
                    if (p.x > axisLeft + chartLeft) {

                        if (points.size() > 0) {
                            points.add(p);
                        } else {
                            rightPoint = p;
                        }

                        break;
                    }

                    if (p.x < axisLeft || p.x > axisLeft + chartLeft) {
                        continue;
                    }

                    if (leftPoint != null) {
                        points.add(leftPoint);
                        leftPoint = null;
                    }

                    points.add(p);
                }

                // Example: readings at x = -50 and x = 2000 with a plot ending at 900 give the
                // points [-50, 2000], and both ends are later interpolated onto the plot edges.
                if (points.size() == 0) {
                    if (leftPoint != null) {
                        points.add(leftPoint);
                    }
                    if (rightPoint != null) {
                        points.add(rightPoint);
                    }
                }

                int pointSize;
                Path path;
                // Only marked items with at least one point are drawn, and a single point draws no
                // path.
                if (item.isMarked && (pointSize = points.size()) > 0) {
                    canvas.save();
                    path = new Path();
                    path.reset();

                    pointPaint.setStrokeWidth(lineWidth);
                    // The item's measureValue is used as the line colour.
                    lineColor = item.measureValue;
                    pointPaint.setColor(lineColor);

                    for (i = 0; i < pointSize; i++) {
                        // An off-plot first or last point is replaced by the interpolated
                        // crossing, so the polyline stops exactly at the left axis and the right
                        // edge.
                        if (i == 0) {
                            if (points.get(i).x < axisLeft && pointSize > 1) {
                                Point p = interpolateLeft(points.get(i), points.get(i + 1));
                                path.moveTo(p.x, p.y);
                            } else {
                                path.moveTo(points.get(i).x, points.get(i).y);
                            }
                        } else if (i == pointSize - 1 && points.get(i).x > axisLeft + chartLeft && pointSize > 1) {
                            Point p = interpolateRight(points.get(i - 1), points.get(i));
                            path.lineTo(p.x, p.y);
                        } else {
                            path.lineTo(points.get(i).x, points.get(i).y);
                        }
                    }

                    pointPaint.setColor(lineColor);
                    if (pointSize > 1) {
                        canvas.drawPath(path, pointPaint);
                    }

                    // Draws white dots, at the line width, on each visible point; off-plot
                    // neighbours are skipped.
                    for (i = 0; i < pointSize; i++) {
                        pointPaint.setColor(Color.WHITE);
                        if (points.get(i).x >= axisLeft && points.get(i).x <= axisLeft + chartLeft) {
                            canvas.drawPoint(points.get(i).x, points.get(i).y, pointPaint);
                        }
                    }
                }

                // Stored even for unmarked items to keep the indices aligned.
                pointGroups.add(points);
            }

            canvas.restore();
        }
    }

    /**
     * Draws two rings around every visible point of each marked series: a white 1.5 dp ring and,
     * around it, a 2.5 dp ring in the item's measureType colour. It reads pointGroups from
     * drawDataLines, so it must run after that method in the same frame.
     */
    private void drawDataPoints(Canvas canvas) {

        int count = bgDataItems.size();
        if (count > 0) {

            canvas.save();
            int i, k;
            for (i = 0; i < count; i++) {

                TrendItem item = bgDataItems.get(i);

                if (item.isMarked) {
                    int subCount = pointGroups.get(i).size();
                    for (k = 0; k < subCount; k++) {

                        if (pointGroups.get(i).get(k).x >= axisLeft && pointGroups.get(i).get(k).x <= axisLeft + chartLeft) {

                            int color = item.measureType;

                            highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 1.5f));
                            highlightPaint.setStyle(Paint.Style.STROKE);
                            highlightPaint.setColor(Color.WHITE);
                            canvas.drawCircle(pointGroups.get(i).get(k).x, pointGroups.get(i).get(k).y,  + DensityUtil.dpToPx(getContext(), 1.5f), highlightPaint);

                            highlightPaint.setStyle(Paint.Style.STROKE);
                            highlightPaint.setColor(color);
                            canvas.drawCircle(pointGroups.get(i).get(k).x, pointGroups.get(i).get(k).y,  + DensityUtil.dpToPx(getContext(), 2.5f), highlightPaint);

                        }
                    }


                }
            }

            canvas.restore();
        }
    }

    /**
     * Left inset in pixels for the grid, the markers and the highlight band. When scrolling is off
     * it is leftPadding, so the grid starts at the first day. When scrolling is on, it is how far
     * past limitTime the offset has gone, in pixels, which equals how far the earliest data day
     * sits right of the axis; for example, 3600 s past the limit at 0.01 px/s gives 36 px.
     * Otherwise it is zero.
     */
    private float getOutOfRange() {
        if (!needsRedraw) {
            return leftPadding;
        } else {
            if (chartData.startTime > limitTime) {
                return (chartData.startTime - limitTime) * axisOffset;
            } else {
                return 0;
            }
        }
    }

    /**
     * Works out y-axis values for the data in view. [timeLeft, timeRight] is the reading-time span
     * mapped onto the plot, found by inverting timeToX. Each series widens it to its last reading
     * before and its first reading after that span, the neighbours that drawDataLines draws.
     * TrendsDataManager then receives the widest span to find the maximum value and build the axis
     * values.
     */
    private List<Integer> getRealCoordinateYList() {

        long timeLeft = startTime - chartData.startTime;

        long timeRight = (long) (chartLeft / axisOffset + startTime - chartData.startTime);

        long _min = timeLeft;
        long _max = timeRight;

        for (TrendItem item : bgDataItems) {
            List<BGData> subItems = item.bgDataList;
            int length = subItems.size();

            long min = timeLeft;
            long max = timeRight;

            for (int i = 0; i < length; i++) {
                long time = subItems.get(i).getMeasureTime();
                if (time < timeLeft) {
                    min = time;
                }
                if (time > timeRight) {
                    max = time;
                    break;
                }
            }

            _min = Math.min(_min, min);
            _max = Math.max(_max, max);
        }

        _min = Math.min(timeLeft, _min);
        _max = Math.max(timeRight, _max);

        return TrendsDataManager.yAxisBgValues(TrendsDataManager.maxBgValueInRange(bgDataItems, _min, _max));
    }

    /**
     * Velocity along x in pixels per second, measured over the gesture so far; zero when no
     * tracker exists.
     */
    private float getVelocity() {
        float velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        return velocity;
    }


    /**
     * Shades the band between the target high and low values across the plot, starting from the
     * same left inset as the grid; onDraw draws it before the data lines so they stay on top.
     */
    private void drawHighlightArea(Canvas canvas) {

        fillPaint.setColor(Color.parseColor("#1F00C9A0"));

        canvas.save();

        canvas.drawRect(axisLeft + getOutOfRange(),
                valueToY((float) targetHigh),
                axisLeft + chartLeft,
                valueToY((float) targetLow),
                fillPaint);

        canvas.restore();
    }

    /**
     * scrollBy calls the listener on every drag or fling step with the scroll offset in seconds.
     */
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * All helpers share the paints set up by initPaints. Order matters: drawXLabels sets
     * chartHeight for the others, the grid and band go beneath the data, and drawDataPoints needs
     * pointGroups from drawDataLines. Nothing is drawn unless getTrendFlag returns 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        initPaints();

        if (getTrendFlag() == 0) {

            drawXLabels(canvas);

            drawYLabels(canvas);

            drawRightBorder(canvas);

            drawGridLines(canvas);

            drawHighlightArea(canvas);

            drawDateMarkers(canvas);

            drawDataLines(canvas);

            drawDataPoints(canvas);

        }

    }

    /**
     * Derives the plot geometry from the new size. chartLeft is the plot width: the view width
     * minus one and a half rightMargins and labelOffset. For example, a 1080 px view with
     * rightMargin 60 and labelOffset 68 gets 1080 - 60 - 68 - 30 = 922. The count days then fill
     * chartLeft minus leftPadding.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        xStep = w;
        yStep = h;

        chartLeft = xStep - axisLeft - rightMargin - labelOffset - rightMargin / 2;

        if (chartData.count > 0) {
            scrollX = minScrollX = axisLeft + chartLeft;
            // Pixels per second. With chartLeft 922, leftPadding 120 and 7 days this is 802/604800
            // ≈ 0.00133, about 114.6 px per day.
            axisOffset = (chartLeft - leftPadding) / (chartData.count * 86400L);
            // Start of endTime's day on an 86400-second boundary, minus count-1 days, minus the
            // seconds that leftPadding covers. This puts the first day boundary leftPadding right
            // of axisLeft when the chart is unscrolled.
            startTime = (long) (chartData.endTime - (chartData.count - 1) * 86400L - chartData.endTime % 86400L - leftPadding / axisOffset);
            // Earliest reading time, chosen by whether chartData.maxValue is 1, then rounded down
            // to its day.
            long minBgTime = chartData.maxValue == 1 ? TrendsDataManager.bgPreMealMinTime : TrendsDataManager.bgPostMealMinTime;

            long minBgDate = minBgTime - minBgTime % 86400;

            // The scroll distance that brings minBgDate to the left axis: at offset limitTime,
            // timeToX(minBgDate) equals axisLeft.
            maxScrollX = minScrollX + (startTime - minBgDate) * axisOffset;

            limitTime = startTime - minBgDate;

            // the 90-day view scrolls in steps of three days
            if (chartData.count == 90) {
                if (limitTime / 86400 % 3 != 0) {
                    // Rounds up to a whole multiple of three days: a 10-day limit becomes
                    // (10/3+1)*3 = 12 days. maxScrollX is then rebuilt from the rounded value.
                    limitTime = ((limitTime / 86400) / 3 + 1) * 3 * 86400;
                    maxScrollX = minScrollX + limitTime * axisOffset;
                }
            }

            // True only when readings exist before the first displayed day. Otherwise onTouchEvent
            // ignores drags and getOutOfRange uses the fixed leftPadding inset.
            needsRedraw = minBgTime < startTime + leftPadding / axisOffset;
        }

        valueList = chartData.valueList;

        rangeSpan = getMaxY();
        sectionCount = getMinY();

    }

    /**
     * Cancels any fling, stops the parent from intercepting so horizontal drags stay with this
     * view, and feeds the velocity tracker. A move applies the incremental delta, clamped between
     * minScrollX and maxScrollX plus leftPadding. ACTION_UP starts the fling and falls through
     * into ACTION_CANCEL, which releases the parent and recycles the tracker; this order lets the
     * fling read the velocity before the tracker is recycled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!needsRedraw) {
            return super.onTouchEvent(event);
        }

        if (animating) {
            if (flingAnimator != null && flingAnimator.isRunning()) {
                flingAnimator.cancel();
            }
        }

        getParent().requestDisallowInterceptTouchEvent(true);

        trackVelocity(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:

                float dx = event.getX() - touchDownX;
                touchDownX = event.getX();

                // Example: with scrollX at minScrollX, a leftward move of -30 px clamps dx to 0,
                // so the view cannot scroll past the newest day.
                if (scrollX + dx < minScrollX) {
                    dx = minScrollX - scrollX;
                    scrollX = minScrollX;
                } else if (scrollX + dx > maxScrollX + leftPadding) {
                    dx = maxScrollX + leftPadding - scrollX;
                    scrollX = maxScrollX + leftPadding;
                } else {
                    scrollX += dx;
                }

                scrollBy(dx);
                break;

            case MotionEvent.ACTION_UP:
                startFling();
            case MotionEvent.ACTION_CANCEL:

                getParent().requestDisallowInterceptTouchEvent(false);
                recycleVelocityTracker();
                break;
        }


        return true;

    }

    /**
     * Installs new chart data, cancelling a running fling first. If the view already has a size
     * and the new data is unscrolled, it recomputes the same geometry as onSizeChanged, so either
     * call may come first; otherwise the existing scale and limits stay.
     */
    public void setBrokenLineTrendData(TrendChartData data) {
        if (animating) {
            if (flingAnimator != null && flingAnimator.isRunning()) {
                flingAnimator.cancel();
            }
        }

        chartData = data;

        bgDataItems = chartData.bgDataItems;
        dataItems = chartData.dataItems;

        if (chartLeft > 0 && chartData.startTime == 0) {
            scrollX = minScrollX = axisLeft + chartLeft;
            axisOffset = (chartLeft - leftPadding) / (chartData.count * 86400L);
            startTime = (long) (chartData.endTime - (chartData.count - 1) * 86400L - chartData.endTime % 86400L - leftPadding / axisOffset);
            long minBgTime = data.maxValue == 1 ? TrendsDataManager.bgPreMealMinTime : TrendsDataManager.bgPostMealMinTime;

            long minBgDate = minBgTime - minBgTime % 86400;

            maxScrollX = minScrollX + (startTime - minBgDate) * axisOffset;

            limitTime = startTime - minBgDate;

            if (chartData.count == 90) {
                if (limitTime / 86400 % 3 != 0) {
                    limitTime = ((limitTime / 86400) / 3 + 1) * 3 * 86400;
                    maxScrollX = minScrollX + limitTime * axisOffset;
                }
            }

            needsRedraw = minBgTime < startTime + leftPadding / axisOffset;
        }

        // Lines the items up with the last bgDayCount days of the window.
        startDayIndex = (chartData.count - TrendsDataManager.bgDayCount);

        valueList = chartData.valueList;

        rangeSpan = getMaxY();
        sectionCount = getMinY();

        postInvalidate();

    }

    /**
     * Turns the four series on or off by position and redraws; with any other number of series the
     * call does nothing.
     */
    public void setItemVisibility(boolean hasPreMeal, boolean hasPreBreakfast, boolean hasPostMealLunch, boolean hasPostMealDinner) {
        if (bgDataItems.size() == 4) {
            bgDataItems.get(0).isMarked = hasPreMeal;
            bgDataItems.get(1).isMarked = hasPreBreakfast;
            bgDataItems.get(2).isMarked = hasPostMealLunch;
            bgDataItems.get(3).isMarked = hasPostMealDinner;

            postInvalidate();
        }
    }

    /**
     * Receives the scroll offset in seconds, capped at limitTime.
     */
    public interface ScrollListener {
        void onTimeChanged(long currentTime);
    }
}
