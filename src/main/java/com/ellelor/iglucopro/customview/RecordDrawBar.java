/*
 * Stores a rectangle and the clip's total and elapsed seconds from setPosition; onDraw paints the
 * track and the filled part from them.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ellelor.iglucopro.R;

/**
 * Voice-memo bar: a gray track in the given box, filled in the bar colour for the part of total
 * seconds that has elapsed. Callers invalidate after setPosition.
 */
public class RecordDrawBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barColor;
    private float left, top, right, bottom;
    private int total, elapsed;

    public RecordDrawBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barColor = getResources().getColor(R.color.igluco_blue);
    }

    public void setbarColor(int color) {
        // Takes effect on the next draw, because this setter does not invalidate.
        barColor = color;
    }

    public void setPosition(float left, float top, float right, float bottom, int total, int elapsed) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.total = total;
        this.elapsed = elapsed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.light_gray));
        canvas.drawRect(left, top, right, bottom, paint);
        // An empty clip (total 0) leaves the track unfilled.
        if (total > 0) {
            paint.setColor(barColor);
            // Fill width is the track width times elapsed/total, with elapsed capped at total: a
            // 200 px track with total 60 and elapsed 15 fills 50 px, and elapsed 90 fills all 200.
            canvas.drawRect(left, top, left + (right - left) * Math.min(elapsed, total) / total, bottom, paint);
        }
    }
}
