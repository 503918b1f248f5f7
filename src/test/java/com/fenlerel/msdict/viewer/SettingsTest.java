/*
 * Drives the settings screen of MainActivity under Robolectric. Each test reaches the home screen
 * through Device, opens Settings by clicking the drawer row whose item id is 501, and taps
 * preference rows by key. It then checks the texts on show, the enabled state of rows and the
 * values stored in the default shared preferences. Device.idle() runs queued main-thread work
 * after each click, so fragment changes and preference writes are done before Device.details() or
 * Device.texts() are read.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the drawer's Settings item. */
    private static SettingsFragment openSettings(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Scans every adapter position for item id 501. The child index is offset by
        // getFirstVisiblePosition because getChildAt counts only the rows on screen.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == 501) {
                drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, 501);
            }
        }
        // The click only queues the fragment change, and idling lets it commit so Device.details()
        // returns the settings fragment. If the drawer has no row 501, nothing is clicked and the
        // cast fails.
        Device.idle();
        return (SettingsFragment) Device.details();
    }

    /** Taps the settings row of the key. */
    private static void tap(String key) {
        // The details fragment's root view is used as the preference list. Every row whose key
        // matches is clicked. A key that matches no row taps nothing, and the test then fails only
        // at its asserts.
        ListView list = (ListView) Device.details().getView();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
        }
        Device.idle();
    }

    /**
     * findPreference gives null for an unknown key, so a mistyped key ends in a
     * NullPointerException rather than false.
     */
    private static boolean enabled(String key) {
        return ((SettingsFragment) Device.details()).findPreference(key).isEnabled();
    }

    @Test
    public void theDrawerOpensTheRowsOverTheDefaultPreferences() {
        MainActivity activity = Device.home();
        // circle_share is written before the screen is built, so its checked box reflects the
        // stored value. word_day is not written, so its checked state comes from its default.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("circle_share", true).commit();
        openSettings(activity);
        assertTrue(Device.texts().containsAll(Arrays.asList("Download the dictionary", "Index cache",
                "Word of the day", "Share in circles")));
        SettingsFragment settings = (SettingsFragment) Device.details();
        assertTrue(((CheckBoxPreference) settings.findPreference("circle_share")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("word_day")).isChecked());
    }

    @Test
    public void downloadRowStartsTheDownload() {
        MainActivity activity = Device.home();
        openSettings(activity);
        assertTrue(enabled("download_data"));
        assertTrue(Device.texts().contains("Download the whole dictionary to the device."));

        tap("download_data");
        // the trial may not download: downloadDictionary says so
        assertTrue(Device.texts().contains("The trial version cannot download the dictionary."));
    }

    @Test
    public void cacheRowBuildsTheIndexThenShowsItCached() throws Exception {
        MainActivity activity = Device.home();
        openSettings(activity);
        assertTrue(enabled("cache_index"));

        tap("cache_index");
        // The tap's work finishes later, so this polls up to 100 times at 20 ms, about 2 s in all.
        // Each round idles so the result reaches the row, and the loop stops as soon as the row
        // turns disabled.
        for (int i = 0; i < 100 && enabled("cache_index"); i++) {
            Thread.sleep(20);
            Device.idle();
        }
        // Once the index is cached, the row is disabled and its summary changes from the building
        // text to the cached text.
        assertTrue(ContentManager.from(activity).isCacheReady());
        assertFalse(enabled("cache_index"));
        assertTrue(Device.texts().contains("The index is cached."));
        assertFalse(Device.texts().contains("Building the index…"));

        // the cache stays: the row is disabled when the screen opens again
        activity.onBackPressed();
        // Reopening after Back builds the screen again, so this checks that the disabled state is
        // set when the screen is created, not only after the tap.
        openSettings(activity);
        assertFalse(enabled("cache_index"));
    }

    @Test
    public void wordDayAndShareShowTheirSummariesAndKeepTheTappedValues() {
        MainActivity activity = Device.home();
        openSettings(activity);
        assertTrue(Device.texts().containsAll(Arrays.asList("Show a word of the day.",
                "Offer sharing of the words you look up.")));
        assertTrue(enabled("word_day"));

        // Each tap toggles a checkbox: word_day goes from checked to false, and circle_share goes
        // from unchecked to true. The reads use the opposite defaults, so a value that was never
        // stored fails both asserts.
        tap("word_day");
        tap("circle_share");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("word_day", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("circle_share", false));
    }

    @Test
    public void redeemRowOpensTheRedeemDialogInTheTrial() {
        // Nothing adds a purchase here, so the app stays in the trial. Device.dialog() is the
        // latest dialog shown.
        openSettings(Device.home());
        tap("redeem_code");
        assertTrue(Device.dialog().isShowing());
        assertTrue(Device.texts().containsAll(Arrays.asList("Redeem", "Close")));
    }

    @Test
    public void toolbarShowsTheTitleWithTheDrawerIndicatorAndTheAdHides() {
        MainActivity activity = Device.home();
        // The banner must be visible on the home screen, GONE while Settings is shown, and visible
        // again once Back returns to HomeFragment.
        View ad = activity.findViewById(R.id.smartAdBanner);
        assertEquals(View.VISIBLE, ad.getVisibility());

        openSettings(activity);
        assertTrue(Device.texts().contains("Settings"));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
        assertEquals(View.GONE, ad.getVisibility());

        activity.onBackPressed();
        // onBackPressed pops the settings fragment, and idling lets the pop finish before
        // details() is checked.
        Device.idle();
        assertTrue(Device.details() instanceof HomeFragment);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void withoutDictionariesDownloadAndCacheAreDisabled() {
        // the user refuses the storage permission, so no dictionary is read
        Device.freshProcess();
        // The activity is built directly rather than through Device.home(), so the storage request
        // is still unanswered. A denial with request code 1 then leaves the app with no
        // dictionaries.
        Device.controller = Robolectric.buildActivity(MainActivity.class, Device.launcherIntent()).setup();
        MainActivity activity = Device.controller.get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Device.idle();
        openSettings(activity);
        // With no dictionaries both rows are disabled. The cache row still shows its cached
        // summary, so its text alone does not tell the cached state from the empty one.
        assertFalse(enabled("download_data"));
        assertTrue(Device.texts().contains("Nothing to download."));
        assertFalse(enabled("cache_index"));
        assertTrue(Device.texts().contains("The index is cached."));
    }

    @Test
    public void wordDayIsDisabledWhenTheDictionaryHasNone() throws Exception {
        // The properties file with wordDay=false is written before Device.home(), so the data read
        // at start holds a dictionary without a word of the day. The share row is unaffected.
        Device.writeData("1-enes/dictionary.properties", "id=enes\ntitle=English - Spanish\nlanguage=en\nwordDay=false\n");

        openSettings(Device.home());
        assertFalse(enabled("word_day"));
        assertTrue(enabled("circle_share"));
    }
}
