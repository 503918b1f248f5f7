package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/** Logs the app's analytics events; it stands where an analytics service would receive them. */
public class Analytics {
    private static final String TAG = "MSDict.Analytics";

    /**
     * Both methods write only to the Android log under TAG, with a prefix telling events from
     * actions.
     */
    public static void logEvent(Context context, String event) {
        Log.i(TAG, "event " + event);
    }

    public static void logAction(Context context, String action) {
        Log.i(TAG, "action " + action);
    }
}
