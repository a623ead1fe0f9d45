/*
 * Multiplies dp by the screen density and adds 0.5 before the int cast, so 3 dp at density 1.5
 * gives 5 px.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import android.content.Context;

/**
 * dp to pixels for the trend charts.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
