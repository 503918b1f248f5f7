/*
 * These tests cover the search list, driven through the activity's search view, its language bar,
 * its category spinner, key presses and the drawer. type sets the query without submitting it,
 * runs the pending work and returns the adapter of the SearchResultsFragment that then fills the
 * details pane, and list() finds the ListView that shows it. The tests read the adapter's filter
 * mode: -1 for an empty field, 2 for plain text, 3 for a wildcard and 4 for a limited dictionary,
 * along with its row count and its view types. Items are article URLs that end in idx=<entry
 * index>.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Observable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    MainActivity activity;

    SearchResultsAdapter type(String text) {
        // Submit is false, so this acts like typing and updates the list without opening an entry.
        activity.getSearchView().setQuery(text, false);
        Device.idle();
        return ((SearchResultsFragment) Device.details()).getAdapter();
    }

    ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    @Test
    public void typingShowsTheListAtTheTextAndARowOpensItsEntryAmongItsNeighbours() {
        activity = Device.home();
        SearchResultsAdapter adapter = type("mil");
        int milk = ContentManager.from(activity).getDictionary().indexOf("milk");
        assertEquals("enes", adapter.getQuery());
        // The list scrolls so that the first entry at or after the typed text is its top row.
        assertEquals(milk, list().getFirstVisiblePosition());

        // The entry index serves as both position and id, since the full list has one row per
        // entry.
        list().performItemClick(null, milk, milk);
        Device.idle();
        // 35 entries on each side
        ArticlePagerFragment pager = (ArticlePagerFragment) Device.details();
        // The pager holds 35 entries on each side of the clicked one plus the entry itself, 71 in
        // all, and opens at index 35.
        assertEquals(71, pager.getArguments().getStringArrayList("urls").size());
        assertEquals(35, ((ViewPager) pager.getView()).getCurrentItem());
        assertTrue(Device.texts().toString().contains("leche"));
    }

    @Test
    public void aClosedListLeavesTheSharedAdapterAndAPauseClosesTheList() throws Exception {
        activity = Device.home();
        SearchResultsAdapter adapter = type("mil");
        activity.onBackPressed();
        Device.idle();
        // Reads BaseAdapter's private observer list; after the list is closed it must be empty, so
        // the shared adapter keeps no reference to the closed list.
        Field observable = BaseAdapter.class.getDeclaredField("mDataSetObservable");
        observable.setAccessible(true);
        Field observers = Observable.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        assertEquals(0, ((List<?>) observers.get(observable.get(adapter))).size());

        type("mil");
        // A pause closes an open list, and the home screen shows again.
        Device.controller.pause().resume();
        Device.idle();
        assertTrue(Device.details() instanceof HomeFragment);
    }

    @Test
    public void aWildcardFiltersAndAnEmptyFieldShowsTheWholeList() {
        activity = Device.home();
        // The pattern h*e matches two entries, and horse is the first of them.
        SearchResultsAdapter adapter = type("h*e");
        assertEquals(3, adapter.getFilterMode());
        assertEquals(2, adapter.getCount());
        assertEquals("enes?t=1&idx=" + ContentManager.from(activity).getDictionary().indexOf("horse"), adapter.getItem(0));

        adapter = type("");
        assertEquals(-1, adapter.getFilterMode());
        // An empty field lifts the filter and lists all 78 English - Spanish entries.
        assertEquals(78, adapter.getCount());
    }

    @Test
    public void aCategoryListsItsEntriesAndAllCategoriesLiftsTheFilter() {
        activity = Device.home();
        SearchResultsAdapter adapter = type("t");
        Spinner categories = (Spinner) activity.findViewById(R.id.category);
        assertEquals("All categories", categories.getItemAtPosition(0));
        assertEquals(2, adapter.getFilterMode());

        // Spinner positions are shifted by one, because position 0 is All categories.
        int travel = 1 + ContentManager.from(activity).getDictionary().getCategories().indexOf("travel");
        categories.setSelection(travel);
        Device.idle();
        assertEquals(10, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // The entry index is taken from the end of the item URL, after idx=.
            int index = Integer.parseInt(((String) adapter.getItem(i)).replaceAll(".*idx=", ""));
            assertEquals("travel", ContentManager.from(activity).getDictionary().getCategory(index));
        }

        categories.setSelection(0);
        Device.idle();
        assertEquals(78, adapter.getCount());
    }

    @Test
    public void aLimitedDictionaryListsMatchesThenSuggestionsUnderHeaders() throws IOException {
        // Replaces the properties with a minimal set that marks the dictionary as limited.
        Device.writeData("1-enes/dictionary.properties", "id=enes\ntitle=English - Spanish\nlanguage=en\nlimited=true\n");
        activity = Device.home();
        SearchResultsAdapter adapter = type("ho");
        assertEquals(4, adapter.getFilterMode());
        // matches header, horse hour house, suggestions header, ten suggestions
        assertEquals(15, adapter.getCount());
        // View type 2 is the matches header, 0 an entry row and 3 the suggestions header.
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(3, adapter.getItemViewType(4));
        assertEquals(0, adapter.getItemViewType(5));
        assertTrue(Device.texts().toString(), Device.texts().contains("Matches") && Device.texts().contains("Suggestions"));
    }

    @Test
    public void theLanguageBarSwapsTheSearchToTheOtherDictionary() {
        activity = Device.home();
        assertEquals("English - Spanish", ((TextView) activity.findViewById(R.id.textLanguageFirst)).getText());
        SearchResultsAdapter adapter = type("ga");

        activity.findViewById(R.id.buttonSwitchlanguage).performClick();
        // The swap is awaited with a second of main-looper time; the same adapter then queries
        // esen, and the choice is saved as the last open dictionary.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.idle();
        assertEquals("esen", PreferenceManager.getDefaultSharedPreferences(activity).getString("LastOpenDict", null));
        assertEquals("esen", adapter.getQuery());
        assertEquals("Spanish - English", ((TextView) activity.findViewById(R.id.textLanguageFirst)).getText());
        assertEquals(ContentManager.from(activity).getDictionary().find("ga"), list().getFirstVisiblePosition());
    }

    @Test
    public void aLockedDictionaryInTheLanguageBarOpensThePurchaseScreen() throws IOException {
        // Marks the reverse dictionary locked, so swapping to it opens the purchase screen and
        // saves no last dictionary.
        Device.writeData("2-esen/dictionary.properties", "id=esen\ntitle=Spanish - English\nlanguage=es\nlocked=true\n");
        activity = Device.home();
        activity.findViewById(R.id.buttonSwitchlanguage).performClick();
        Device.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PremiumDialog.class.getCanonicalName()) != null);
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("LastOpenDict", null));
    }

    @Test
    public void aSearchIntentAKeyAndTheDrawerOpenTheList() {
        activity = Device.home();
        // A search intent puts its query into the field and scrolls the list to it.
        Device.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tra"));
        Device.idle();
        assertEquals("tra", activity.getSearchView().getQuery().toString());
        assertEquals(ContentManager.from(activity).getDictionary().find("tra"), list().getFirstVisiblePosition());

        list().requestFocus();
        // A letter key pressed while the list has focus replaces the query, and z scrolls to the
        // end, so the last visible row is entry 77 of 78.
        activity.onKeyDown(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        Device.idle();
        assertEquals("z", activity.getSearchView().getQuery().toString());
        assertEquals(77, list().getLastVisiblePosition());

        // Drawer item 101 opens the whole list, with no filter.
        activity.onItemClick(null, null, 1, 101);
        Device.idle();
        assertEquals(-1, ((SearchResultsFragment) Device.details()).getAdapter().getFilterMode());
        assertEquals(78, ((SearchResultsFragment) Device.details()).getAdapter().getCount());
    }

    @Test
    public void aLoadingListShowsOnlyItsLoadingRow() {
        activity = Device.home();
        // A fresh adapter in filter mode 4 has no results yet, so it holds only its loading row,
        // view type 1.
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setActivity(activity);
        adapter.setQuery("esen");
        adapter.setFilterMode(4);
        assertEquals(1, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(0));
    }
}
