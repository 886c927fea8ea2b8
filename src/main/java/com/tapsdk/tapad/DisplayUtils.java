/*
 * Stateless helper that turns dp into pixels using the system-wide display density, so it is never
 * instantiated.
 */
package com.tapsdk.tapad;

import android.content.res.Resources;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Converts dp to whole pixels by the display density, rounded to the nearest pixel.
     */
    public static int dp2px(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // For example, 46 dp at density 2.625 gives 120.75, which rounds to 121 pixels.
        return Math.round(dp * density);
    }
}
