package com.fenlerel.msdict.viewer;

import android.content.Context;

/** The user's data that the app keeps loaded: the recent words. */
public class AppDataManager {
    private static AppDataManager instance;

    /**
     * The context is not kept. One manager serves the whole process.
     */
    public static synchronized AppDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    /** Drops what is loaded. */
    public void clear() {
        RecentWords.release();
    }

    /** Loads it again. */
    public void reload(Context context) {
        // Getting the instance is what loads the recent words again after clear.
        RecentWords.getInstance(context);
    }
}
