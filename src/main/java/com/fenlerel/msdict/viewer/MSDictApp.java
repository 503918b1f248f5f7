package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.engine.format.Dictionary;
import com.fenlerel.msdict.viewer.content.ContentManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

/**
 * Keeps process-wide state in statics. Each of them starts again from its initial value when the
 * process restarts.
 */
public class MSDictApp extends Application {
    public static boolean debugMode = false;
    public static boolean remoteConfigFetched = false;
    public static boolean purchasesChecked = false;
    public static boolean buyScreenShown = false;
    public static boolean premium = false;
    public static int articleCounter = 0;
    public static int interstitialCounter = 0;

    /** The remote config is fetched again once this much time has passed since the last fetch. */
    private static final long REMOTE_CONFIG_PERIOD = 12 * 60 * 60 * 1000L;
    /**
     * The clock starts at process start, so the first refresh comes a full period later. 12 hours
     * is 43,200,000 ms.
     */
    private static long remoteConfigTime = System.currentTimeMillis();
    private static int visibleActivities = 0;

    private RefreshListener refreshListener;

    /** Refreshes the screen on show after a change of state. */
    public interface RefreshListener {
        void refreshFragment();
    }

    /** The host of a registration. */
    public interface RegistrationListener {
        Activity getHostActivity();
    }

    /**
     * Picks the word of the day from the given dictionaries with the given generator, so one date
     * gives one word. resultUrl is the pick, set before onFinished.
     */
    public static class WotdRequest extends ContentManager.ContentRequest {
        /** An unavailable pick is drawn again, at most this many times. */
        static final int MAX_RETRIES = 10;
        /**
         * This is static and shared by every request. isUrlAvailable raises it, and load replays
         * that many extra picks.
         */
        public static int retryCount = 0;

        public volatile String resultUrl;
        private final DictionaryInfo[] dictionaries;
        private final long seed;

        public WotdRequest(Activity activity, DictionaryInfo[] dictionaries, Random random) {
            super(null);
            this.dictionaries = dictionaries;
            // The seed is drawn once. A generator seeded with getDaySeed gives the same seed, and
            // so the same picks, all day.
            this.seed = random.nextLong();
        }

        /** The same number for every moment of one calendar day. */
        public static long getDaySeed(Calendar calendar) {
            // This is the year times 1000 plus the day of the year. The day is at most 366, so two
            // days of the same year never share a value.
            return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
        }

        /** A pick in a locked dictionary is unavailable to a user who is not premium. */
        public static boolean isUrlAvailable(String url, Activity activity) {
            String id = SearchQuery.parse(url).getDictionaryId();
            for (DictionaryInfo dictionary : ContentManager.from(activity).getDictionaries()) {
                // A pick is refused only while retries remain. After MAX_RETRIES a locked pick is
                // accepted.
                if (dictionary.getId().equals(id) && dictionary.isLocked() && !isPremium(activity)
                        && retryCount < MAX_RETRIES) {
                    retryCount++;
                    return false;
                }
            }
            return true;
        }

        @Override
        protected Runnable load(ContentManager cm) throws IOException {
            // each retry takes the next pick of the day's sequence
            Random random = new Random(seed);
            String url = null;
            // Draws retryCount + 1 picks and keeps the last one. Every pick takes exactly two
            // draws, so the sequence stays in step.
            for (int i = 0; i <= retryCount; i++) {
                DictionaryInfo info = dictionaries[random.nextInt(dictionaries.length)];
                // Every dictionary drawn is opened, including picks that were skipped. The array
                // must not be empty and each dictionary must hold a word, or nextInt(0) throws.
                Dictionary dictionary = cm.open(info.getId());
                // The word is encoded so that spaces and symbols survive as the w parameter.
                url = info.getId() + "?w=" + Uri.encode(dictionary.getWord(random.nextInt(dictionary.size())));
            }
            resultUrl = url;
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase has to be set up before any screen reads Remote Config.
        FirebaseApp.initializeApp(this);
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public static void activityResumed() {
        // This is the number of resumes minus pauses. Every activity must call both methods, or
        // the count drifts.
        visibleActivities++;
    }

    public static void activityPaused() {
        visibleActivities--;
    }

    public static boolean isActivityVisible() {
        return visibleActivities > 0;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Context getDialogContext(Activity activity) {
        return activity;
    }

    /** The dictionary last opened from the language bar, else the first one. */
    public static String getDefaultDictionary(Context context) {
        String last = getPreferences(context).getString("LastOpenDict", null);
        ContentManager cm = ContentManager.from(context);
        // A stored id is kept while it is still available. It is also kept while the list has not
        // loaded, since availability can't be told yet.
        if (last != null && (cm.isAvailable(last) || !cm.isLoaded())) {
            return last;
        }
        DictionaryInfo[] dictionaries = cm.getDictionaries();
        // Returns null when there are no dictionaries.
        return dictionaries.length > 0 ? dictionaries[0].getId() : null;
    }

    /** The text size of the word list, in sp. */
    public static float getTextSize(Activity activity) {
        return 18;
    }

    public static boolean isPremium(Context context) {
        // Either the static flag or the stored preference makes the user premium.
        return premium || getPreferences(context).getBoolean("isPremium", false);
    }

    public static void setPremium(boolean value, Context context) {
        premium = value;
        // commit writes synchronously, so the preference is saved before the screen refreshes.
        getPreferences(context).edit().putBoolean("isPremium", value).commit();
        // Only the last registered listener is refreshed.
        RefreshListener listener = ((MSDictApp) context.getApplicationContext()).refreshListener;
        if (listener != null) {
            listener.refreshFragment();
        }
    }

    /** The store's last answer, which onPurchaseChecked keeps as "registered". */
    public static boolean hasValidPurchase(Context context) {
        return getPreferences(context).getBoolean("registered", false);
    }

    /** Set when the user turned down the upgrade of a freemium install. */
    public static boolean isUpgradeSkipped(Context context) {
        return getPreferences(context).getBoolean("upgrade-skipped", false);
    }

    public static boolean isLicenseBlocked(Context context) {
        DeviceSerial license = DeviceSerial.getInstance();
        // With no license, isLicenseBlocked reports not blocked, while isTrial reports a trial.
        return license != null && license.isBlocked();
    }

    public static boolean isTrial(Context context) {
        DeviceSerial license = DeviceSerial.getInstance();
        return license == null || !license.isRegistered();
    }

    public static boolean isRedeemed(Context context) {
        return getPreferences(context).getBoolean("redeemed", false);
    }

    public static boolean canShowRateDialog() {
        return FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled");
    }

    public static boolean shouldRefreshRemoteConfig(Context context) {
        long now = System.currentTimeMillis();
        // A true result also records the time. So each period yields true only once, and the
        // caller should then fetch.
        if (now - remoteConfigTime < REMOTE_CONFIG_PERIOD) {
            return false;
        }
        remoteConfigTime = now;
        return true;
    }

    public static boolean isThesaurusEdition(Context context) {
        // The constant goes first, so a null edition gives false.
        return "thesaurus".equals(ContentManager.from(context).getEdition());
    }

    public static boolean isRemoveAdsEdition(Context context) {
        return "removeAds".equals(ContentManager.from(context).getEdition());
    }

    public static boolean isUpgradeEdition(Context context) {
        return "upgrade".equals(ContentManager.from(context).getEdition());
    }
}
