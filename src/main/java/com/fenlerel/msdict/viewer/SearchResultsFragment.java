/*
 * Keeps the results list in step with the search text and the current dictionary. search hands the
 * text to the view and records it as a pending scroll. scrollToQuery acts on that only once the
 * adapter's query equals the ContentManager's current dictionary id, so a data-set observer
 * retries it each time the adapter changes. A tap passes the tapped row's string to
 * MainActivity.onLinkClicked.
 */
package com.fenlerel.msdict.viewer;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

/**
 * The word list of the current dictionary. A search filters it, or, where the whole list shows,
 * scrolls it to the first headword at the typed text; a tap on a row opens that entry.
 */
public class SearchResultsFragment extends BaseFragment {
    private SearchResultsView resultsView;
    private String query;
    /** The text to scroll to once the list has loaded. */
    private String pendingScroll;

    /**
     * Fires on every adapter change, so a scroll that was too early (list not yet loaded for the
     * current dictionary) is retried until it succeeds and clears itself.
     */
    private final DataSetObserver scrollObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            scrollToQuery();
        }
    };

    public static SearchResultsFragment newInstance(String query, int left) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putInt("left", left);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments that newInstance sets; the view does not exist yet, so the search
        // itself waits for onCreateView.
        query = getArguments().getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resultsView = (SearchResultsView) inflater.inflate(R.layout.search_results, container, false);
        resultsView.setActivity(getActivity());
        resultsView.setup(getActivity());
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).onLinkClicked(SearchResultsFragment.this, (String) getAdapter().getItem(position));
            }
        });
        // Registered before the first search, so the change that search causes already reaches the
        // observer.
        getAdapter().registerDataSetObserver(scrollObserver);
        // search does nothing while resultsView is null; this is where a query stored earlier is
        // first applied.
        search(query);
        return resultsView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before resultsView is cleared, because getAdapter returns null once it is.
        getAdapter().unregisterDataSetObserver(scrollObserver);
        resultsView = null;
        super.onDestroyView();
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();
        ((MainActivity) getActivity()).updateLanguageBar();
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.drawer_dictionary);
    }

    public SearchResultsAdapter getAdapter() {
        // Null whenever no view exists; setDictionary and refreshAds use the result without a
        // check, so they need a live view.
        return resultsView == null ? null : resultsView.getAdapter();
    }

    /** An inactive list no longer follows the search field: a pending scroll is dropped. */
    public void setActive(boolean active) {
        if (!active) {
            pendingScroll = null;
        }
    }

    public void search(String query) {
        // Stored even without a view, so onCreateView can run it later.
        this.query = query;
        if (resultsView != null && query != null) {
            resultsView.search(query);
            pendingScroll = query;
            scrollToQuery();
        }
    }

    /** Shows the word list of another dictionary, searched for the same text. */
    public void setDictionary(String dictionaryId) {
        getAdapter().setQuery(dictionaryId);
        getAdapter().setFilterMode(-1);
        search(query);
    }

    public void refreshAds() {
        getAdapter().notifyDataSetChanged();
    }

    private void scrollToQuery() {
        SearchResultsAdapter adapter = getAdapter();
        ContentManager cm = ContentManager.from(getActivity());
        // Skips the scroll unless a text is pending and the adapter holds the current dictionary's
        // list; the observer calls again after the next change.
        if (pendingScroll == null || adapter == null || adapter.getQuery() == null
                || !adapter.getQuery().equals(cm.getQuery())) {
            return;
        }
        // A filtered list, with filter mode 4 or a filter whose count is 0 or more, starts at its
        // first row.
        int position = 0;
        SearchFilter filter = adapter.getSearchFilter();
        if (adapter.getFilterMode() != 4 && (filter == null || filter.getCount() < 0)) {
            int index = cm.getDictionary().find(pendingScroll);
            // Rows include ads, so the dictionary index is shifted by the ads above it: index 10
            // with 2 ads before it selects row 12.
            position = index + adapter.adCountBefore(index);
        }
        // Cleared so later data changes, such as an ad refresh, do not scroll the list again.
        pendingScroll = null;
        ((ListView) resultsView.findViewById(android.R.id.list)).setSelection(position);
    }
}
