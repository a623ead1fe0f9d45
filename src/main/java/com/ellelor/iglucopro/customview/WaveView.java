/*
 * A self-posting runnable records one start time per circle while running is true, and onDraw
 * turns each start time into a radius and alpha from the time elapsed since. onDraw drops circles
 * older than one duration and keeps redrawing about every 16 ms while any remain. Only detaching
 * from the window stops new circles.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Search pulse: after start, a new circle leaves the centre every quarter of the duration and grows
 * to the edge of the view while it fades out. The duration is the life of one circle in ms.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Start times in ms, oldest first; createCircle adds them and onDraw removes them once they
     * expire.
     */
    private final List<Long> circleStarts = new ArrayList<>();
    private long duration = 2000;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running = false;

    private final Runnable createCircle = new Runnable() {
        @Override
        public void run() {
            if (running) {
                circleStarts.add(System.currentTimeMillis());
                invalidate();
                // With the default 2000 ms, a circle starts every 500 ms, so about four are on
                // screen at once.
                postDelayed(this, duration / 4);
            }
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void start() {
        if (!running) {
            running = true;
            // The first circle starts at once on the calling thread; later ones come from posted
            // callbacks.
            createCircle.run();
        }
    }

    // Stops the pulse when the screen goes away, so no callbacks stay posted.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        removeCallbacks(createCircle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long now = System.currentTimeMillis();
        int color = paint.getColor();
        Iterator<Long> iterator = circleStarts.iterator();
        while (iterator.hasNext()) {
            // Fraction of a circle's life: 500 ms into 2000 gives 0.25, and a shorter duration set
            // later ages live circles faster.
            float fraction = (now - iterator.next()) / (float) duration;
            if (fraction >= 1) {
                iterator.remove();
                continue;
            }
            float value = interpolator.getInterpolation(fraction);
            // Scales the colour's own alpha rather than 255, so a half-transparent colour never
            // gets more opaque than that.
            paint.setAlpha((int) ((color >>> 24) * (1 - value)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * value, paint);
        }
        // Restores the alpha that setAlpha changed, so the next frame starts from the set colour.
        paint.setColor(color);
        if (!circleStarts.isEmpty()) {
            postInvalidateDelayed(16);
        }
    }
}
