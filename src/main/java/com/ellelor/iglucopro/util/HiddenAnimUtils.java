/*
 * The constructor converts the dp height once and keeps it; toggle reads its sign to choose
 * between opening and closing, so one instance always animates the same way. animate drives the
 * layout height frame by frame through setHeight. At the end it hides the view when closing and
 * hands its height back to WRAP_CONTENT.
 */
package com.ellelor.iglucopro.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens or closes a section of a screen by animating its height. A positive height (dp) opens the
 * section from 0 to that height; a negative one closes it from its present height to 0 and hides
 * it.
 */
public class HiddenAnimUtils {

    private static final long DURATION = 300;

    private View hideView;
    private int height;

    public static HiddenAnimUtils newInstance(Context context, View hideView, int heightDp) {
        return new HiddenAnimUtils(context, hideView, heightDp);
    }

    private HiddenAnimUtils(Context context, View hideView, int heightDp) {
        this.hideView = hideView;
        this.height = Method.dip2px(context, heightDp);
    }

    public void toggle() {
        if (height > 0) {
            // The view is made visible first so its growth from 0 can be seen.
            hideView.setVisibility(View.VISIBLE);
            animate(0, height, false);
        } else {
            // Closing starts from the current measured height, so a section that is partly open
            // closes from where it is.
            animate(hideView.getHeight(), 0, true);
        }
    }

    private void animate(int from, int to, final boolean hideAtEnd) {
        // For example, opening to 200 px runs the height from 0 to 200 over 300 ms with
        // ValueAnimator's default interpolator.
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAtEnd) {
                    hideView.setVisibility(View.GONE);
                }
                // An open section follows its content again, e.g. when rows are added to it.
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        animator.start();
    }

    private void setHeight(int value) {
        // The params are reassigned on every frame so the view lays out again at the new height.
        ViewGroup.LayoutParams params = hideView.getLayoutParams();
        params.height = value;
        hideView.setLayoutParams(params);
    }
}
