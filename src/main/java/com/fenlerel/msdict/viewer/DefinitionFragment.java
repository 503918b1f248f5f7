/*
 * Shows one entry in an ArticleView inside a ScrollView and loads it through a ContentManager
 * request, which every load cancels and replaces. showUrl pushes the current URL onto history
 * before loading another. goBack pops the last URL and requires a non-empty history, which
 * canGoBack reports. Once a word has loaded and the page is visible and resumed, select adds it to
 * RecentWords and tells the activity, which must implement Listener. Links in the article also go
 * to that activity.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fenlerel.html.HtmlNode;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.ArrayList;

/**
 * One entry's article. Links go to the listener; showUrl keeps the entries shown before, which
 * goBack walks back. The entry on show is told to the listener as selected and kept in the
 * recent words.
 */
public class DefinitionFragment extends BaseFragment implements ArticleView.OnLinkListener {
    private final ArrayList<String> history = new ArrayList<String>();
    private String url;
    private String word;
    private String title;
    private ArticleView articleView;
    private ContentManager.ContentRequest request;

    public interface Listener {
        void onLinkClicked(Fragment fragment, String url);

        void onWordSelected(String title, String url, boolean fromPagerFragment);
    }

    public static DefinitionFragment newInstance(String url) {
        DefinitionFragment fragment = new DefinitionFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the argument only while no URL is set, so a URL already given through showUrl is
        // not replaced.
        if (url == null && getArguments() != null) {
            url = getArguments().getString("url");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        articleView = new ArticleView(getActivity());
        articleView.setPadding(32, 32, 32, 32);
        articleView.setOnLinkListener(this);
        scrollView.addView(articleView);
        // The view exists now, so load can run; a showUrl before this point only stores the URL,
        // because load returns while articleView is null.
        load();
        return scrollView;
    }

    @Override
    protected void updateActionBar() {
        // inside a pager, the pager's screen sets the toolbar
        if (getParentFragment() == null) {
            super.updateActionBar();
        }
    }

    public void showUrl(String url) {
        // Nothing is pushed when no URL was set before, so history holds only entries that were on
        // show.
        if (this.url != null) {
            history.add(this.url);
        }
        this.url = url;
        load();
    }

    public boolean canGoBack() {
        return !history.isEmpty();
    }

    public void goBack() {
        // The popped URL becomes the current one without being pushed again, so going back
        // shortens the history by one.
        url = history.remove(history.size() - 1);
        load();
    }

    private void load() {
        if (articleView == null || url == null) {
            return;
        }
        // Drops the previous request so that an earlier, slower load cannot replace the newer
        // article; on the first load the request passed here is still null.
        ContentManager.from(getActivity()).cancel(request);
        request = new ContentManager.ContentRequest(url) {
            @Override
            public void setUrl(String wordUrl) {
                // The URL the content manager reports replaces the field, so history, recent words
                // and bookmarks all use that URL.
                url = wordUrl;
            }

            @Override
            public void onWordLoaded(String loadedWord, HtmlNode mainNode, String loadedTitle) {
                // word turns non-null here, and setUserVisibleHint and the options menu both test
                // it.
                word = loadedWord;
                title = loadedTitle;
                articleView.setDocument(mainNode);
                // a page that a back-stack pop brought back only for a moment is not resumed
                if (getUserVisibleHint() && isResumed()) {
                    select();
                }
            }

            @Override
            public void onError(Throwable error) {
                articleView.setText(error.getMessage());
            }
        };
        ContentManager.from(getActivity()).submit(request);
    }

    /** The view is gone: what its request would show is dropped. */
    @Override
    public void onDestroyView() {
        ContentManager.from(getActivity()).cancel(request);
        // Nulled so that a later load, such as one from showUrl while the view is gone, returns
        // early instead of writing to a discarded view.
        articleView = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a page swiped into view after its word loaded: the load callback skipped select
        // because the page was not visible then, so the selection happens here instead.
        if (isVisibleToUser && word != null && isResumed()) {
            select();
        }
    }

    /**
     * Records the entry in recent words and tells the activity, passing whether this page sits
     * inside an ArticlePagerFragment, judged by the parent fragment's type.
     */
    private void select() {
        RecentWords.getInstance(getActivity()).add(title, url);
        ((Listener) getActivity()).onWordSelected(title, url, getParentFragment() instanceof ArticlePagerFragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The favourite item is offered only once a word has loaded; nothing here rebuilds the
        // menu when a word arrives later.
        if (word != null) {
            menu.add(Menu.NONE, R.id.menu_add_favorite, Menu.NONE, R.string.menu_add_favorite);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_favorite) {
            // The bookmark goes to the top folder, the empty path, with the loaded title and the
            // current URL.
            FavoritesFragment.addBookmark(getActivity(), "", title, url);
            Toaster.show(getActivity(), getString(R.string.msg_added_to_favorites, word), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onExternalLink(String url) {
        ((Listener) getActivity()).onLinkClicked(this, url);
    }

    /**
     * The link type is ignored, so internal and external links reach the activity in the same way.
     */
    @Override
    public void onInternalLink(String type, String url) {
        ((Listener) getActivity()).onLinkClicked(this, url);
    }
}
