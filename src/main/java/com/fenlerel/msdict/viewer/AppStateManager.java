package com.fenlerel.msdict.viewer;

import android.content.Context;

/**
 * The state of the running app: the counters behind the ad and purchase screens, and the first
 * config fetch, which loads the content.
 */
public class AppStateManager {
    private static AppStateManager instance;

    public static synchronized AppStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    /** Ends this state; the next getInstance starts another. */
    public void close() {
        // This only drops the shared instance. The counters in MSDictApp stay until reset.
        instance = null;
    }

    /** Starts the counters and screens afresh; the next start loads the content again. */
    public static void reset(Context context) {
        // With the fetch flag cleared, the next start fetches the config and loads the content
        // again.
        MSDictApp.remoteConfigFetched = false;
        MSDictApp.articleCounter = 0;
        MSDictApp.interstitialCounter = 0;
        MSDictApp.buyScreenShown = false;
    }
}
