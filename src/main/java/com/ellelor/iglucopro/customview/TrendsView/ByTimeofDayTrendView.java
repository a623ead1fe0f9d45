/*
 * Plots readings as dots by their time within a day, over shaded value ranges and a dashed grid,
 * with values labelled on the right. setBrokenLineTrendData stores the data and y bounds, and
 * onSizeChanged derives the plot width chartLeft. onDraw calls the helpers in a fixed order.
 * drawXLabels also sets chartHeight from the measured label text, so it must run before any helper
 * that maps values to y. setSeriesVisibility toggles which of two series is drawn by setting their
 * isMarked flags.
 */
package com.ellelor.iglucopro.customview.TrendsView;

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

import com.ellelor.iglucopro.activity.trends.data.BGData;

import java.util.ArrayList;
import java.util.List;

public class ByTimeofDayTrendView extends CommonView
{
    /**
     * Margins are converted to pixels once, at construction. rightMargin, yLabelWidth and half of
     * yLabelWidth reserve the right-hand label strip.
     */
    private float rightMargin = DensityUtil.dpToPx(getContext(), 50f);
    private int leftMargin = DensityUtil.dpToPx(getContext(), 35.5f);
    private int yLabelWidth = DensityUtil.dpToPx(getContext(), 11f);
    private int labelGap = DensityUtil.dpToPx(getContext(), 15f);
    private int bottomPadding = DensityUtil.dpToPx(getContext(), 8);

    public ByTimeofDayTrendView(Context context) {
        this(context, null);
    }

    public ByTimeofDayTrendView(Context context, AttributeSet attrs)
    {
        this(context, attrs, -1);
    }

    public ByTimeofDayTrendView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    private int timeOfDayToX(long clock)
    {
        // Only the remainder of the time modulo 86400 seconds is used, so readings from different
        // days share one 24-hour axis. For example, a remainder of 64800 lands at leftMargin +
        // 0.75·chartLeft.
        return (int) (leftMargin + (clock % (24*3600))*chartLeft/(24*3600));
    }

    private void init(Context context, AttributeSet attrs)
    {
        initChartData();
    }

    /**
     * 绘制水平方向分隔线
     *
     * @param canvas
     */
    private void drawHorizontalGrid(Canvas canvas)
    {
        // Draws 2·n lines on a 0..rangeSpan scale, one every half getUnitValueByUnitType(). Even
        // lines are solid and line up with the y labels; odd lines are light and dashed.
        int xCount = valueList.size()*2;
        int hDotCount = 2;
        if (xCount > 0)
        {
            canvas.save();

            linePaint.setPathEffect(new DashPathEffect(new float[] {2, 0}, 4));
            linePaint.setStrokeWidth(2);

            float startX = leftMargin;
            float stopX  = startX + chartLeft;
            for (int i = 0; i < xCount; i++)
            {
                Path path;
                float y;
                if (i % hDotCount == 0)
                {//外圈的线
                    linePaint.setColor(Color.parseColor("#7fBFBFBF"));
                    linePaint.setPathEffect(new DashPathEffect(new float[] {2, 0}, 2));
                    y = (chartHeight - i * getUnitValueByUnitType() * chartHeight / (2 * rangeSpan) +
                            labelPadding);
                    path = new Path();
                }
                else
                {//内圈的虚线
                    linePaint.setColor(Color.parseColor("#E5E5E5"));
                    linePaint.setPathEffect(new DashPathEffect(new float[] {4, 4}, 4));
                    y = (chartHeight - i * getUnitValueByUnitType() * chartHeight / (2 * rangeSpan) +
                            labelPadding);
                    path = new Path();
                }
                path.reset();
                path.moveTo(startX, y);
                path.lineTo(stopX, y);
                canvas.drawPath(path, linePaint);
            }
            canvas.restore();
        }
    }
    /**
     * 绘制x轴点的分隔线
     * @param canvas
     */
    private void drawVerticalGrid(Canvas canvas)
    {
        int xCount = dataItems.size();
        if (xCount > 0)
        {
            canvas.save();

            linePaint.setStrokeWidth(2);
            linePaint.setColor(Color.parseColor("#7fCCCCCC"));
            float xRatio = 1f / xCount;
            float startY = chartHeight + labelPadding;
            for (int i = 0; i < xCount; i++)
            {
                // The first column line is drawn solid, as the left border of the plot; the others
                // are dashed.
                if (i == 0) {
                    linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
                }else {
                    linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
                }
                float x = i * xRatio * chartLeft + leftMargin;
                Path path = new Path();
                path.reset();
                path.moveTo(x, 0);
                path.lineTo(x, startY);
                canvas.drawPath(path, linePaint);
            }
            canvas.restore();
        }
    }

    /**
     * 绘制右边边框
     *
     * @param canvas
     */
    private void drawRightBorder(Canvas canvas)
    {
        canvas.save();

        linePaint.setPathEffect(new DashPathEffect(new float[] {2, 0}, 4));
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.parseColor("#7fBFBFBF"));
        Path path = new Path();
        path.reset();
        // Closes the grid on the right, at leftMargin + chartLeft, which the vertical grid does
        // not reach.
        float startX = leftMargin + chartLeft;
        float startY = 0;
        path.moveTo(startX, startY);
        float stopY = chartHeight + labelPadding;
        path.lineTo(startX, stopY);
        canvas.drawPath(path, linePaint);
    }

    /**
     * 绘制y轴上的文字
     *
     * @param canvas
     */
    private void drawYLabels(Canvas canvas)
    {
        canvas.save();
        int size = valueList.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                textPaint.setColor(textColor);
                float y = chartHeight - i * getUnitValueByUnitType() * chartHeight / rangeSpan + labelPadding;
                String valueText = String.valueOf(valueList.get(i));
                float textHeight = getTextHeight(textPaint);
                float valueX     = xStep - yLabelWidth - rightMargin;
                canvas.drawText(valueText, valueX, y + textHeight / 4,
                        textPaint);
            }
        }
        canvas.restore();
    }
    /**
     * 绘制x轴上的文字
     *
     * @param canvas
     */
    private void drawXLabels(Canvas canvas)
    {
        int size = dataItems.size();
        if (size > 0)
        {
            canvas.save();
            for (int i = 0; i < size; i++)
            {
                textPaint.setColor(textColor);
                String valueText = (String) dataItems.get(i);
                // Columns are chartLeft/size wide, and each label is shifted half a yLabelWidth to
                // the right.
                float valueX   = (float) (leftMargin + yLabelWidth / 2 + i*(1.0)/size*chartLeft);
                Rect textBound = new Rect();
                textPaint.getTextBounds(valueText, 0, valueText.length(), textBound);
                float textHeight = textBound.height();
                textPaint.setStyle(Paint.Style.STROKE);
                // chartHeight is set here from the measured label height, so it ends up matching
                // the last label drawn. If dataItems is empty, chartHeight is left at its previous
                // value.
                chartHeight = yStep - labelGap - bottomPadding - textHeight - labelGap - labelPadding;

                canvas.drawText(valueText, valueX, yStep - labelGap - bottomPadding, textPaint);
            }
            canvas.restore();
        }
    }
    //按一天中的时间绘制实心点，只画被标记显示的数据组
    private void drawPointDots(Canvas canvas)
    {
        int size = bgDataItems.size();
        if (size > 0)
        {
            // Groups are built for every series, marked or not, so that the indexes match
            // bgDataItems in the loop below.
            pointGroups = new ArrayList<>();
            for (TrendItem trendItem : bgDataItems)
            {
                List<Point> group = new ArrayList<>();

                List<BGData> dataList = trendItem.bgDataList;
                int dataSize          = dataList.size();
                if (dataSize > 0)
                {
                    for (int i = 0; i < dataSize; i++)
                    {
                        Point p = new Point();
                        p.x = timeOfDayToX(dataList.get(i).getMeasureTime());
                        p.y = valueToY((float) dataList.get(i).getValue());
                        group.add(p);
                    }
                }
                pointGroups.add(group);
            }
            canvas.restore();
        }
        int size1 = bgDataItems.size();
        if (size1 > 0)
        {
            canvas.save();
            for (int i = 0; i < size1; i++)
            {
                TrendItem item = bgDataItems.get(i);
                // Only series with isMarked set are drawn; their points are still positioned in
                // pointGroups.
                if (item.isMarked) {
                    int pointSize = item.bgDataList.size();
                    for (int j = 0; j < pointSize; j++) {
                        int color = item.measureType;

                        highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 4.5f));
                        highlightPaint.setStyle(Paint.Style.FILL);
                        highlightPaint.setColor(color);
                        canvas.drawCircle(pointGroups.get(i)
                                .get(j).x, pointGroups.get(i)
                                .get(j).y, DensityUtil.dpToPx(getContext(), 4.5f), highlightPaint);
                    }
                }
            }
            canvas.restore();
        }
    }
    /**
     * 绘制正常高低范围
     *
     * @param canvas
     */
    private void drawRangeBands(Canvas canvas)
    {
        canvas.save();
        fillPaint.setColor(Color.parseColor("#26FB980A"));
        //高 样式
        canvas.drawRect(leftMargin, valueToY(rangeTop), leftMargin + chartLeft, valueToY(rangeHigh), fillPaint);
        //中 样式
        fillPaint.setColor(Color.parseColor("#2622A0F9"));
        canvas.drawRect(leftMargin, valueToY(rangeMid), leftMargin + chartLeft, valueToY(rangeLow), fillPaint);
        canvas.restore();
    }
    /**
     * Acts only when there are exactly two series; with any other count the call changes nothing
     * and no redraw is requested.
     */
    public void setSeriesVisibility(boolean one, boolean two)
    {
        Log.e("hss", one + " " + two);
        if (bgDataItems.size() == 2) {
            bgDataItems.get(0).isMarked = one;
            bgDataItems.get(1).isMarked = two;
            invalidate();
        }
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Log.e("hss", "onDraw");
            initPaints();
            // drawXLabels comes first because it sets the chartHeight that every later helper maps
            // with.
            drawXLabels(canvas);
            drawYLabels(canvas);
            drawVerticalGrid(canvas);
            drawRightBorder(canvas);
            drawHorizontalGrid(canvas);
            drawRangeBands(canvas);
            drawPointDots(canvas);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        xStep = w;
        yStep = h;

        // The plot width excludes the left margin and the right label strip. Unlike the multi-day
        // view, no time scale is needed because x comes from the time of day.
        chartLeft = (xStep - leftMargin) - yLabelWidth - rightMargin - yLabelWidth/2;
    }
    /**
     * The lists are shared by reference with chartData. The y bounds are recomputed here, and
     * invalidate triggers a redraw with the new data.
     */
    public void setBrokenLineTrendData(TrendChartData chartData)
    {
        this.chartData = chartData;
        bgDataItems = this.chartData.bgDataItems;
        dataItems = this.chartData.dataItems;
        valueList = this.chartData.valueList;

        rangeSpan = getMaxY();
        sectionCount = getMinY();

        Log.e("hss", "mMaxYPoint " + rangeSpan);
        invalidate();
    }
}
