package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.engine.format.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * The word list of a limited dictionary: the headwords that start with the query (the matches),
 * then the headwords that follow them in the list (the suggestions).
 */
public class ListFilter {
    static final int SUGGESTIONS = 10;

    private SearchResultsAdapter adapter;
    private final List<Integer> filtered = new ArrayList<Integer>();
    private int matchCount;
    private String query;
    private boolean more = true;

    public ListFilter(SearchResultsAdapter adapter) {
        this.adapter = adapter;
    }

    public String getFilterText() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
        refresh();
        adapter.notifyDataSetChanged();
    }

    /** Matches the list again; until the list has loaded there are more to come. */
    public void refresh() {
        filtered.clear();
        matchCount = 0;
        SearchResultsAdapter.DictionaryPager results = adapter.getResults();
        int total = results == null ? 0 : results.getTotal();
        // Until rows exist there is more to come. Once the list has loaded, this filter never
        // reports more.
        more = total == 0;
        if (total == 0 || query == null || query.length() == 0) {
            return;
        }
        Dictionary dictionary = results.getDictionary();
        // Only the run that starts at find's index counts as matches. The run ends at the first
        // headword that does not start with the query, ignoring case.
        int index = dictionary.find(query);
        while (index < total && dictionary.getWord(index).toLowerCase().startsWith(query.toLowerCase())) {
            filtered.add(index++);
            matchCount++;
        }
        // Adds up to SUGGESTIONS following headwords, fewer at the end of the list. For example,
        // matches at 40..42 of 45 add only 43 and 44.
        for (int i = 0; i < SUGGESTIONS && index < total; i++) {
            filtered.add(index++);
        }
    }

    public int getFilteredCount() {
        return filtered.size();
    }

    public int getMatchCount() {
        return matchCount;
    }

    public int getIndexAt(int position) {
        return filtered.get(position);
    }

    public boolean hasMore() {
        return more;
    }

    /**
     * Don't call setQuery or refresh after this, because both use the adapter.
     */
    public void release() {
        adapter = null;
    }
}
