package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

/**
 * Decides when to ask for a rating: after USES uses of the same version, once a session, and
 * never again once the user said never.
 */
public class RateHelper {
    static final int USES = 10;
    /**
     * Static, so the rating is asked at most once per process.
     */
    private static boolean shown;

    /** Counts a use of the version and tells whether to ask now. */
    public static boolean shouldShowRate(SharedPreferences preferences, int versionCode) {
        // A new version code restarts the count at 0, so each version waits for USES uses.
        int uses = preferences.getInt("rate-version", 0) == versionCode ? preferences.getInt("rate-uses", 0) : 0;
        preferences.edit().putInt("rate-version", versionCode).putInt("rate-uses", ++uses).apply();
        return !shown && !preferences.getBoolean("rate-never", false) && uses >= USES;
    }

    public static void markShown() {
        shown = true;
    }
}
