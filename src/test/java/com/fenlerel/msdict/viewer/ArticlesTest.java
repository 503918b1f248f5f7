/*
 * Robolectric tests that drive the main activity through the Device helper. They open entries by
 * list tap, view intent, link, menu or history, then read the shown article's text to check what
 * opened. Helpers find the visible definition fragment, its article view and a link span by its
 * text. Each action is followed by Device.idle before the asserts, since ArticleView renders only
 * from a posted task. The last tests check SearchQuery parsing and resolution and the window of
 * words that collectWords fills.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    MainActivity activity;

    void view(String url) {
        // Delivers the address as an ACTION_VIEW intent to the running activity, as another app
        // opening a link would.
        Device.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Device.idle();
    }

    /** The definition on show: the pager's current page, or the one in the details pane. */
    DefinitionFragment definition() {
        if (Device.details() instanceof ArticlePagerFragment) {
            // Of the pager's child fragments, only the page on screen has its user-visible hint
            // set; neighbouring pages are kept alive beside it.
            for (Fragment page : Device.details().getChildFragmentManager().getFragments()) {
                if (page.getUserVisibleHint()) {
                    return (DefinitionFragment) page;
                }
            }
        }
        // Falls back to the details fragment itself; the cast fails if that is not a definition.
        return (DefinitionFragment) Device.details();
    }

    ArticleView article() {
        // Relies on the article view being the first child of the definition's root view.
        return (ArticleView) ((ViewGroup) definition().getView()).getChildAt(0);
    }

    void tapLink(String text) {
        Spanned article = (Spanned) article().getText();
        // lastIndexOf takes the last occurrence, so text that also appears earlier, such as in a
        // headword, resolves to the later link. The ClickableSpan covering its first character is
        // then called directly. Text that is absent gives -1, no span is found, and the test fails
        // on the array index.
        int at = article.toString().lastIndexOf(text);
        article.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(article());
        Device.idle();
    }

    @Test
    public void anEntryOpensAmongItsNeighboursAndASwipeShowsTheNext() {
        activity = Device.home();
        activity.getSearchView().setQuery("dog", false);
        Device.idle();
        // The entry's dictionary index serves as both list position and id for the click.
        int dog = ContentManager.from(activity).getDictionary().indexOf("dog");
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, dog, dog);
        Device.idle();
        assertTrue(article().getText().toString().startsWith("perro m"));
        assertEquals("dog", activity.getSearchView().getQuery().toString());

        ViewPager pager = (ViewPager) Device.details().getView();
        // Moving the pager one page on must show the next entry and put its title in the field,
        // without starting a search.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        Device.idle();
        assertTrue(article().getText().toString().startsWith("puerta f"));
        assertEquals("door", activity.getSearchView().getQuery().toString());
        // the field shows the title without a new search: the pager stays
        assertTrue(Device.details() instanceof ArticlePagerFragment);
    }

    @Test
    public void aSelectedTitleIsTransliterated() {
        activity = Device.home();
        // The field must show the selected entry's title after transliteration, with markup and
        // typographic marks reduced to plain text.
        view("msdict:enes?w=bank1");
        assertEquals("bank1", activity.getSearchView().getQuery().toString());
    }

    @Test
    public void eachKindOfLinkGoesWhereOnLinkClickedSends() {
        activity = Device.home();
        view("msdict:?w=dog");
        // Each block reopens dog first, so every link is tapped from the same article.
        tapLink("cat");
        assertTrue(article().getText().toString().startsWith("gato m"));

        view("msdict:?w=dog");
        tapLink("perro");
        assertTrue(article().getText().toString().startsWith("dog m"));

        view("msdict:?w=dog");
        tapLink("pronunciation");
        assertTrue(Device.details() instanceof SpecialTopicsFragment);
        assertTrue(Device.texts().toString().contains("Spanish vowels are short"));

        view("msdict:?w=dog");
        // This link opens the premium dialog instead of navigating, so the article must still show
        // perro.
        tapLink("in French");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PremiumDialog.class.getCanonicalName()) != null);
        assertTrue(article().getText().toString().startsWith("perro m"));

        view("msdict:?w=dog");
        tapLink("your favorites");
        assertTrue(Device.details() instanceof FavoritesFragment);

        view("msdict:?w=dog");
        // A web link leaves the app, so the started browser intent is checked instead of the
        // article.
        tapLink("dogs on the web");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/dogs", browser.getDataString());
    }

    @Test
    public void anIntentBeforeTheDictionaryIsReadyAndALocateOpenTheirEntries() {
        // The search action arrives at launch, before the dictionary is ready, and must still open
        // its entry; a later locate intent opens another.
        activity = Device.launch(new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse("msdict:?w=tree")));
        assertTrue(article().getText().toString().startsWith("árbol m"));

        Device.controller.newIntent(new Intent("com.fenlerel.msdict.intent.action.LOCATE", Uri.parse("msdict:?w=horse")));
        Device.idle();
        assertTrue(article().getText().toString().startsWith("caballo m"));
    }

    @Test
    public void backWalksADefinitionsOwnHistoryThenLeavesIt() {
        activity = Device.home();
        // The id passed to onItemClick picks what the details pane shows; here it must be a
        // definition.
        activity.onItemClick(null, null, 0, 301);
        Device.idle();
        DefinitionFragment definition = (DefinitionFragment) Device.details();
        String first = article().getText().toString();
        // showUrl adds to the definition's own history. The first back therefore returns to the
        // earlier article, and the second leaves the definition for the home fragment.
        definition.showUrl("enes?w=cat");
        Device.idle();
        assertTrue(article().getText().toString().startsWith("gato m"));

        activity.onBackPressed();
        Device.idle();
        assertEquals(first, article().getText().toString());
        activity.onBackPressed();
        Device.idle();
        assertTrue(Device.details() instanceof HomeFragment);
    }

    @Test
    public void theRecentWordsListTheEntriesOpenedNewestFirstAndOpenThem() {
        activity = Device.home();
        view("msdict:?w=cat");
        view("msdict:?w=dog");
        // Reopening cat moves it to the front instead of adding a duplicate, so the list holds two
        // words, cat then dog.
        view("msdict:?w=cat");
        RecentWords recent = RecentWords.getInstance(activity);
        assertEquals(2, recent.size());
        assertEquals("cat", recent.get(0).getTitle());
        assertEquals("dog", recent.get(1).getTitle());

        activity.onItemClick(null, null, 0, 201);
        Device.idle();
        ListView list = (ListView) Device.details().getView();
        // The list opened by this id shows the newest word first.
        assertEquals("cat", list.getItemAtPosition(0).toString());
        list.performItemClick(null, 1, 1);
        Device.idle();
        assertTrue(article().getText().toString().startsWith("perro m"));

        // dog, opened again, is now the newest: the home card's second word is cat
        activity.showRecent(null, 1);
        Device.idle();
        assertTrue(article().getText().toString().startsWith("gato m"));
    }

    @Test
    public void aBookmarkedEntryIsListedInFavoritesAndOpensFromThere() {
        activity = Device.home();
        view("msdict:?w=house");
        // Bookmarks the current entry through the definition's menu item, as a tap on it would.
        definition().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_favorite));
        activity.onItemClick(null, null, 0, 202);
        Device.idle();
        ListView list = (ListView) Device.details().getView();
        assertEquals("house", list.getItemAtPosition(0).toString());
        list.performItemClick(null, 0, 0);
        Device.idle();
        assertTrue(article().getText().toString().startsWith("casa f"));
        // parseBookmarkPath drops the "//bookmarks/" prefix; the bare prefix gives an empty path.
        assertEquals("", FavoritesFragment.parseBookmarkPath("//bookmarks/"));
        assertEquals("words/home", FavoritesFragment.parseBookmarkPath("//bookmarks/words/home"));
    }

    @Test
    public void specialTopicsListTheTopicsBookAndOpenOne() {
        activity = Device.home();
        activity.onItemClick(null, null, 0, 102);
        Device.idle();
        ListView list = (ListView) Device.details().getView();
        // The topics book lists three topics, with Greetings first.
        assertEquals(3, list.getCount());
        assertEquals("Greetings", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        Device.idle();
        assertTrue(Device.details() instanceof SpecialTopicsFragment);
        assertTrue(Device.texts().toString().contains("Hello is hola"));
    }

    @Test
    public void queriesParseAndResolveAgainstTheirBase() {
        // Worked parse: the protocol comes before the colon and the dictionary id before "?". w is
        // decoded from %20 to a space, and a parameter without "=" reads as "".
        SearchQuery query = SearchQuery.parse("msdict:enes?w=ice%20cream&data");
        assertEquals("msdict", query.getProtocol());
        assertEquals("enes", query.getDictionaryId());
        assertEquals("ice cream", query.getWord());
        assertEquals("", query.getParameter("data"));
        // idx gives the index, -1 when it is absent; with nothing between the colon and "?", the
        // dictionary id is null.
        assertEquals(42, SearchQuery.parse("enes?t=1&idx=42").getIndex());
        assertEquals(-1, SearchQuery.parse("enes?w=cat").getIndex());
        assertNull(SearchQuery.parse("?w=cat").getDictionaryId());

        SearchQuery base = SearchQuery.parse("enes?w=cat");
        // resolve keeps the base's dictionary for a link starting with "/" or "?" and takes the
        // link's own dictionary when it names one. With no base, the link is returned as it
        // stands.
        assertEquals("enes/cat.spx?data", SearchQuery.resolve(base, "/cat.spx?data").toString());
        assertEquals("enes?w=dog", SearchQuery.resolve(base, "?w=dog").toString());
        assertEquals("esen?w=gato", SearchQuery.resolve(base, "esen?w=gato").toString());
        assertEquals("?w=dog", SearchQuery.resolve(null, "?w=dog").toString());
    }

    @Test
    public void collectWordsTakesThirtyFiveOnEachSideOfTheIndexedEntry() {
        activity = Device.home();
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setActivity(activity);
        adapter.setQuery("enes");
        ArrayList<String> list = new ArrayList<String>();
        // Index 40 gives entries 5 through 75, 71 addresses, and returns 35, the indexed entry's
        // place in the list.
        assertEquals(35, activity.collectWords(adapter, "enes?t=1&idx=40", list));
        assertEquals(71, list.size());
        assertEquals("enes?t=1&idx=5", list.get(0));

        list.clear();
        // Near the top the window is clipped: index 3 gives entries 0 through 38, 39 in all, with
        // the indexed entry at place 3.
        assertEquals(3, activity.collectWords(adapter, "enes?t=1&idx=3", list));
        assertEquals(39, list.size());

        // an index that does not parse to the end finds nothing; the window starts at the top
        list.clear();
        assertEquals(-1, activity.collectWords(adapter, "enes?t=1&idx=3&x=1", list));
        assertEquals(35, list.size());
    }
}
