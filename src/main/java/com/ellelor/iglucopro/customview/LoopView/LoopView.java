/*
 * Keeps one scroll offset in pixels that drags, flings and animation all change, and draws the
 * rows around it on each frame. A drag moves offset directly. A release or a fling hands a target
 * to settleAt, which animates offset to the nearest row and, at the end, stores that row's index
 * and calls the listener. In loop mode, normalize wraps row indexes into the list only when they
 * are read, so offset itself may run past either end.
 */
package com.ellelor.iglucopro.customview.LoopView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.ellelor.iglucopro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker. The items scroll vertically and the one in the middle row is the chosen one. After
 * a drag or a fling the wheel settles on the nearest item and tells the listener its index. By
 * default the list wraps around; setNotLoop stops it at the first and last item.
 */
public class LoopView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    /**
     * Row height is 2.2 times the text size, which is 18 sp in pixels: at scaledDensity 2 that
     * gives 36 px text and 79 px rows.
     */
    private final int itemHeight;
    private final float textSize;
    private List<String> items = new ArrayList<>();
    private int visibleCount = 7;
    private boolean loop = true;
    private int currentPosition = 0;
    // Scroll distance in pixels; the middle row shows item offset / itemHeight.
    private float offset = 0;
    private float lastY;
    private ValueAnimator animator;
    private LoopItemListener listener;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = 18 * getResources().getDisplayMetrics().scaledDensity;
        itemHeight = (int) (textSize * 2.2f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(getResources().getColor(R.color.divide_line));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling moves the target against the finger's velocity by a quarter of it, so a
                // downward fling at 2000 px/s aims 500 px back, toward earlier rows. Returning
                // true keeps onTouchEvent from settling a second time on ACTION_UP.
                settleAt(offset - velocityY * 0.25f);
                return true;
            }
        });
    }

    public void setItems(List<String> items) {
        this.items = items;
        invalidate();
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        // The position is neither wrapped nor clamped; onDraw wraps the rows it shows, so -1 in
        // loop mode shows the last item.
        offset = position * itemHeight;
        invalidate();
    }

    // An index outside the list (such as -1) is moved to the nearest end.
    public void setNotLoop() {
        loop = false;
        setCurrentPosition(normalize(currentPosition));
    }

    public void setItemsVisibleCount(int count) {
        visibleCount = count;
        requestLayout();
    }

    public void setListener(LoopItemListener listener) {
        this.listener = listener;
    }

    private int normalize(int index) {
        if (items.isEmpty()) return 0;
        // Wraps negative indexes too: with 5 items, -1 gives 4 and 7 gives 2.
        if (loop) return (index % items.size() + items.size()) % items.size();
        return Math.max(0, Math.min(items.size() - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * visibleCount, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a surrounding scroll view from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (animator != null) {
                    // Listeners are removed first because cancel still ends the animator, which
                    // would otherwise snap to and report a stale row.
                    animator.removeAllListeners();
                    animator.cancel();
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offset += lastY - event.getY();
                // Without loop, the drag stops at the first and last rows; with an empty list both
                // bounds collapse to 0.
                if (!loop) offset = Math.max(0, Math.min((items.size() - 1) * itemHeight, offset));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settleAt(offset);
                break;
        }
        return true;
    }

    // Scrolls to the item nearest to target, then reports it.
    private void settleAt(float target) {
        int index = Math.round(target / itemHeight);
        // In loop mode the index may lie outside the list, so the wheel scrolls the short way
        // across the wrap point instead of back across the whole list.
        if (!loop) index = normalize(index);
        final int settled = index;
        animator = ValueAnimator.ofFloat(offset, index * itemHeight);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Normalizing here resets offset into the list's range; the rows shown do not
                // change, because they are wrapped anyway.
                setCurrentPosition(normalize(settled));
                if (listener != null) listener.onItemSelected(currentPosition);
            }
        });
        animator.start();
    }

    /**
     * Rows fade and shrink with their distance from the middle row, which sits between two lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float halfHeight = itemHeight * visibleCount / 2f;
        // One extra row past half the visible count is visited on each side, so rows that are only
        // partly on screen at the edges still get drawn.
        int middle = (int) Math.floor(offset / itemHeight);
        for (int i = middle - visibleCount / 2 - 1; i <= middle + visibleCount / 2 + 1; i++) {
            if (items.isEmpty() || (!loop && (i < 0 || i >= items.size()))) continue;
            float y = centerY + i * itemHeight - offset;
            // Distance is 0 at the middle row and 1 at the top or bottom edge of the measured
            // height; rows at 1 or more are skipped.
            float distance = Math.abs(y - centerY) / halfHeight;
            if (distance >= 1) continue;
            // A row is blue only within a quarter row of the middle: d < 0.5/visibleCount means |y
            // - centerY| < itemHeight/4.
            textPaint.setColor(getResources().getColor(distance < 0.5f / visibleCount ? R.color.igluco_blue : R.color.gray));
            // As distance goes to 1, alpha falls from 255 to 51 and the text size shrinks to 70%.
            textPaint.setAlpha((int) (255 * (1 - distance * 0.8f)));
            textPaint.setTextSize(textSize * (1 - distance * 0.3f));
            // Subtracting the mean of ascent and descent centres the text on y instead of using y
            // as the baseline.
            canvas.drawText(items.get(normalize(i)), getWidth() / 2f, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    }
}
