/*
 * setProgress clamps the percentage and redraws; onDraw paints a full-width rounded track and then
 * a rounded fill over it.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ellelor.iglucopro.R;

/**
 * Horizontal bar for the summary page: a gray track filled from the left to the given percentage.
 */
public class SummaryProgressbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;

    public SummaryProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // progress is a percentage from 0 to 100.
    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives both bars round ends.
        float radius = getHeight() / 2f;
        paint.setColor(getResources().getColor(R.color.light_gray));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(getResources().getColor(R.color.igluco_blue));
        // Fill width is width*progress/100 in float, so 40 on a 300 px bar fills 120 px.
        canvas.drawRoundRect(0, 0, getWidth() * progress / 100f, getHeight(), radius, radius, paint);
    }
}
