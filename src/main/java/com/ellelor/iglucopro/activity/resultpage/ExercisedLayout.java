/*
 * Subclasses the result page's exercise card so that it binds itself to its hosting activity in
 * the constructor, and adds a plain setter for the exercise-time text.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The exercise card of the manual-input and measurement result pages: the result page's card, bound
 * to its activity as it is inflated, because these pages never call bindActivity.
 */
public class ExercisedLayout extends ResultPageExercisedLayout {

    public ExercisedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the context is not an Activity, so the cast and the binding are
        // skipped there.
        if (!isInEditMode()) {
            bindActivity((Activity) context);
        }
    }

    public void setExercisedTime(String time) {
        setExercisedTimeText(time);
    }
}
