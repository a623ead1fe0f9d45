/*
 * Takes the view set by setContentView, which is the first child of the window's content frame,
 * and attaches a SoftInputAdjuster to it.
 */
package com.ellelor.iglucopro.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.ellelor.iglucopro.activity.more.util.SoftInputAdjuster;

/**
 * Keyboard fix for full-screen windows, where adjustResize does not shrink the content (Android
 * issue 5497): the screen's root view is padded by the height the keyboard covers.
 */
public class AndroidBug5497Workaround {

    /** Call after setContentView. */
    public static void assistActivity(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Before setContentView the frame has no child, and getChildAt(0) returns null.
        new SoftInputAdjuster(activity, content.getChildAt(0)).attach();
    }
}
