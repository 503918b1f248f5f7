/*
 * Hosts the dictionary viewer's single screen: a toolbar search field, a navigation drawer and one
 * details pane whose fragment is swapped as the user searches, reads articles or opens recent
 * items, favorites, settings or the word of the day. Startup goes through the storage permission,
 * a Firebase Remote Config fetch and dictionary loading, and ends in onDictionaryReady. That
 * method applies the license, replays any intent that arrived before the screen was ready and
 * shows the license agreement. The timing of buy screens and interstitials depends on article and
 * interstitial counters kept on MSDictApp. Fragments and helpers call back into this activity
 * through the listener interfaces it implements.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.BooleanHolder;
import com.fenlerel.billing.BillingHelper;
import com.fenlerel.common.events.RefreshTrigger;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.dictionary.core.DictionaryLoadException;
import com.fenlerel.msdict.dictionary.core.search.Book;
import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.licensing.RedeemDialog;
import com.fenlerel.msdict.licensing.RegistrationTask;
import com.fenlerel.msdict.device.VersionInfo;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.util.AdsHelper;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.util.ScreenUtils;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.content.TrialLicense;
import com.fenlerel.msdict.viewer.content.license.LicensePeriod;
import com.fenlerel.msdict.viewer.dialogs.AboutDialog;
import com.fenlerel.msdict.viewer.InviteFriendsDialog;
import com.fenlerel.msdict.viewer.text.Transliterator;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        AdapterView.OnItemClickListener,
        BillingHelper.Listener,
        RegistrationTask.Listener,
        AdsHelper.PromoHost,
        MSDictApp.RefreshListener,
        MSDictApp.RegistrationListener,
        AboutDictionaryFragment.RegistrationCallback,
        RecentFragment.Listener,
        DefinitionFragment.Listener,
        ArticleFilter.Listener,
        FavoritesFragment.Listener,
        SmartAdBanner.OnGoPremiumListener {

    /**
     * Set in onCreate, so getInstance returns the most recently created activity.
     */
    private static MainActivity _instance = null;
    /**
     * Supplied through setPromoController and refreshed by refreshAds whenever the ad state is
     * re-applied.
     */
    private AdsHelper.PromoController mPromoController;
    private RefreshTrigger mDrawerRefresher;
    /**
     * Notified by initDictionary once content is ready, so the registered view can redraw with the
     * loaded dictionary.
     */
    private ContentManager.ContentListener mUiRefresher;
    /**
     * Holds the result of the last wasRequestedRecently check. checkPermissions reads it to show
     * the settings dialog instead of asking again.
     */
    private boolean recentlyRequested;
    private InterstitialAd interstitialAd;
    /**
     * Records which commercial screen showCommercialScreen showed last, "buy" or "removeAds".
     * onCreate starts it at "removeAds", so the first alternation shows the purchase screen.
     */
    private String lastCommercialScreen;
    private boolean dictionaryInitPending; // track if the dictionary init was skipped when permission request was started
    private Handler handler;
    /**
     * Counts storage permission requests. onCreate resets it on a first launch, and
     * onRequestPermissionsResult closes the activity once a denial arrives with the count at 2 or
     * more.
     */
    private int permissionRequestCount;
    /**
     * Compared in onResume with the current permission state. Gaining permission outside the
     * in-app request, for example from the app's settings page, starts an initializing config
     * fetch there.
     */
    private boolean hadPermissionOnCreate;
    /**
     * Set when the in-app permission request is granted. onRequestPermissionsResult has then
     * already started the config fetch, so onResume does not repeat it.
     */
    private boolean permissionGrantedThisSession;
    /**
     * Holds the time requestStoragePermission last asked. A grant resets it to 0, which
     * wasRequestedRecently treats as no request outstanding.
     */
    private long lastPermissionRequestTime;
    /**
     * Label positions captured on the first language swap and restored when each swap animation
     * ends. A langSecondX of 0 means they are not captured yet.
     */
    private float langFirstX, langFirstY, langSecondX, langSecondY;
    protected SearchView searchView;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected String searchLanguage;
    /**
     * Set by onActionModeStarted. replaceDetailFragment finishes it, so a selection mode does not
     * stay open over the next screen.
     */
    ActionMode actionMode;
    private Toolbar toolbar;
    private Snackbar permissionSnackbar;
    private AlertDialog permissionDialog;
    private InviteFriendsDialog inviteFriendsDialog;
    private AboutDialog aboutDialog;
    private SmartAdBanner adBanner;
    private DeviceSerial mLicenseManager;
    private PremiumDialog mPremiumDialog;
    private RemoveAdsDialog mRemoveAdsDialog;
    private SearchResultsFragment searchResultsFragment;
    protected MenuItem searchMenuItem = null;
    protected MenuItem buyMenuItem = null;
    protected ListView drawerList = null;
    /**
     * Runs after every back stack change. It first re-syncs the drawer highlight and the
     * multi-pane about-dictionary handling, then resets the search field once the stack is empty.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            refreshBackStackState();
            FragmentManager fragmentManager = getSupportFragmentManager();

            // When the back stack is empty, reset the search view
            if (fragmentManager.getBackStackEntryCount() == 0) {
                SearchView searchView = getSearchView();
                if (searchView != null) {
                    searchView.clearFocus();
                    searchView.clearText();
                    // Hiding the keyboard is posted to the main looper, so it happens after this
                    // callback and the clearFocus call above have returned.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideKeyboard();
                        }
                    });
                }
            }
        }
    };
    /**
     * Searches with whatever text the field holds when it runs. onStop removes it from the search
     * view's queue.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchCurrentQuery();
        }
    };
    private int interstitialShownCount = 0;
    /**
     * Starts true, so the first onDictionaryReady handles the launch intent. onCreate clears it
     * when restoring from saved state, and onNewIntent sets it again for intents that arrive
     * before the screen is ready.
     */
    boolean intentPending = true;
    /**
     * Only onDictionaryReady sets this true and onPause sets it false, so it means resumed with
     * content ready. Intents are deferred while it is false.
     */
    boolean isResumed = false;
    private Runnable periodicAdRefresh = new Runnable() {
        @Override
        public void run() {
            // The first run comes one minute after onCreate posts it.
            AdsHelper adsHelper = AdsHelper.getInstance();
            adsHelper.update(MainActivity.this);
            // Once posted, this reschedules itself every minute until it is removed from handler.
            handler.postDelayed(periodicAdRefresh, DateUtils.MINUTE_IN_MILLIS);
        }
    };
    /**
     * Once true, maybeShowDownloadPrompt offers nothing. It survives recreation through the saved
     * state bundle, while the user's permanent opt-out is kept in preferences.
     */
    boolean downloadPromptSuppressed = false;
    /**
     * The download prompt on screen, or null. While it is non-null, maybeShowDownloadPrompt
     * reports the prompt as shown without building another.
     */
    AlertDialog downloadPromptDialog = null;
    /**
     * Holds the last text chosen for the search field, from typed queries or selected article
     * titles. applyPendingQuery writes it back into the field.
     */
    String pendingQuery = null;
    Runnable applyPendingQuery = new Runnable() {
        @Override
        public void run() {
            if (searchView != null) {
                searchView.setQuery(pendingQuery, false);
            }
        }
    };
    /**
     * True while the license agreement dialog is up. It makes maybeShowLicense return true and
     * makes onWordSelected skip the branding, download-prompt and buy-screen checks.
     */
    boolean licenseShown = false;

    /**
     * A fixed key and value that onSaveInstanceState writes into every saved state bundle.
     */
    private static final String KEY_PARAM_NAME = "WORKAROUND_FOR_BUG_19917_KEY";
    private static final String KEY_PARAM_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
    /**
     * Bundle key under which dictionaryInitPending survives recreation, written by
     * onSaveInstanceState and read by onRestoreInstanceState.
     */
    private static final String KEY_DICTIONARY_INITIALIZED_KEY = "dictionaryInitializedAfterPermissions";

    private boolean isResumedState() {
        return isResumed;
    }

    public static MainActivity getInstance() {
        return _instance;
    }

    /**
     * Slides the two language labels into each other's places over 500 ms. At the end it snaps
     * them back to their captured positions, and updateLanguageBar rewrites their texts in the new
     * order. The labels end where they started, with swapped titles.
     */
    private void animateLanguageSwap () {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLanguageBar);
        layout.setVisibility(View.VISIBLE);

        final TextView languageFirst = (TextView) layout.findViewById(R.id.textLanguageFirst);
        final TextView languageSecond = (TextView) layout.findViewById(R.id.textLanguageSecond);

        // The first call records the labels' layout positions. Later calls reuse them as the
        // points each animation restores.
        if (langSecondX == 0) {
            langFirstX = languageFirst.getX();
            langFirstY = languageFirst.getY();
            langSecondX = languageSecond.getX();
            langSecondY = languageSecond.getY();
        }

        // The targets are the on-screen x of the other label, read before either label moves.
        int [] locationFirst = new int[] {0, 0};
        int [] locationSecond = new int[] {0, 0};
        languageFirst.getLocationOnScreen(locationFirst);
        languageSecond.getLocationOnScreen(locationSecond);

        final ObjectAnimator xLFirst = ObjectAnimator.ofFloat(languageFirst, "x", locationSecond[0]);
        final ObjectAnimator xLSecond = ObjectAnimator.ofFloat(languageSecond, "x", locationFirst[0]);
        AnimatorSet languageAnimation = new AnimatorSet();
        languageAnimation.play(xLFirst).with(xLSecond);
        languageAnimation.setDuration(500);
        languageAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        languageAnimation.start();

        // Only the end callback does work: it restores both positions and refreshes the bar's
        // texts.
        languageAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                languageFirst.setX(langFirstX);
                languageFirst.setY(langFirstY);
                languageSecond.setX(langSecondX);
                languageSecond.setY(langSecondY);
                updateLanguageBar();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Copies every bundled dictionary folder under the assets cache folder into ContentManager's
     * data directory. Each dictionary name gets its own target folder, created when missing, and
     * copyAssetFile overwrites files already there. If the top-level assets folder cannot be
     * listed, nothing is copied.
     */
    private void copyAssetDictionaries() {
        String assets_folder = getString(R.string.assets_cache_folder);
        String[] dictlist;

        //read dictionaries in cache
        try {
            dictlist = this.getAssets().list(assets_folder);
        } catch (IOException e) {
            e.printStackTrace();
            dictlist = null;
        }

        if (dictlist != null) {
            String data = ContentManager.from(this).getDataDir();
            for (String dictname : dictlist) {
                // Example: data directory /d and dictionary folder en give the target /d/en/, with
                // assets read from the cache folder plus /en.
                String path = data + "/" + dictname + "/";
                File targetdir = new File(path);
                if (!targetdir.exists()) {
                    targetdir.mkdirs();
                }
                String cachepath = assets_folder + "/" + dictname;
                String[] files;

                //list files in cache directory
                try {
                    files = this.getAssets().list(cachepath);
                } catch (IOException e) {
                    e.printStackTrace();
                    files = null;
                }

                for (String file : files) {
                    copyAssetFile(cachepath, file, path);
                }
            }
        }
    }

    /**
     * Inflates the layout, binds the views the rest of the activity reads and wires the drawer
     * toggle to the toolbar. It must run before anything touches drawerList, drawerToggle,
     * searchView or adBanner.
     */
    private void setupViews() {
        setContentView(R.layout.main_activity_material);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.search_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        adBanner = (SmartAdBanner) findViewById(R.id.smartAdBanner);

        drawerList.setOnItemClickListener(this);

        // The toggle hides the keyboard as soon as the drawer starts sliding. On open, it
        // highlights the row that matches the current details fragment.
        drawerToggle = new ActionBarDrawerToggle(
                MainActivity.this, drawerLayout, toolbar,
                R.string.side_menu_open,
                R.string.side_menu_close
        ) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        drawerToggle.setDrawerIndicatorEnabled(true);
        // This arrow replaces the drawer indicator whenever setDetailMode or setDrawerIndicator
        // disables that indicator.
        drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackground(R.color.primaryColor);
    }

    private void hideSnackbar() {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
    }

    /**
     * The soft keyboard is hidden through the focused view's window token. With nothing focused
     * there is no token, so no call is made.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Replaces the activity's intent with a bare BUY action, dropping the original data and
     * extras. showPurchaseScreenDefault then treats it as an explicit purchase request.
     */
    private void setBuyIntent() {
        Intent myIntent = new Intent();
        myIntent.setAction("com.fenlerel.msdict.intent.action.BUY");
        setIntent(myIntent);
    }

    /**
     * A NOTHING action marks the current intent as consumed. showPurchaseScreenDefault does
     * nothing while it is set, so a replayed intent cannot reopen the buy screen.
     */
    private void setNothingIntent() {
        Intent myIntent = new Intent();
        myIntent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(myIntent);
    }

    /**
     * Forces the soft keyboard up even when the field gained focus without a touch.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Runs from onResume when content is already loaded, and from DictionaryLoadCallback.onReady.
     * It applies the license, marks the screen ready and replays an intent stored while it was
     * not. Ads are refreshed only when neither the license agreement nor a registration is
     * pending.
     */
    private void onDictionaryReady() {
        applyLicense(ContentManager.from(this));
        isResumed = true;
        // If there's a pending intent, we process it now.
        if (intentPending) {
            onNewIntent(getIntent());
        }

        if (!maybeShowLicense()) {
            if (!ensureLicense(ContentManager.from(this)))
                refreshAds();
        }
    }

    /**
     * The first fetch in the process also starts dictionary loading, because initialize is true.
     * Later fetches only refresh values, and only when MSDictApp reports the cached config is due.
     */
    private void checkRemoteConfig() {
        if (!MSDictApp.remoteConfigFetched) {
            fetchRemoteConfig(true);
        } else if (MSDictApp.shouldRefreshRemoteConfig(this)) {
            fetchRemoteConfig(false);
        }
    }

    /**
     * Builds, without showing, the dialog used when a storage denial comes back almost at once. It
     * opens the app's system settings page or closes the activity. Back presses and outside taps
     * cannot dismiss it.
     */
    private void createPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.permission_external_storage_rationale_dialog));
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            }
        });
        builder.setNegativeButton(R.string.button_close_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setCancelable(false);

        permissionDialog = builder.create();
    }

    /**
     * Recursive binary search over adapter rows, keyed on the number after idx= in each row's url,
     * so rows must be sorted ascending by that number. It returns the row position, or -1.
     * Example: looking for idx 42 in rows 0..9 first reads row 4; if that row holds idx 57, the
     * search continues in rows 0..3.
     */
    private int binarySearchIndex(int index, SearchResultsAdapter adapter, int first, int last) {
        if (first <= last) {
            int pos = (first + last) / 2;
            String value = (String) adapter.getItem(pos);
            int itemIndex = parseIndex(value);
            if (index < itemIndex) {
                return binarySearchIndex(index, adapter, first, pos - 1);
            } else if (index > itemIndex) {
                return binarySearchIndex(index, adapter, pos + 1, last);
            } else {
                return pos;
            }
        }

        return -1;
    }

    /**
     * Binary search over pager words. The target is compared, ignoring case, with each word after
     * Uri.encode, so it must be in the same encoded form. A gap at the midpoint is replaced by the
     * nearest loaded word. The result is -1 when nothing matches, an input is null or the range is
     * empty.
     */
    private int binarySearchWord(String word, SearchResultsAdapter.DictionaryPager pager, int first, int last) {
        if (word != null && pager != null && first <= last) {
            int pos = (first + last) / 2;
            String value = pager.getWord(pos);
            if (value == null) {
                value = findNearestWord(pager, first, last, pos);
            }

            if (value != null) {
                int result = word.compareToIgnoreCase(Uri.encode(value));
                if (result < 0) {
                    return binarySearchWord(word, pager, first, pos - 1);
                } else if (result > 0) {
                    return binarySearchWord(word, pager, pos + 1, last);
                } else {
                    return pos;
                }
            }
        }

        return -1;
    }

    /**
     * Probes outward from pos, trying pos+offset before pos-offset for offsets 0, 1, 2 and so on,
     * and returns the first non-null word. Only indices strictly between first and last are read.
     * Example: first 10, last 20 and pos 15 try 15, 15, 16, 14, 17, 13, and so on up to 19 and 11.
     */
    private String findNearestWord(SearchResultsAdapter.DictionaryPager pager, int first, int last, int pos) {
        String value = pager.getWord(pos);
        int offset = 0;
        while (value == null && (pos + offset < last || pos - offset > first)) {
            if (pos + offset < last) {
                value = pager.getWord(pos + offset);
                if (value != null) {
                    return value;
                }
            }
            if (pos - offset > first) {
                value = pager.getWord(pos - offset);
                if (value != null) {
                    return value;
                }
            }
            offset++;
        }
        return value;
    }

    /**
     * Walks the view tree depth first. Background drawables are detached from their views and
     * image bitmaps cleared, so the destroyed hierarchy keeps no drawable references. Children are
     * removed after their own subtrees are processed. AdapterView subclasses keep theirs, because
     * AdapterView does not support removeAllViews.
     */
    private void recycleViews(View view) {
        Drawable d = view.getBackground();
        if (d != null) {
            d.setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }

            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Decides whether an unlicensed user sees a registration, purchase or commercial screen.
     * License year and day fall back to 0 if ContentManager throws. With billing unavailable or
     * already premium, a still-invalid license gets the AboutDictionaryFragment registration
     * dialog unless one is showing. Otherwise a due screen is the purchase screen, or the
     * alternating commercial screen when orientationRestored is true.
     */
    private void maybeShowAd(boolean openBuyScreen, boolean orientationRestored) {
        ContentManager cm = ContentManager.from(this);
        final TrialLicense license = TrialLicense.getInstance(this);

        int year = 0;
        int day = 0;
        try {
            year = cm.getLicenseYear();
            day = cm.getLicenseDay();
        } catch (Exception e) {
        }

        boolean licenseValid = license.isValid(year, day);
        if (!licenseValid) {
            // A trial with no days left, or an explicit request, forces the screen regardless of
            // the article counters.
            boolean mustBuy = 0 >= license.getRemainingDays();
            mustBuy |= openBuyScreen;
            long articlePeriod = FirebaseRemoteConfig.getInstance().getLong("article_buy_screen_interval");
            boolean showScreen;
            if (cm.getInterstitialId() != null) {
                long interstitialPeriod = FirebaseRemoteConfig.getInstance().getLong("interstitial_interval");
                // && binds tighter than ||, so this reads as (on an article interval and off an
                // interstitial interval) or mustBuy. Example: article interval 5, interstitial
                // interval 3, article counter 10 and interstitial counter 4 give 0 and 1, so the
                // screen is due. With interstitial counter 6 it is not, and that article is left
                // to the interstitial.
                showScreen = (MSDictApp.articleCounter % articlePeriod == 0
                        && MSDictApp.interstitialCounter % interstitialPeriod != 0 || mustBuy);

            } else {
                showScreen = (MSDictApp.articleCounter % articlePeriod == 0 || mustBuy);
            }

            // The license is applied again before validity is re-checked, because applyLicense may
            // have just initialized DeviceSerial with the loaded content's period.
            if (!BillingHelper.isAvailable(this) || BillingHelper.isPremium(this)) {
                if (!cm.isLoaded())
                    return;

                applyLicense(cm);
                licenseValid = license.isValid(cm.getLicenseYear(), cm.getLicenseDay());
                if (licenseValid
                        || getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment") != null) {
                    return;
                }
                String currentDictionaryName = cm.getCurrentDictionaryId();
                AboutDictionaryFragment fragment = AboutDictionaryFragment.newInstance(currentDictionaryName, true);
                fragment.show(getSupportFragmentManager(), "AboutDictionaryFragment");

            } else if (showScreen) {
                if (orientationRestored) {
                    showCommercialScreen();

                } else  {
                    showPurchaseScreen();
                }
            }

            // Set whenever an invalid license reaches this point, even when no screen was due.
            // showPurchaseScreenDefault then stops forcing the buy screen on later calls.
            MSDictApp.buyScreenShown = true;
        }
    }

    /**
     * True when the dictionary list is null or empty, or when none of its entries is available on
     * the device.
     */
    public static boolean noDictionariesInstalled(Context context) {
        boolean noDictionaries = true;
        ContentManager content = ContentManager.from(context);
        DictionaryInfo[] dictionaries = content.getDictionaries();
        for (int i = 0; dictionaries != null && i < dictionaries.length; i++) {
            if (content.isAvailable(dictionaries[i].getId())) {
                noDictionaries = false;
                break;
            }
        }
        return noDictionaries;
    }

    /**
     * Only links whose query names a dictionary are considered. When that dictionary's Book has
     * type 1 and format 0, the whole url opens in a SpecialTopicsFragment and the link counts as
     * handled.
     */
    private boolean handleSpecialTopicLink(String url, SearchQuery query) {
        boolean processed = false;
        if (query.getDictionaryId() != null) {
            Book book = Book.fromId(query.getDictionaryId());
            final boolean isSpecialTopic = (book != null && book.getType() == 1 && book.getFormat() == 0);
            if (isSpecialTopic) {
                Fragment fragment = SpecialTopicsFragment.newInstance(url);
                showFragment(fragment);
                processed = true;
            }
        }

        return processed;
    }

    /**
     * Does nothing without an interstitial unit id. An ad that was never loaded or is still
     * loading is replaced by a fresh one, while a loaded ad is kept. The listener requests the
     * next ad as soon as the current one opens, closes, leaves the app or fails, so after each of
     * these a new request is in flight.
     */
    private void loadInterstitial() {
        ContentManager cm = ContentManager.from(this);
        String interstitialId = cm.getInterstitialId();

        if (interstitialId == null) {
            return;
        }

        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialId);
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    if (interstitialAd != null) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }

            });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Re-applies every ad surface after the purchase or license state changes: the banner, the
     * promo controller, list ads in search results and the interstitial. With ads disabled the
     * interstitial is dropped, so maybeShowInterstitial does nothing.
     */
    private void refreshAds() {
        if (adBanner != null) {
            adBanner.setOnGoPremiumListener(this);
            adBanner.loadAds(this);
        }

        if (mPromoController != null) {
            mPromoController.refreshPromo();
        }

        // List ads need ads enabled, a single-pane layout and a native ad id. The flag is static,
        // so it applies to every SearchResultsAdapter.
        SearchResultsAdapter.showAds = AdsHelper.isAdsEnabled(this) && !isMultiPane();
        if (ContentManager.from(this).getNativeAdId() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof SearchResultsFragment) {
                ((SearchResultsFragment) fragment).refreshAds();
            }
        } else {
            SearchResultsAdapter.showAds = false;
        }

        if (AdsHelper.isAdsEnabled(this)) {
            loadInterstitial();
        } else {
            interstitialAd = null;
        }
    }

    /**
     * A denial counts as recent when it arrives less than 600 ms after requestStoragePermission.
     * Example: a request at 10,000 ms with its result at 10,300 ms gives true, and a result at
     * 10,700 ms gives false. The outcome is also stored in recentlyRequested for checkPermissions.
     */
    private boolean wasRequestedRecently() {
        recentlyRequested = false;

        long timeSinceRequest = System.currentTimeMillis() - lastPermissionRequestTime;
        if (lastPermissionRequestTime != 0 && timeSinceRequest < 600) {
            recentlyRequested = true;
        }

        return recentlyRequested;
    }

    /**
     * Only dictionaries with ads, per the dicts_with_remove_ads value "all", or "freemium" for
     * freemium content, can get the remove-ads offer; others get the purchase screen.
     * commercial_screen_type fixes one of the two screens, and any other value alternates.
     * Example: starting from "removeAds", calls show purchase, remove-ads, purchase and so on.
     */
    private void showCommercialScreen() {
        boolean isFreemium = ContentManager.from(this)
                .isFreemium();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String dictsWithAds = config.getString("dicts_with_remove_ads");
        boolean hasAds = "all".equals(dictsWithAds) || (isFreemium && "freemium".equals(dictsWithAds));
        if (!hasAds) {
            showPurchaseScreen();
            return;
        }

        String type =  config.getString("commercial_screen_type");
        if ("buy".equals(type)) {
            showPurchaseScreen();

        }  else if ("removeAds".equals(type)) {
            showRemoveAdsDialog();

        }  else {
            if (lastCommercialScreen == null) {
                lastCommercialScreen = "removeAds";
            }
            // alternate between the two screens
            switch (lastCommercialScreen) {
                case "buy":
                    showRemoveAdsDialog();
                    lastCommercialScreen = "removeAds";
                    break;
                default:
                    showPurchaseScreen();
                    lastCommercialScreen = "buy";
            }
        }
    }

    /**
     * Runs at the end of content initialization. Nothing is shown before content loads, or for a
     * valid purchase while billing is unavailable. Otherwise the remove-ads offer wins when config
     * enables it, the dictionary has ads and ads were not already removed. Failing that, the buy
     * screen appears only if its own config flag is on.
     */
    private void showStartupPromo() {
        final ContentManager cm = ContentManager.from(this);
        if (!cm.isLoaded() || (MSDictApp.hasValidPurchase(this) && !BillingHelper.isAvailable(this))) {
            return;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean removeAdsPromo = config.getBoolean("on_start_remove_ads_enabled");
        String dictsWithAds = config.getString("dicts_with_remove_ads");
        boolean isFreemium = cm.isFreemium();
        boolean hasAds = "all".equals(dictsWithAds) || (isFreemium && "freemium".equals(dictsWithAds));
        if (removeAdsPromo && hasAds && !RemoveAdsDialog.isAdsRemoved(this)) {
            showRemoveAdsDialog();

        } else {
            boolean buyPromo = config.getBoolean("on_start_buy_screen_enabled");
            if (buyPromo) {
                showPurchaseScreenDefault();
            }
        }
    }

    /**
     * Falls back to the first listed dictionary when none is current. Multi-pane shows the
     * information as a dialog. Single pane embeds it in the details pane under the back stack name
     * About, so Back returns to the previous screen.
     */
    private void showAboutDictionary() {
        FragmentManager fm = getSupportFragmentManager();
        String dictionaryId = ContentManager.from(this).getCurrentDictionaryId();
        if (dictionaryId == null) {
            dictionaryId = ContentManager.from(MainActivity.this).getDictionaries()[0].getId();
        }

        AboutDictionaryFragment dictionaryFragment = AboutDictionaryFragment.newInstance(dictionaryId, false);
        if (isMultiPane()) {
            dictionaryFragment.show(fm, "AboutDictionaryFragment");

        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            dictionaryFragment.setShowsDialog(false);
            replaceFragment(transaction, R.id.details_pane, dictionaryFragment);
            transaction.addToBackStack("About");
            transaction.commit();
        }
    }

    /**
     * Rebuilds the drawer adapter, so rows that depend on the purchase state change, and refreshes
     * ads. A details fragment implementing TrialLicense.PurchaseListener is told about the change.
     */
    void refreshDrawer() {
        DrawerAdapter adapter = new DrawerAdapter(this);
        drawerList.setAdapter(adapter);
        refreshAds();
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (detailFragment instanceof TrialLicense.PurchaseListener) {
            TrialLicense.PurchaseListener purchaseListener = (TrialLicense.PurchaseListener) detailFragment;
            purchaseListener.onPurchaseStateChanged();
        }
    }

    /**
     * Needs a network connection, otherwise a no-connection dialog is shown. The
     * rate_dialog_enabled config flag chooses between the in-app rate dialog and the store page.
     * Any exception is logged and swallowed.
     */
    private void onRateClicked() {
        try {
            if (NetworkUtils.isNetworkAvailable(this)) {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                boolean showRateDialog = config.getBoolean("rate_dialog_enabled");
                if (showRateDialog) {
                    showRateDialog();
                    RateHelper.markShown();

                } else {
                    openMarketPage();
                }

            } else {
                NoConnectionDialog.show(this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store listing through a market: URI built from the package name. If no app handles
     * it, the failure is only logged.
     */
    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=" + MSDictApp.getDialogContext(this).getPackageName());
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily and reused, and shown only when not already visible, so repeated resumes do
     * not stack copies.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            createPermissionDialog();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * Explains the storage need and requests again on OK. The dialog cannot be cancelled, so the
     * only way on is the next request.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permission_external_storage_rationale));

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The indefinite snackbar stays up while the system prompt is pending, and
     * onRequestPermissionsResult hides it. Tapping it re-explains the need and re-requests if
     * permission is still missing.
     */
    private void showPermissionSnackbar() {
        permissionSnackbar = Snackbar.make(
                findViewById(R.id.global_view),
                getString(R.string.permission_external_storage_rationale),
                Snackbar.LENGTH_INDEFINITE
        );
        permissionSnackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionSnackbar.dismiss();
                if (!hasStoragePermission()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(getString(R.string.permission_external_storage_rationale));

                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
        permissionSnackbar.show();
    }

    /**
     * Pops synchronously, one entry at a time, until the stack is empty. Each pop fires
     * backStackListener, which clears the search field after the last one.
     */
    private void popAllBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }

    /**
     * Maps what is on screen to the drawer row ids that onItemClick dispatches on. An open invite
     * dialog takes precedence over the details fragment. Search results, definitions and article
     * pages all highlight the same row, and anything unmapped keeps -1, which unchecks the drawer.
     */
    private void updateDrawerSelection() {
        Fragment currentDetailsFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        int itemId = -1; // deselect all
        if (inviteFriendsDialog != null && inviteFriendsDialog.getDialog() != null && inviteFriendsDialog.getDialog().isShowing()) {
            itemId = 402;

        } else if (currentDetailsFragment instanceof HomeFragment) {
            itemId = 100;

        } else if (currentDetailsFragment instanceof WordOfDayFragment) {
            itemId = 301;

        } else if (currentDetailsFragment instanceof SearchResultsFragment
                || currentDetailsFragment instanceof DefinitionFragment
                || currentDetailsFragment instanceof ArticlePagerFragment) {
            itemId = 101;

        } else if (currentDetailsFragment instanceof SpecialTopicsFragment) {
            itemId = 102;

        } else if (currentDetailsFragment instanceof PremiumDialog) {
            itemId = 104;

        } else if (currentDetailsFragment instanceof RecentFragment) {
            itemId = 201;

        } else if (currentDetailsFragment instanceof FavoritesFragment) {
            itemId = 202;

        } else if (currentDetailsFragment instanceof SettingsFragment) {
            itemId = 501;

        } else if (currentDetailsFragment instanceof AboutDictionaryFragment) {
            itemId = 503;
        }

        selectDrawerItem(itemId);
    }

    /**
     * Dictionary initialization and the purchase screen both wait for this write permission.
     */
    private boolean hasStoragePermission() {
        int result = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from every onResume. Without permission, the first request is made while the count is
     * still 0. After that, only a recent denial brings up the settings dialog, and
     * onRequestPermissionsResult drives the rest. With permission, remote config is checked
     * instead.
     */
    private void checkPermissions() {
        if (!hasStoragePermission()) {
            if (permissionRequestCount == 0) {
                requestStoragePermission();

            } else if (recentlyRequested) {
                showPermissionDialog();
            }

        } else { // Otherwise, if storage permission was already granted, we check if we should apply updated parameters from remote config.
            checkRemoteConfig();
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult matches. The time stamp is taken when
     * the request is made, so wasRequestedRecently measures how quickly the result came back.
     */
    private void requestStoragePermission() {
        showPermissionSnackbar();
        ++permissionRequestCount;
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        lastPermissionRequestTime = System.currentTimeMillis();
    }

    private void selectDrawerItem(int itemId) {
        if (drawerList != null) {
            if (itemId != -1) {
                for (int i = 0; i < drawerList.getCount(); ++i) {
                    DrawerItem item = (DrawerItem) drawerList.getItemAtPosition(i);
                    // The first drawer row whose id matches is checked. An id of -1 instead
                    // unchecks whatever is currently checked.
                    if (item.getId() == itemId) {
                        drawerList.setItemChecked(i, true);
                        ((DrawerAdapter) drawerList.getAdapter()).setSelectedPosition(i);
                        break;
                    }
                }

            } else {
                int currentPosition = drawerList.getCheckedItemPosition();
                drawerList.setItemChecked(currentPosition, false);
            }
        }

    }

    private void showFragment(Fragment fragment) {
        replaceDetailFragment(fragment);
    }

    /**
     * Streams one asset to folder/file in chunks of up to 65535 bytes, adding a slash when the
     * folder lacks one, and overwrites any existing file. Example: path cache/en, file a.dat and
     * folder /d/en write /d/en/a.dat. IOExceptions are logged.
     */
    private void copyAssetFile(String path, String file, String folder) {
        String destFilePath = "";
        InputStream in;
        try {
            in = this.getAssets().open(path + "/" + file);
            destFilePath = folder;
            if ( !destFilePath.endsWith("/") )
                destFilePath += "/";
            destFilePath += file;

            FileOutputStream out = new FileOutputStream(destFilePath);
            byte[] buf = new byte[65535];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for a SUCCESS status. For an update-required, missing or disabled status,
     * Google Play services' own error dialog is shown when the app is visible and the context is
     * an Activity. The method still returns false.
     */
    public static boolean isGooglePlayAvailable(Context context) {
        if (context != null) {
            int googlePlayServicesResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (googlePlayServicesResult == ConnectionResult.SUCCESS) {
                return true;
            }

            switch (googlePlayServicesResult) {
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_MISSING:
                case ConnectionResult.SERVICE_DISABLED:
                    if (MSDictApp.isActivityVisible() && context instanceof Activity) {
                        Dialog googlePlayServicesErrorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesResult, (Activity) context, 1);
                        if (googlePlayServicesErrorDialog != null) {
                            googlePlayServicesErrorDialog.show();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Every detail screen change made here finishes an open action mode, then adds the new
     * fragment as a back stack entry. Pending transactions run at once so the caller can use the
     * fragment immediately. On API 24 and later, a stack that has reached 15 entries is cut back
     * to 2 first; example: 15 entries take 13 pops.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void replaceDetailFragment(Fragment fragment) {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
        FragmentManager fm = getSupportFragmentManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (fm.getBackStackEntryCount() >= 15) {
                while (fm.getBackStackEntryCount() > 2) {
                    fm.popBackStackImmediate();
                }
            }
        }

        FragmentTransaction ft = fm.beginTransaction();
        replaceFragment(ft, R.id.details_pane, fragment, null);
        ft.addToBackStack(null);
        // Allowing state loss lets links and intents open screens after state was saved. A change
        // made then is not in the saved state.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Opens favorites in the details pane under back stack name Favorites. A plain commit throws
     * if state was already saved.
     */
    private void showFavorites(Fragment currentFragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FavoritesFragment();
        replaceFragment(transaction, R.id.details_pane, fragment);

        transaction.addToBackStack("Favorites");
        transaction.commit();
    }

    /**
     * An on-screen DefinitionFragment is reused. Otherwise replaceDetailFragment commits a new one
     * synchronously before showUrl is called on it.
     */
    private boolean showDefinition(String url) {
        DefinitionFragment definitionFragment = null;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (currentFragment instanceof DefinitionFragment) {
            definitionFragment = (DefinitionFragment) currentFragment;
            definitionFragment.showUrl(url);
        } else {
            definitionFragment = new DefinitionFragment();
            replaceDetailFragment(definitionFragment);
            definitionFragment.showUrl(url);
        }

        return true;
    }

    /**
     * Opens the article pager on the url together with up to 35 neighbouring entries on each side.
     * These come from the active search results adapter, or from a fresh adapter on the default
     * dictionary. When the url is not among the collected rows, the pager gets the url alone.
     */
    private boolean showWordList(String url) {
        if (searchResultsFragment == null) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (currentFragment instanceof SearchResultsFragment) {
                searchResultsFragment = (SearchResultsFragment) currentFragment;
            }
        }

        SearchResultsAdapter adapter;
        if (searchResultsFragment != null) {
            adapter = searchResultsFragment.getAdapter();
        } else {
            adapter = new SearchResultsAdapter();
            adapter.setQuery(MSDictApp.getDefaultDictionary(this));
        }
        ArrayList<String> list = new ArrayList<String>();
        int selectedIndex = collectWords(adapter, url, list);
        if (selectedIndex == -1) { //could not find the word in our list
            list.clear();
            list.add(url);
            selectedIndex = 0;
        }

        ArticlePagerFragment fragment = ArticlePagerFragment.newInstance(list, selectedIndex);
        replaceDetailFragment(fragment);
        return true;
    }

    /**
     * Takes everything after the first idx= as the number. Example: "en?w=cat&idx=42" gives 42. A
     * trailing "&x=1" after the digits, or no idx= at all, gives -1.
     */
    private int parseIndex(String url) {
        int index = -1;
        if (url != null) {
            int start = url.indexOf("idx=");
            if (start != -1) {
                String value = url.substring(start + "idx=".length());
                try {
                    index = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            }
        }
        return index;
    }

    /**
     * Finishes startup after content loads. Without storage permission it only marks itself
     * pending, and onRequestPermissionsResult calls it again once permission arrives. With
     * permission, bundled dictionaries are copied when dictionaries are installed, loading
     * succeeded and ContentManager says assets are not yet copied. Notifications, the startup
     * promo, the UI refresher and ads are updated after that.
     */
    private void initDictionary(boolean succeeded) {
        if (hasStoragePermission()) {
            dictionaryInitPending = false;
            ContentManager cm = ContentManager.from(this);
            if (!noDictionariesInstalled(this) && succeeded && cm.isLoaded() && !cm.isAssetsCopied()) {
                copyAssetDictionaries();
            }
            Notificator.update(this);
            showStartupPromo();
            if (mUiRefresher != null) {
                mUiRefresher.onContentChanged();
            }
            refreshAds();
        } else {
            dictionaryInitPending = true;
        }
    }

    /**
     * Defaults are set before fetching so every getter has a value offline. Both outcomes mark the
     * config as fetched and refresh the details fragment, but only success activates new values; a
     * failure keeps the previously active ones. With initialize, either outcome then loads the
     * default dictionary, or calls initDictionary directly if content is already loaded.
     */
    private void fetchRemoteConfig(final boolean initialize) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.default_config);
        Task<Void> task = remoteConfig.fetch();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                MSDictApp.remoteConfigFetched = true;
                remoteConfig.activateFetched();
                refreshFragment();
                if (initialize) {
                    ContentManager cm = ContentManager.from(MainActivity.this);
                    if (!cm.isLoaded()) {
                        cm.load(new DictionaryLoadCallback(MSDictApp.getDefaultDictionary(MainActivity.this)));
                    } else {
                        initDictionary(true);
                    }
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                MSDictApp.remoteConfigFetched = true;
                refreshFragment();
                if (initialize) {
                    ContentManager cm = ContentManager.from(MainActivity.this);
                    if (!cm.isLoaded()) {
                        cm.load(new DictionaryLoadCallback(MSDictApp.getDefaultDictionary(MainActivity.this)));
                    } else {
                        initDictionary(true);
                    }
                }
            }
        });
    }

    /**
     * A url belongs to a dictionary when it starts with that dictionary's id. A non-premium user
     * following a link into a locked dictionary gets the purchase screen, and the link is
     * consumed.
     */
    boolean handleLockedDictionary(String url) {
        boolean handled = false;
        for (DictionaryInfo dictionary : ContentManager.from(this).getDictionaries()) {
            if (dictionary.isLocked() && url.startsWith(dictionary.getId()) && !MSDictApp.isPremium(this)) {
                showPurchaseScreen();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Passing false sends a due screen to the purchase screen rather than the alternating
     * commercial one.
     */
    private void maybeShowAdOrPromo(boolean openBuyScreen) {
        maybeShowAd(openBuyScreen, false);
    }

    /**
     * Only urls with the //bookmarks/ prefix are handled. FavoritesFragment parses the rest into
     * the path it opens.
     */
    private boolean handleBookmarkLink(String url) {
        boolean handled = false;
        if (url != null && url.startsWith("//bookmarks/")) {
            showFragment(FavoritesFragment.newInstance(FavoritesFragment.parseBookmarkPath(url)));
            handled = true;
        }
        return handled;
    }

    /**
     * Runs for each article the user opens. It counts the article toward the buy-screen interval
     * and may offer rating to premium users online. It then tries a one-time branding notice, the
     * download prompt and the buy or commercial screen. When the screen is not ready or a notice
     * or prompt appears, it returns before the interstitial and the search field update.
     */
    @Override
    public void onWordSelected(String title, String url, boolean fromPagerFragment) {
        ++MSDictApp.articleCounter;
        ContentManager cm = ContentManager.from(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int currentVersionCode = VersionInfo.getVersionCode(this);
        boolean showRateDialog = BillingHelper.isPremium(this) &&
                RateHelper.shouldShowRate(prefs, currentVersionCode) &&
                NetworkUtils.isNetworkAvailable(this);
        if (showRateDialog) {
            showRateDialog();
            RateHelper.markShown();
        }

        // Ready means resumed with content loaded and no license dialog up. Bookmark links never
        // count as ready.
        boolean brandingFixed = isResumedState()
                && !licenseShown
                && cm.isLoaded();
        if ( url != null && url.startsWith("//bookmarks/")) {
            brandingFixed = false;
        }
        if (!licenseShown) {
            // The order matters: if the branding notice is shown, the download prompt and the buy
            // screen wait for a later article.
            if (!brandingFixed || maybeShowBrandingNotice() || maybeShowDownloadPrompt()) {
                return;
            }
            maybeShowAd(false, true);
        }
        maybeShowInterstitial();

        // fill searchView with title of new selection without triggering text change
        if (title != null && title.length() > 0) {
            // The title goes into the field transliterated. Only pager navigation applies it now,
            // posted to the root view so it runs after this callback returns.
            pendingQuery = Transliterator.transliterate(title);

            if (fromPagerFragment) {
                View rootView = findViewById(R.id.main_view);
                if (rootView != null) {
                    rootView.post(applyPendingQuery);
                }
            }
        }
    }

    /**
     * Reuses the SearchResultsFragment already in the details pane, or adds a new one. A new one
     * gets the tag msdict_search_fragment and the class name as back stack name, which
     * closeDictionarySearch pops by, plus the search view's left edge. openDictionary also focuses
     * the field and forces the keyboard up.
     */
    public void search(String queryText, boolean openDictionary) {
        FragmentManager fm = getSupportFragmentManager();

        int left = searchView.getLeft();

        Fragment currentFragment = fm.findFragmentById(R.id.details_pane);
        if (currentFragment instanceof SearchResultsFragment) {
            searchResultsFragment = (SearchResultsFragment) currentFragment;

        } else {
            searchResultsFragment = SearchResultsFragment.newInstance(queryText, left);
            FragmentTransaction ft = fm.beginTransaction();
            replaceFragment(ft, R.id.details_pane, searchResultsFragment, "msdict_search_fragment");
            ft.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }

        // Showing the fragment in its own transaction also covers a reused fragment that an
        // earlier transaction had hidden.
        fm.beginTransaction().show(searchResultsFragment).commitAllowingStateLoss();
        searchResultsFragment.setActive(true);
        searchResultsFragment.search(queryText);

        if (openDictionary) {
            getSearchView().requestFocus();
            showKeyboard();
        }
    }

    @Override
    public void showArticles(ArrayList<String> titles, int idx) {
        ArticlePagerFragment fragment = ArticlePagerFragment.newInstance(titles, idx);
        replaceDetailFragment(fragment);
    }

    /**
     * Marks the bundled key as checked whatever the outcome, so ensureLicense does not try it
     * again. Success records premium in preferences and on MSDictApp, resets content if
     * ContentManager requires it, and recreates the screen. Failure with no trial days left closes
     * the activity.
     */
    @Override
    public void onRegistrationResult(boolean isSuccess) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("predefined-key-checked", true);
        prefsEditor.commit();

        refreshAds();
        if (isSuccess) {
            SharedPreferences settings =
                    MSDictApp.getPreferences(getApplicationContext());
            settings.edit().putBoolean("isPremium", true).commit();
            MSDictApp.premium = true;

            ContentManager cm = ContentManager.from(this);
            if (cm.needsReset()) {
                resetApp();
            }
            restartActivity();

            if (mPremiumDialog != null && mPremiumDialog.isAdded()) {
                mPremiumDialog.dismiss();
            }

        } else {
            ContentManager.from(this);
            boolean invalidLicence = TrialLicense.getInstance(this).getRemainingDays() <= 0;
            if (invalidLicence) {
                MSDictApp.buyScreenShown = false;
                finish();
            }
        }

        refreshDrawer();
    }

    /**
     * Returns true only when registration with a key bundled in resources was started; the result
     * then arrives in onRegistrationResult. A missing key records the check at once. A present key
     * that VersionInfo.canRegister rejects leaves it unrecorded, so the lookup repeats on the next
     * call.
     */
    boolean ensureLicense(ContentManager cm) {
        if (cm != null && cm.isLoaded()) {
            applyLicense(cm);
            DeviceSerial license = DeviceSerial.getInstance();
            if (!license.isRegistered()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("predefined-key-checked", false)) {
                    String predefinedKey = license.readKeyResource();
                    if (predefinedKey == null) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("predefined-key-checked", true);
                        prefsEditor.commit();
                    } else if (VersionInfo.canRegister(this)) {
                        new RegistrationTask(this).register(predefinedKey);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onFilterChanged(ArticleFilter filter) {
        return false;
    }

    /**
     * Stores premium, records the in-app key on DeviceSerial and restarts the screen. A freemium
     * dictionary that needs a reset goes through resetApp, which restarts by itself.
     */
    @Override
    public void onPurchaseSuccess() {
        refreshAds();
        SharedPreferences settings =
                MSDictApp.getPreferences(getApplicationContext());
        settings.edit().putBoolean("isPremium", true).commit();
        MSDictApp.premium = true;

        mLicenseManager = DeviceSerial.getInstance();
        mLicenseManager.setLicenseKey("inapp");

        ContentManager cm = ContentManager.from(this);
        if (cm.isFreemium() && cm.needsReset()) {
            resetApp();
        } else {
            restartActivity();
        }

        refreshDrawer();
    }

    /**
     * Allowing state loss lets a word-of-the-day intent open this screen even after state was
     * saved.
     */
    public void showWotd(long timeMillis) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = WordOfDayFragment.newInstance(timeMillis);

        replaceFragment(transaction, R.id.details_pane, fragment);

        transaction.addToBackStack(WordOfDayFragment.class.getCanonicalName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Initializes DeviceSerial only once, while it is still null and content is loaded. The
     * validity window comes from the license start and day, or from ContentManager's LicensePeriod
     * when one exists, narrowed to short. If the device is already registered, the app is promoted
     * to premium and the drawer rows are refreshed.
     */
    void applyLicense(ContentManager cm) {
        if (cm != null && cm.isLoaded() && DeviceSerial.getInstance() == null) {
            short validFrom = (short) cm.getLicenseStart();
            short validTo = (short) cm.getLicenseDay();

            LicensePeriod dl = cm.getLicensePeriod();
            if (dl != null) {
                validFrom = (short) dl.getFrom();
                validTo = (short) dl.getTo();
            }

            DeviceSerial.init(
                    this, cm.getProductId(), validFrom,
                    validTo, (short) 7);

            DeviceSerial license = DeviceSerial.getInstance();
            if (license.isRegistered() && !MSDictApp.isPremium(this)) {
                MSDictApp.setPremium(true, this);
                ((DrawerAdapter) drawerList.getAdapter()).refresh();
            }
        }
    }

    /**
     * Opens the pager on a single page holding word, selected at index 0.
     */
    public void showSingleWord(String word) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(word);
        ArticlePagerFragment fragment = ArticlePagerFragment.newInstance(list, 0);
        replaceDetailFragment(fragment);
    }

    @Override
    public void showArticleGroup(ArrayList<String> titles, int positionToShow) {
        ArticlePagerFragment fragment = ArticlePagerFragment.newInstance(titles, positionToShow);
        replaceDetailFragment(fragment);
    }

    public void setDrawerIndicator(boolean isEnabled) {
        drawerToggle.setDrawerIndicatorEnabled(isEnabled);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    /**
     * The field is updated only when it exists, but the language is kept either way, so
     * setupSearchView applies it later.
     */
    public void setSearchLanguage(String language) {
        searchLanguage = language;
        if (searchView != null) {
            searchView.setLanguage(language);
        }
    }

    /**
     * Opens an empty search results list. keyboardVisible also focuses the field with the keyboard
     * up.
     */
    public void showSearchEmpty(boolean keyboardVisible) {
        search("", keyboardVisible);
    }

    /**
     * Forwards the application-wide refresh to the details fragment when it implements the same
     * listener.
     */
    @Override
    public void refreshFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (fragment instanceof MSDictApp.RefreshListener) {
            MSDictApp.RefreshListener listener = (MSDictApp.RefreshListener) fragment;
            listener.refreshFragment();
        }
    }

    @Override
    public void onRegistered() {
        refreshAds();
    }

    /**
     * Offers key entry only while DeviceSerial exists and is not registered. A previous redeem
     * dialog is removed in its own committed back stack entry first. Dismissing the dialog closes
     * the activity when the trial has expired and no key was redeemed.
     */
    public void showRedeemDialog(boolean withMessage) {
        mLicenseManager = DeviceSerial.getInstance();
        if (mLicenseManager == null || mLicenseManager.isRegistered()) {
            return;
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment previousDialog = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        if (previousDialog != null) {
            transaction.remove(previousDialog);
        }
        transaction.addToBackStack(null);
        transaction.commit();

        final RedeemDialog redeemDialog = new RedeemDialog();
        Bundle data = new Bundle();
        data.putBoolean("closeOnExit", withMessage);
        redeemDialog.setArguments(data);
        redeemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mLicenseManager.isTrialExpired() && !redeemDialog.isRedeemed()) {
                    finish();
                }
            }
        });
        redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");
    }

    /**
     * A touch that starts outside the focused text field's visible rectangle drops focus and hides
     * the keyboard. The event is then dispatched normally either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns only 0 or 1: 0 when there is at most one dictionary or the default is the first
     * entry, otherwise 1. Example: entries [A, B] with default B give 1.
     */
    public int getDictionaryPosition() {
        ContentManager cm = ContentManager.from(this);
        DictionaryInfo[] values = cm.getDictionaries();
        return (values.length <= 1 || MSDictApp.getDefaultDictionary(this).equals(values[0].getId())) ? 0 : 1;
    }

    public void setToolbarTitleVisible(boolean isVisible) {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This method checks whether to display UI in multi pane mode
     * @return {@code true} if UI should be composed of two simultaneously visible panes -
     * search list and article at the moment.
     */
    public boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Pauses the banner and removes it from layout. refreshAdBanner or refreshAds loads it again.
     */
    public void hideAd() {
        if (adBanner != null) {
            adBanner.pause();
            adBanner.setVisibility(View.GONE);
        }
    }

    /**
     * The bar appears only with two or more dictionaries, and only the first two are used;
     * position 1 swaps their titles. The switch button toggles between entries 0 and 1 and saves
     * the choice as LastOpenDict. A locked target opens the purchase screen instead.
     */
    public void updateLanguageBar() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLanguageBar);
        DictionaryInfo[] dictionaries = ContentManager.from(this).getDictionaries();

        if (dictionaries.length > 1) {
            layout.setVisibility(View.VISIBLE);
            TextView languageFirst = (TextView) layout.findViewById(R.id.textLanguageFirst);
            TextView languageSecond = (TextView) layout.findViewById(R.id.textLanguageSecond);

            if (getDictionaryPosition() == 0) {
                languageFirst.setText(dictionaries[0].title);
                languageSecond.setText(dictionaries[1].title);
            } else {
                languageFirst.setText(dictionaries[1].title);
                languageSecond.setText(dictionaries[0].title);
            }

            ImageButton button = (ImageButton) layout.findViewById(R.id.buttonSwitchlanguage);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: at position 0 the target is entry 1, and at position 1 it is entry
                    // 0.
                    int position = getDictionaryPosition();
                    position = position == 1 ? 0 : 1; // swap
                    DictionaryInfo newDictionary = ContentManager.from(MainActivity.this).getDictionaries()[position];
                    if (!handleLockedDictionary(newDictionary.getId())) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        editor.putString("LastOpenDict", newDictionary.getId());
                        editor.apply();

                        searchLanguage = newDictionary.getLanguage();
                        setSearchLanguage(searchLanguage);

                        animateLanguageSwap();
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                        if (fragment instanceof SearchResultsFragment) {
                            ((SearchResultsFragment) fragment).setDictionary(newDictionary.getId());
                        }
                    }
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    protected void searchFromView() {
        setupSearchView(searchView);
    }

    public void clearSearchQuery() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    /**
     * Needs network. Storage state 1 gets an informational alert. A loaded dictionary with an
     * invalid trial license gets a notice whose dismissal forces the buy screen. Otherwise
     * DownloadService starts with the START action.
     */
    void downloadDictionary() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            NoConnectionDialog.show(MainActivity.this, null);

        } else {
            ContentManager cm = ContentManager.from(MainActivity.this);
            if (cm.getStorageState() == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getDialogContext(MainActivity.this));
                builder.setTitle(R.string.title_no_sd_card);
                builder.setMessage(R.string.message_no_sd_card);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();

            } else if (cm.isLoaded() && !TrialLicense.getInstance(this).isValid(cm.getLicenseYear(), cm.getLicenseDay())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getDialogContext(MainActivity.this));
                builder.setTitle(R.string.title_disabled_trial_funcitionality);
                builder.setMessage(R.string.msg_disabled_trial_funcitionality);
                builder.setNeutralButton(android.R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        maybeShowAdOrPromo(true);
                    }
                });
                dialog.show();

            } else {
                Intent serviceIntent = new Intent("com.fenlerel.msdict.START", null, MainActivity.this, DownloadService.class);
                startService(serviceIntent);
            }
        }
    }

    public View getLanguageBar() {
        return findViewById(R.id.languageBar);
    }

    public SearchView getSearchView() {
        return (SearchView) findViewById(R.id.search_view);
    }

    public View getToolbarLayout() {
        return findViewById(R.id.layoutToolbar);
    }

    public ImageView getAudioImage() {
        return (ImageView) findViewById(R.id.imageAudio);
    }

    /**
     * Re-run on every onStart, because onStop detaches the query listener. When no language is
     * set, it defaults to the first dictionary's.
     */
    protected void setupSearchView(SearchView view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setSearchActivity(this);
            view.setImeOptions(EditorInfo.IME_ACTION_NONE);
            view.setQueryHint(getString(R.string.search_field_hint));

            if (searchLanguage == null) {
                ContentManager cm = ContentManager.from(this);
                DictionaryInfo[] resultSet = cm.getDictionaries();
                if (resultSet != null && resultSet.length > 0)
                    searchLanguage = resultSet[0].getLanguage();
            }

            view.setLanguage(searchLanguage);
            view.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });
            // Typing searches while search results are on screen, or on the home screen once there
            // is text. Elsewhere the text is ignored and reported as unprocessed.
            view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChanged(String newText) {
                    boolean processed = false;
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                    boolean dictionaryFragmentActive = currentFragment instanceof SearchResultsFragment;

                    boolean hasQuery = newText.length() > 0;
                    boolean homeFragmentActive = hasQuery && currentFragment instanceof HomeFragment;

                    if (dictionaryFragmentActive || homeFragmentActive) {
                        MainActivity.this.search(newText);
                        pendingQuery = newText;
                        processed = true;
                    }

                    return processed;
                }
            });
            // The OCR screen receives the display width in pixels as the width extra.
            view.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Point screenProps = ScreenUtils.getScreenSize(MainActivity.this);
                    Intent ocrIntent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    ocrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ocrIntent.putExtra("width", screenProps.x);
                    MainActivity.this.startActivity(ocrIntent);
                }
            });
        }
    }

    /**
     * Fills list with the urls of article rows around the one matching url and returns the index
     * of url within list, or -1 when it is not among them.
     */
    public int collectWords(SearchResultsAdapter adapter, String url, ArrayList<String> list) {
        int selectedIndex = -1;
        if (adapter != null && url != null) {
            int urlId = parseIndex(url);
            // If the index is not found, position is -1 and the window below starts at 0. The url
            // then has to appear among the first 35 rows to be selected.
            int position = binarySearchIndex(urlId, adapter, 0, adapter.getAdjustedTotal() - 1);
            // The window spans up to 35 rows on each side; position 100 with 500 rows gives rows
            // 65 to 135. Only rows of view type 0 are collected, so the returned index counts list
            // entries, not adapter rows.
            int lowBorder = Math.max(0, position - 35);
            int highBorder = Math.min(adapter.getCount() - 1, position + 35);
            for (int i = lowBorder; i <= highBorder; ++i) {
                if (adapter.getItemViewType(i) == 0) {
                    String item = (String) adapter.getItem(i);
                    list.add(item);

                    if (item.equals(url)) {
                        selectedIndex = list.size() - 1;
                    }
                }
            }
        }
        return selectedIndex;
    }

    /**
     * Runs after the purchase check that onCreate starts on first launch. It marks purchases as
     * checked for showPurchaseScreenDefault and mirrors the billing premium state into the
     * registered preference. A premium user's DeviceSerial gets the in-app key, and any failure
     * setting it is ignored.
     */
    @Override
    public void onPurchaseChecked() {
        boolean isPremium = true;
        MSDictApp.purchasesChecked = true;
        refreshAds();

        if (BillingHelper.isPremium(this)) {
            mLicenseManager = DeviceSerial.getInstance();
            if (mLicenseManager == null) {
                ContentManager cm = ContentManager.from(this);
                applyLicense(cm);
            }

            try {
                mLicenseManager.setLicenseKey("inapp");
            } catch (Exception e) {
            }

        } else {
            isPremium = false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("registered", isPremium);
        edit.apply();

        refreshDetailsFragment();

        refreshDrawer();
    }

    private void refreshDetailsFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (currentFragment instanceof HomeFragment) {
            HomeFragment homeFragment = (HomeFragment) currentFragment;
            homeFragment.refresh();
        }
    }

    /**
     * Only the single-pane layout changes the search bar's right margin; the other margins are
     * kept.
     */
    public void setToolbarMargin(int margin) {
        if (!isMultiPane()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearToolbarHorizontal);
            Toolbar.LayoutParams params = (Toolbar.LayoutParams) layout.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);
        }
    }

    /**
     * Builds a fresh unfiltered adapter on queryText and opens the pager on up to 35 rows on each
     * side of position. The selected page is the row whose item id equals position; if none
     * matches, the first page is selected.
     */
    public void showWordListAt(int position, String queryText) {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setQuery(queryText);
        adapter.setFilterQuery("");

        final ArrayList<String> list = new ArrayList<String>();
        int lowIndex = Math.max(0, position - 35);
        int highIndex = Math.min(adapter.getCount() - 1, position + 35);

        int selectedIndex = 0;
        for (int i = lowIndex; i <= highIndex; ++i) {
            if (adapter.getItemViewType(i) == 0) {
                list.add((String) adapter.getItem(i));

                if (adapter.getItemId(i) == position) {
                    selectedIndex = list.size() - 1;
                }
            }
        }

        ArticlePagerFragment fragment = ArticlePagerFragment.newInstance(list, selectedIndex);
        replaceDetailFragment(fragment);
    }

    /**
     * size is in bytes and shown in megabytes; 52,428,800 bytes become 50.0 in the message format.
     * OK resumes and Cancel stops the download through DownloadService actions, and the dialog
     * cannot be dismissed any other way.
     */
    public void showDownloadWarning(long size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_warning_title);
        String text = String.format(getString(R.string.message_download_warning_text),
                (double) size / (1024d * 1024d));
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent serviceIntent = new Intent("com.fenlerel.msdict.RESUME", null, MainActivity.this, DownloadService.class);
                startService(serviceIntent);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent serviceIntent = new Intent("com.fenlerel.msdict.STOP", null, MainActivity.this, DownloadService.class);
                startService(serviceIntent);
            }
        });
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any earlier instance found by the class-name tag is removed in the same transaction that
     * adds the new one, so at most one about dialog is attached. A finishing activity gets
     * nothing, and a commit refused by the fragment manager is ignored.
     */
    public void showAboutDialog(DialogInterface.OnDismissListener onDismissListener) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(AboutDialog.class.getCanonicalName());
        if (prev != null) {
            transaction.remove(prev);
        }

        aboutDialog = new AboutDialog();
        if (onDismissListener != null) {
            aboutDialog.setOnDismissListener(onDismissListener);
        }

        if (!isFinishing()) {
            try {
                transaction.add(aboutDialog, AboutDialog.class.getCanonicalName());
                transaction.commitAllowingStateLoss();

            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Passes a position of -1 when none is requested.
     */
    public void showRecent(Fragment previousFragment) {
        showRecent(previousFragment, -1);
    }

    /**
     * The position goes to RecentFragment as the position argument, and the screen gets the back
     * stack name Recent.
     */
    public void showRecent(Fragment previousFragment, int position) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new RecentFragment();
        Bundle data = new Bundle();
        data.putInt("position", position);
        fragment.setArguments(data);

        replaceFragment(transaction, R.id.details_pane, fragment);

        transaction.addToBackStack("Recent");
        transaction.commit();
    }

    /**
     * Routes a link tapped in any fragment. A scheme other than msdict opens externally. msdict:
     * links lose their 7-character prefix, so "msdict:en?w=cat" becomes "en?w=cat", and are parsed
     * again. Handlers are then tried in order, and the first that accepts the url ends the chain.
     */
    @Override
    public void onLinkClicked(Fragment fragment, String url) {
        SearchQuery q = SearchQuery.parse(url);
        String protocol = q.getProtocol();
        if (protocol != null) {
            if (!protocol.equalsIgnoreCase("msdict")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(q.toString()));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return;
            }

            url = url.substring(7);
            q = SearchQuery.parse(url);
        }

        boolean processed = handleLockedDictionary(url);
        processed = processed || handleSpecialTopicLink(url, q);
        processed = processed || handleBookmarkLink(url);
        processed = processed || showWordList(url);
        if (!processed) {
            showDefinition(url);
        }
    }

    public void replaceFragment(FragmentTransaction transaction, int id, Fragment fragment) {
        replaceFragment(transaction, id, fragment, null);
    }

    /**
     * Removes the pane's current fragment explicitly, then replaces into the same container. The
     * caller still owns the transaction and decides on back stack and commit. The drawer highlight
     * is refreshed here, before that commit.
     */
    public void replaceFragment(FragmentTransaction transaction, int id, Fragment fragment, String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(id);
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }

        if (tag == null) {
            transaction.replace(id, fragment);

        } else {
            transaction.replace(id, fragment, tag);
        }

        updateDrawerSelection();
    }

    @Override
    public void setPromoController(AdsHelper.PromoController promoController) {
        mPromoController = promoController;
    }

    public void setUiRefresher(ContentManager.ContentListener uiRefresher) {
        mUiRefresher = uiRefresher;
    }

    public void search(String text) {
        search(text, false);
    }

    /**
     * Finds url in the dictionary's full list with binarySearchWord and opens the pager on up to
     * 35 rows on each side. The selected row is the one whose item id equals the found position.
     * If the word is not found, the pager shows word alone.
     */
    public void showSearchResults(String url, String dictionaryId, String word) {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setQuery(dictionaryId);
        adapter.setFilterQuery("");

        final ArrayList<String> list = new ArrayList<String>();
        int selectedIndex = 0;
        int position = binarySearchWord(url, adapter.getResults(), 0, adapter.getCount());
        if (position != -1) {
            int lowIndex = Math.max(0, position - 35);
            int highIndex = Math.min(adapter.getCount() - 1, position + 35);

            for (int i = lowIndex; i <= highIndex; ++i) {
                if (adapter.getItemViewType(i) == 0) {
                    list.add((String) adapter.getItem(i));

                    if (adapter.getItemId(i) == position) {
                        selectedIndex = list.size() - 1;
                    }
                }
            }
        } else {
            list.add(word);
        }

        ArticlePagerFragment fragment = ArticlePagerFragment.newInstance(list, selectedIndex);
        replaceDetailFragment(fragment);
    }

    /**
     * Opens the first url in BrowserLinks.urls that an activity accepts. Failures are logged and
     * the next url is tried, and the method stops after the first success.
     */
    void openUrlsInBrowser() {
        String[] urls = BrowserLinks.urls;
        if (urls != null) {
            for (String url : urls) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expands the search menu item when present. Returning false reports to the platform that no
     * search was started.
     */
    @Override
    public boolean onSearchRequested() {
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    /**
     * Any open premium dialog is dismissed first. BillingHelper gets the result, and if it did not
     * consume it or threw, the superclass passes the result on to fragments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = false;
        try {
            if (mPremiumDialog != null) {
                mPremiumDialog.dismiss();
            }

            boolean updateUi = BillingHelper
                    .getInstance()
                    .handleActivityResult(requestCode, resultCode, data);

            processed = processed || updateUi;
        } catch (Exception e) {
        }

        if (!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An open drawer is closed first. A definition page with its own history goes back inside the
     * page. Leaving the last back stack entry in single pane also clears the query. A back press
     * that the fragment manager refuses after state was saved is only logged.
     */
    @Override
    public void onBackPressed() {
        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();

            } else {
                FragmentManager manager = getSupportFragmentManager();
                Fragment currentFragment = manager.findFragmentById(R.id.details_pane);
                boolean processed = false;
                if (currentFragment instanceof DefinitionFragment) {
                    DefinitionFragment fragment = (DefinitionFragment) currentFragment;
                    if (fragment.canGoBack()) {
                        fragment.goBack();
                        processed = true;
                    }
                }

                if (!processed) {
                    if (manager.getBackStackEntryCount() == 1 && !isMultiPane()) {
                        clearSearchQuery();
                    }

                    super.onBackPressed();
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * A first creation, with no saved state, starts the purchase check, locks phones to portrait,
     * resets the permission counter and commits HomeFragment synchronously. A restore keeps the
     * restored fragments and treats the intent as already handled. The minute ad refresh is
     * scheduled in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the layout inflates with it.
        setTheme(R.style.Theme_MSDict);

        super.onCreate(savedInstanceState);

        if (MSDictApp.debugMode) {
            StrictMode.enableDefaults();
        }

        ((MSDictApp) getApplication()).setRefreshListener(this);
        _instance = this;
        setupViews();

        ContentManager.from(this).register(this);
        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The drawer rebuild is moved to the UI thread, whatever thread fires the trigger.
        mDrawerRefresher = new RefreshTrigger(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshDrawer();
                    }
                });
            }
        });

        hadPermissionOnCreate = hasStoragePermission();
        if (savedInstanceState == null) {
            lastCommercialScreen = "removeAds";

            dictionaryInitPending = false;
            permissionGrantedThisSession = false;

            BillingHelper.checkPurchases(this, this);

            if (!isMultiPane()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            permissionRequestCount = 0;

            final FragmentTransaction transaction = fm.beginTransaction();
            replaceFragment(transaction, R.id.details_pane, new HomeFragment());
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();

        } else {
            intentPending = false;
        }

        handler = new Handler();
        handler.postDelayed(periodicAdRefresh, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Destroys the banner's shared native ad views and detaches the back stack listener. It also
     * drops fragment references, strips drawables from the view tree and destroys the banner.
     */
    @Override
    public void onDestroy() {
        for (com.facebook.ads.AdView ad : SmartAdBanner.facebookAds) {
            if (null != ad) {
                ad.destroy();
            }
        }

        super.onDestroy();
        FragmentManager fm = getSupportFragmentManager();
        fm.removeOnBackStackChangedListener(backStackListener);
        searchMenuItem = null;
        searchResultsFragment = null;

        recycleViews(findViewById(R.id.main_view));
        if (adBanner != null) {
            adBanner.destroy();
        }

        System.gc();
    }

    /**
     * Dispatches drawer rows by id, logs each choice as a Navigation_Drawer_ event, and closes the
     * drawer for any nonzero id. Unknown ids are logged as NONE.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        String event = "NONE";
        if (id == 503) {
            event = "ABOUT";
            showAboutDictionary();

        } else if (id == 502) {
            event = "HELP";
            if (NetworkUtils.isNetworkAvailable(this)) {
                startActivity(new Intent(this, UserGuideActivity.class));
            } else {
                NoConnectionDialog.show(MainActivity.this, null);
            }

        } else if (id == 104) {
            event = "GO_PREMIUM";
            showPurchaseScreen();

        } else if (id == 301) {
            event = "WORD_DAY";
            showWotd(Calendar.getInstance().getTimeInMillis());
        } else if (id == 102) {
            event = "SPECIAL_TOPICS";
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment detailsFragment = new SpecialTopicsFragment();
            replaceFragment(transaction, R.id.details_pane, detailsFragment);

            transaction.addToBackStack(detailsFragment.getClass().getCanonicalName());
            transaction.commit();

        } else if (id == 201) {
            event = "RECENT";
            showRecent(currentFragment);

        } else if (id == 202) {
            event = "FAVORITES";
            showFavorites(currentFragment);

        } else if (id == 100) {
            // Home clears the whole back stack first, then replaces the pane without a new entry,
            // so Back from home has nothing to pop.
            popAllBackStack();
            event = "HOME";
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            replaceFragment(transaction, R.id.details_pane, new HomeFragment());
            transaction.commit();
            searchFromView();
            clearSearchQuery();

        } else if (id == 101) {
            event = "DICTIONARY";
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The dictionary row always opens a new, empty search list as a back stack entry named
            // after the class, which closeDictionarySearch pops by.
            searchResultsFragment = SearchResultsFragment.newInstance("", 0);
            replaceFragment(transaction, R.id.details_pane, searchResultsFragment);
            transaction.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            transaction.commit();

        } else if (id == 501) {
            event = "SETTINGS";
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment detailsFragment = new SettingsFragment();
            replaceFragment(transaction, R.id.details_pane, detailsFragment);

            transaction.addToBackStack("Settings");
            transaction.commit();
        } else if (id == 401) {
            event = "RATE";
            onRateClicked();
        } else if (id == 402) {
            event = "SHARE";
            showInviteFriends();
        }

        Analytics.logEvent(this, "Navigation_Drawer_" + event);

        if (id != 0) {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (!super.onKeyDown(keyCode, event)) {
            // Printable keys typed outside the search field start the query with that character
            // in the field. TAB, non-printable keys and keys typed inside the field pass
            // through.
            if (getCurrentFocus() == searchView || event.getUnicodeChar() == 0) {
                handled = false;

            } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                handled = false;

            } else if (searchView != null) {
                // Example: typing k on the home screen puts "k" in the field and focuses it.
                String query = "" + (char) event.getUnicodeChar();
                searchView.setQuery(query, false);
                searchView.requestFocus();

            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Purchase and promo actions become a BUY intent, shown at once or deferred until
     * onDictionaryReady. A word-of-the-day action opens that screen right away. Anything else
     * waits while the screen is not ready and is then handled by action: a search query goes into
     * the field, a view or dictionary-search link goes through onLinkClicked, and a locate request
     * is re-sent as a view.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        final String action = intent.getAction();
        if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)
                ) {
            Analytics.logAction(this, action);

            // The promo actions are rewritten to BUY as well, so showPurchaseScreenDefault
            // recognizes them later.
            setBuyIntent();
            if (isResumed) {
                showPurchaseScreenDefault();
            } else {
                intentPending = true;
            }

        } else if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            Analytics.logAction(this, action);

            // dismiss dialog
            if (inviteFriendsDialog != null && inviteFriendsDialog.isAdded()) {
                inviteFriendsDialog.dismissAllowingStateLoss();
            }
            // show wotd
            showWotd(Calendar.getInstance().getTimeInMillis());

            // Marking the intent consumed keeps a later replay from reopening word of the day or a
            // buy screen.
            setNothingIntent();

        } else {

            if (!isResumedState()) {
                intentPending = true;
                // The stored intent is what onDictionaryReady replays through getIntent.
                setIntent(intent);

            } else {
                intentPending = false;
                // CLEAR_TOP pops back to before the first entry, inclusive, so the link opens over
                // the base screen.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    FragmentManager fm = getSupportFragmentManager();
                    try {
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (action != null) {
                    if (action.equals(Intent.ACTION_SEARCH)) {
                        String query = intent.getStringExtra(SearchManager.QUERY);
                        getSearchView().setQuery(query, false);
                        getSearchView().requestFocus();

                    } else if (action.equals(Intent.ACTION_VIEW) || (action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH"))) {
                        Uri data = intent.getData();
                        if (data != null) {
                            String url = data.toString();
                            // "msdict:?" has 8 characters, so cutting at 7 keeps the question
                            // mark. Example: "msdict:?w=cat" becomes "?w=cat", then the default
                            // dictionary id is prefixed, giving "en?w=cat" for id en.
                            if (url != null && url.startsWith("msdict:?")) {
                                url = url.substring("msdict:?".length() - 1);
                                String defaultDictionary = MSDictApp.getDefaultDictionary(this);
                                if (defaultDictionary != null) {
                                    url = defaultDictionary.concat(url);
                                }
                            }

                            if (searchResultsFragment != null) {
                                SearchResultsAdapter adapter = searchResultsFragment.getAdapter();
                                if (adapter != null) {
                                    // Resets filter mode, selection and filter text on the open
                                    // results list before the link is routed.
                                    adapter.setFilterMode(-1);
                                    adapter.setSelectedPosition(-1);
                                    adapter.setFilterQuery("");
                                }
                            }

                            onLinkClicked(null, url);
                        }

                    } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                        // The search field is always in the toolbar, so the intent goes on as a
                        // VIEW of its URI.
                        if (searchView != null) {
                            intent.setAction(Intent.ACTION_VIEW);
                            setIntent(intent);
                            onNewIntent(intent);

                        } else {
                            intentPending = true;
                            setIntent(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * The drawer toggle gets the first chance at every item. The home button then acts as Back,
     * and the remaining ids map to settings, download, buy and register. Unhandled items fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        if (drawerToggle.onOptionsItemSelected(item)) {
            /* The drawerToggle took care of the click.*/
            processed = true;

        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            processed = true;

        } else if (item.getItemId() == R.id.menu_settings) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            replaceFragment(transaction, R.id.details_pane, new SettingsFragment());
            transaction.addToBackStack("Settings");
            transaction.commit();
            processed = true;
        } else if (item.getItemId() == R.id.download_database) {
            downloadDictionary();
            processed = true;
        } else if (item.getItemId() == R.id.menu_buy) {
            showPurchaseScreen();
            processed = true;
        } else if (item.getItemId() == R.id.menu_register) {
            showRedeemDialog(false);
            processed = true;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Marks the screen not ready, so incoming intents are deferred. Cancelling the download prompt
     * fires its dismiss listener, which saves the checkbox and clears the field. The tracked
     * search results entry, if any, is popped.
     */
    @Override
    public void onPause() {
        MSDictApp.activityPaused();
        isResumed = false;

        if (downloadPromptDialog != null) {
            downloadPromptDialog.cancel();
        }

        closeDictionarySearch();
        if (adBanner != null) {
            adBanner.pause();
        }

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Request code 1 is the storage request. A grant starts the initializing config fetch and
     * finishes a deferred initDictionary. A denial within 600 ms gets the settings dialog, and a
     * slower one gets the rationale and another request while fewer than 2 requests were made;
     * otherwise the activity closes. Example: two slow denials make the count 2 and finish the
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) { // writing to external storage permission
            hideSnackbar();

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchRemoteConfig(true);
                permissionGrantedThisSession = true;
                lastPermissionRequestTime = 0;

                if (dictionaryInitPending) {
                    initDictionary(true);
                }

            } else {
                if (wasRequestedRecently()) {
                    showPermissionDialog();

                } else if (permissionRequestCount < 2) {
                    showPermissionRationale();

                } else {
                    finish();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState. The saved query is put back into the field
     * with true as the second argument, unlike the false used elsewhere in this class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        downloadPromptSuppressed = savedInstanceState.getBoolean("suppres-download-prompt");

        searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
        if (savedInstanceState.containsKey("search-term") && searchView != null) {
            searchView.setQuery(savedInstanceState.getString("search-term"), true);
        }

        if (savedInstanceState.containsKey(KEY_DICTIONARY_INITIALIZED_KEY)) {
            dictionaryInitPending = savedInstanceState.getBoolean(KEY_DICTIONARY_INITIALIZED_KEY);
        }
    }

    /**
     * Rebuilds the drawer and preloads an interstitial for online users without a valid purchase.
     * If content is already loaded it runs onDictionaryReady, then checks permissions. Permission
     * gained since onCreate, but not through the in-app request, triggers an initializing config
     * fetch.
     */
    @Override
    public void onResume() {
        super.onResume();
        MSDictApp.activityResumed();
        if (drawerList != null) {
            drawerList.setAdapter(new DrawerAdapter(this));
        }
        if (NetworkUtils.isNetworkAvailable(this) && !MSDictApp.hasValidPurchase(this)) {
            loadInterstitial();
        }

        final int currentVersion = VersionInfo.getVersionCode(this);
        if (currentVersion > 0) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            RateHelper.shouldShowRate(prefs, currentVersion);
        }

        final ContentManager cm = ContentManager.from(this);
        if (cm.isLoaded()) {
            onDictionaryReady();
        }

        checkPermissions();
        if (hasStoragePermission() && !hadPermissionOnCreate && !permissionGrantedThisSession) {
            fetchRemoteConfig(true);
        }

        updateDrawerSelection();
        if (adBanner != null) {
            adBanner.loadAds(this);
        }
    }

    /**
     * Saves the download-prompt suppression, search language, current query and pending
     * initialization that onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("suppres-download-prompt", downloadPromptSuppressed);

        outState.putString("MainActivity.SearchLanguage", searchLanguage);
        if (searchView != null) {
            outState.putString("search-term", searchView.getQuery().toString());
        }
        outState.putString(KEY_PARAM_NAME, KEY_PARAM_VALUE);
        outState.putBoolean(KEY_DICTIONARY_INITIALIZED_KEY, dictionaryInitPending);
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-syncs the drawer and multi-pane state, then reattaches the search view's listeners that
     * onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshBackStackState();
        setupSearchView(getSearchView());
    }

    /**
     * Removes the queued search and the query listener so no search runs while the screen is
     * stopped.
     */
    @Override
    public void onStop() {
        if (searchView != null) {
            searchView.removeCallbacks(searchRunnable);
            searchView.setOnQueryTextListener(null);
        }
        super.onStop();
    }

    public TextView getWordText() {
        return (TextView) findViewById(R.id.textWord);
    }

    public ImageView getTitleImage() {
        return (ImageView) findViewById(R.id.imageTitle);
    }

    public View getToolbarShadow() {
        return findViewById(R.id.viewToolbarShadow);
    }

    public void refreshAdBanner() {
        if (adBanner != null) {
            adBanner.loadAds(this);
        }
    }

    /**
     * Mirrors the title into the toolbar's own title view when the layout has one.
     */
    @Override
    public void setTitle(int titleId) {
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setText(titleId);
        }
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setText(title);
        }
        super.setTitle(title);
    }

    public void searchCurrentQuery() {
        String queryText = searchView.getQuery().toString();
        search(queryText);
    }

    /**
     * Deactivates and forgets the tracked search results. With an empty back stack it only
     * re-syncs state. Otherwise it pops back through the entry named after SearchResultsFragment,
     * inclusive.
     */
    void closeDictionarySearch() {
        if (searchResultsFragment != null) {
            searchResultsFragment.setActive(false);
            searchResultsFragment = null;
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                refreshBackStackState();
            } else {
                fragmentManager.popBackStackImmediate(SearchResultsFragment.class.getCanonicalName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Returns true when a prompt is on screen, already or just now, which stops onWordSelected. It
     * is suppressed for the session once dismissed, when no dictionaries are installed, or when
     * the user opted out in preferences. It is also skipped while DownloadService runs or when a
     * loaded dictionary's license is invalid. Either button suppresses it, and Download starts
     * downloadDictionary.
     */
    protected boolean maybeShowDownloadPrompt() {
        boolean shown = true;
        if (downloadPromptDialog == null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (downloadPromptSuppressed) {
                shown = false;

            } else if (noDictionariesInstalled(this)) {
                downloadPromptSuppressed = true;
                shown = false;

            } else if (DownloadService.isRunning()) {
                shown = false;

            } else if (prefs.getBoolean("suppres-download-prompt", false)) {
                downloadPromptSuppressed = true;
                shown = false;

            } else {
                final ContentManager cm = ContentManager.from(this);
                boolean notValidLicense = cm.isLoaded()
                        && !TrialLicense.getInstance(this).isValid(cm.getLicenseYear(), cm.getLicenseDay());
                if (notValidLicense) {
                    shown = false;

                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadPromptSuppressed = true;
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MainActivity.this.downloadDictionary();

                            } else {
                                maybeShowInterstitial();
                            }
                        }
                    };

                    Context dialogContext = MSDictApp.getDialogContext(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                    builder.setTitle(R.string.title_download_whole_dict);
                    View content = View.inflate(dialogContext, R.layout.download_prompt, null);
                    builder.setView(content);

                    builder.setNegativeButton(R.string.btn_do_not_download, dialogClickListener);
                    builder.setPositiveButton(R.string.btn_download, dialogClickListener);

                    downloadPromptDialog = builder.create();

                    downloadPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The listener reads the checkbox before clearing the field, so
                            // ticking it makes the opt-out permanent in preferences.
                            if (downloadPromptDialog != null) {
                                CheckBox checkBox = (CheckBox) downloadPromptDialog.findViewById(R.id.check_box);
                                boolean checked = checkBox.isChecked();
                                if (checked) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("suppres-download-prompt", true);
                                    editor.commit();
                                }
                                downloadPromptDialog = null;
                            }
                        }
                    });

                    downloadPromptDialog.show();
                }
            }
        }

        return shown;
    }

    /**
     * Triggers when (counter - first) is a multiple of the interval. Java's % keeps the sign of
     * the left side, so counters below first never trigger. Example: first 2 and interval 3
     * trigger at counter 2. If the ad is not loaded and the counter exceeds 1, the counter drops
     * by 2, to 0, and a new ad loads, so counters 0 and 1 pass before the next try.
     */
    public boolean maybeShowInterstitial() {
        if (interstitialAd != null) {
            long interstitialFirst = FirebaseRemoteConfig.getInstance().getLong("interstitial_first");
            long interstitialInterval = FirebaseRemoteConfig.getInstance().getLong("interstitial_interval");
            boolean shouldTrigger = (MSDictApp.interstitialCounter - interstitialFirst) % interstitialInterval == 0;

            if (shouldTrigger) {
                if (interstitialAd.isLoaded()) {
                    ++interstitialShownCount;
                    interstitialAd.show();
                    ++MSDictApp.interstitialCounter;
                    return true;

                }
                if (MSDictApp.interstitialCounter > 1) {
                    interstitialAd = null;
                    MSDictApp.interstitialCounter -= 2;
                    loadInterstitial();
                    return false;
                }
            } else {
                ++MSDictApp.interstitialCounter;
            }
        }

        return false;
    }

    /**
     * Keeps the drawer highlight current. In multi-pane, an AboutDictionaryFragment in the details
     * pane is popped and reopened by showAboutDictionary as a dialog.
     */
    void refreshBackStackState() {
        updateDrawerSelection();
        if (isMultiPane()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof AboutDictionaryFragment) {
                onBackPressed();
                showAboutDictionary();
            }
        }
    }

    /**
     * Returns true while the agreement dialog is up or was just shown. It returns false when
     * preferences record acceptance or the asset cannot be read. The text is read in 1000-byte
     * chunks and CRLF is normalized to LF. Accepting stores acceptance and runs the license or ad
     * step; declining or cancelling ends the process.
     */
    boolean maybeShowLicense() {
        if (licenseShown) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shouldShow = prefs.getBoolean("show_license_agreement", true);
        if (!shouldShow) {
            return false;
        }

        AssetManager assets = getAssets();
        String licenseText = null;
        try {
            InputStream is = assets.open("LicenseAgreement.txt");
            if (is == null) {
                return false;
            }

            StringBuffer sb = new StringBuffer();
            byte[] data = new byte[1000];
            int read;

            try {
                while ((read = is.read(data)) >= 0) {
                    sb.append(new String(data, 0, read));
                }
            } catch (IOException e) {
                return false;
            } finally {
                is.close();
            }

            licenseText = sb.toString().replace("\r\n", "\n");
        } catch (IOException e) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.license_agreement_title);
        builder.setMessage(licenseText);
        builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentManager cm = ContentManager.from(MainActivity.this);
                if (!ensureLicense(cm)) {
                    refreshAds();
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("show_license_agreement", false);
                prefsEditor.commit();
                dialog.dismiss();
                MainActivity.this.licenseShown = false;
            }
        });
        builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                System.exit(0);
            }
        });

        builder.show();
        licenseShown = true;

        return true;
    }

    /**
     * The preference flag is written before the brand is checked, so the notice is considered only
     * once per install. It is shown only for a fixed set of brand values, formatted with a fixed
     * name, and returns true then so onWordSelected stops for that article.
     */
    boolean maybeShowBrandingNotice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean noticeChecked = prefs.getBoolean("barding-notice-checked", false);

        if (!noticeChecked) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("barding-notice-checked", true);
            prefsEditor.commit();

            ContentManager cm = ContentManager.from(this);
            String brand = cm.getBrand();
            boolean licensedApplication =
                    brand.equalsIgnoreCase("Pons")
                            || brand.equalsIgnoreCase("pons(hidden)")
                            || brand.equalsIgnoreCase("hidden(pons)")
                            || brand.equalsIgnoreCase("Klett");
            if (licensedApplication) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_branding_notice);
                String msg = String.format(getResources().getString(R.string.msg_branding_notice), "VERBALIS");
                builder.setMessage(msg);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();

                return true;
            }
        }

        return false;
    }

    public void showDownloadReadyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_ready_title);
        builder.setMessage(R.string.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Bridges dictionary loading back into this activity. succeeded becomes false only when
     * onFailed receives a DictionaryLoadException, and onLoaded passes the current value to
     * initDictionary, where false skips the asset copy. onReady runs onDictionaryReady.
     */
    private class DictionaryLoadCallback extends ContentManager.ContentRequest {

        private boolean succeeded = true;

        DictionaryLoadCallback(String dictionaryId) {
            super(dictionaryId);
        }

        @Override
        public void onLoaded() {
            MainActivity.this.initDictionary(succeeded);
        }

        @Override
        public void onFailed(Throwable exception) {
            super.onFailed(exception);
            succeeded = !(exception instanceof DictionaryLoadException);
            Notificator.update(MainActivity.this);
        }

        @Override
        public void onReady() {
            MainActivity.this.onDictionaryReady();
        }
    }

    /**
     * Does nothing when the intent is consumed or is word of the day, the activity is finishing,
     * or storage permission is missing. Once content is loaded and purchases are checked, a
     * qualifying freemium purchase upgrades to premium and restarts. The first call then forces
     * the buy screen. Later calls show the premium dialog only for a BUY intent, which is
     * consumed.
     */
    void showPurchaseScreenDefault() {
        String action = getIntent().getAction();
        if (!"com.fenlerel.msdict.intent.action.NOTHING".equals(action)
                && !"com.fenlerel.msdict.intent.action.WOTD".equals(getIntent().getAction())
                && !isFinishing()
                && hasStoragePermission()) {
            if (ContentManager.from(this).isLoaded() && MSDictApp.purchasesChecked) {
                ContentManager cm = ContentManager.from(this);
                if (MSDictApp.hasValidPurchase(this) && cm.isFreemium() && !MSDictApp.isUpgradeSkipped(this)
                        && cm.getLicenseYear() != 0 && !MSDictApp.isLicenseBlocked(this)
                        && !MSDictApp.isPremium(this)) {
                    MSDictApp.setPremium(true, this);
                    restartActivity();
                }
                if (buyMenuItem != null) {
                    buyMenuItem.setVisible(BillingHelper.isAvailable(this));
                }
                ((DrawerAdapter) drawerList.getAdapter()).refresh();
                if (!MSDictApp.buyScreenShown) {
                    maybeShowAdOrPromo(true);
                } else if ("com.fenlerel.msdict.intent.action.BUY".equals(getIntent().getAction())) {
                    showPremiumDialog();
                    setNothingIntent();
                }
            } else if ("com.fenlerel.msdict.intent.action.BUY".equals(getIntent().getAction())) {
                showPremiumDialog();
                setNothingIntent();
            }
        }
    }

    /**
     * Clears content, app data and state managers in that order. Data is reloaded before the state
     * manager is closed and reset, and the screen is then recreated.
     */
    public void resetApp() {
        ContentManager.reset(this);
        AppDataManager dataManager = AppDataManager.getInstance(this);
        dataManager.clear();
        dataManager.reload(this);
        AppStateManager.getInstance(this).close();
        AppStateManager.reset(this);
        restartActivity();
    }

    /**
     * API 11 and later recreate in place. Older versions finish and relaunch with the current
     * intent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void restartActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * The rating prompt takes the place of the purchase dialog when RateHelper and MSDictApp allow
     * it and the device is online.
     */
    public void showPurchaseScreen() {
        if (RateHelper.shouldShowRate(PreferenceManager.getDefaultSharedPreferences(this), VersionInfo.getVersionCode(this))
                && MSDictApp.canShowRateDialog()
                && NetworkUtils.isNetworkAvailable(this)) {
            showRateDialog();
            RateHelper.markShown();
        } else {
            showPremiumDialog();
        }
    }

    /**
     * A single PremiumDialog instance is reused, and an existing one is dismissed first, with
     * errors ignored. The show is posted to run after the current message. A show refused after
     * state was saved sets the holder to false.
     */
    public boolean showPremiumDialog() {
        final BooleanHolder result = new BooleanHolder(true);
        if (mPremiumDialog == null) {
            mPremiumDialog = new PremiumDialog();

        } else {
            try {
                mPremiumDialog.dismiss();

            } catch (Exception e) {
            }
        }

        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mPremiumDialog.show(MainActivity.this.getSupportFragmentManager(),
                            mPremiumDialog.getClass().getCanonicalName());

                } catch (IllegalStateException e) {
                    result.value = false;
                }
            }
        });

        return result.value;
    }

    public void showAboutDialogDefault() {
        showAboutDialog(null);
    }

    /**
     * Shown only when remote config enables it. Each display is recorded through
     * RateHelper.markShown.
     */
    public void showRateDialog() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        final boolean show = remoteConfig.getBoolean("rate_dialog_enabled");
        if (show) {
            FragmentManager fm = getSupportFragmentManager();
            RateDialog rateDialog = new RateDialog();
            rateDialog.show(fm, "Rate Dialog Fragment");
            RateHelper.markShown();
        }
    }

    /**
     * Posted to run after the current message. Multi-pane checks whether the previous dialog is
     * still attached; single pane checks whether the details pane already holds one. A show
     * refused after state was saved is ignored.
     */
    public void showRemoveAdsDialog() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                boolean shouldShow;
                if (isMultiPane()) {
                    shouldShow = mRemoveAdsDialog == null || !mRemoveAdsDialog.isAdded();
                } else {
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                    shouldShow = !(currentFragment instanceof RemoveAdsDialog);
                }

                if (shouldShow) {
                    mRemoveAdsDialog = new RemoveAdsDialog();
                    try {
                        mRemoveAdsDialog.show(getSupportFragmentManager(), RemoveAdsDialog.class.getCanonicalName());

                    } catch (IllegalStateException e) {
                    }
                }
            }
        });
    }

    /**
     * The invite dialog is kept in a field so updateDrawerSelection can highlight its row while it
     * shows, and a word-of-the-day intent can dismiss it. A previous copy is removed in the same
     * transaction.
     */
    public void showInviteFriends() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("inviteFriends");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        inviteFriendsDialog = new InviteFriendsDialog();

        if (!isFinishing()) {
            try {
                transaction.add(inviteFriendsDialog, "inviteFriends");
                transaction.commitAllowingStateLoss();

            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void clearMenu() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    @Override
    public void onPremiumRequested() {
        showPremiumDialog();
    }

    /** The home screen's toolbar holds the search field without a title. */
    public void setHomeMode(boolean homeMode) {
        setToolbarTitleVisible(!homeMode);
    }

    /** Puts the toolbar back as a screen first finds it. */
    public void resetToolbar() {
        setToolbarHeight(getResources().getDimensionPixelSize(R.dimen.toolbar_height));
        setToolbarElevation(0);
        setDetailMode(false);
        setToolbarMargin(0);
        getToolbarShadow().setVisibility(View.GONE);
    }

    /** Shows or hides the search field with the language bar under the toolbar. */
    public void setSearchEnabled(boolean enabled) {
        getSearchView().setVisibility(enabled ? View.VISIBLE : View.GONE);
        getLanguageBar().setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            updateLanguageBar();
        }
    }

    public View getSearchBar() {
        return findViewById(R.id.linearToolbarHorizontal);
    }

    public void showMenu() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /** A detail screen shows a back arrow, which goes back, in place of the drawer indicator. */
    public void setDetailMode(boolean detailMode) {
        drawerToggle.setDrawerIndicatorEnabled(!detailMode);
    }

    /**
     * Changes the height in place and requests a new layout so it takes effect.
     */
    public void setToolbarHeight(int height) {
        toolbar.getLayoutParams().height = height;
        toolbar.requestLayout();
    }

    public void setHomeEnabled(boolean enabled) {
        getSupportActionBar().setHomeButtonEnabled(enabled);
    }

    public void setHomeAsUpEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        // the action bar has just set its own up icon: the drawer toggle puts back the one it shows
        drawerToggle.syncState();
    }

    public void setToolbarElevation(int elevation) {
        ViewCompat.setElevation(toolbar, elevation);
    }

    /** Builds the current dictionary's index cache under a progress dialog. */
    public void showDownloadDialog(DialogInterface.OnDismissListener onDismissListener) {
        // The dialog is indeterminate and not cancelable, so only the completion callback from
        // buildIndexCache dismisses it, which then runs the caller's listener.
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_building_index), true, false);
        dialog.setOnDismissListener(onDismissListener);
        ContentManager.from(this).buildIndexCache(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }
}
