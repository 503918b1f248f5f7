package com.fenlerel.msdict.util;

import android.content.res.Resources;

/** Conversions between dp and pixels on the device's screen. */
public class DisplayUtils {

    /**
     * Uses the system density: 16 dp at density 2.0 is 32 px.
     */
    public static float toPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float toDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
