/*
 * Checks the cards of MainActivity's home screen: the word of the day with its date arrows, cut
 * title, subtitle and sound button, plus the recent words, Go premium, invite and rate cards, and
 * the More dictionaries menu. Tests seed dictionary data with Device.writeData before Device.home
 * launches the app afresh, so each relaunch reads the files written so far. Some tests change
 * remote config defaults or shared preferences mid-test, then call HomeFragment.refresh to redraw
 * the cards from them. Device.idle follows each tap so that queued work has run before the
 * assertions.
 */
package com.fenlerel.msdict.viewer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    MainActivity activity;

    /** Each dictionary holds just this entry, which is then the word of every day. */
    static void onlyEntry(String line) throws IOException {
        // The same line goes into entries.txt in all four dictionary folders, so whichever
        // dictionary supplies the word of the day finds only this entry. The tests write a
        // headword, two tabs and the entry's HTML.
        for (String folder : new String[]{"1-enes", "2-esen", "3-topics", "4-enfr"}) {
            Device.writeData(folder + "/entries.txt", line + "\n");
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void tap(int id) {
        // Unlike DrawerTest's tap, this tap does not advance the clock or draw the screen;
        // Device.idle only runs queued messages.
        activity.findViewById(id).performClick();
        Device.idle();
    }

    static String day(int days) {
        // Today shifted by the given number of days, in the default locale's default date format:
        // -1 gives yesterday, which the left arrow shows.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return DateFormat.getDateInstance().format(calendar.getTime());
    }

    @Test
    public void theWordOfTheDayStaysWithItsDateAndTheArrowsStopAtToday() {
        activity = Device.home();
        // Today's title is kept to check that stepping back and then forward returns the same
        // word.
        String today = text(R.id.textWotdTitle);
        assertEquals(day(0), text(R.id.textWotdDate));
        assertFalse(activity.findViewById(R.id.imageWotdRight).isEnabled());

        tap(R.id.imageWotdLeft);
        assertEquals(day(-1), text(R.id.textWotdDate));
        assertTrue(activity.findViewById(R.id.imageWotdRight).isEnabled());
        tap(R.id.imageWotdRight);
        assertEquals(day(0), text(R.id.textWotdDate));
        assertEquals(today, text(R.id.textWotdTitle));
        assertFalse(activity.findViewById(R.id.imageWotdRight).isEnabled());

        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        // Moving six hours towards midday stays on the same calendar day: 09:00 becomes 15:00 and
        // 20:00 becomes 14:00. So the day seed must not change, while adding a whole day must
        // change it.
        later.add(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) < 12 ? 6 : -6);
        assertEquals(MSDictApp.WotdRequest.getDaySeed(now), MSDictApp.WotdRequest.getDaySeed(later));
        later.add(Calendar.DATE, 1);
        assertNotEquals(MSDictApp.WotdRequest.getDaySeed(now), MSDictApp.WotdRequest.getDaySeed(later));
    }

    @Test
    public void aLongTitleIsCutAndATableOfContentsLeavesNoSubtitle() throws IOException {
        onlyEntry("to take something for granted\t\t<div><p>Table of contents: one, two</p></div>");
        activity = Device.home();
        // The 29-character headword shows as its first 18 characters followed by three dots.
        assertEquals("to take something ...", text(R.id.textWotdTitle));
        // An entry whose paragraph starts with a table of contents gets an empty subtitle.
        assertEquals("", text(R.id.textWotdSubtitle));
    }

    @Test
    public void theSoundButtonPlaysTheSpeexAudioOfTheEntry() throws IOException {
        // Two sibling images follow the div: one whose query is data=1, and a speex file with a
        // bare upper-case DATA parameter, which the test expects to be played.
        onlyEntry("cat\t\t<div><p><b>gato</b> m</p></div><img src=\"/x.png?data=1\"><img src=\"enes/cat.spx?DATA\">");
        activity = Device.home();
        // The subtitle is the bold word of the first paragraph, without the text after it.
        assertEquals("gato", text(R.id.textWotdSubtitle));
        final AtomicInteger bytes = new AtomicInteger();
        // The listener adds up every byte written to any AudioTrack, showing that decoded audio
        // reached playback.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                bytes.addAndGet(data.length);
            }
        });
        tap(R.id.imageWotdSound);
        // 0.6 s at 8000 samples of 2 bytes a second
        assertTrue(bytes.get() > 9000);
    }

    @Test
    public void aSoundOfAnotherFormatIsRefusedAndLimitedContentAsksForPremium() throws IOException {
        // The image with the bare data parameter is an HTML file here, not speex, so the sound tap
        // only shows a toast.
        onlyEntry("cat\t\t<div><p>gato</p></div><img src=\"enes/info.html?data\">");
        activity = Device.home();
        tap(R.id.imageWotdSound);
        assertEquals("This sound cannot be played.", ShadowToast.getTextOfLatestToast());

        // Marking English - Spanish as limited and relaunching makes the same tap open the premium
        // dialog instead.
        Device.writeData("1-enes/dictionary.properties", "id=enes\ntitle=English - Spanish\nlanguage=en\nlimited=true\n");
        activity = Device.home();
        tap(R.id.imageWotdSound);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PremiumDialog.class.getCanonicalName()) != null);
    }

    @Test
    public void onlyASiblingImageWithABareDataParameterIsASound() throws IOException {
        // The sound button stays hidden in both layouts: a speex image following a plain image
        // with no parameter, and a speex image inside the paragraph.
        onlyEntry("cat\t\t<div><p>gato</p></div><img src=\"plain.png\"><img src=\"enes/cat.spx?data\">");
        activity = Device.home();
        assertEquals(View.GONE, activity.findViewById(R.id.imageWotdSound).getVisibility());

        onlyEntry("cat\t\t<div><p>gato <img src=\"enes/cat.spx?data\"></p></div>");
        activity = Device.home();
        assertEquals(View.GONE, activity.findViewById(R.id.imageWotdSound).getVisibility());
    }

    @Test
    public void theCardOpensTheWordOfTheDayOfItsDateAsDoTheDrawerAndTheIntent() {
        activity = Device.home();
        tap(R.id.imageWotdLeft);
        // Tapping the title opens the word of the day for the date the card shows, passed as the
        // millis argument.
        tap(R.id.textWotdTitle);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(Device.details().getArguments().getLong("millis"));
        assertEquals(day(-1), DateFormat.getDateInstance().format(shown.getTime()));

        // Drawer id 301 opens the word of the day too, and a new intent with the WOTD action shows
        // today's.
        activity.onItemClick(null, null, 0, 301);
        Device.idle();
        assertTrue(Device.details() instanceof WordOfDayFragment);
        Device.controller.newIntent(new Intent("com.fenlerel.msdict.intent.action.WOTD"));
        Device.idle();
        // DateFormat.format takes the long as a Number and formats it as that instant.
        assertEquals(day(0), DateFormat.getDateInstance().format(Device.details().getArguments().getLong("millis")));
    }

    @Test
    public void theRecentCardFitsThirtyFiveCharactersAndOpensTheWords() {
        activity = Device.home();
        assertTrue(Device.texts().contains("No recent words."));
        for (String word : new String[]{"zebra", "wine", "to take something for granted"}) {
            // Each msdict:?w= intent opens a word, adding it to the recent list in this order:
            // zebra, wine, then the long phrase.
            Device.controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("msdict:?w=" + word)));
            Device.idle();
        }
        // Drawer id 100 returns to home, whose recent card is read next.
        activity.onItemClick(null, null, 0, 100);
        Device.idle();
        LinearLayout words = (LinearLayout) activity.findViewById(R.id.linearRecentWords);
        // Newest first, the two views add up to 35 characters: 31 for the phrase with its comma
        // and space, and 4 for the cut "w...". Zebra gets no view.
        assertEquals(2, words.getChildCount());
        assertEquals("to take something for granted, ", ((TextView) words.getChildAt(0)).getText().toString());
        assertEquals("w...", ((TextView) words.getChildAt(1)).getText().toString());

        words.getChildAt(1).performClick();
        Device.idle();
        // The cut view for wine still opens wine's entry, whose translation is then on show.
        assertTrue(Device.texts().toString().contains("vino m"));
        // Two back presses leave the article and return to home before See all is tapped.
        activity.onBackPressed();
        activity.onBackPressed();
        Device.idle();
        tap(R.id.textRecentSeeAll);
        assertTrue(Device.details() instanceof RecentFragment);
    }

    @Test
    public void theGoPremiumCardFollowsTheEditionThePromotionAndThePurchase() throws IOException {
        activity = Device.home();
        View card = activity.findViewById(R.id.cardGoPremium);
        assertEquals("Get the full version", text(R.id.textGoPremium));
        tap(R.id.cardGoPremium);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PremiumDialog.class.getCanonicalName()) != null);

        // A promotion end date far ahead turns the card red and adds an extra line. refresh makes
        // the fragment read the new config.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("promo_end", "9999-12-31"));
        ((HomeFragment) Device.details()).refresh();
        assertEquals(activity.getResources().getColor(R.color.color_red_1), ((ColorDrawable) card.getBackground()).getColor());
        assertEquals("Premium at half price, for a short time.", text(R.id.textGoPremiumOff));
        // a load during the promotion tells of it once, with a notification that opens it
        Notificator.update(activity);
        Notificator.update(activity);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The notification's pending intent carries the promotion action.
        assertEquals("com.fenlerel.msdict.intent.action.BULK_PROMO",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getAction());
        // An empty end date ends the promotion: the card turns blue and the extra line is hidden.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("promo_end", ""));
        ((HomeFragment) Device.details()).refresh();
        assertEquals(activity.getResources().getColor(R.color.color_blue_2), ((ColorDrawable) card.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.textGoPremiumOff).getVisibility());

        // Each edition is written into the properties file before a relaunch. A limited dictionary
        // with the upgrade edition changes the card's text, and removeAds without limited hides
        // the card.
        Device.writeData("1-enes/dictionary.properties", "id=enes\ntitle=English - Spanish\nlanguage=en\nlimited=true\nedition=upgrade\n");
        activity = Device.home();
        assertEquals("Upgrade to premium", text(R.id.textGoPremium));
        Device.writeData("1-enes/dictionary.properties", "id=enes\ntitle=English - Spanish\nlanguage=en\nedition=removeAds\n");
        activity = Device.home();
        assertEquals(View.GONE, activity.findViewById(R.id.cardGoPremium).getVisibility());

        Device.writeData("1-enes/dictionary.properties", "id=enes\ntitle=English - Spanish\nlanguage=en\n");
        activity = Device.home();
        // The isPremium preference alone also hides the card once the fragment refreshes.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isPremium", true).commit();
        ((HomeFragment) Device.details()).refresh();
        assertEquals(View.GONE, activity.findViewById(R.id.cardGoPremium).getVisibility());
    }

    @Test
    public void theInviteAndRateCardsOpenTheirDialogsAsTheConfigSays() {
        activity = Device.home();
        tap(R.id.cardInviteFriends);
        // Both cards open dialog fragments, found by their tags.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("inviteFriends") != null);

        tap(R.id.cardRate);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Rate Dialog Fragment") != null);
        // With rate_dialog_enabled false, the rate card skips its dialog and starts the market
        // page for the app's package.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("rate_dialog_enabled", false));
        tap(R.id.cardRate);
        assertEquals("market://details?id=com.fenlerel.msdict.viewer", shadowOf(activity).getNextStartedActivity().getDataString());

        // With home_rate_enabled false, the rate card is hidden after a refresh.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("home_rate_enabled", false));
        ((HomeFragment) Device.details()).refresh();
        assertEquals(View.GONE, activity.findViewById(R.id.cardRate).getVisibility());
    }

    @Test
    public void moreDictionariesSwitchesToThePickedOneAndOffersTheLockedOne() {
        activity = Device.home();
        // The menu item goes straight to the details fragment's onOptionsItemSelected, as a
        // RoboMenuItem carrying only its id.
        Device.details().onOptionsItemSelected(new RoboMenuItem(R.id.menuMoreDictionaries));
        Device.idle();
        assertEquals("English - French", Device.dialog().getListView().getItemAtPosition(2));
        // English - French, at position 2, is locked: picking it opens the premium dialog and
        // leaves English - Spanish open.
        shadowOf(Device.dialog()).clickOnItem(2);
        Device.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PremiumDialog.class.getCanonicalName()) != null);
        assertEquals("English - Spanish", text(R.id.textLanguageFirst));

        Device.details().onOptionsItemSelected(new RoboMenuItem(R.id.menuMoreDictionaries));
        Device.idle();
        // The list offers three dictionaries, with Spanish - English first.
        assertEquals("Spanish - English", Device.dialog().getListView().getItemAtPosition(0));
        assertEquals(3, Device.dialog().getListView().getCount());
        shadowOf(Device.dialog()).clickOnItem(0);
        Device.idle();
        // Picking it stores its id, esen, as LastOpenDict and shows it on the language bar.
        assertEquals("esen", PreferenceManager.getDefaultSharedPreferences(activity).getString("LastOpenDict", null));
        assertEquals("Spanish - English", text(R.id.textLanguageFirst));
    }
}
