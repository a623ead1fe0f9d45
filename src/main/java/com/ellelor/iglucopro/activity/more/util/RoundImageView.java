/*
 * Clips the canvas to a rounded rectangle the size of the view before ImageView draws. The radius
 * is 6 dp, converted to pixels once at construction.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its picture with rounded corners (the discover list's article images).
 */
public class RoundImageView extends ImageView {

	private static final float RADIUS_DP = 6;

	private Path path = new Path();
	private RectF rect = new RectF();
	private float radius;

	public RoundImageView(Context context) {
		// The shorter constructors chain into the three-argument one, so the radius is always set.
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// For example, density 2.0 gives a 12 px radius.
		radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt on every draw, so the clip follows size changes.
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// save and restore limit the clip to ImageView's drawing.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
