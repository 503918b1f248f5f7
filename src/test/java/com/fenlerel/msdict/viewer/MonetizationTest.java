/*
 * These Robolectric tests drive MainActivity through the Device helper, by opening words with
 * msdict: view intents, picking drawer items by id, clicking home cards and pressing dialog
 * buttons, and then read the texts on screen. The static article and interstitial counters on
 * MSDictApp carry over from one open to the next, so a test sets them just before a word to make a
 * premium offer, a remove-ads offer or an interstitial due. BillingManager.addPurchase records a
 * purchase, and the next buy flow finds it. Before Device.home starts the app, enes rewrites the
 * shipped English - Spanish properties to turn on freemium, limited content or a brand, or to drop
 * the ad unit.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Premium and billing, removing ads, the commercial screens, ads, rating, sharing and branding. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonetizationTest {
    /**
     * The body texts of the premium and remove-ads dialogs, matched as substrings of shown().
     */
    static final String PREMIUM = "Premium opens every dictionary, with no ads.";
    static final String REMOVE_ADS = "Use the dictionary without ads.";
    MainActivity activity;

    /** English - Spanish as shipped, with a line replaced. */
    static void enes(String from, String to) throws IOException {
        File shipped = new File("src/main/assets/dictionaries/1-enes/dictionary.properties");
        // String.replace changes every occurrence, and if from is absent the copy is written
        // unchanged, so a misspelt key silently leaves the shipped settings in place.
        Device.writeData("1-enes/dictionary.properties", new String(Files.readAllBytes(shipped.toPath()), "UTF-8").replace(from, to));
    }

    static String shown() {
        // Joins every visible text into one string, so a contains check here spans all of them;
        // ads() counts whole texts instead.
        return Device.texts().toString();
    }

    static void open(String word) {
        // The intent goes through the activity controller, so the activity receives it as a new
        // intent, as it would from a link.
        Device.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?w=" + word)));
        Device.idle();
    }

    /** Opens a word with the article and interstitial counters set before it. */
    static void open(int articles, int interstitials) {
        // Tests pass one less than a multiple of ten, such as 9, 19 or 29, and the offer under
        // test then shows when the word opens.
        MSDictApp.articleCounter = articles;
        MSDictApp.interstitialCounter = interstitials;
        open("dog");
    }

    void drawer(long id) {
        // The parent and view are null because only the id selects the drawer action: 104 is the
        // full-version item, 401 is rate and 402 is share.
        activity.onItemClick(null, null, 0, id);
        Device.idle();
    }

    void card(int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    static void button(int which) {
        // The button is clicked on whichever dialog Device reports as current, so a test must
        // dismiss one offer before it presses buttons on the next.
        Device.dialog().getButton(which).performClick();
        Device.idle();
    }

    /**
     * Scans the drawer adapter row by row for the id, and is true as soon as any row carries it.
     */
    static boolean drawerLists(long id) {
        ListView drawer = (ListView) MainActivity.getInstance().findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidTheTrialStaysAndABoughtPremiumMakesTheAppPremium() {
        activity = Device.home();
        // The default is true, so this passes only when the app has stored false, not when the
        // preference is missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("registered", true));
        assertTrue(drawerLists(104) && shown().contains("Get the full version"));

        // The purchase is recorded before the dialog's positive button starts the buy flow, which
        // then finds it.
        BillingManager.addPurchase("premium");
        drawer(104);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MSDictApp.premium && MSDictApp.isPremium(activity) && DeviceSerial.getInstance().isRegistered());
        // A purchase recreates the activity, so the singleton now points to a new instance and the
        // drawer is read from that one.
        assertNotSame(activity, MainActivity.getInstance());
        assertFalse(drawerLists(104) || shown().contains("Get the full version"));
        assertTrue(Device.details() instanceof HomeFragment);
    }

    @Test
    public void buyingLimitedContentResetsTheAppAndLoadsItAgain() throws IOException {
        // Appends freemium and limited after the language id line, so the dictionary starts out
        // limited.
        enes("languageId=1", "languageId=1\nfreemium=true\nlimited=true");
        activity = Device.home();
        open("dog");
        ContentManager content = ContentManager.from(activity);
        BillingManager.addPurchase("premium");
        drawer(104);
        button(AlertDialog.BUTTON_POSITIVE);
        // The purchase replaces the ContentManager with a new, loaded one and resets the article
        // counter, and the article opened earlier shows again in full.
        assertNotSame(content, ContentManager.from(activity));
        assertTrue(ContentManager.from(activity).isLoaded());
        assertEquals(0, MSDictApp.articleCounter);
        assertTrue(shown(), shown().contains("English - Spanish") && shown().contains("door"));
    }

    @Test
    public void theOffersChangeNothingUnpaidAndBuyingRemoveAdsRemovesThem() throws IOException {
        enes("languageId=1", "languageId=1\nfreemium=true");
        activity = Device.home();
        card(R.id.cardGoPremium);
        assertTrue(shown().contains(PREMIUM));
        button(AlertDialog.BUTTON_POSITIVE);
        // Result code 0 is a cancelled purchase, which must leave premium off and the offer
        // closed.
        activity.onActivityResult(1, 0, null);
        assertFalse(MSDictApp.isPremium(activity) || shown().contains(PREMIUM));

        // With freemium, the 10th article shows the premium offer and the 20th the remove-ads
        // offer; declining or buying without a purchase keeps the banner's single ad.
        open(9, 1);
        button(AlertDialog.BUTTON_NEGATIVE);
        open(19, 1);
        assertTrue(shown().contains("Remove ads") && shown().contains(REMOVE_ADS));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, ads());

        // Once remove_ads is bought, the next offers leave no ad on screen but do not make the app
        // premium, and the drawer still lists the full-version item.
        BillingManager.addPurchase("remove_ads");
        open(29, 1);
        button(AlertDialog.BUTTON_NEGATIVE);
        open(39, 1);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(RemoveAdsDialog.isAdsRemoved(activity));
        assertFalse(ads() > 0 || MSDictApp.isPremium(activity));
        assertTrue(drawerLists(104));
    }

    @Test
    public void theArticleIntervalAndEachBuyIntentOpenThePremiumDialog() {
        activity = Device.home();
        open(9, 1);
        assertTrue(shown().contains(PREMIUM));
        button(AlertDialog.BUTTON_NEGATIVE);

        for (String action : new String[]{"BUY", "BULK_PROMO", "PERSONAL_PROMO"}) {
            // Counts the dialogs shown before each intent, so each action must add exactly one
            // dialog, even across the pause and resume that follow.
            int dialogs = ShadowDialog.getShownDialogs().size();
            Device.controller.newIntent(new Intent("com.fenlerel.msdict.intent.action." + action));
            Device.idle();
            Device.controller.pause().resume();
            Device.idle();
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
            assertTrue(shown().contains(PREMIUM));
            button(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void theBannerShowsAnAdUntilTheActivityGoesElseGoPremium() throws IOException {
        activity = Device.home();
        // The banner's first child is the ad view; in the test its text reads "Ad" while an ad is
        // shown.
        AdView ad = (AdView) ((SmartAdBanner) activity.findViewById(R.id.smartAdBanner)).getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
        Device.controller.pause().stop().destroy();
        // Destroying the activity empties the ad's text, so the banner lets its ad go with the
        // activity.
        assertEquals("", ad.getText().toString());

        // With the ad unit line removed, the banner holds a Go premium text in place of an ad, and
        // clicking it opens the premium offer.
        enes("adUnitId=sample-banner\n", "");
        activity = Device.home();
        TextView goPremium = (TextView) ((SmartAdBanner) activity.findViewById(R.id.smartAdBanner)).getChildAt(0);
        assertEquals("Go premium", goPremium.getText().toString());
        goPremium.performClick();
        Device.idle();
        assertTrue(shown().contains(PREMIUM));
    }

    @Test
    public void anInterstitialShowsWhenDueAndLoadedElseItsCounterStepsBack() {
        activity = Device.home();
        // Each open steps the interstitial counter: the banner alone gives one ad after two words,
        // and the third word brings the interstitial as a second ad, with the counter at 3.
        open("dog");
        open("cat");
        assertEquals(1, ads());
        open("dog");
        assertEquals(2, ads());
        assertEquals(3, MSDictApp.interstitialCounter);
        ShadowDialog.getLatestDialog().dismiss();
        Device.idle();

        // From 7, the first call shows and the second does not, which leaves 9; from 12, a call
        // that does not show leaves 10.
        MSDictApp.interstitialCounter = 7;
        assertTrue(activity.maybeShowInterstitial());
        assertFalse(activity.maybeShowInterstitial());
        assertEquals(9, MSDictApp.interstitialCounter);
        MSDictApp.interstitialCounter = 12;
        assertFalse(activity.maybeShowInterstitial());
        assertEquals(10, MSDictApp.interstitialCounter);
    }

    /** The banner's and an interstitial's. */
    static int ads() {
        // Counts whole texts equal to "Ad", one for the banner and one for each interstitial on
        // screen.
        return Collections.frequency(Device.texts(), "Ad");
    }

    @Test
    public void theSwappedListHasAdsAtFourAndEachThirtiethRefreshedEachMinute() {
        activity = Device.home();
        activity.getSearchView().setQuery("b", false);
        Device.idle();
        // Typing in the English - Spanish list shows no ads; only after the languages are swapped
        // and the list is closed does the Spanish - English list carry them.
        assertFalse(SearchResultsAdapter.showAds);
        activity.findViewById(R.id.buttonSwitchlanguage).performClick();
        // The language swap is awaited with a second of main-looper time before pending work runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.idle();
        activity.onBackPressed();
        Device.idle();
        activity.getSearchView().setQuery("a", false);
        Device.idle();

        SearchResultsAdapter adapter = ((SearchResultsFragment) Device.details()).getAdapter();
        // 74 entries and the ads at 4, 30 and 60
        assertEquals(77, adapter.getCount());
        for (int position = 0; position < 77; position++) {
            assertEquals(position == 4 || position == 30 || position == 60 ? 4 : 0, adapter.getItemViewType(position));
        }
        assertEquals("esen?t=1&idx=73", adapter.getItem(76));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // ListView children cover only the visible rows, so the ad's child index is its position
        // minus the first visible position.
        assertTrue(list.getChildAt(4 - list.getFirstVisiblePosition()) instanceof AdView);

        // each minute the ads are asked for again, and the list with them
        final AtomicInteger refreshes = new AtomicInteger();
        // Counts change notifications, which the adapter sends when it asks for ads again.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes.incrementAndGet();
            }
        });
        for (int minute = 1; minute <= 2; minute++) {
            // Each 60 seconds of looper time must bring exactly one more refresh.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals(minute, refreshes.get());
        }
    }

    @Test
    public void theDrawerAndTheHomeCardsRateAndShare() {
        activity = Device.home();
        drawer(401);
        assertTrue(shown().contains("Do you like the dictionary? Rate it in the store."));
        button(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page for this package through a market URI.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        card(R.id.cardRate);
        // Declining the rate card stores rate-never, which RateHelper honours below.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rate-never", false));

        drawer(402);
        // The share item's dialog is declined before the invite card opens the same text again.
        button(AlertDialog.BUTTON_NEGATIVE);
        card(R.id.cardInviteFriends);
        assertTrue(shown().contains("Share the dictionary with your friends."));
        button(AlertDialog.BUTTON_POSITIVE);
        // The started activity is a chooser that carries the send intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    @Test
    public void aLicensedBrandShowsItsNoticeAtTheFirstWordOnly() throws IOException {
        // Only a licensed brand gets the notice; it shows on the first word and its neutral button
        // closes it.
        enes("brand=Sample", "brand=Klett");
        activity = Device.home();
        open("dog");
        assertTrue(shown().contains("This dictionary is published under licence from VERBALIS."));
        button(AlertDialog.BUTTON_NEUTRAL);
        open("cat");
        assertFalse(shown().contains("Notice"));
    }

    @Test
    public void theCommercialScreenAvoidsInterstitialsAndAlternatesForFreemium() throws IOException {
        enes("languageId=1", "languageId=1\nfreemium=true");
        activity = Device.home();
        // With the interstitial counter at 10, the 10th article shows neither offer; from 11 on,
        // the offers show and alternate, premium first.
        open(9, 10);
        assertFalse(shown().contains(PREMIUM) || shown().contains(REMOVE_ADS));
        String[] expected = {PREMIUM, REMOVE_ADS, PREMIUM};
        for (int i = 0; i < expected.length; i++) {
            open(19 + 10 * i, 11);
            assertTrue(shown().contains(expected[i]));
            button(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void rateIsDueAtTheTenthUseOfAVersionOnceASessionNotAfterNever() {
        // A fresh process resets the once-a-session state, while the preferences that count uses
        // remain.
        Device.freshProcess();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int use = 1; use <= RateHelper.USES; use++) {
            // Only the USES-th check of a version is due; the checks before it return false.
            assertEquals(use == RateHelper.USES, RateHelper.shouldShowRate(prefs, 1));
        }
        // Once the dialog is marked shown, it is not due again in this session; a new process
        // makes it due again for the same version, but not for a new version, whose count starts
        // over.
        RateHelper.markShown();
        assertFalse(RateHelper.shouldShowRate(prefs, 1));
        Device.freshProcess();
        assertTrue(RateHelper.shouldShowRate(prefs, 1));
        assertFalse(RateHelper.shouldShowRate(prefs, 2));
        prefs.edit().putBoolean("rate-never", true).commit();
        // After rate-never, even a full run of uses brings no rate dialog.
        for (int use = 0; use < RateHelper.USES; use++) {
            assertFalse(RateHelper.shouldShowRate(prefs, 2));
        }
    }
}
