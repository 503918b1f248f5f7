/*
 * Reads the default display's size in pixels into a new Point through the activity's window
 * manager.
 */
package com.fenlerel.msdict.util;

import android.app.Activity;
import android.graphics.Point;

/** The screen's size. */
public class ScreenUtils {

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
