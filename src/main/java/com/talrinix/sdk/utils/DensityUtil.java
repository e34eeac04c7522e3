/*
 * Converts pixels to density-independent pixels, rounding half up: 300 px at density 2.0 gives
 * (int)(150 + 0.5) = 150.
 */
package com.talrinix.sdk.utils;

import android.content.Context;

public class DensityUtil {

    public static int px2dip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
