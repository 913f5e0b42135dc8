/*
 * Converts dp and sp values to pixels using the display metrics of the given Resources.
 */
package com.calreren.driverphase2.utils;

import android.content.res.Resources;

public class DonutHelper {
    public static float dp2px(Resources r, float dp) {
        final float scale = r.getDisplayMetrics().density;
        // The added 0.5 makes a cast to int round: 10 dp at density 1.5 gives 15.5, which casts to
        // 15.
        return dp * scale + 0.5f;

    }

    public static float sp2px(Resources r, float sp) {
        final float scale = r.getDisplayMetrics().scaledDensity;
        return sp * scale;

    }
}
