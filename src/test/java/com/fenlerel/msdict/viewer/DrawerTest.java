/*
 * Drives MainActivity's navigation drawer and toolbar through Device, which launches the app to
 * its home screen with the licence accepted. Helpers tap the toolbar's navigation button or a
 * drawer row by its adapter id, then settle, so each assertion sees the screen after animations
 * and queued messages have run. The tests check which rows the drawer lists and in what order, and
 * which screen, dialog or activity each row opens. They also check the toolbar each screen sets,
 * the order in which back undoes things, and that the checked row follows the screen in the
 * details pane rather than the last tap.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenlerel.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Each test sets this from Device.home(). After a restart, as in the purchase test, it must be
     * read again from Device.controller.
     */
    MainActivity activity;

    /** Lets time pass and draws the screen, so that the drawer's slide runs to its end. */
    void settle() {
        // Advancing the main looper's clock by a second lets delayed messages fall due.
        // Device.idle afterwards drains whatever the draw and those messages posted, on every
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the screen must already have a
        // non-zero width and height, or Bitmap.createBitmap throws.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        Device.idle();
    }

    Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /** Taps the toolbar's navigation button: the drawer toggle, or the back arrow. */
    void tapNavigation() {
        // Every ImageButton among the toolbar's direct children is clicked, not just the first.
        // Buttons inside nested groups are not searched.
        for (int i = 0; i < toolbar().getChildCount(); i++) {
            if (toolbar().getChildAt(i) instanceof ImageButton) {
                toolbar().getChildAt(i).performClick();
            }
        }
        settle();
    }

    boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    ListView drawer() {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    void tap(long id) {
        // Rows are matched by adapter id, not by position. An id that is not listed clicks
        // nothing, yet settle still runs.
        for (int i = 0; i < drawer().getCount(); i++) {
            if (drawer().getItemIdAtPosition(i) == id) {
                // ListView keeps child views only for rows on screen, so the adapter position
                // becomes a child index by subtracting the first visible position: row 3, with row
                // 1 first on screen, is child 2.
                drawer().performItemClick(drawer().getChildAt(i - drawer().getFirstVisiblePosition()), i, id);
            }
        }
        settle();
    }

    long[] ids() {
        // Ids are read in adapter order, so assertArrayEquals checks both which rows exist and
        // their order.
        long[] ids = new long[drawer().getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = drawer().getItemIdAtPosition(i);
        }
        return ids;
    }

    /** Opens the drawer with its toggle and reads the checked row's id. */
    long checkedOnOpen() {
        tapNavigation();
        assertTrue(drawerOpen());
        // With no row checked, the position is -1 and getItemIdAtPosition returns
        // AdapterView.INVALID_ROW_ID, so the caller's assertEquals fails instead of throwing.
        return drawer().getItemIdAtPosition(drawer().getCheckedItemPosition());
    }

    boolean shown(int id) {
        // isShown is true only when the view and all its ancestors are visible and attached. An id
        // missing from the layout makes findViewById return null, and this line then throws.
        return activity.findViewById(id).isShown();
    }

    void type(String text) {
        // Passing false changes the query text without submitting it.
        activity.getSearchView().setQuery(text, false);
        settle();
    }

    @Test
    public void drawerListsItsItemsChecksHomeAndDropsGoPremiumAfterAPurchase() {
        activity = Device.home();
        // Home, id 100, is checked on first opening, and the drawer holds twelve rows in this
        // order.
        assertEquals(100, checkedOnOpen());
        assertArrayEquals(new long[]{100, 101, 102, 104, 201, 202, 301, 401, 402, 501, 502, 503}, ids());
        assertTrue(Device.texts().containsAll(Arrays.asList("Home", "Dictionary", "Special topics", "Favorites")));

        // A premium purchase is recorded first. Tapping Go premium, id 104, then shows a dialog
        // whose positive button confirms it, and settle lets the restart run.
        BillingManager.addPurchase("premium");
        tap(104);
        Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // the purchase restarts the activity, whose drawer lists no Go premium
        activity = Device.controller.get();
        // The same list without 104: eleven rows.
        assertArrayEquals(new long[]{100, 101, 102, 201, 202, 301, 401, 402, 501, 502, 503}, ids());
    }

    @Test
    public void eachItemOpensItsScreenClosesTheDrawerAndIsLogged() {
        activity = Device.home();
        // Each row holds a drawer id, the suffix its analytics event must carry, and what the tap
        // must show. A String is a text in the dialog it opens, UserGuideActivity is an activity
        // it starts, and any other class is the fragment in the details pane.
        Object[][] items = {
                {101L, "DICTIONARY", SearchResultsFragment.class}, {102L, "SPECIAL_TOPICS", SpecialTopicsFragment.class},
                {104L, "GO_PREMIUM", "Go premium"}, {201L, "RECENT", RecentFragment.class},
                {202L, "FAVORITES", FavoritesFragment.class}, {301L, "WORD_DAY", WordOfDayFragment.class},
                {401L, "RATE", "Rate the app"}, {402L, "SHARE", "Invite friends"}, {502L, "HELP", UserGuideActivity.class},
                {100L, "HOME", HomeFragment.class}, {501L, "SETTINGS", SettingsFragment.class},
                {503L, "ABOUT", AboutDictionaryFragment.class}};
        for (Object[] item : items) {
            tapNavigation();
            assertTrue(drawerOpen());
            tap((Long) item[0]);
            assertFalse(drawerOpen());
            // Only the newest MSDict.Analytics entry is checked, so after tapping 101 it must read
            // exactly "event Navigation_Drawer_DICTIONARY".
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("MSDict.Analytics");
            assertEquals("event Navigation_Drawer_" + item[1], log.get(log.size() - 1).msg);
            if (item[2] instanceof String) {
                assertTrue(Device.dialog().isShowing() && Device.texts().contains(item[2]));
                // Device.windows only adds dialogs that are showing, so dismissing drops this
                // dialog's texts before the next round.
                Device.dialog().dismiss();
                settle();
            } else if (item[2] == UserGuideActivity.class) {
                // getNextStartedActivity also removes the recorded intent from the queue.
                assertEquals(UserGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertEquals(item[2], Device.details().getClass());
            }
        }
    }

    @Test
    public void toolbarToggleOpensTheDrawerAndEachScreenSetsItsToolbar() {
        activity = Device.home();
        tapNavigation();
        assertTrue(drawerOpen());
        tapNavigation();
        assertFalse(drawerOpen());
        // home: the search field and the language bar, no title
        assertFalse(shown(R.id.toolbar_title));
        assertTrue(shown(R.id.search_view) && shown(R.id.relativeLanguageBar));

        tapNavigation();
        tap(501);
        // Settings, id 501, shows a title and hides the search field. It also raises the toolbar
        // with a shadow view and a positive elevation.
        assertTrue(Device.texts().contains("Settings") && shown(R.id.toolbar_title));
        assertFalse(shown(R.id.search_view) || shown(R.id.languageBar));
        assertTrue(shown(R.id.viewToolbarShadow) && toolbar().getElevation() > 0);

        tapNavigation();
        tap(503);
        assertTrue(Device.texts().contains("About"));
        // About, id 503, sets a toolbar height of 72 pixels and a navigation icon other than the
        // drawer arrow. That icon is the back arrow the next tapNavigation presses.
        assertEquals(72, toolbar().getLayoutParams().height);
        assertFalse(toolbar().getNavigationIcon() instanceof DrawerArrowDrawable);

        // the back arrow goes back to Settings, whose toolbar has its own height again
        tapNavigation();
        assertTrue(Device.details() instanceof SettingsFragment);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.toolbar_height), toolbar().getLayoutParams().height);
        assertTrue(toolbar().getNavigationIcon() instanceof DrawerArrowDrawable);

        // From Settings, back returns to home, which hides the title and shadow and sets the
        // elevation to 0 again.
        activity.onBackPressed();
        settle();
        assertFalse(shown(R.id.toolbar_title) || shown(R.id.viewToolbarShadow));
        assertTrue(shown(R.id.search_view) && shown(R.id.relativeLanguageBar));
        assertEquals(0, toolbar().getElevation(), 0);
    }

    @Test
    public void backClosesTheDrawerThenPopsThenClearsTheSearchThenLeaves() {
        activity = Device.home();
        // Typing first puts search results in the details pane, so Settings is opened over them.
        type("ho");
        tapNavigation();
        tap(501);
        // The drawer is opened again over Settings, so the first back has a drawer to close.
        tapNavigation();
        activity.onBackPressed();
        settle();
        assertFalse(drawerOpen());
        assertTrue(Device.details() instanceof SettingsFragment);

        activity.onBackPressed();
        settle();
        assertTrue(Device.details() instanceof SearchResultsFragment);
        assertEquals("ho", activity.getSearchView().getQuery().toString());

        activity.onBackPressed();
        settle();
        assertTrue(Device.details() instanceof HomeFragment);
        // This back clears the query and shows home instead of leaving. Only the back after it
        // finishes the activity, and isFinishing is read with no settle.
        assertEquals("", activity.getSearchView().getQuery().toString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsTheGuideAtItsSettingOnlineAndSaysNoConnectionOffline() {
        activity = Device.home();
        // commit writes the preference at once, so the Help tap below reads this URL.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("user_guide_url", "http://localhost:8080/help/index.html").commit();
        tapNavigation();
        tap(502);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        // The intent Help started is replayed into a new UserGuideActivity. The first child of its
        // content view is taken as the WebView that loaded the guide.
        ViewGroup content = (ViewGroup) Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get()
                .findViewById(android.R.id.content);
        assertEquals("http://localhost:8080/help/index.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        // peek leaves the intent in place. If the offline tap starts no activity, the same object
        // is still next, as the identity check confirms.
        Intent before = shadowOf(activity).peekNextStartedActivity();
        // Clearing the active network info makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapNavigation();
        tap(502);
        assertTrue(before == shadowOf(activity).peekNextStartedActivity());
        assertTrue(Device.texts().contains("No connection"));
    }

    @Test
    public void aboutDialogShowsTheNameAndVersionAndCallsItsListener() {
        activity = Device.home();
        // A one-element array lets the anonymous listener record the dismiss, since a captured
        // local variable must be final.
        final boolean[] dismissed = {false};
        activity.showAboutDialog(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0] = true;
            }
        });
        settle();
        assertTrue(Device.texts().containsAll(Arrays.asList("MSDict Viewer", "Version 1.0")));
        Device.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(dismissed[0]);
    }

    @Test
    public void theCheckedRowIsTheScreenOnShow() {
        activity = Device.home();
        // a dialog's item is checked by the tap, but home is on show
        tapNavigation();
        // 401 is Rate the app, which opens a dialog rather than a screen.
        tap(401);
        Device.dialog().dismiss();
        assertEquals(100, checkedOnOpen());
        // Closes the drawer that checkedOnOpen left open, before home's Recent link is used.
        tapNavigation();

        // The see-all link opens Recent without the drawer, yet row 201 must still become checked.
        activity.findViewById(R.id.textRecentSeeAll).performClick();
        settle();
        assertEquals(201, checkedOnOpen());
        // back closes the drawer, then leaves Recent
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals(100, checkedOnOpen());
        tapNavigation();

        type("ho");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The first visible result is clicked with a null view and id 0. This puts an article in
        // the details pane, and Dictionary, id 101, becomes the checked row.
        list.performItemClick(null, list.getFirstVisiblePosition(), 0);
        settle();
        assertTrue(Device.details() instanceof ArticlePagerFragment);
        assertEquals(101, checkedOnOpen());

        // The drawer is still open from checkedOnOpen, so Settings is tapped directly and About
        // opened over it. The next tapNavigation presses About's back arrow, which leaves Settings
        // on show and checked.
        tap(501);
        tapNavigation();
        tap(503);
        tapNavigation();
        assertEquals(501, checkedOnOpen());
    }
}
