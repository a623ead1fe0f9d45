/*
 * Draws a multi-day trend chart whose content depends on getTrendFlag(). Flag 0 draws one polyline
 * per series over a shaded target band, flag 1 draws dots placed by time of day over two shaded
 * ranges, and flag 2 draws weight polylines with a dashed target line. setBrokenLineTrendData
 * stores a TrendChartData, and onSizeChanged derives the plot width chartLeft, the
 * pixels-per-second xScale and the window start baseTime. onDraw sets chartHeight and then calls
 * the draw helpers in a fixed order, so later helpers paint over earlier ones. The line helpers
 * refill the shared pointGroups list, which drawPointRings reads by series index, so the rings
 * must be drawn after the lines in the same pass.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;

import com.ellelor.iglucopro.activity.trends.data.BGData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;

import java.util.ArrayList;
import java.util.List;

public class BrokenLineTrendView extends CommonView
{
	/**
	 * Margins are converted from dp to pixels once, when the view is constructed. rightMargin,
	 * yLabelWidth and half of yLabelWidth together reserve the strip on the right where the y
	 * labels are written.
	 */
	private float rightMargin = DensityUtil.dpToPx(getContext(), 22.5f);//右边边距
	/**
	 * Held in tenths: drawTargetLine divides it by 10, so the default 150 is treated as 15.0
	 * before any kg conversion.
	 */
	private int targetWeight = 150;//目标体重
	private int leftMargin = DensityUtil.dpToPx(getContext(), 25);//左边边距
	private int yLabelWidth = DensityUtil.dpToPx(getContext(), 17f);//y轴标签的宽度
	private int topPadding = DensityUtil.dpToPx(getContext(), 15f);
	private int bottomPadding = DensityUtil.dpToPx(getContext(), 8);

	private Paint linePaint2;
	/**
	 * xScale is pixels per second of measure time, and baseTime is the time drawn at leftMargin;
	 * both are set only once a width and a positive day count are known.
	 */
	private float xScale;
	private long baseTime;

	public BrokenLineTrendView(Context context) {
		this(context, null);
	}

	public BrokenLineTrendView(Context context, AttributeSet attrs)
	{
		// -1 is passed on unchanged as defStyleAttr to CommonView.
		this(context, attrs, -1);
	}

	public BrokenLineTrendView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private int timeOfDayToX(long clock)
	{
		// Maps only the time within a day (the value modulo 86400 seconds) across the plot width.
		// For example, a remainder of 21600 lands at leftMargin + chartLeft/4.
		return (int) (leftMargin + (clock % (24 * 3600)) * chartLeft / (24 * 3600));
	}

	private int timeToX(long time)
	{
		// The result can fall left or right of the plot for times outside the window, so callers
		// filter the points it returns.
		return (int) (leftMargin + (time - baseTime) * xScale);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// attrs is not read here; only the chart data defaults are initialised.
		initChartData();
	}
	
	/**
	 * 绘制安全区域
	 * @param canvas
	 */
	private void drawSafeZone(Canvas canvas) {
		// The band spans the plot width between the y positions of targetHigh and targetLow.
		fillPaint.setColor(Color.parseColor("#1F00C9A0"));
		canvas.save();
		canvas.drawRect(leftMargin, valueToY(targetHigh), leftMargin+chartLeft, valueToY(targetLow), fillPaint);
		canvas.restore();
	}

	//体重值转换为y坐标，单位为kg时先换算
	private int weightToY(float value) {
		// Linear map from sectionCount (bottom, y = chartHeight + labelPadding) to rangeSpan (top,
		// y = labelPadding). In kg mode the value is first divided by 2.2063, so callers pass the
		// unconverted value.
		float y;
		if(SPManager.getUnit().getWeight().equals("kg")){
			y = chartHeight - ((value)/2.2063f - sectionCount)* chartHeight / (rangeSpan - sectionCount) + labelPadding;
		}else {
			y = chartHeight - ((value) - sectionCount)* chartHeight / (rangeSpan - sectionCount) + labelPadding;
		}
		return (int) y;
	}
	
	/**
	 * 绘制目标线
	 * @param canvas
	 */
	private void drawTargetLine(Canvas canvas) {
		Log.e("canvas", "mTargetWeightValue = "+targetWeight+" mMaxYPoint = "+rangeSpan+" mMinYPoint = "+sectionCount);
		// The local targetWeight shadows the field and holds the converted value, which is only
		// used for the range checks. With 150 in non-kg mode it is 15.0, and the line is skipped
		// unless sectionCount ≤ 15.0 ≤ rangeSpan.
		int valueTarget = targetWeight;
		float targetWeight = 0;
		if(SPManager.getUnit().getWeight().equals("kg")){
			targetWeight = (valueTarget / 10.0f) / 2.2063f;
		} else {
			targetWeight = valueTarget / 10.0f;
		}

		if (targetWeight > rangeSpan || targetWeight < sectionCount)
			return;
		if (targetWeight <= 0)
			return;
		// The unconverted tenths value is passed because weightToY applies the kg division itself;
		// passing the converted value would divide twice.
		int y = weightToY(valueTarget / 10.0f);
		linePaint2.setColor(Color.parseColor("#FF00C9A0"));
		linePaint2.setStrokeWidth(4);
		linePaint2.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, // 循环绘制重复的点、线段
				2)); // 偏移值

		canvas.save();
		Path path = new Path();
		path.reset();
		path.moveTo(leftMargin, y);
		path.lineTo(leftMargin + chartLeft, y);
		canvas.drawPath(path, linePaint2);
		canvas.restore();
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

	//绘制体重的水平分隔线
	private void drawWeightGrid(Canvas canvas) {
		int xCount = valueList.size() * 2;
		int hDotCount = 2;
		if(xCount > 0) {
			canvas.save();
			// A {2, 0} dash pattern has no gap, so these strokes draw as solid lines.
			linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
			linePaint.setStrokeWidth(2);

			float startX = leftMargin;
			float stopX = startX + chartLeft;
			for (int i = 0; i < xCount-1; i++) {
				Path path;
				float y;
				if (i % hDotCount == 0) {//外圈的线
					linePaint.setColor(Color.parseColor("#7fBFBFBF"));
					linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 2));
					y = (chartHeight - i * chartData.minValue * chartHeight / (2 * (rangeSpan - sectionCount)) +
									labelPadding);
					path = new Path();
				} else {//内圈的虚线
					linePaint.setColor(Color.parseColor("#E5E5E5"));
					linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
					y = (chartHeight - i * chartData.minValue * chartHeight / (2 * (rangeSpan - sectionCount)) +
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
	 * 绘制y轴分隔线
	 *
	 * @param canvas
	 */
	private void drawHorizontalGrid(Canvas canvas)
	{
		int xCount = valueList.size() * 2;
		if (xCount > 0)
		{
			int hCount = 2;
			canvas.save();
			linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 4));
			linePaint.setStrokeWidth(2);
			float startX = leftMargin;
			float stopX = startX + chartLeft;
			for (int i = 0; i < xCount; i++) {
				if (i % hCount == 0) {//外圈的线
					linePaint.setColor(Color.parseColor("#7fBFBFBF"));
					linePaint.setPathEffect(new DashPathEffect(new float[]{2, 0}, 2));
					Path path = new Path();
					float v = (chartHeight - i * getUnitValueByUnitType() * chartHeight / (2 * rangeSpan) + labelPadding);
					path.reset();
					path.moveTo(startX, v);
					path.lineTo(stopX, v);
					canvas.drawPath(path, linePaint);
				} else {//内圈的虚线
					linePaint.setColor(Color.parseColor("#E5E5E5"));
					linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
					Path path = new Path();
					float v = (chartHeight - i * getUnitValueByUnitType() * chartHeight / (2 * rangeSpan) + labelPadding);
					path.reset();
					path.moveTo(startX, v);
					path.lineTo(stopX, v);
					canvas.drawPath(path, linePaint);
				}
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
		// Draws one full-height line at the left edge of each x-label column; the last column's
		// right edge comes from drawRightBorder.
		int xCount = dataItems.size();
		if (xCount > 0)
		{
			canvas.save();
			linePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 4));
			linePaint.setStrokeWidth(2);
			linePaint.setColor(Color.parseColor("#7fCCCCCC"));
			float xRatio = 1f / xCount;
			float startY = chartHeight + labelPadding;
			for (int i = 0; i < xCount; i++)
			{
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
		// leftMargin + chartLeft is the right edge of the plot, as derived in onSizeChanged.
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
				// Label i sits i·getUnitValueByUnitType() above zero on a 0..rangeSpan scale.
				// Adding a quarter of the text height to the baseline roughly centres the digits
				// on the grid line.
				float y = chartHeight - i * getUnitValueByUnitType() * chartHeight / rangeSpan + labelPadding;
				String valueText = String.valueOf(valueList.get(i));
				float textHeight = getTextHeight(textPaint);
				// The x position is measured from the full view width, which places the labels in
				// the reserved right-hand strip.
				float valueX     = xStep - yLabelWidth - rightMargin;
				canvas.drawText(valueText, valueX, y + textHeight / 4,
						textPaint);
			}
		}
		canvas.restore();
	}

	//绘制体重的y轴文字
	private void drawWeightYLabels(Canvas canvas){
		canvas.save();
		int size = valueList.size();
		if (size > 0){
			for (int i = 0; i < size; i++) {
				textPaint.setColor(textColor);
				// Label i is placed i·chartData.minValue above the bottom on the
				// sectionCount..rangeSpan scale that weightToY uses.
				float y = chartHeight - i*chartData.minValue * chartHeight / (rangeSpan - sectionCount) + labelPadding;
				String valueText = String.valueOf(valueList.get(i));
				float textHeight = getTextHeight(textPaint);
				float valueX = xStep - yLabelWidth - rightMargin;
				canvas.drawText(valueText, valueX, y+textHeight/4, textPaint);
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
				// Columns are chartLeft/size wide. The label starts half a yLabelWidth (integer
				// division) to the right of each column's left edge.
				float valueX   = (float) (leftMargin + yLabelWidth / 2 + i*(1.0)/size*chartLeft);
				textPaint.setStyle(Paint.Style.STROKE);

				// The baseline sits topPadding + bottomPadding above the view bottom. Given the
				// chartHeight formula in onDraw, this leaves one topPadding between the plot
				// bottom and the top of the text.
				canvas.drawText(valueText, valueX , yStep - topPadding - bottomPadding, textPaint);
			}
			canvas.restore();
		}
	}

	//按时间绘制每组数据的折线，只保留图表范围内的点
	private void drawTrendLines(Canvas canvas)
	{
		int totalItemSize = bgDataItems.size();
		if (totalItemSize > 0)
		{
			// One group is added per series, even when it is empty, so that pointGroups.get(i)
			// always matches bgDataItems.get(i) in drawPointRings.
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
						p.x = timeToX(dataList.get(i).getMeasureTime());
						p.y = valueToY((float) dataList.get(i).getValue());
						// Only points whose x falls inside the plot are kept, so readings outside
						// the day window are dropped before the path is built.
						if(p.x>=leftMargin&&p.x<=leftMargin+chartLeft) {
							group.add(p);
						}
					}
				}
				//绘制
				int groupSize = group.size();
				if (groupSize > 0)
				{
					canvas.save();
					Path path = new Path();
					path.reset();
					pointPaint.setStrokeWidth(lineWidth);
					// The series colour is taken from measureValue and is kept in gridCount.
					gridCount = trendItem.measureValue;
					pointPaint.setColor(gridCount);
					for (int j = 0; j < groupSize; j++)
					{
						if (j == 0)
						{
							path.moveTo(group.get(j).x, group.get(j).y);
						}
						else
						{
							path.lineTo(group.get(j).x, group.get(j).y);
						}
					}
					pointPaint.setColor(gridCount);
					canvas.drawPath(path, pointPaint);

					// White points are drawn on top of the finished path to mark each reading.
					for (int j = 0; j < groupSize; j++)
					{
						pointPaint.setColor(Color.WHITE);
						canvas.drawPoint(group.get(j).x, group.get(j).y, pointPaint);
					}
				}
				pointGroups.add(group);
			}
			canvas.restore();
		}
	}

	//绘制体重折线，并从最后一个点向右画一条虚线
	private void drawWeightLines(Canvas canvas){
		int totalItemSize = bgDataItems.size();
		if (totalItemSize > 0)
		{
			// Builds the groups in the same way as drawTrendLines, except that values go through
			// weightToY.
			pointGroups = new ArrayList<>();
			for (TrendItem trendItem : bgDataItems)
			{
				List<Point> group = new ArrayList<>();

				List<BGData> dataList = trendItem.bgDataList;
				int dataSize          = dataList.size();
				if (dataSize > 0)
				{
					for (int i = 0; i < dataSize; i++) {
						Point p = new Point();
						p.x = timeToX(dataList.get(i).getMeasureTime());
						p.y = weightToY((float) dataList.get(i).getValue());
						Log.e("weight", "point.x = "+p.x+" "+p.y);
						if (p.x >= leftMargin && p.x <= leftMargin + chartLeft) {
							group.add(p);
							Log.e("weight", "point.x = "+p.x+" "+p.y);
						}
					}
				}
				//绘制
				int groupSize = group.size();
				if (groupSize > 0)
				{
					canvas.save();
					Path path = new Path();
					path.reset();
					Path path2 = new Path();
					path2.reset();
					pointPaint.setStrokeWidth(lineWidth);
					gridCount = trendItem.measureValue;
					pointPaint.setColor(gridCount);
					for (int j = 0; j < groupSize; j++)
					{
						if (j == 0)
						{
							path.moveTo(group.get(j).x, group.get(j).y);
						}
						else
						{
							path.lineTo(group.get(j).x, group.get(j).y);
						}
					}

					path2.moveTo(group.get(groupSize - 1).x, group.get(groupSize - 1).y);
					// This x equals leftMargin + chartLeft, so the extension runs horizontally
					// from the last reading to the right edge of the plot.
					path2.lineTo(xStep - yLabelWidth - yLabelWidth / 2 - rightMargin, group.get(groupSize - 1).y);
					pointPaint.setColor(gridCount);
					canvas.drawPath(path, pointPaint);
					// The dash effect is set only after the solid polyline is drawn, so only the
					// extension is dashed. The effect stays on pointPaint for the white points
					// that follow.
					pointPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, // 循环绘制重复的点、线段
							2)); // 偏移值
					canvas.drawPath(path2, pointPaint);

					for (int j = 0; j < groupSize; j++)
					{
						pointPaint.setColor(Color.WHITE);
						canvas.drawPoint(group.get(j).x, group.get(j).y, pointPaint);
					}
				}
				pointGroups.add(group);
			}
			canvas.restore();
		}
	}

	//在折线的每个点上画圆环
	private void drawPointRings(Canvas canvas) {
		int size = bgDataItems.size();
		if (size > 0)
		{
			canvas.save();
			for (int i = 0; i < size; i++)
			{
				TrendItem item = bgDataItems.get(i);
				// Relies on pointGroups holding one group per series from the line helper called
				// just before it in onDraw.
				int pointSize  = pointGroups.get(i).size();
				for (int j = 0; j < pointSize; j++)
				{
					int color = item.measureType;

					// Each point gets a white inner ring of radius 1.5dp, then a ring of radius
					// 2.5dp in the series' measureType colour.
					highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(),1.5f));
					highlightPaint.setStyle(Paint.Style.STROKE);
					highlightPaint.setColor(Color.WHITE);
					canvas.drawCircle(pointGroups.get(i)
							.get(j).x, pointGroups.get(i)
							.get(j).y, DensityUtil.dpToPx(getContext(),1.5f), highlightPaint);

					highlightPaint.setStyle(Paint.Style.STROKE);
					highlightPaint.setColor(color);
					canvas.drawCircle(pointGroups.get(i)
							.get(j).x, pointGroups.get(i)
							.get(j).y, DensityUtil.dpToPx(getContext(),2.5f), highlightPaint);
				}
			}
			canvas.restore();
		}
	}

	//按一天中的时间绘制实心点
	private void drawPointDots(Canvas canvas)
	{
		int size = bgDataItems.size();
		if (size > 0)
		{
			// Positions come from timeOfDayToX and are not filtered, so each group is the same
			// size as its bgDataList. The second loop depends on this.
			pointGroups = new ArrayList<>();
			for (TrendItem trendItem : bgDataItems)
			{
				List<Point> group = new ArrayList<>();

				List<BGData> dataList = trendItem.bgDataList;
				int dataSize = dataList.size();
				if (dataSize > 0) {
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
		int dataSize = bgDataItems.size();
		if (dataSize > 0)
		{
			canvas.save();
			for (int i = 0; i < dataSize; i++)
			{
				TrendItem item  = bgDataItems.get(i);
				int pointSize   = item.bgDataList.size();
				for (int j = 0; j < pointSize; j++)
				{
					int color = item.measureType;

					highlightPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(),9f));
					highlightPaint.setStyle(Paint.Style.FILL);
					highlightPaint.setColor(color);
					canvas.drawCircle(pointGroups.get(i)
							.get(j).x, pointGroups.get(i)
							.get(j).y, DensityUtil.dpToPx(getContext(),4.5f), highlightPaint);
				}
			}
			canvas.restore();
		}
	}

	@Override
	protected void initPaints()
	{
		super.initPaints();//父类的初始化笔

		// Because onDraw calls initPaints on every pass, linePaint2 is a fresh Paint each time,
		// and the style set by drawTargetLine does not carry over.
		linePaint2 = new Paint();
		linePaint2.setAntiAlias(true);
		linePaint2.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Log.e("hss", "onDraw");
		initPaints();

		// The plot height leaves room for two topPadding gaps, the bottom padding, the x-label
		// text and labelPadding. With h = 600, topPadding = 15, bottomPadding = 8, text height 20
		// and labelPadding 10, the result is 532. Every y mapping reads this value, so it must be
		// set before drawing.
		chartHeight = yStep - topPadding - bottomPadding - getTextHeight(textPaint) - topPadding - labelPadding;
		Log.e("hss", "mYHeight = " + chartHeight);

		// Any flag other than 0, 1 or 2 draws nothing beyond what super.onDraw draws.
		switch (getTrendFlag())
		{
			case 0://血糖
				drawXLabels(canvas);
				drawYLabels(canvas);
				drawVerticalGrid(canvas);
				drawRightBorder(canvas);
				drawHorizontalGrid(canvas);
				drawSafeZone(canvas);
				drawTrendLines(canvas);
				drawPointRings(canvas);
				break;
			case 1://insulin
				drawXLabels(canvas);
				drawYLabels(canvas);
				drawVerticalGrid(canvas);
				drawRightBorder(canvas);
				drawHorizontalGrid(canvas);
				drawRangeBands(canvas);
				drawPointDots(canvas);
				break;
			case 2://weight
				drawXLabels(canvas);
				drawWeightYLabels(canvas);
				drawVerticalGrid(canvas);
				drawRightBorder(canvas);
				drawWeightLines(canvas);
				//设置目标体重线
				drawTargetLine(canvas);
				drawWeightGrid(canvas);
				drawPointRings(canvas);
				break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		xStep = w;
		yStep = h;

		// The plot width excludes the left margin and the right label strip. leftMargin +
		// chartLeft therefore equals xStep − yLabelWidth − rightMargin − yLabelWidth/2.
		chartLeft = (xStep - leftMargin) - yLabelWidth - rightMargin - yLabelWidth/2;
		if (chartData.count>0) {
			// Spreads count whole days across the width. For example, chartLeft = 700 and count =
			// 7 give 700 / 604800 px per second, which is 100 px per day.
			xScale = chartLeft / (chartData.count * 24 * 3600L);
			// Steps back count−1 days from endTime and then to the start of endTime's day (modulo
			// 86400). For example, count = 7 and endTime = 7·86400 + 3600 give baseTime = 86400,
			// so the window ends at the end of endTime's day.
			baseTime = chartData.endTime - 24 * 3600 * (chartData.count - 1) - (chartData.endTime % (24 * 3600));
		}

		// Refreshes the y bounds on resize as well, since both the axis maps and the grids read
		// them.
		rangeSpan = getMaxY();
		sectionCount = getMinY();
	}
	public void setBrokenLineTrendData(TrendChartData data)
	{
		// The lists are taken by reference from the TrendChartData, not copied.
		this.chartData = data;
		bgDataItems = this.chartData.bgDataItems;
		dataItems = this.chartData.dataItems;

		valueList = this.chartData.valueList;


		rangeSpan = getMaxY();

		sectionCount = getMinY();
		// Sets the x scale here when the view has already been sized and there are days to show.
		// Otherwise onSizeChanged sets it.
		if (chartLeft > 0 && chartData.count > 0) {
			xScale = chartLeft / (chartData.count * 24 * 3600L);
			baseTime = chartData.endTime - 24 * 3600 * (chartData.count - 1) - (chartData.endTime % (24 * 3600));
		}
		Log.e("hoss", "mMaxYPoint " + rangeSpan);
		invalidate();
	}
	
	/**
	 * Expects tenths, as drawTargetLine reads it. No invalidate is called, so the new value shows
	 * on the next redraw.
	 */
	public void setTargetWeight(int weight){
		this.targetWeight = weight;
	}
}
