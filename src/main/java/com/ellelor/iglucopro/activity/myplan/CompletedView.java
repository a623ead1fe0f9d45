/*
 * Draws a filled circle with a ring hugging its edge, and a progress arc over the ring that starts
 * at twelve o'clock. The constructor reads radius, stroke width and centre colour from styled
 * attributes and then builds the paints from them, so that order matters. Both ring colours start
 * at 0, which is transparent, until their setters are called. onDraw recomputes the centre from
 * the view's size on every pass. It draws the arc only when progress is above 0, sweeping
 * progressPercentage × 360 degrees.
 */
package com.ellelor.iglucopro.activity.myplan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ellelor.iglucopro.AttrResources.Styleables;

/** 自定义圆环进度条 */
public class CompletedView extends View {
	/** 花瓣数量 */
	private int segmentCount = 8;
	/** 环宽 */
	private float strokeWidth;
	/** 圆心X */
	private int centerX;
	/** 圆心Y */
	private int centerY;
	/** 半径 */
	private float radius;
	/** 花瓣半径 */
	private float ringRadius;
	/** 圆的颜色 */
	private int centerColor;
	/** 花瓣背景颜色 */
	private int ringBgColor;
	/** 花瓣颜色 */
	private int ringColor;
	/** 文字高度 */
	private float textHeight;

	/** 数据进度 */
	private int progress;
	/** 显示百分比 */
	private float progressPercentage;
	/** 圆画笔 */
	private Paint centerPaint;
	/** 进度画笔 */
	private Paint progressPaint;
	/** 背景画笔 */
	private Paint ringBgPaint;
	/** 文字画笔 */
	private Paint textPaint;

	public CompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		//获取样式
		readAttributes(context, attrs);
		// init paint
		initPaints();
	}

	/** 初始化画笔 */
	private void initPaints() {
		// 内圆
		centerPaint = new Paint();
		// Anti-aliasing smooths the circle edge, and FILL paints the disc solid.
		centerPaint.setAntiAlias(true);
		centerPaint.setColor(centerColor);
		centerPaint.setStyle(Style.FILL);
		
		// 花瓣背景
		ringBgPaint = new Paint();
		ringBgPaint.setAntiAlias(true);
		// Must come after ringBgPaint is created, because the setter writes straight into that
		// paint.
		setmRingBgColor(ringBgColor);
		ringBgPaint.setStyle(Style.STROKE);
		ringBgPaint.setStrokeWidth(strokeWidth);
		// 花瓣
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		setmRingColor(ringColor);
		progressPaint.setStyle(Style.STROKE);
		// Progress and background share one stroke width, so the arc lies exactly over the
		// background ring.
		progressPaint.setStrokeWidth(strokeWidth);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);

		setmRingColor(ringColor);
		textPaint.setTextSize(radius / 2);
		FontMetrics fontMetrics = textPaint.getFontMetrics();
		// textPaint and textHeight are set up here, but onDraw never draws text.
		textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);

	}

	/**
	 * 获取样式
	 * @param context
	 * @param attrs
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		// Attributes are read by position in the styleable array: 1 is the radius (default 80), 4
		// is the stroke width (default 10), 0 is the centre colour (default opaque white).
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, Styleables.TasksCompletedView, 0, 0);

		// 获取
		radius = typedArray.getDimension(1, 80);
		strokeWidth = typedArray.getDimension(4, 10);
		centerColor = typedArray.getColor(0, 0xFFFFFFFF);

		// The stroke is centred on this radius, so its inner edge meets the disc. With radius 80
		// and stroke 10, ringRadius is 85 and the stroke covers 80 to 90.
		ringRadius = radius + strokeWidth / 2;
	}

	/** 画图 */
	@Override
	protected void onDraw(Canvas canvas) {
		centerX = getWidth() / 2; // 获取圆心的x坐标
		centerY = getHeight() / 2;
		canvas.drawCircle(centerX, centerY, radius, centerPaint); // 画实心圆
		RectF oval = new RectF(); // RectF对象
		oval.left = (centerX - ringRadius); // 左边
		oval.top = (centerY - ringRadius); // 上边
		// This works out to centerX + ringRadius, so the oval is a square of side 2 × ringRadius
		// around the centre.
		oval.right = (centerX - ringRadius + 2 * (ringRadius)); // 右边
		oval.bottom = (centerY - ringRadius + 2 * (ringRadius)); // 下边
		canvas.drawArc(oval, 0, 360, false, ringBgPaint); // 绘制圆弧 花瓣背景

		// progress is used only as this on/off gate. The sweep comes from progressPercentage
		// alone.
		if (progress > 0) {
			// 画花瓣
			RectF oval2 = new RectF();
			oval2.left = (centerX - ringRadius);
			oval2.top = (centerY - ringRadius);
			oval2.right = centerX - ringRadius + 2 * (ringRadius);
			// The start angle -90 is twelve o'clock, and positive sweeps run clockwise. A
			// percentage of 0.25 draws 90 degrees, from the top to three o'clock, and 1.0 draws a
			// full ring.
			oval2.bottom = centerY - ringRadius + 2 * (ringRadius);
			// 绘制
			canvas.drawArc(oval2, -90, progressPercentage * 360, false,
					progressPaint); // 根据进度画圆弧花瓣
		}
	}

	/**
	 * 设置总进度
	 * @param progress
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate lets this be called from a background thread as well as the UI thread.
		postInvalidate();
	}

	/**
	 * 可以设置进度百分比
	 * @param progressPercentage
	 */
	public void setProgressPercentage(float progressPercentage) {
		// Only stores the fraction, as 0 to 1. No redraw is requested here, so the new sweep
		// appears on the next redraw, such as the one setProgress posts. Set this value first.
		this.progressPercentage = progressPercentage;
	}

	public void setmRingBgColor(int ringBgColor) {
		this.ringBgColor = ringBgColor;
		// Changes the paint itself, so the colour takes effect on the next draw.
		ringBgPaint.setColor(ringBgColor);
	}

	public void setmRingColor(int ringColor) {
		this.ringColor = ringColor;
		progressPaint.setColor(ringColor);
	}

}
