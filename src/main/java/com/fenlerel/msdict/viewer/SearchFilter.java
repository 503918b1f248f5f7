package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.engine.format.Dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Filters a word list. Mode 1 keeps the headwords that start with the query, mode 2 the entries
 * of the category named by the filter text, mode 3 the headwords that match the query as a
 * pattern, where "?" stands for one character and "*" for any run; a filter text also limits
 * modes 1 and 3 to its category. getCount is -1 while the filter keeps everything.
 */
public class SearchFilter {

    public interface Listener {
        void onChanged();

        void onInvalidated();
    }

    /** The list to filter. */
    public interface Source {
        int getTotal();

        String getWord(int index);

        String getWordAt(int index);

        Dictionary getDictionary();

        String getLanguage();
    }

    private final Source source;
    private final Listener listener;
    private final List<Integer> matches = new ArrayList<Integer>();
    private int mode;
    private String query;
    private String filterText;
    private boolean more = true;
    private boolean failed;
    private boolean cancelled;

    public SearchFilter(Source source, Listener listener, int mode) {
        this.source = source;
        this.listener = listener;
        this.mode = mode;
        // The first refresh runs here, with no query or filter text yet, so the filter starts
        // inactive.
        refresh();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        changed();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
        changed();
    }

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
        changed();
    }

    private void changed() {
        // After cancel, changes are still stored but the listener is no longer told.
        if (!cancelled) {
            listener.onChanged();
        }
    }

    private boolean isActive() {
        // A filter text alone makes the filter active in any mode. Mode 2 ignores the query.
        return filterText != null || (mode != 2 && query != null && query.length() > 0);
    }

    /** Matches the list again; until the list has loaded there are more to come. */
    public void refresh() {
        matches.clear();
        int total = source == null ? 0 : source.getTotal();
        // An empty list means more is to come, unless loading has failed.
        more = total == 0 && !failed;
        if (!isActive() || total == 0) {
            return;
        }

        Pattern pattern = null;
        if (mode == 3) {
            StringBuilder regex = new StringBuilder();
            // Splits before and after each ? and *, keeping them as parts. For example, "a*b?"
            // gives a, *, b, ?.
            for (String part : query.split("((?<=[?*])|(?=[?*]))")) {
                // Other text is quoted so that its regex characters match literally. matches()
                // then needs the whole headword to fit.
                regex.append(part.equals("?") ? "." : part.equals("*") ? ".*" : Pattern.quote(part));
            }
            // UNICODE_CASE extends case-insensitive matching beyond ASCII.
            pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        Dictionary dictionary = source.getDictionary();
        for (int i = 0; i < total; i++) {
            String word = source.getWord(i);
            // A null word has not loaded yet. Matching stops there and more stays true, so the
            // rest is matched on a later refresh.
            if (word == null) {
                more = true;
                break;
            }
            // The category is compared by equals, so it must match the dictionary's name exactly.
            if (filterText != null && !filterText.equals(dictionary.getCategory(i))) {
                continue;
            }
            // Mode 1 compares lowercased prefixes. Mode 2 has no test beyond the category.
            if ((mode == 1 && !word.toLowerCase().startsWith(query.toLowerCase()))
                    || (pattern != null && !pattern.matcher(word).matches())) {
                continue;
            }
            matches.add(i);
        }
    }

    public int getCount() {
        // -1 tells the caller to show the whole list.
        return isActive() ? matches.size() : -1;
    }

    /** The entry index at a position of the filtered list; while the filter keeps everything, the position itself. */
    public int getIndexAt(int position) {
        return isActive() ? matches.get(position) : position;
    }

    public boolean hasMore() {
        return more;
    }

    /** The list could not be loaded: there are no more to come. */
    public void markFailed() {
        // failed stays set, so every later refresh reports no more.
        failed = true;
        more = false;
        if (!cancelled) {
            listener.onInvalidated();
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
